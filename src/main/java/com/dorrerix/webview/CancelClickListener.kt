/*
 * Gives a dialog's negative button a click listener that does nothing.
 */
package com.dorrerix.webview

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
