/*
 * Message-only exception used for network, status and empty-body failures.
 */
package app.network

import app.AppException

class MessageException(
    errorMessage: String,
) : AppException(errorMessage)
