/*
 * Checks the metronome pigeon host against a SoundPool shadow that counts plays and records their
 * times. The test sets up a click sound, starts a beat, replaces it with a faster one and stops.
 * It then checks the spacing between clicks and that nothing plays after stop.
 */
package app.sound

import com.dorrerix.vocalmusic.CountingSoundPool
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CountingSoundPool::class])
class SoundPlayerTest {

    @Test
    fun metronomeTicksAtTheBeat() {
        val dart = Dart(launchApp().get().flutterEngine!!)
        assertEquals(mapOf("result" to null), dart.send("dev.flutter.pigeon.MetronomePlayerHost.setUp", arrayListOf("assets/audio/click.wav")))
        // A new tempo replaces the beat that runs.
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.startBeat", arrayListOf(60))
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.startBeat", arrayListOf(120))
        // Waits up to 3 s for four clicks, so at least three recorded times exist for the spacing
        // check.
        assertTrue(dart.waitFor(3000) { CountingSoundPool.plays.get() >= 4 })
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.stop", arrayListOf<Any>())
        // 120 beats a minute: one every 500 ms.
        val times = CountingSoundPool.times.toList().takeLast(3)
        // Two gaps are averaged: times 0, 500 and 1000 give (1000 - 0) / 2 = 500, which must lie
        // within 100 of the 500 ms beat.
        assertEquals(500.0, (times[2] - times[0]) / 2.0, 100.0)
        val played = CountingSoundPool.plays.get()
        // 700 ms is longer than one beat, so a beat that kept running would have added a play.
        Thread.sleep(700)
        assertEquals(played, CountingSoundPool.plays.get())
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.dispose", arrayListOf<Any>())
    }
}
