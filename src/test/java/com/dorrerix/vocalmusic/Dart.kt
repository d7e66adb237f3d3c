package com.dorrerix.vocalmusic

import android.content.pm.PackageManager
import android.os.Looper
import android.content.ContentProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import android.media.MediaFormat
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

    init {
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun sendBytes(channel: String, message: java.nio.ByteBuffer?, timeoutMs: Long): java.nio.ByteBuffer? {
        var answered = false
        var answer: java.nio.ByteBuffer? = null
        engine.dartExecutor.handleMessageFromDart(channel, message) {
            answer = it
            answered = true
        }
        if (!waitFor(timeoutMs) { answered }) throw AssertionError("no answer on $channel")
        return answer
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}

/**
 * Starts the app as the device would: the manifest's content providers (the device creates them
 * at process start), then MainActivity up to resumed.
 */
fun launchApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * What the device's microphone hears from now on: a tone of [hz] at [amplitude] (0 Hz: silence),
 * delivered at the pace of a real microphone (44100 samples a second).
 */
fun hear(hz: Double, amplitude: Double = 10000.0) {
    var phase = 0.0
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                    audioData[i] = if (hz > 0) (amplitude * Math.sin(phase)).toInt().toShort() else 0
                    phase += 2 * Math.PI * hz / 44100
                }
                Thread.sleep(sizeInShorts * 1000L / 44100)
                return sizeInShorts
            }
        }
    }
}

/**
 * The device's AAC encoder stand-in: it hands each input chunk on as one frame.
 */
fun installAacEncoder() {
    ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) }
    )
}
