/*
 * An exception that carries only a message, kept by @Keep so shrinking does not remove it.
 */
package com.dorrerix.vocalmusic

import androidx.annotation.Keep

@Keep
class FlutterError(message: String) : Exception(message)
