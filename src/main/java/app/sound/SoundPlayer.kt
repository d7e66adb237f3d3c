package app.sound

import android.media.SoundPool
import app.plugin.ActivityAwarePlugin
import app.asset.file.AssetFileOpener
import app.sound.pigeon.MetronomePlayerHost
import java.util.Timer
import java.util.TimerTask

class SoundPlayer : ActivityAwarePlugin(), MetronomePlayerHost.MetronomeHost {

    private var soundPool: SoundPool? = null
    private var soundId = 0
    private var loopTimer: Timer? = null

    override fun setPath(path: String) {
        if (getActivityOrNull() == null) return

        // A new pool is built on every setPath call, after the last one is released; one stream
        // means only one sound plays at a time.
        soundPool?.release()
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .build()

        // load returns a sound ID, which play() later takes as its first argument.
        soundId = AssetFileOpener.openAssetFd(getActivityOrNull()!!, path).use {
            soundPool!!.load(it, 1)
        }
    }

    override fun dispose() {
        stop()
        soundPool?.release()
    }

    override fun startBeat(bpm: Long) {
        startLoop(bpm)
    }

    private fun startLoop(bpm: Long) {
        // A new tempo replaces the running beat.
        stop()

        val beatMs = bpmToIntervalMs(
            bpm = bpm,
            beatPerMeasure = 4
        )

        // Delay 0 fires the first beat at once, then repeats every beatMs with fixed delay, so a
        // late tick pushes later ones back.
        loopTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Full volume on both channels, priority 1, loop 0 (play once), rate 1 (normal
                    // speed).
                    soundPool?.play(
                        soundId,
                        1f, 1f,
                        1,
                        0,
                        1f
                    )
                }
            }, 0, beatMs)
        }
    }

    override fun onDetachedFromActivity() {
        super.onDetachedFromActivity()
        dispose()
    }

    override fun stop() {
        // A cancelled Timer cannot be rescheduled, so the reference is dropped and startLoop
        // builds a new one.
        loopTimer?.cancel()
        loopTimer = null
    }

    /**
     * E.g. bpm 120, 4 beats per measure: 60000 / 120 = 500 ms. bpm 0 gives Infinity, which becomes
     * Long.MAX_VALUE.
     */
    private fun bpmToIntervalMs(
        bpm: Long,
        beatPerMeasure: Int
    ): Long {
        // milliseconds per minute divided by the scaled beats per minute
        return (60000f / (beatPerMeasure / 4f * bpm).toInt()).toLong()
    }
}
