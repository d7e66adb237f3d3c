/*
 * Backend error carrying its code, message and retry flag.
 */
package app.network

import app.AppException

class ServerException(val errorMessage: String = "", val code: Int = -1, val retryable: Boolean = true,) : AppException(errorMessage)
