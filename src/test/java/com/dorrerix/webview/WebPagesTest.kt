/*
 * Robolectric tests of the app's web pages: opening WebViewActivity with its cookies and back
 * navigation, cookie domain filtering, bridge handlers reaching WebViewManager's hooks, share
 * links, photo upload, captcha tickets and the Router. Every test starts from a launched
 * MainActivity with token-1 set. RecordingWebActivity logs the manager's callbacks as strings, so
 * handler dispatch can be checked with one list comparison.
 */
package com.dorrerix.webview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.AppConfig
import app.base.web.ShareDialog
import app.network.Backend
import app.router.Router
import app.webview.WebCookieHelper
import com.dorrerix.security.SecurityUtil
import com.dorrerix.security.web.SecurityWebViewActivity
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.MainActivity
import com.dorrerix.vocalmusic.R
import com.dorrerix.vocalmusic.WebViewActivity
import com.dorrerix.vocalmusic.answer
import com.dorrerix.vocalmusic.devicePhoto
import com.dorrerix.vocalmusic.launchApp
import com.dorrerix.vocalmusic.pageCalls
import com.dorrerix.vocalmusic.webViewOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A page host that keeps what WebViewManager hands its subclass.
 */
class RecordingWebActivity : AppCompatActivity() {
    /**
     * Entries are appended in callback order as "share channel type url", "pay channel order",
     * "updateUser" or "closeAccount".
     */
    val calls = mutableListOf<String>()

