package com.dorrerix.network.entity

/**
 * The server's answer to a session start.
 */
data class AppStartEntity(val sessionId: String = "")
