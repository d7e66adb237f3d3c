package com.dorrerix.network.entity

/**
 * A popup to show at start; an empty id means there is none.
 */
data class PopupEntity(
    val id: String = "",
    val title: String = "",
    val confirmText: String = "",
    val cancelText: String = "",
    val url: String = "",
)
