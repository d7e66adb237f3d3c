/*
 * Each test points NetworkManager at one server, either a Backend child process or a
 * MockWebServer, and collects every ServerException its handler reports. The After hook closes any
 * Backend. Session, profile and popup tests read the request lines the backend printed; the others
 * check returned values or thrown exceptions.
 */
package app.network

import android.app.Application
import android.os.Looper
import android.widget.TextView
import app.AppConfig
import app.dialog.ConfirmDialog
import app.network.review.StoreReviewUtil
import com.dorrerix.base.R
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.launchApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The network layer's jobs against the backend replacement on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class CommonNetworkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val serverErrors = mutableListOf<ServerException>()
    private var backend: Backend? = null

    private fun connect(url: String) {
        // All four hosts get the same url, so debug and release traffic both reach the test
        // server.
        NetworkManager.init(app, url, url, url, url, serverExceptionHandler = { serverErrors.add(it) })
    }

    /**
     * The Backend is kept for the After hook and connected before it is returned.
     */
    private fun backend(dataFile: String = "stubs/server/data.properties") = Backend(dataFile).also {
        backend = it
        connect(it.url)
    }

    @After
    fun stop() {
        backend?.close()
    }

    @Test
    fun sessionsStartStopAndWarmStartCarryTheColdBootSession() {
        // The token is set before launch, so the cold-boot session post carries it.
        AppConfig.setToken("token-1")
        val server = backend()
        val controller = launchApp()
        val start = server.request("POST /base/client/session") { it.contains("coldBoot=true") }
        assertTrue(start, start.contains("qz-token=token-1 qz-package=vocalmusic_android:official:1.0.0"))
        assertTrue(start, start.contains("qz-lang=${AppConfig.language()} qz-tz=${AppConfig.timezone()}"))
        // Waits until a session id is stored, because the stop and warm-start requests must carry
        // it.
        Dart(controller.get().flutterEngine!!).waitFor { AppConfig.get("app_session_id", "").isNotEmpty() }
        val sessionId = AppConfig.get("app_session_id", "")
        controller.pause().stop()
        // ProcessLifecycleOwner sends stop after a short delay, so the looper is advanced a second
        // before the stop post is sought.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val stop = server.request("POST /base/client/session") { it.contains("endTime=") }
        assertTrue(stop, stop.contains("sessionId=$sessionId"))
        assertTrue(stop, stop.contains("startTime=${AppConfig.get("app_start_time", 0L)}"))
        // Starting again is a warm start, and it must point back to the cold boot's session.
        controller.start()
        val warm = server.request("POST /base/client/session") { it.contains("coldBoot=false") }
        assertTrue(warm, warm.contains("coldBootSessionId=$sessionId"))
    }

    @Test
    fun profileAndPushTokenAreUploaded() {
        AppConfig.put("key_push_token", "push-1")
        val server = backend()
        // The trailing space matches /base/client alone and not /base/client/session.
        val profile = server.request("POST /base/client ")
        assertTrue(profile, profile.contains("deviceId=${AppConfig.deviceId()}"))
        assertTrue(profile, profile.contains("clientId=${AppConfig.deviceId()}_vocalmusic_android"))
        assertTrue(server.request("POST /base/pushtoken ").contains("pushToken=push-1, pushTokenType=2"))
    }

    @Test
    fun authKeyIsTheServersKey() {
        backend()
        assertEquals("vocalmusic-one-key-login-key", runBlocking { CommonNetwork.getAuthKey() })
    }

    @Test
    fun closeAccountNeedsATicket() {
        AppConfig.setToken("token-1")
        backend()
        runBlocking { CommonNetwork.closeAccount("ticket-1") }
        try {
            // An empty ticket is refused with code 4001, which is thrown to the caller and also
            // reported to the handler.
            runBlocking { CommonNetwork.closeAccount("") }
            fail()
        } catch (e: ServerException) {
            assertEquals(4001, e.code)
        }
        // The handler's report goes through the main looper, so the looper is drained before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(4001), serverErrors.map { it.code })
    }

    @Test
    fun popupIsShownAndItsEventsReported() {
        val server = backend()
        val activity = launchApp().get()
        runBlocking { CommonNetwork.showPopupDialog(activity) }
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertEquals("新课上线：每天十分钟视唱练耳", dialog.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("去看看", dialog.findViewById<TextView>(R.id.tv_cancel).text)
        // operateType=0 is posted before any click; the confirm click then closes the dialog and
        // leads to posts with 1 and 2.
        server.request("POST /base/popups/event") { it.contains("operateType=0") }
        dialog.findViewById<TextView>(R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        server.request("POST /base/popups/event") { it.contains("operateType=1") }
        server.request("POST /base/popups/event") { it.contains("operateType=2") }
    }

    @Test
    fun noPopupShowsNothing() {
        // A data file holding only auth.key has no popup, so the latest dialog must be the very
        // object it was before.
        val data = File.createTempFile("data", ".properties").apply { writeText("auth.key=k\n") }
        backend(data.path)
        val activity = launchApp().get()
        val before = ShadowDialog.getLatestDialog()
        runBlocking { CommonNetwork.showPopupDialog(activity) }
        assertTrue(ShadowDialog.getLatestDialog() === before)
    }

    @Test
    fun reviewFlagFollowsTheServer() {
        backend()
        runBlocking { StoreReviewUtil.check() }
        assertFalse(StoreReviewUtil.isXiaomi())
        // With the same server answer the flag is false for the default channel and true once the
        // channel is "xiaomi".
        AppConfig.put("key_channel", "xiaomi")
        runBlocking { StoreReviewUtil.check() }
        assertTrue(StoreReviewUtil.isXiaomi())
    }

    @Test
    fun errorRules() {
        // The dispatcher reads close on every request, so each assignment below changes the next
        // answer on /user/close/account.
        var close = MockResponse()
        val mock = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/user/close/account") close else MockResponse().setBody("{}")
            }
            start()
        }
        // mock.url("") ends in "/", which is trimmed from the base url.
        connect(mock.url("").toString().trimEnd('/'))
        fun closeFails(): Exception? = try {
            runBlocking { CommonNetwork.closeAccount("t") }
            null
        } catch (e: Exception) {
            e
        }
        close = MockResponse().setResponseCode(403).setStatus("HTTP/1.1 403 Forbidden")
        // A 403 without a body becomes a MessageException carrying the reason phrase.
        assertEquals("Forbidden", (closeFails() as MessageException).message)
        close = MockResponse().setResponseCode(500).setBody("""{"error":{"code":401,"message":"expired","data":{"invalidType":1}}}""")
        // An error object with code 401 becomes a ServerException with code 4010.
        assertEquals(4010, (closeFails() as ServerException).code)
        close = MockResponse().setResponseCode(500).setBody("""{"errorcode":77,"errormsg":"busy"}""")
        // The errorcode/errormsg form keeps its message.
        assertEquals("busy", (closeFails() as ServerException).errorMessage)
        close = MockResponse().setResponseCode(500).setBody("oops")
        // A body that is not JSON falls back to the HTTP status as the code.
        assertEquals(500, (closeFails() as ServerException).code)
        close = MockResponse().setResponseCode(200)
        // A 200 with an empty body counts as success.
        assertNull(closeFails())
        mock.shutdown()
    }
}
