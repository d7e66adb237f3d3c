/*
 * Robolectric tests that start the app through launchApp and then talk to its Flutter engine
 * through Dart, which plays the Dart side of the messenger. The first checks the application
 * class, the resumed lifecycle, the two plugins on the engine and one pigeon call. The second asks
 * both method channels for the platform version and for a method no handler knows.
 */
package com.dorrerix.vocalmusic

import android.os.Build
import androidx.lifecycle.Lifecycle
import app.evtetec.EvtetecPlugin
import app.platformversion.PlatformVersionPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startAttachesThePluginsAndAnswersOverTheMessenger() {
        val activity = launchApp().get()
        assertTrue(activity.application is VocalMusicApp)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val engine = activity.flutterEngine!!
        assertTrue(engine.plugins.has(PlatformVersionPlugin::class.java))
        assertTrue(engine.plugins.has(EvtetecPlugin::class.java))
        val answer = Dart(engine).send("dev.flutter.pigeon.RecordApi.hasRecordUtilApi", arrayListOf<Any>())
        // The pigeon reply comes back as a map, and here the host reports false for the record
        // util API.
        assertEquals(mapOf("result" to false), answer)
    }

    @Test
    fun platformVersionIsAnsweredOnBothChannels() {
        val activity = launchApp().get()
        val dart = Dart(activity.flutterEngine!!)
        for (channel in listOf("flutter_sdk_music_score", "flutter_musictheory_evtetec")) {
            assertEquals("Android ${Build.VERSION.RELEASE}", dart.invoke(channel, "getPlatformVersion", null))
            assertEquals(Dart.NOT_IMPLEMENTED, dart.invoke(channel, "getBatteryLevel", null))
        }
    }
}
