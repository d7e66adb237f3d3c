/*
 * Opens a URL in a page driven by WebViewManager, and most of its hooks are left empty here. start
 * puts the URL under the "extra_web_url" extra. onCreate hands that extra name and its value to
 * the inner manager. When the manager closes the page, it also clears the app cache and finishes
 * the activity.
 */
package com.dorrerix.vocalmusic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.common.base.util.AppUtil
import com.dorrerix.webview.WVJBWebView
import com.dorrerix.webview.WebViewManager

class WebViewActivity : AppCompatActivity() {

    /**
     * Built on first use in onCreate, after super.onCreate has run.
     */
    private val webManager by lazy {
        ActivityWebManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string.
        webManager.initWebView("extra_web_url", intent.getStringExtra("extra_web_url") ?: "")
    }

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("extra_web_url", url)
            }
            // Starting an activity from a non-activity context throws AndroidRuntimeException
            // without FLAG_ACTIVITY_NEW_TASK, so the retry adds that flag.
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                // try again!
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    inner class ActivityWebManager(activity: AppCompatActivity) : WebViewManager(activity) {

        private val hostActivity = activity

        override fun onUpdateUser() {

        }

        /**
         * Always true, so every action the manager gates on this check is allowed.
         */
        override fun checkPermission() = true

        override fun onCloseAccount() {

        }

        override fun configureWebView(webview: WebView) {

        }

        override fun onBridgeReady(webView: WVJBWebView) {

        }

        /**
         * The base close runs first, then the cache is cleared, and then this activity finishes.
         */
        override fun closeActivity() {
            super.closeActivity()
            AppUtil.clearCache(hostActivity)
            finish()
        }

        override fun onShare(
            shareType: Int,
            scene: Int,
            url: String,
            title: String,
            content: String,
            bitmap: String,
            activity: Activity
        ) {
            //分享
        }

        override fun startPay(payChannel: String, orderNo: String) {
            // 调起支付
        }
    }
}
