/*
 * A Robolectric shadow of SoundPool that counts each play and stamps its wall-clock time, then
 * lets the stock shadow return the stream id. The counters live in the companion, so every pool
 * and every test in the process shares them, and nothing here resets them.
 */
package com.dorrerix.vocalmusic

import android.media.SoundPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device's SoundPool, counting the sounds it plays and when.
 */
@Implements(SoundPool::class)
class CountingSoundPool : ShadowSoundPool() {

    @Implementation
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        plays.incrementAndGet()
        times.add(System.currentTimeMillis())
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId)
    }

    companion object {
        val plays = AtomicInteger()

        /** When each sound was played (ms). */
        val times: MutableList<Long> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
