/*
 * The single place where toasts are created; show builds one with make and shows it at once.
 */
package app.util.toast

import android.content.Context
import android.widget.Toast

/**
 * Makes and shows the app's toasts.
 */
object ToastMaker {
    /**
     * Returns the toast without showing it, so callers such as showToast can style it first.
     */
    fun make(context: Context, text: String, duration: Int): Toast = Toast.makeText(context, text, duration)

    fun show(context: Context, text: String, duration: Int) {
        make(context, text, duration).show()
    }
}
