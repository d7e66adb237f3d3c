/*
 * Drives the engine's DartExecutor from the test side: setDartSide catches what the host sends to
 * Dart, and handleMessageFromDart injects messages as if Dart had sent them. send and invoke
 * encode with the standard codec and go through sendBytes. sendBytes blocks in waitFor while the
 * main looper runs, so host handlers on the main thread can answer within the timeout.
 */
package com.dorrerix.vocalmusic

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the Dart side over the engine's messenger: sends what Dart would send, waits a bounded
 * time for the host's answer (running the main looper meanwhile), and keeps what the host sends
 * to Dart.
 */
class Dart(private val engine: FlutterEngine) {
    private val codec = StandardMessageCodec.INSTANCE

    /** What the host sent to Dart, as (channel, decoded message), in order. */
    val received = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())

    var onReceived: ((String, Any?) -> Unit)? = null

    /** Told of an answer on a message channel that came after its wait had ended. */
    var onLateAnswer: ((String, Any?) -> Unit)? = null

    init {
        // Every host-to-Dart message is logged before onReceived runs, and it always gets a null
        // reply so the host's callback completes.
        engine.dartExecutor.setDartSide { channel, message, reply ->
            val decoded = codec.decodeMessage(message)
            received.add(channel to decoded)
            onReceived?.invoke(channel, decoded)
            reply.reply(null)
        }
    }

    /** Sends [message] on a message channel; answers the decoded reply, or throws on timeout. */
    fun send(channel: String, message: Any?, timeoutMs: Long = 5000): Any? =
        codec.decodeMessage(sendBytes(channel, codec.encodeMessage(message), timeoutMs))

    /**
     * Calls [method] on a method channel: answers the result, a map with "error", or
     * [NOT_IMPLEMENTED].
     */
    fun invoke(channel: String, method: String, arguments: Any?, timeoutMs: Long = 5000): Any? {
        // A null reply means no handler answered, and that is reported as NOT_IMPLEMENTED.
        // Otherwise element 0 is read as a status: 0 gives the result at index 1, and any other
        // value gives an error map of the remaining elements.
        val reply = sendBytes(channel, codec.encodeMessage(listOf(method, arguments)), timeoutMs)
            ?: return NOT_IMPLEMENTED
        val envelope = codec.decodeMessage(reply) as List<*>
        return if (envelope[0] == 0) envelope[1] else mapOf("error" to envelope.drop(1))
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until [done] holds or
     * [timeoutMs] passes.
     */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Due main-thread tasks run before done is checked, so an answer posted on this pass
            // counts, and done gets one last check even after the deadline has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun sendBytes(channel: String, message: java.nio.ByteBuffer?, timeoutMs: Long): java.nio.ByteBuffer? {
        var answered = false
        var late = false
        var answer: java.nio.ByteBuffer? = null
        engine.dartExecutor.handleMessageFromDart(channel, message) {
            answer = it
            answered = true
            // late is set only after the wait has thrown, so an answer arriving afterwards goes to
            // onLateAnswer instead of vanishing.
            if (late) onLateAnswer?.invoke(channel, codec.decodeMessage(it))
        }
        if (!waitFor(timeoutMs) { answered }) {
            late = true
            throw AssertionError("no answer on $channel")
        }
        return answer
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
