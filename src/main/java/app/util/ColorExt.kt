/*
 * Removes every '#' then adds one in front, so "ff0000" and "#ff0000" both parse as "#ff0000".
 */
package app.util

import android.graphics.Color

fun String.parseColor(): Int {
    return Color.parseColor("#" + if (this.contains("#")) this.replace("#", "") else this)
}
