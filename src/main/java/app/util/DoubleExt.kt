/*
 * Always gives two fraction digits: 3.14159 gives "3.14", and 0.5 gives "0.50".
 */
package app.util

import java.text.DecimalFormat

fun Double.formatTwoDecimals(decimals: Int): String {
    val decimalFormat = DecimalFormat("#####0.00")
    return decimalFormat.format(this)
}
