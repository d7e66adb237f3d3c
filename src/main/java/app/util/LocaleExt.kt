/*
 * Any Chinese locale, including Taiwan, maps to "zh-CN"; every other language maps to "en-US".
 */
package app.util

import android.content.Context

fun Context.getLocaleTag(): String {
    val locale = this.resources.configuration.locale
    return if (locale.language == "zh") {
        "zh-CN"
    } else {
        "en-US"
    }
}
