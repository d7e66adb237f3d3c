/*
 * Renders an exception's full printed stack trace, causes included, as a string.
 */
package app.network

import java.io.PrintWriter
import java.io.StringWriter

fun Exception.stackTraceToString(): String {
    val stringWriter = StringWriter()
    this.printStackTrace(PrintWriter(stringWriter))
    return stringWriter.toString()
}
