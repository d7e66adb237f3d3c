/*
 * Returns a dimension resource converted to pixels, as a float.
 */
package app.util

import android.content.Context

fun Context.getDimensionSize(id: Int): Float {
    return resources.getDimension(id)
}
