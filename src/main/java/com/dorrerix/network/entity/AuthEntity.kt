package com.dorrerix.network.entity

/**
 * The one-key login's key, as the server hands it out.
 */
data class AuthEntity(val key: String = "")
