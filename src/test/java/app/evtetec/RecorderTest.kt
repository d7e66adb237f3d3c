/*
 * Tests RecordUtil through the Flutter bridge and on its own. The first two tests grant the
 * microphone, feed a 440 Hz tone, install an AAC encoder and launch the app, then send RecordApi
 * calls as Dart would. They watch the sendNote messages and the recorded file. The rest check the
 * pitch detector, the AAC writer's header and error logging, and the volume formula directly.
 */
package app.evtetec

import android.Manifest
import com.dorrerix.fluttermusictheorysolfeggio.record.RecordUtil
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.hear
import com.dorrerix.vocalmusic.installAacEncoder
import com.dorrerix.vocalmusic.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecorderTest {

    /** How many descriptors this process holds open on [file]. */
    private fun openFds(file: File) = File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath }.getOrNull() == file.canonicalPath }

    /**
     * Each kept entry is the sendNote argument list; its first element is the pitch that later
     * checks compare.
     */
    private fun notes(dart: Dart) = dart.received.filter { it.first == "dev.flutter.pigeon.RecordApiChannel.sendNote" }
        .map { it.second as List<*> }

    @Test
    fun recorderSendsNotesAndRecordsAdtsFrames() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hear(440.0)
        installAacEncoder()
        val dart = Dart(launchApp().get().flutterEngine!!)
        // Sends the arguments as a list, the shape a pigeon host expects; the reply is a map
        // holding the answer under "result".
        fun call(method: String, vararg args: Any) = dart.send("dev.flutter.pigeon.RecordApi.$method", arrayListOf(*args))

        call("prepareRecorder")
        assertTrue(dart.received.any { it.first == "dev.flutter.pigeon.RecordApiChannel.notifyReady" })
        assertEquals(mapOf("result" to true), call("hasRecordUtilApi"))
        call("startMonitoring")
        // Three notes are awaited so the detector has settled before the last one is checked
        // against 440 Hz within 2 Hz.
        assertTrue(dart.waitFor { notes(dart).size >= 3 })
        assertEquals(440.0, notes(dart).last()[0] as Double, 2.0)
        assertEquals(mapOf("result" to true), call("isRecordingApi"))

        val take = File(RuntimeEnvironment.getApplication().cacheDir, "take.aac")
        call("startRecording", take.path)
        val before = notes(dart).size
        // Counting from before proves that notes keep coming while the file grows.
        assertTrue(dart.waitFor { notes(dart).size >= before + 3 && take.length() > 0 })
        val bytes = take.readBytes()
        // 0xFF then 0xF9 open an ADTS header: the sync word, then MPEG-2 with no CRC.
        assertEquals(0xFF, bytes[0].toInt() and 0xFF)
        assertEquals(0xF9, bytes[1].toInt() and 0xFF)

        hear(0.0)
        call("stopRecording")
        // stopRecording must have closed the file, so no descriptor is left on it.
        assertEquals(0, openFds(take))
        call("stopRecorder")
        call("resetRecorder")
        assertEquals(mapOf("result" to false), call("hasRecordUtilApi"))
    }

    @Test
    fun resetWhileRecordingEndsTheFile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hear(440.0)
        installAacEncoder()
        val dart = Dart(launchApp().get().flutterEngine!!)
        fun call(method: String, vararg args: Any) = dart.send("dev.flutter.pigeon.RecordApi.$method", arrayListOf(*args))
        call("prepareRecorder")
        val take = File(RuntimeEnvironment.getApplication().cacheDir, "reset.aac")
        call("startRecording", take.path)
        // Stops only once the writer has put bytes into the file.
        assertTrue(dart.waitFor { take.length() > 0 })
        call("resetRecorder")
        assertEquals(0, openFds(take))
        val length = take.length()
        Thread.sleep(200)
        // After resetRecorder the file must be closed and no longer grow; the length is read, 200
        // ms pass, and it must be the same.
        assertEquals(length, take.length())
    }

    @Test
    fun pitchOfAKnownTone() {
        val recorder = RecordUtil()
        recorder.initPitch(44100, 4096)
        var t = 0
        // Each call gives the next 1024 samples of a 440 Hz sine at 44.1 kHz with amplitude 10000;
        // t runs on across calls, so frames join without a phase jump.
        val frame = { FloatArray(1024) { (10000 * sin(2 * PI * 440 * t++ / 44100)).toFloat() } }
        // The first result is not checked; the second must be within 1 Hz of 440.
        recorder.getPitch(frame())
        assertEquals(440f, recorder.getPitch(frame()), 1f)
        assertTrue(recorder.getPitch(FloatArray(1024)) < 1f)
        recorder.cleanupPitch()
    }

    @Test
    fun adtsHeaderCarriesTheFrameLength() {
        installAacEncoder()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "frame.aac")
        val writer = app.evtetec.audio.AacFileWriter()
        writer.open(1024, file.path)
        // The encoder's first answer is its output format; frames come from the next one on.
        writer.write(ByteArray(371), 371)
        writer.write(ByteArray(371), 371)
        writer.stop()
        // Seven bytes are the ADTS header without CRC.
        val header = file.readBytes().take(7).map { it.toInt() and 0xFF }
        // AAC LC, 44100 Hz, mono; a 371-byte frame is 378 bytes with its header.
        assertEquals(listOf(0xFF, 0xF9, 0x50, 0x40, 0x2F, 0x5F, 0xFC), header)
    }

    @Test
    fun aWriterThatCannotOpenItsFileSaysSo() {
        installAacEncoder()
        val writer = app.evtetec.audio.AacFileWriter()
        // A folder can't be opened as the output file.
        writer.open(1024, RuntimeEnvironment.getApplication().cacheDir.path)
        writer.write(ByteArray(371), 371)
        // The writer logs the failure instead of throwing; the test finds it by exception name in
        // an error-level entry.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("FileNotFoundException") })
    }

    @Test
    fun volumeOfSilenceAndOfFullScale() {
        // computeVolumeDb is private, so it is reached by reflection.
        val volume = RecordUtil::class.java.getDeclaredMethod("computeVolumeDb", ShortArray::class.java, Int::class.java)
            .apply { isAccessible = true }
        val recorder = RecordUtil()
        assertEquals(Double.NEGATIVE_INFINITY, volume.invoke(recorder, ShortArray(1024), 1024) as Double, 0.0)
        // All zeros give negative infinity, and full scale gives 20·log10(32767) ≈ 90.31.
        assertEquals(90.3, volume.invoke(recorder, ShortArray(1024) { 32767 }, 1024) as Double, 0.05)
    }
}
