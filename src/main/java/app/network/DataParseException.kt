package app.network

import app.base.exception.AppException

/**
 * moshi转换失败
 */
class DataParseException(errorMessage: String) : AppException(errorMessage)
