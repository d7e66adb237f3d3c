/*
 * Exercises app parts outside the plugin channels under Robolectric. These include the one-key
 * login and push token against a local Backend, crash reporting, share requests, thumbnail
 * compression, the EventBus lifecycle observer, the debug button and circular image, the privacy
 * guard on the device id, emulator and root checks, the rate dialog and small utilities. Several
 * tests rely on global state. debugBuild flips the application's debuggable flag, which
 * DebugButton and PrivacyHookApi read. fresh clears DeviceChecker's cached emulator answer, so
 * that Build values changed through ShadowBuild are seen.
 */
package com.dorrerix.vocalmusic

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.AppConfig
import app.analytics.AppPushListener
import app.analytics.PushManager
import app.crash.CrashHelper
import app.dialog.ConfirmDialog
import app.dialog.PrivacyDialog
import app.network.Backend
import app.network.NetworkManager
import app.share.wechat.ThumbnailUtil
import app.share.wechat.WeChatShare
import app.util.DeviceChecker
import app.util.formatTwoDecimals
import app.util.observable
import app.util.parseColor
import app.util.showRateDialog
import com.dorrerix.base.hook.PrivacyHookApi
import com.dorrerix.base.ui.DebugButton
import com.dorrerix.base.utils.EventBusObserver
import com.dorrerix.base.utils.widget.CircleImageView
import com.dorrerix.wechat.WXManager
import com.google.android.material.shape.AbsoluteCornerSize
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AppPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun debugBuild() {
        // Sets FLAG_DEBUGGABLE on the running application, so parts that check it behave as in a
        // debug build from then on.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    @Test
    fun oneKeyLoginAnswersDartThroughTheBridge() {
        // use closes the Backend at the end of the block, and all four base URLs point at it.
        Backend().use { backend ->
            NetworkManager.init(app, backend.url, backend.url, backend.url, backend.url)
            val dart = Dart(launchApp().get().flutterEngine!!)
            // With no token available, init answers Dart at once and reports the failure through
            // onLoginFailed. Its only argument is a JSON string that carries the code.
            assertEquals(mapOf("result" to null), dart.send("dev.flutter.pigeon.OneKeyLoginPigeon.init", null))
            val failed = dart.received.single { it.first == "dev.flutter.pigeon.OneKeyLoginFlutterApi.onLoginFailed" }
            assertEquals("600002", JSONObject((failed.second as List<*>)[0] as String).getString("code"))

            // Once the helper hands out a token, a second init sends it through onLoginSuccess and
            // also sends onAuthRetry.
            PhoneNumberAuthHelper.handOutToken("token-7")
            dart.send("dev.flutter.pigeon.OneKeyLoginPigeon.init", null)
            assertTrue(dart.received.contains("dev.flutter.pigeon.OneKeyLoginFlutterApi.onLoginSuccess" to listOf("token-7")))
            assertTrue(dart.received.any { it.first == "dev.flutter.pigeon.OneKeyLoginFlutterApi.onAuthRetry" })
            assertEquals(mapOf("result" to null), dart.send("dev.flutter.pigeon.OneKeyLoginPigeon.quitLogin", null))
            // Handing out null again restores the helper's starting state.
            PhoneNumberAuthHelper.handOutToken(null)
        }
    }

    @Test
    fun pushTokenIsUploadedAndCustomActionsOpenTheirUrl() {
        Backend().use { backend ->
            NetworkManager.init(app, backend.url, backend.url, backend.url, backend.url)
            // The push token is kept in AppConfig. request checks that the Backend saw a POST to
            // /base/pushtoken whose text holds that token.
            PushManager.init(app, AppPushListener(app))
            val token = AppConfig.getPushToken()
            assertTrue(token, token.startsWith("umeng-"))
            backend.request("POST /base/pushtoken") { it.contains("pushToken=$token") }
        }
        // Clicking a message whose custom field is a URL opens WebViewActivity with that URL.
        PushAgent.getInstance(app).click(UMessage(JSONObject("""{"custom":"https://site-one.example/news"}""")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        assertEquals("https://site-one.example/news", opened.getStringExtra("extra_web_url"))
    }

    @Test
    fun crashReportingStartsWithTheApp() {
        // The app's start has already initialized crash reporting, and initializing again logs the
        // init line with the configured app id.
        assertTrue(CrashHelper.isInitialized())
        CrashHelper.initialize(app)
        assertTrue(ShadowLog.getLogsForTag("CrashReport").last().msg.startsWith("init appId=vocalmusic-bugly"))
    }

    @Test
    fun weChatSharesAreHandedToTheSdk() {
        // Cleared so that only these three share requests are counted.
        ShadowLog.clear()
        WeChatShare.shareText("一起练耳朵", true)
        // The share API exists once the first share has been made.
        assertTrue(WXManager.getApi() != null)
        val picture = { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) } }
        WeChatShare.shareWebpage("https://site-one.example/a", "t", "d", picture(), false)
        WeChatShare.shareImage(picture(), true)
        // This device has no WeChat app, so the SDK refuses each request it is handed.
        assertEquals(3, ShadowLog.getLogs().count { it.msg.startsWith("sendReq failed") })
    }

    @Test
    fun thumbnailStaysUnderTheLimit() {
        // Random opaque pixels barely compress, so the limit is tested where a plain encode of the
        // 400 × 400 image would be far too large.
        val noisy = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 400) noisy.setPixel(x, y, Random.nextInt() or 0xFF000000.toInt())
        assertTrue(ThumbnailUtil.compress(noisy, 32768, Bitmap.CompressFormat.PNG).size <= 32768)
        assertTrue(ThumbnailUtil.compress(noisy, 32768, Bitmap.CompressFormat.JPEG).size <= 32768)
    }

    class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        val events = mutableListOf<String>()
        override fun getLifecycle(): Lifecycle = registry

        @Subscribe
        fun on(event: String) {
            events += event
        }
    }

    @Test
    fun eventBusObserverFollowsTheLifecycle() {
        val owner = Owner()
        // The observer registers the owner with EventBus once it reaches CREATED and unregisters
        // it on DESTROYED, so "sing" arrives and "stop" doesn't.
        owner.registry.addObserver(EventBusObserver())
        owner.registry.currentState = Lifecycle.State.CREATED
        EventBus.getDefault().post("sing")
        owner.registry.currentState = Lifecycle.State.DESTROYED
        EventBus.getDefault().post("stop")
        assertEquals(listOf("sing"), owner.events)
        assertFalse(EventBus.getDefault().isRegistered(owner))
    }

    @Test
    fun debugButtonAndCircleImage() {
        val activity = launchApp().get()
        // A release build gives the button its release label and hides it. After debugBuild a new
        // button shows the test label, and clicking it opens an AlertDialog.
        val release = DebugButton(activity)
        assertEquals("Debug—线上", release.text)
        assertEquals(View.GONE, release.visibility)
        debugBuild()
        val debug = DebugButton(activity)
        assertEquals("Debug—测试", debug.text)
        assertEquals(View.VISIBLE, debug.visibility)
        debug.performClick()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        val image = CircleImageView(activity)
        // Measured at exactly 120 × 80, the view's corners get 60, half of the 120 width.
        image.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        assertEquals(60f, (image.shapeAppearanceModel.topLeftCornerSize as AbsoluteCornerSize).cornerSize)
    }

    @Test
    fun privacyRefusesTheDeviceIdBeforeConsentInDebugBuilds() {
        // A release build reads it at once.
        PrivacyHookApi.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        debugBuild()
        // In a debug build the read throws a RuntimeException naming the field until privacy is
        // accepted. After savePrivacyAccepted the same read succeeds.
        try {
            PrivacyHookApi.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            fail()
        } catch (e: RuntimeException) {
            assertEquals("get Settings.Secure.ANDROID_ID before agree privacy", e.message)
        }
        PrivacyDialog.savePrivacyAccepted()
        PrivacyHookApi.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun fresh(): DeviceChecker {
        // DeviceChecker keeps its emulator answer in a private field. Clearing that field by
        // reflection makes the next check read Build again.
        DeviceChecker::class.java.getDeclaredField("emulatorCache").apply { isAccessible = true }.set(DeviceChecker, null)
        return DeviceChecker
    }

    @Test
    fun emulatorAndRootChecks() {
        assertFalse(fresh().isEmulator())
        // test-keys among the build tags counts as rooted.
        ShadowBuild.setTags("release-keys,test-keys")
        assertTrue(fresh().isRooted(app))
        // A generic sdk fingerprint makes the device an emulator, and then the test-keys tag no
        // longer counts as rooted.
        ShadowBuild.setFingerprint("generic/sdk/generic:15/AP3A/1:userdebug/test-keys")
        assertTrue(fresh().isEmulator())
        assertFalse(fresh().isRooted(app))
        ShadowBuild.setFingerprint("robolectric")
        // With a plain fingerprint, the emulator model name alone is enough.
        ShadowBuild.setModel("Android SDK built for x86")
        assertTrue(fresh().isEmulator())
    }

    @Test
    fun rateDialogOpensTheMarket() {
        val activity = launchApp().get()
        activity.showRateDialog()
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        // Clicking confirm opens the store page for the app's package once the main looper runs.
        dialog.findViewById<TextView>(com.dorrerix.base.R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.dorrerix.vocalmusic", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun utilRules() {
        // Hex colors parse with or without a leading #.
        assertEquals(Color.RED, "ff0000".parseColor())
        assertEquals(Color.RED, "#ff0000".parseColor())
        // Values are rounded to two places with trailing zeros kept: 3.14159 gives 3.14 and 0.5
        // gives 0.50.
        assertEquals("3.14", 3.14159.formatTwoDecimals(2))
        assertEquals("0.50", 0.5.formatTwoDecimals(2))
        val seen = mutableListOf<String>()
        val holder = object {
            // The change callback sees the new value while the property still reads the old one,
            // so setting "b" records "b/a". The new value is stored after that.
            var value: String by observable("a") { seen += it + "/" + current() }
            fun current() = this.value
        }
        holder.value = "b"
        assertEquals(listOf("b/a"), seen)
        assertEquals("b", holder.value)
    }
}
