package com.dorrerix.vocalmusic

import android.media.SoundPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device's SoundPool, counting the sounds it plays.
 */
@Implements(SoundPool::class)
class CountingSoundPool : ShadowSoundPool() {

    @Implementation
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        plays.incrementAndGet()
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId)
    }

    companion object {
        val plays = AtomicInteger()
    }
}
