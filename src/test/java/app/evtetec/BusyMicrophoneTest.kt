/*
 * A Robolectric shadow replaces AudioRecord's native setup so that only the first construction
 * fails. The test checks that RecordUtil, after that failure, builds a new recorder on its second
 * startMonitoring call, which makes the setup count two.
 */
package app.evtetec

import android.media.AudioRecord
import android.os.Parcel
import com.dorrerix.fluttermusictheorysolfeggio.record.RecordUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's microphone, busy for the first recorder that asks for it.
 */
@Implements(AudioRecord::class)
class BusyMicrophone {

    /**
     * Answers −1 on the first call and 0 after it; each call raises the shared count.
     */
    @Implementation
    protected fun native_setup(
        record: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int, format: Int,
        bufferSize: Int, session: IntArray?, attribution: Parcel?, nativeRecord: Long, maxHistoryMs: Int, flags: Int
    ): Int = if (++setups == 1) -1 else 0

    companion object {
        /**
         * It is never reset, so the expected 2 holds only if nothing else builds a recorder under
         * this shadow first.
         */
        var setups = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BusyMicrophone::class])
class BusyMicrophoneTest {

    @Test
    fun aRecorderThatFailedIsBuiltAgain() {
        val recorder = RecordUtil()
        recorder.startMonitoring()
        recorder.startMonitoring()
        assertEquals(2, BusyMicrophone.setups)
        recorder.stopRecorder()
    }
}
