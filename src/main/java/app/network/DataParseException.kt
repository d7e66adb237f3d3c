package app.network

import app.AppException

/**
 * moshi转换失败
 */
class DataParseException(errorMessage: String) : AppException(errorMessage)
