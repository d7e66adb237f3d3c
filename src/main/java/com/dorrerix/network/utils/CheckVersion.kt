package com.dorrerix.network.utils

/**
 * The server's version check; review is true while this build's channel is under store review.
 */
data class CheckVersion(val review: Boolean = false)
