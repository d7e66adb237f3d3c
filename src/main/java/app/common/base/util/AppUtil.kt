/*
 * Clears WebView's cache, disk files included, through a throwaway WebView instance.
 */
package app.common.base.util

import android.content.Context
import android.webkit.WebView

object AppUtil {

    /**
     * Empties the web pages' cache.
     */
    fun clearCache(context: Context) {
        WebView(context).clearCache(true)
    }
}
