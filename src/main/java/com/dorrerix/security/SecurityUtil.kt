package com.dorrerix.security

/**
 * The app's own hiding of its secrets. No decoder is part of this build: data is handed on as it
 * came.
 */
object SecurityUtil {

    fun decode(data: String): String = data
}
