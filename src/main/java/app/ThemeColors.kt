/*
 * Theme colours as ARGB ints, parsed from hex strings on each call.
 */
package app

import android.graphics.Color

/**
 * The app's theme colours.
 */
object ThemeColors {
    fun primary(): Int = Color.parseColor("#3F7CE0")

    fun textColor(): Int = Color.parseColor("#222222")
}
