/*
 * Runs the backend as a child JVM from its source file and takes the url from its first output
 * line. A daemon thread then copies every later line into lines, request polls that list, and
 * close ends the process, which nothing else stops.
 */
package app.network

import java.io.File
import java.util.Collections

/**
 * The backend replacement (stubs/server), started as the README starts it, on a free port (and
 * 443 for the app's https hosts); it keeps the request lines that the server prints.
 */
class Backend(dataFile: String = "stubs/server/data.properties") : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/server/Backend.java", "0", dataFile, "443"
    ).redirectErrorStream(true).start()
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        val reader = process.inputStream.bufferedReader()
        // Blocks until the first line arrives; a line without "listening on " is taken whole.
        url = reader.readLine().substringAfter("listening on ")
        Thread { reader.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
    }

    /** The first request line that starts with [request], waiting up to [timeoutMs] for it. */
    fun request(request: String, timeoutMs: Long = 5000, also: (String) -> Boolean = { true }): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The synchronized list must be locked while it is iterated, because the reader thread
            // may add lines meanwhile; also picks among lines that share a prefix.
            synchronized(lines) { lines.firstOrNull { it.startsWith(request) && also(it) } }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no request $request in $lines")
    }

    override fun close() {
        // waitFor keeps the next test from starting while the old process still holds port 443.
        process.destroy()
        process.waitFor()
    }
}
