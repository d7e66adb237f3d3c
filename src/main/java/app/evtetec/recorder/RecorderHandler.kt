/*
 * Serves the Dart recorder API by handing each call to a RecordUtil, and sends notes back to Dart
 * over a static channel. The RecordUtil exists only from prepareRecorder until resetRecorder.
 * Outside that span the recording calls do nothing and the queries return false. Notes that reach
 * sendNote are posted to the activity's UI thread before they go out on the channel.
 */
package app.evtetec.recorder

import androidx.fragment.app.FragmentActivity
import app.plugin.ActivityAwarePlugin
import app.evtetec.audio.NoteSink
import app.audio.AudioPermission
import com.dorrerix.fluttermusictheorysolfeggio.record.RecordUtil
import io.flutter.plugin.common.BinaryMessenger
import timber.log.Timber

/**
 * 视唱练耳的录音控制
 */
class RecorderHandler : ActivityAwarePlugin(), RecordMessages.Api, NoteSink {
    private var recordUtil: RecordUtil? = null

    companion object {
        /**
         * It is shared by every handler, and setUp must fill it before getChannel is called.
         */
        private var sharedChannel: RecordMessages.ApiChannel? = null

        fun setUp(binaryMessenger: BinaryMessenger) {
            sharedChannel = RecordMessages.ApiChannel(binaryMessenger)
        }

        fun getChannel(): RecordMessages.ApiChannel {
            return sharedChannel!!
        }

        private fun onNoteSent(v: Void?) {

        }

        private fun sendNoteOnUiThread(frequency: Double, duration: Double, handler: RecorderHandler) {
            getChannel().sendNote(frequency, duration) {
                onNoteSent(it)
            }
            handler.lastSendTime = System.currentTimeMillis()
        }
    }

    /**
     * Wall-clock milliseconds of the last note handed to the channel; it stays 0 until the first
     * send.
     */
    var lastSendTime: Long = 0

    fun hasRecordUtil() : Boolean {
        return recordUtil != null
    }

    fun isRecording() : Boolean {
        return recordUtil?.isCapturing() ?: false
    }

    override fun hasRecordUtilApi(): Boolean {
        return hasRecordUtil()
    }

    override fun isRecordingApi(): Boolean {
        return isRecording()
    }

    override fun stopRecording() {
        recordUtil?.stopRecording()
    }

    override fun resetRecorder() {
        recordUtil?.reset()
        recordUtil = null
    }

    override fun stopRecorder() {
        recordUtil?.stopRecorder()
    }

    override fun prepareRecorder() {
        val runnable = {
            recordUtil = RecordUtil()
            recordUtil!!.setup(this@RecorderHandler)
            getChannel().notifyReady { }
        }
        // Needs an attached activity that is a FragmentActivity, or the cast throws.
        AudioPermission.requestRecordAudio(activity as FragmentActivity, runnable)
    }

    override fun startRecording(recordPath: String) {
        Timber.i("acme log sdk startRecord ${recordUtil == null}")
        recordUtil?.startCapture(recordPath)
    }

    override fun startMonitoring() {
        recordUtil?.startMonitoring()
    }

    override fun sendNote(frequency: Double, duration: Double) {
        // Flutter channels are called on the platform main thread; with no activity the note is
        // not sent and lastSendTime stays unchanged.
        activity?.runOnUiThread {
            sendNoteOnUiThread(frequency, duration, this)
        }
    }
}
