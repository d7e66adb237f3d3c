/*
 * Drives PluginRegistry's handlers from the Dart side. Each test sends a pigeon message on a
 * "dev.flutter.pigeon.<Api>.<method>" channel, through the Dart helper wrapped round the launched
 * MainActivity's engine, and checks the decoded reply, which holds either a "result" or an "error"
 * entry. call hands back the raw reply map, and result also asserts that the handler answered
 * without an error. Together they cover preferences, toasts and the loading dialog, crash logs,
 * audio, store checks, the captcha page, and how the registry follows its activity across a
 * configuration change.
 */
package app.plugin

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.dialog.LoadingDialog
import app.plugin.handler.ToastHandler
import com.dorrerix.security.SecurityUtil
import com.dorrerix.security.web.SecurityWebViewActivity
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.MainActivity
import com.dorrerix.vocalmusic.launchApp
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * PluginRegistry's handlers, called over the engine's messenger as the Dart side calls them.
 */
@RunWith(RobolectricTestRunner::class)
class PluginRegistryTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart

    @Before
    fun start() {
        // A fresh app is launched before every test, so each test gets its own MainActivity and
        // engine.
        activity = launchApp().get()
        dart = Dart(activity.flutterEngine!!)
    }

    /**
     * The arguments go out as one list, the shape a pigeon handler reads its parameters from. The
     * reply is cast to a map, so a reply of any other shape fails here with a ClassCastException.
     */
    private fun call(api: String, method: String, vararg args: Any?): Map<*, *> =
        dart.send("dev.flutter.pigeon.$api.$method", arrayListOf(*args)) as Map<*, *>

    private fun result(api: String, method: String, vararg args: Any?): Any? {
        val reply = call(api, method, *args)
        // The whole reply goes into the failure message, so a handler that failed shows its error
        // entry instead of a bare assertion failure.
        assertTrue("$method: $reply", reply.containsKey("result"))
        return reply["result"]
    }

    @Test
    fun preferencesAreStoredAndKeepTheirType() {
        result("PreferenceApi", "putString", "name", "Ann")
        result("PreferenceApi", "setBooleanPref", "on", true)
        result("PreferenceApi", "setLongPref", "count", 5)
        result("PreferenceApi", "setDoublePref", "level", 0.5)
        assertEquals("Ann", result("PreferenceApi", "getString", "name", ""))
        assertEquals(true, result("PreferenceApi", "getBooleanPref", "on", false))
        // The Int 5 sent to setLongPref comes back as 5L, so the value is stored as a long. A
        // missing key answers the default that was passed, as the 7 that becomes 7L shows below.
        assertEquals(5L, result("PreferenceApi", "getLongPref", "count", 0))
        assertEquals(0.5, result("PreferenceApi", "getDoublePref", "level", 0.0))
        assertEquals("none", result("PreferenceApi", "getString", "missing", "none"))
        assertEquals(7L, result("PreferenceApi", "getLongPref", "missing", 7))
        assertEquals("vocalmusic", result("PreferenceApi", "getAppId"))
        assertEquals("official", result("PreferenceApi", "getChannel"))
        assertEquals(activity.packageName, result("PreferenceApi", "getPackageName"))
        assertTrue((result("PreferenceApi", "getDeviceId") as String).isNotEmpty())
    }

    @Test
    fun aReplyCarriesTheErrorWhenTheHandlerThrows() {
        result("PreferenceApi", "setLongPref", "count", 5)
        // A long is stored under "count" and then read as a double, so the handler throws. The
        // reply then holds an "error" map instead of a "result", and its "code" is the exception's
        // simple class name.
        val error = call("PreferenceApi", "getDoublePref", "count", 0.0)["error"] as Map<*, *>
        assertEquals("ClassCastException", error["code"])
    }

    @Test
    fun toastAndLoading() {
        result("ToastApi", "toast", "saved")
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        result("ToastApi", "showLoading")
        // The loading dialog is taken as the latest dialog shown, and the same instance is checked
        // after hideLoading, so hiding has to dismiss that very dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoadingDialog && dialog.isShowing)
        result("ToastApi", "hideLoading")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun crashReportKeepsTheFramesThatConvert() {
        // The log is cleared first, so the single() below sees only this test's crash report.
        ShadowLog.clear()
        result("CrashLogApi", "logSimpleEvent", "opened")
        result("CrashLogApi", "logEvent", "sang", mapOf("note" to "A4"))
        result(
            "CrashLogApi", "reportCrash", "StateError",
            listOf(
                mapOf("class" to "Tuner", "method" to "listen", "file" to "tuner.dart", "line" to "12"),
                mapOf("class" to "Broken", "file" to "broken.dart", "line" to "3"),
            ),
            "bad state", "none"
        )
        // logSimpleEvent and logEvent both log under the MobclickAgent tag, with the event map
        // printed after the event name.
        val events = ShadowLog.getLogsForTag("MobclickAgent").map { it.msg }
        assertEquals(listOf("event: opened", "event: sang {note=A4}"), events)
        val report = ShadowLog.getLogsForTag("CrashReport").single().msg
        assertTrue(report, report.contains("StateError. Error thrown bad state. information: none"))
        assertTrue(report, report.contains("at Tuner.listen(tuner.dart:12)"))
        // The second frame has no "method" entry, so it is dropped from the report while the
        // complete frame is kept as "at Tuner.listen(tuner.dart:12)".
        assertFalse(report, report.contains("Broken"))
    }

    @Test
    fun audioPlaysFilesAndAnswersTheirDuration() {
        val file = File(activity.cacheDir, "a.m4a").apply { writeBytes(ByteArray(16)) }
        // Robolectric's media player only knows the length registered here: 1500 ms for this path,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1500, 0))
        assertEquals(mapOf("result" to 1500L), call("AudioApi", "getFileDuration", file.path))
        // playFile is sent with a 3000 ms bound, longer than the 1500 ms registered for the file,
        // and it answers a null result.
        assertEquals(mapOf("result" to null), dart.send("dev.flutter.pigeon.AudioApi.playFile", arrayListOf(file.path), 3000))
        // A path with no registered media info fails, and the failure reaches Dart as an error
        // entry.
        assertTrue(call("AudioApi", "getFileDuration", "/no/such.m4a").containsKey("error"))
        result("AudioApi", "stop")
    }

    @Test
    fun handlersFollowTheActivityThroughAConfigChange() {
        // This registry is built by hand rather than taken from the app, so the only handler
        // attached is the ToastHandler registered here.
        val registry = PluginRegistry()
        val handler = registry.register { ToastHandler() }
        registry.onAttachedToActivity(ActivityPluginBinding(activity))
        registry.onDetachedFromActivityForConfigChanges()
        // Detaching for a configuration change clears the handler's activity, and reattaching
        // hands it the recreated activity.
        assertNull(handler.activity)
        val recreated = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        registry.onReattachedToActivityForConfigChanges(ActivityPluginBinding(recreated))
        assertSame(recreated, handler.activity)
    }

    @Test
    fun storeChecksFailWithoutTheServer() {
        // With no server to answer, both store checks come back as false instead of an error.
        assertEquals(false, result("StoreApi", "checkAndroid"))
        assertEquals(false, result("StoreApi", "isHuaweiCheck"))
    }

    @Test
    fun captchaOpensThePageAndAnswersItsTicket() {
        var reply: Any? = null
        // The captcha reply only arrives once the ticket callback fires. So the message goes
        // straight to the executor, with a reply callback that keeps the decoded reply for later.
        activity.flutterEngine!!.dartExecutor.handleMessageFromDart(
            "dev.flutter.pigeon.SecurityApi.captchaSMS",
            io.flutter.plugin.common.StandardMessageCodec.INSTANCE.encodeMessage(arrayListOf("13800000000", true))
        ) { reply = io.flutter.plugin.common.StandardMessageCodec.INSTANCE.decodeMessage(it) }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SecurityWebViewActivity::class.java.name, started.component!!.className)
        // The page URL carries the phone number and the bind flag as query parameters.
        assertEquals("https://service.example/captcha?mobile=13800000000&bind=true", started.getStringExtra("extra_web_view_url"))
        SecurityUtil.getTicketCallback().invoke("ticket-1")
        // Running the main looper's queued work lets the reply reach the callback before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("result" to "ticket-1"), reply)
        val bytes = byteArrayOf(1, 2, 3)
        // Here the bytes come back unchanged.
        assertArrayEquals(bytes, result("SecurityApi", "decryptSmartScore", bytes) as ByteArray)
    }
}
