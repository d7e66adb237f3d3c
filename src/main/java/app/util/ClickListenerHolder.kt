/*
 * Holds one app-wide click listener; null means none is set.
 */
package app.util

import android.view.View

/**
 * 保存一个可选的点击监听
 */
object ClickListenerHolder {
    var clickListener: ((View) -> Unit)? = null
}
