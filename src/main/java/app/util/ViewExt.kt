/*
 * Visibility and size helpers for views and dialogs; hide uses GONE, so a hidden view also gives
 * up its layout space.
 */
package app.util

import android.app.Dialog
import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.setVisibleIf(visible: Boolean) {
    if (visible) show() else hide()
}

/**
 * Sets the view's width in pixels.
 */
fun View.setViewWidth(width: Float) {
    // Reassigning layoutParams makes the view request a new layout; the fraction is dropped, so
    // 120.7f sets a width of 120.
    layoutParams = layoutParams.also { it.width = width.toInt() }
}

/**
 * Sets the dialog window's width in pixels.
 */
fun Dialog.setDialogWidth(width: Float) {
    // Without a window nothing changes; the window's current height is kept.
    window?.let { it.setLayout(width.toInt(), it.attributes.height) }
}
