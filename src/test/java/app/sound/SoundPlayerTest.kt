package app.sound

import com.dorrerix.vocalmusic.CountingSoundPool
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.launchApp
import org.junit.Assert.assertEquals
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
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.startBeat", arrayListOf(120))
        // 120 beats a minute: one every 500 ms, the first at once.
        Thread.sleep(1250)
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.stop", arrayListOf<Any>())
        assertEquals(3, CountingSoundPool.plays.get())
        Thread.sleep(600)
        assertEquals(3, CountingSoundPool.plays.get())
        dart.send("dev.flutter.pigeon.MetronomePlayerHost.dispose", arrayListOf<Any>())
    }
}
