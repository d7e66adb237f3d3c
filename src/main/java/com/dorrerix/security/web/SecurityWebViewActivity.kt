/*
 * Shows a verification page in a bridge-enabled WebView and passes any returned ticket back
 * through SecurityUtil. onCreate reads the URL extra, sets cookies only when the host is on the
 * allow-list, and then loads the page. The page sends bridge messages as navigations to a
 * wvjbscheme URL. These are passed to the WebView only while the current page's host is allowed.
 * When the page calls the verifyCaptcha handler, any ticket goes to SecurityUtil's callback and
 * the activity closes.
 */
package com.dorrerix.security.web

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.AppConfig
import app.common.security.databinding.SecurityWebViewBinding
import com.dorrerix.security.SecurityUtil
import com.dorrerix.webview.WVJBWebView
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL

class SecurityWebViewActivity : Activity() {
    private lateinit var binding: SecurityWebViewBinding
    /**
     * Falls back to an empty string when the intent has no URL extra, and onCreate then calls
     * finish.
     */
    private val pageUrl: String by lazy { intent.getStringExtra("extra_web_view_url") ?: "" }

    private fun isAllowedUrl(url: String): Boolean {
        return try {
            // A string with no protocol throws MalformedURLException and is rejected, so an empty
            // page URL gives false.
            val urlHost = URL(url).host
            matchesHost(urlHost, "service.example") || matchesHost(urlHost, "partner.example")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            false
        }
    }

    // True for the domain itself and any of its subdomains
    private fun matchesHost(host: String, myHost: String): Boolean {
        // The leading dot means "a.partner.example" matches but "xpartner.example" does not.
        return host.endsWith(".$myHost") || host == myHost
    }

    /**
     * Sets three cookies so the page receives the app's token, its package, channel and version,
     * and its device identity. Nothing is written when the host is not under the service domain.
     */
    private fun syncCookies(url: String) {
        val token = AppConfig.token()
        val channel = AppConfig.channel()
        val version = AppConfig.versionName()
        val client = AppConfig.deviceId()
        val packageName = AppConfig.appId()
        val domain = getCookieDomain(url)
        // Only this cookie names a domain; the other two carry just a path and are scoped by the
        // first argument passed to setCookie.
        val domainCookie = "qz-token=${token};path=/;domain=${domain}"
        val packageCookie =
            "qz-package=$packageName" + "_android:" + channel + ":" + version + ";path=/"
        val clientCookie = "qz-client=$client" + "_" + packageName + "_android;path=/"
        if (domain.isNotEmpty()) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setCookie(domain, domainCookie)
            cookieManager.setCookie(domain, packageCookie)
            cookieManager.setCookie(domain, clientCookie)
        }
    }

    private fun getCookieDomain(url: String): String {
        try {
            val host = URL(url).host
            // This is a substring test, so "m.service.example" maps to ".service.example". Partner
            // hosts give an empty domain, and then no cookies are set.
            return if (host.contains("service.example"))
                ".service.example"
            else
                ""
        } catch (ignore: Exception) {
        }
        // Parse failures also end here, and syncCookies treats the empty result as a skip.
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SecurityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 状态条白色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val settings = binding.webView.settings
        // Fixed at 100 so the system font-size setting does not rescale page text.
        settings.textZoom = 100

        //设置自适应屏幕,两者合用
        settings.useWideViewPort = true //将图片调整到适合webview的大小
        settings.loadWithOverviewMode = true // 缩放至屏幕的大小

        //支持js
        settings.javaScriptEnabled = true
        //缓存模式如下：
        //LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
        //LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
        //LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
        //LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        settings.domStorageEnabled = true
        //设置出现缩放工具
        settings.builtInZoomControls = true

        binding.webView.webViewClient = object : WebViewClient() {

            // JS bridge messages arrive as navigations to the wvjbscheme URL
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                if (url.startsWith("wvjbscheme")) {
                    // The check uses the URL of the page already loaded, not the bridge URL. A
                    // page outside the allowed hosts never reaches native handlers, but its bridge
                    // navigation is still consumed.
                    if (!isAllowedUrl(view.url ?: "")) {
                        return true
                    }
                    if (url.indexOf("__BRIDGE_LOADED__") > 0) {
                        binding.webView.onBridgeLoaded()
                    } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
                        binding.webView.flushMessageQueue()
                    }
                    // Returning true stops the WebView from trying to load the bridge URL itself.
                    return true
                }
                // Any other URL loads normally inside the WebView.
                return false
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // A title that looks like a URL never replaces the header text.
                if (!title.startsWith("http")) {
                    binding.titleText.text = title
                }
            }
        }

        // Cookies are set before loadUrl so the first request already carries them.
        if (isAllowedUrl(pageUrl)) {
            syncCookies(pageUrl)
        }

        if (pageUrl.isEmpty()) {
            finish()
        }

        binding.webView.loadUrl(pageUrl)
        binding.backButton.setOnClickListener { finish() }

        // The page calls this from JavaScript and data is cast to JSONObject. A null ticket skips
        // the callback, but the activity closes either way.
        binding.webView.registerHandler("verifyCaptcha") { data: Any?, responseCallback: WVJBWebView.ResponseCallback? ->

            Log.d("verifyCaptcha", "data :$data")
            val json = data as JSONObject
            if (!json.isNull("ticket")) {
                SecurityUtil.getTicketCallback().invoke(json.getString("ticket"))
            }
            finish()
        }
    }
}