    val manager = object : WebViewManager(this) {
        // The permission check always passes, so handlers that need permission go straight on.
        override fun checkPermission() = true
        override fun onShare(channel: Int, shareType: Int, url: String, title: String, content: String, imageUrl: String, activity: Activity) {
            calls += "share $channel $shareType $url"
        }
        override fun startPay(payChannel: String, orderNo: String) {
            calls += "pay $payChannel $orderNo"
        }
        override fun onUpdateUser() {
            calls += "updateUser"
        }
        override fun onCloseAccount() {
            calls += "closeAccount"
        }
        override fun onBridgeReady(webView: WVJBWebView) {}
        override fun configureWebView(webView: WebView) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the AppCompat theme applies when the window is
        // created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        manager.initWebView("extra_web_url", "https://site-one.example/pages/welcome.html")
    }
}

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // The token is set before launch, so cookies written for allowed pages carry
        // qz-token=token-1.
        AppConfig.setToken("token-1")
        main = launchApp().get()
    }

    /**
     * Builds and resumes whatever activity class the intent names, doing the system's part of
     * starting it.
     */
    private fun run(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun pageOpensWithCookiesAndBackGoesBackThenCloses() {
        WebViewActivity.start(main, "https://site-one.example/pages/welcome.html")
        val page = run(shadowOf(main).nextStartedActivity)
        val web = webViewOf(page)!!
        assertEquals("https://site-one.example/pages/welcome.html", shadowOf(web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie("https://site-one.example/")!!.contains("qz-token=token-1"))
        // Two history entries make the first back press go back inside the WebView rather than
        // finish; with only one entry left, the second back press finishes the page.
        shadowOf(web).pushEntryToHistory("https://site-one.example/pages/welcome.html")
        shadowOf(web).pushEntryToHistory("https://site-one.example/pages/other.html")
        (page as AppCompatActivity).onBackPressedDispatcher.onBackPressed()
        assertFalse(page.isFinishing)
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun cookiesGoToTheAllowedDomainsOnly() {
        assertTrue(WebCookieHelper.isAllowedUrl("https://site-two.example/a"))
        assertTrue(WebCookieHelper.isAllowedUrl("https://m.site-three.example/a"))
        // xsite-one is rejected even though it ends with an allowed name, while m.site-three is
        // accepted as a subdomain.
        assertFalse(WebCookieHelper.isAllowedUrl("https://xsite-one.example/a"))
        assertFalse(WebCookieHelper.isAllowedUrl("not a url"))
        WebViewActivity.start(main, "https://elsewhere.example/")
        run(shadowOf(main).nextStartedActivity)
        // Opening a page on an outside domain sets no cookie there at all.
        assertNull(CookieManager.getInstance().getCookie("https://elsewhere.example/"))
    }

    @Test
    fun bridgeHandlersReachTheirJobs() {
        val page = Robolectric.buildActivity(RecordingWebActivity::class.java).setup().get()
        val web = webViewOf(page)!!
        // An in-app jumpToMarket route opens the store page for the package, while an https URL
        // opens another web page with the URL in extra_web_url.
        pageCalls(web, "pushTo", "vocalmusic://appone.example/jumpToMarket?packageName=com.dorrerix.vocalmusic")
        assertEquals("market://details?id=com.dorrerix.vocalmusic", shadowOf(page).nextStartedActivity.dataString)
        pageCalls(web, "pushTo", "https://site-two.example/b")
        assertEquals("https://site-two.example/b", shadowOf(page).nextStartedActivity.getStringExtra("extra_web_url"))
        pageCalls(web, "share", JSONObject("""{"title":"t","url":"https://site-one.example/s","shareType":3}"""))
        // The share dialog can be seen only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is ShareDialog)
        // shareType 3 shows the app's ShareDialog, while shareType 4 goes to onShare, which
        // records it with channel 4 and type 4.
        pageCalls(web, "share", JSONObject("""{"title":"t","url":"https://site-one.example/s","shareType":4}"""))
        pageCalls(web, "payOrder", JSONObject("""{"payChannel":"wechat","orderNo":"A1001"}"""))
        // A payOrder whose data is not JSON records nothing, and closeaccount in lower case still
        // reaches onCloseAccount, as the expected list shows.
        pageCalls(web, "payOrder", "not json")
        pageCalls(web, "updateUser", null)
        pageCalls(web, "closeaccount", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("share 4 4 https://site-one.example/s", "pay wechat A1001", "updateUser", "closeAccount"), page.calls)
    }

    @Test
    fun shareLinkOpensTheShare() {
        val page = Robolectric.buildActivity(RecordingWebActivity::class.java).setup().get()
        val web = webViewOf(page)!!
        val link = "qzzb://action/share?title=t&url=https://site-one.example/s&imageurl=&contentType=1&shareType=4&content=c"
        // shouldOverrideUrlLoading claims the share link by returning true, and the query's
        // shareType 4 reaches onShare just as the bridge share does.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("share 4 4 https://site-one.example/s"), page.calls)
    }

    @Test
    fun choosePhotoAnswersTheUploadOrItsRefusal() {
        // Backend is closed by use when the block ends, even if an assertion fails.
        Backend().use {
            val page = Robolectric.buildActivity(RecordingWebActivity::class.java).setup().get()
            val web = webViewOf(page)!!
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO
            )
            pageCalls(web, "choosePhoto", JSONObject())
            shadowOf(Looper.getMainLooper()).idle()
            answer(page, listOf(devicePhoto("feedback.jpg", 30, 20)))
            // Dart is used here only for waitFor, which runs the main looper in real time until
            // the upload's answer reaches the page.
            val dart = Dart(main.flutterEngine!!)
            assertTrue(dart.waitFor { shadowOf(web).lastEvaluatedJavascript?.contains("fileUrl") == true })
            val response = shadowOf(web).lastEvaluatedJavascript
            assertTrue(response, response.contains("base.upload.example") && response.contains("uuid"))
            // With an empty token, the second upload is expected to fail, and the page's answer
            // then mentions qz-token.
            AppConfig.setToken("")
            pageCalls(web, "choosePhoto", JSONObject())
            shadowOf(Looper.getMainLooper()).idle()
            answer(page, listOf(devicePhoto("refused.jpg", 30, 20)))
            assertTrue(dart.waitFor { shadowOf(web).lastEvaluatedJavascript?.contains("qz-token") == true })
        }
    }

    @Test
    fun captchaHandsItsTicketOn() {
        var ticket: String? = null
        SecurityUtil.captcha(main, "scene=destroy_account") { ticket = it }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SecurityWebViewActivity::class.java.name, intent.component!!.className)
        val page = run(intent)
        assertEquals("https://service.example/captcha?scene=destroy_account", shadowOf(webViewOf(page)!!).lastLoadedUrl)
        // verifyCaptcha hands ticket-9 to the callback and finishes the page within the same call,
        // with no looper run.
        pageCalls(webViewOf(page)!!, "verifyCaptcha", JSONObject().put("ticket", "ticket-9"))
        assertEquals("ticket-9", ticket)
        assertTrue(page.isFinishing)
    }

    @Test
    fun routerOpensRoutesPagesAndTheLauncher() {
        // isInAppRoute accepts apptwo as well as appone for jumpToMarket, but it rejects an
        // unknown path and https URLs.
        assertTrue(Router.isInAppRoute("vocalmusic://apptwo.example/jumpToMarket?packageName=x"))
        assertFalse(Router.isInAppRoute("https://site-one.example/a"))
        assertFalse(Router.isInAppRoute("vocalmusic://appone.example/nowhere"))
        assertEquals("x", Router.getQueryParam("vocalmusic://apptwo.example/jumpToMarket?a=1&packageName=x", "packageName"))
        Router.openUrl(main, "vocalmusic://appone.example/jumpToMarket?packageName=x")
        assertEquals("market://details?id=x", shadowOf(main).nextStartedActivity.dataString)
        Router.openUrl(main, "https://site-one.example/a")
        assertEquals(WebViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // An unknown in-app path falls back to opening MainActivity.
        Router.openUrl(main, "vocalmusic://appone.example/nowhere")
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
