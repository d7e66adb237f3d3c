/*
 * Hosts a web page inside an AppCompatActivity and connects it to native sharing, payment, image
 * saving, photo upload and page routing. A subclass calls initWebView, which inflates the layout,
 * configures the WebView, installs UrlLoadingClient and ChromeClient, loads the url and registers
 * the JavaScript bridge handlers. Every page navigation passes through UrlLoadingClient, which
 * passes bridge messages to the WVJBWebView, sends routes to PushRouter, and sends share links or
 * non-web schemes to native code. The share and payOrder handlers store their response callbacks
 * in shared fields, so the subclass can answer after its own async work. The lifecycle observer
 * registered at construction destroys the WebView when the activity is destroyed.
 */
package com.dorrerix.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import app.AppConfig
import app.ThemeColors
import app.hash.fileHash
import app.util.launchSafe
import app.util.showShortToast
import app.uploadsdk.api.FileUpload
import app.uploadsdk.api.UploadCallback
import app.uploadsdk.api.UploadManager
import app.uploadsdk.api.UploadRequest
import app.uploadsdk.api.UploadResponse
import app.photopicker.PhotoPicker
import app.base.web.ImageDownloader
import app.webview.PushRouter
import app.base.web.ShareDialog
import app.webview.WebCookieHelper
import app.webview.model.ShareParse
import com.squareup.moshi.Moshi
import java.io.File
import java.net.URISyntaxException
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The subclass supplies the permission, share, payment and account hooks, extra bridge handlers
 * and WebView configuration, while this class owns the view wiring and URL handling.
 */
abstract class WebViewManager(protected val activity: AppCompatActivity) {
    
    /**
     * Assigned in initWebView. Every use of it, including the ON_DESTROY observer, requires
     * initWebView to have run first, or the lateinit access throws.
     */
    protected lateinit var webView: WVJBWebView
    /**
     * These four toolbar views are bound only with the default activity_webview layout; with any
     * other layout they stay null and the safe calls on them do nothing.
     */
    protected var titleView: TextView? = null
    protected var progressBar: ProgressBar? = null
    protected var backButton: ImageView? = null
    protected var cancelButton: TextView? = null

    
    /**
     * Hold the bridge callback of the latest share or payOrder call so a subclass can respond once
     * its share or payment finishes; each new call replaces the stored one.
     */
    protected var shareCallback: WVJBWebView.ResponseCallback? = null
    protected var payCallback: WVJBWebView.ResponseCallback? = null
    
    /**
     * Both are set by initWebView; extraKey is the Intent extra name under which openPage passes
     * data to a new instance of this activity.
     */
    private var extraKey: String = ""
    private var url: String = ""

    
    /**
     * Optional delegate set by a subclass; ChromeClient forwards shown titles and file-chooser
     * requests to it.
     */
    protected var chromeClient: WebChromeClient? = null

    /**
     * The result decides in choosePhoto between a cropped pick (true) and a plain pick (false).
     */
    abstract fun checkPermission(): Boolean
    abstract fun onShare(channel: Int, shareType: Int, url: String, title: String, content: String, imageUrl: String, activity: Activity)
    abstract fun startPay(payChannel: String, orderNo: String)
    abstract fun onUpdateUser()
    abstract fun onCloseAccount()
    
    
    
    /**
     * bridge 就绪后的注册回调
     */
    abstract fun onBridgeReady(webView: WVJBWebView)

    inner class WebViewLifecycleObserver : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onCreate() {
            Timber.d("onCreate")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            Timber.d("onDestroy")
            // Releases the WebView when the activity ends; webView must already be assigned by
            // initWebView at this point.
            webView.destroy()
        }
    }

    init {
        // Registered during construction, so destruction is tied to the activity even if the
        // subclass never removes the WebView itself.
        activity.lifecycle.addObserver(WebViewLifecycleObserver())
    }

    protected open fun closeActivity() {
        activity.finish()
    }

    protected fun showShareDialog(
        imageUrl: String,
        type: Int,
        shareType: Int,
        url: String,
        title: String,
        contentType: Int,
        content: String
    ) {
        // Each single-bit flag maps to the channel of the same value, e.g. shareType 0x0004 calls
        // onShare with channel 4; any other value, such as 0 or the combined 0x0003, opens the
        // ShareDialog instead.
        when (shareType) {
            0x0001 -> onShare(1, shareType, url, title, content, imageUrl, activity)
            0x0002 -> onShare(2, shareType, url, title, content, imageUrl, activity)
            0x0004 -> onShare(4, shareType, url, title, content, imageUrl, activity)
            0x0008 -> onShare(8, shareType, url, title, content, imageUrl, activity)
            0x0010 -> onShare(16, shareType, url, title, content, imageUrl, activity)
            else -> if (!activity.isFinishing) {
                val shareDialog = ShareDialog(activity, type, contentType, this)
                shareDialog.setUrl(url)
                shareDialog.setContent(content)
                shareDialog.setImageUrl(imageUrl)
                shareDialog.setTitle(title)
                shareDialog.show()
            }
        }
    }

    private fun isShareUrl(url: String): Boolean {
        // Matches the share action anywhere in the URL and ignores case, so a prefix before it or
        // a mixed-case scheme still counts.
        val regex = Regex("qzzb://action/share", RegexOption.IGNORE_CASE)
        return regex.containsMatchIn(url)
    }

    protected fun handlePayOrder(data: Any) {
        // The string form of data must be a JSON object with both payChannel and orderNo; if
        // either is missing or the text is not JSON, the JSONException is printed and startPay is
        // not called.
        val dataString = data.toString()
        try {
            val jsonObject = JSONObject(dataString)
            val payChannel = jsonObject.getString("payChannel")
            val orderNo = jsonObject.getString("orderNo")
            startPay(payChannel, orderNo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    protected fun handleShareJson(data: Any) {
        try {
            // A fresh Moshi adapter parses the payload into ShareParse; a null result returns
            // quietly and any parse error is printed, so no share happens in either case.
            val shareData = Moshi.Builder().build().adapter(ShareParse::class.java).fromJson(data.toString()) ?: return
            shareOnUiThread(shareData.title  , shareData.imageUrl   , shareData.url   , shareData.shareType  , shareData.contentType , shareData.content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun handleShare(url: String) {
        // Share fields are read from the share URL through PushRouter.getRouteValue; contentType
        // and shareType must be numeric, otherwise toInt throws NumberFormatException, which this
        // method does not catch.
        val title = PushRouter.getRouteValue(url, "title")
        val shareUrl = PushRouter.getRouteValue(url, "url")
        val imageUrl = PushRouter.getRouteValue(url, "imageurl")
        val contentType = PushRouter.getRouteValue(url, "contentType").toInt()
        val shareType = PushRouter.getRouteValue(url, "shareType").toInt()
        val content = PushRouter.getRouteValue(url, "content")
        shareOnUiThread(title, imageUrl, shareUrl, shareType, contentType, content)
    }


    private fun shareOnUiThread(
        title: String,
        imageUrl: String,
        url: String,
        shareType: Int,
        contentType: Int,
        content: String
    ) {
        // Posts to the UI thread because showShareDialog may build and show a dialog. shareType is
        // passed both as the dialog type and as the value that picks the channel.
        activity.runOnUiThread {
            showShareDialog(
                imageUrl,
                shareType,
                shareType,
                url,
                title,
                contentType,
                content
            )
        }
    }

    protected fun downloadImage(path: String) {
        // ImageDownloader reports the downloaded file as a local path string, which is then saved
        // to the gallery.
        ImageDownloader.download(path, object : ImageDownloader.Callback {
            override fun onDownloaded(content: String) {
                saveImageToGallery(content)
            }
        })
    }

    private fun saveImageToGallery(filePath: String) {
        try {

            // Only a non-empty path is saved; the file name is the last path segment, e.g.
            // "/cache/img/a.jpg" gives "a.jpg".
            if (!TextUtils.isEmpty(filePath)) {
                val splitVal = filePath.split("/")
                if (splitVal.isEmpty()) {
                    return
                }
                val fileName = splitVal[splitVal.size - 1]
                // insertImage copies the file into the MediaStore images collection under that
                // name, and the scanner broadcast then points at the original path. Any exception
                // is printed and skips the success toast.
                MediaStore.Images.Media.insertImage(
                    activity.applicationContext.contentResolver,
                    filePath, fileName, null
                )

                activity.applicationContext.sendBroadcast(
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$filePath"))
                )
                activity.showShortToast("图片保存图库成功")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    protected fun openInBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // CATEGORY_BROWSABLE limits the VIEW intent to activities that accept browser links; if
        // none matches, startActivity throws ActivityNotFoundException, which is not caught here.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(url)
        activity.startActivity(intent)
    }

    protected fun showImageMenu() {
        // The hit test describes the element last long-pressed, so the menu opens only for images
        // and image links; the image URL in result.extra is read when the user confirms.
        val result = webView.hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("提示")
            builder.setMessage("保存图片到本地")
            builder.setPositiveButton("确认", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val downloadUrl = result.extra
                    if (downloadUrl != null) {
                        downloadImage(downloadUrl)
                    }
                }
            })
            builder.setNegativeButton("取消", CancelClickListener)
            val dialog = builder.create()
            dialog.show()
            // AlertDialog buttons exist only once the dialog is shown, so their colors are set
            // after show.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
        }
    }

    protected fun onBack() {
        // Goes back in WebView history first and calls the overridable closeActivity only when
        // there is no history left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            closeActivity()
        }
    }

    /**
     * Returns false when the WebView should load the URL itself and true when native code has
     * taken the navigation.
     */
    private inner class UrlLoadingClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Timber.d("shouldOverrideUrlLoading url: $url")
            val extraHeaders: MutableMap<String, String> = HashMap()
            // For URLs containing this host, the current page is loaded again with its own URL as
            // Referer instead of the requested URL; view.url must be non-null here.
            if (url.contains("wx.tenpay.com")) {
                extraHeaders["Referer"] = view.url!!
                webView.loadUrl(view.url!!, extraHeaders)
                return true
            }
            // wvjbscheme URLs are bridge signals, never pages: one marker triggers onBridgeLoaded,
            // the other flushMessageQueue, and indexOf > 0 requires the marker after the first
            // character. All of them return true, so nothing is loaded.
            if (url.startsWith("wvjbscheme")) {
                if (url.indexOf("__BRIDGE_LOADED__") > 0) {
                    webView.onBridgeLoaded()
                } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
                    webView.flushMessageQueue()
                } else {
                    Timber.d("UnkownMessage:$url")
                }
            } else {
                if (PushRouter.hasRoute(url)) {
                    PushRouter.openRoute(activity, url)
                } else if (isShareUrl(url) || !openExternalUrl(url)) {
                    if (isShareUrl(url)){
                        handleShare(url)
                        return true
                    }
                    return false
                }
            }
            return true
        }
    }

    /**
     * Returns false for http, https and ftp prefixes and for text Intent.parseUri cannot parse,
     * leaving those to the WebView; every other scheme is started as an external intent and counts
     * as handled.
     */
    private fun openExternalUrl(url: String): Boolean {
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) return false
        val intent: Intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        // With component and selector cleared and CATEGORY_BROWSABLE added, the intent resolves
        // only by its action and data among browsable activities, and the flag mask removes every
        // URI-permission grant the URI could carry.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        // ActivityNotFoundException is swallowed, so an unsupported scheme is consumed and nothing
        // opens.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }



    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // The bar shows the current progress while loading and is hidden at 100.
            if (newProgress == 100) {
                progressBar?.visibility = View.GONE
            } else {
                progressBar?.visibility = View.VISIBLE
                progressBar?.progress = newProgress
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            // Titles beginning with http are neither shown nor forwarded; others go to titleView
            // and the chromeClient delegate.
            if (!title.startsWith("http")) {
                titleView?.text = title
                chromeClient?.onReceivedTitle(view, title)
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Always returns true, telling the WebView the request is taken, so calling
            // filePathCallback is left to the delegate.
            chromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            return true
        }
    }

    /**
     * Call once after construction, before anything else uses webView. With the default layout the
     * toolbar is bound too; any other layout only needs a view with id web_view.
     */
    fun initWebView(extraKey: String, url: String, layoutResource: Int = R.layout.activity_webview) {
        this.extraKey = extraKey
        this.url = url
        // setContentView comes first because the findViewById calls search the inflated layout.
        activity.setContentView(layoutResource)
        if (layoutResource == R.layout.activity_webview) {
            cancelButton = activity.findViewById(R.id.cancel)
            backButton = activity.findViewById(R.id.back)
            webView = activity.findViewById(R.id.web_view)
            titleView = activity.findViewById(R.id.title)
            progressBar = activity.findViewById(R.id.progress_bar)
            bindToolbarListeners()
        }
        // Looked up again outside the branch so custom layouts also assign webView.
        webView = activity.findViewById(R.id.web_view)
        val settings = webView.settings
        // textZoom 100 ignores the system font scale, wide viewport with overview mode fits the
        // page width to the screen, and JavaScript must be on for the bridge.
        settings.textZoom = 100
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        settings.builtInZoomControls = false

        // Runs after the defaults, so subclass settings override them; a client set here is
        // replaced by the two assignments that follow.
        configureWebView(webView)

        webView.webViewClient = UrlLoadingClient()
        webView.webChromeClient = ChromeClient()

        // Cookies are synced for the url before the first load so that request carries them.
        WebCookieHelper.syncCookies(this.url)

        // An empty url finishes the activity; finish only schedules closing, so the following
        // lines still run.
        if (TextUtils.isEmpty(this.url)) {
            activity.finish()
        }
        webView.loadUrl(this.url)
        // A long press on any element calls showImageMenu, which filters to images itself.
        webView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(
                menu: ContextMenu?,
                v: View?,
                menuInfo: ContextMenu.ContextMenuInfo?
            ) {
                showImageMenu()
            }
        })
        // The WebView downloads nothing itself; the download URL is handed to an external app
        // through openInBrowser.
        webView.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                if (url != null) {
                    openInBrowser(url)
                }
            }
        })
        // Registered after the clients are installed; it ends by calling onBridgeReady.
        registerBridgeHandlers()

        // Bound to the activity lifecycle and always enabled; it goes back in history or finishes
        // the activity directly, without closeActivity.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()){
                    webView.goBack()
                }else{
                    activity.finish()
                }
            }
        })
    }


    /**
     * 子类配置 WebView
     */
    abstract fun configureWebView(webView: WebView)

    /**
     * Cancel closes through closeActivity, while back first tries WebView history through onBack.
     */
    private fun bindToolbarListeners() {
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
               closeActivity()
            }
        })
        cancelButton?.setTextColor(ThemeColors.textColor())
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBack()
            }
        })
    }

    /**
     * 注册 JS Bridge 通用 handler
     */
    protected fun registerBridgeHandlers() {
        // pushTo, updateUser and closeaccount never respond on their callback.
        webView.registerHandler("pushTo", object : WVJBWebView.MessageHandler {
            override fun handle(data: Any, callback: WVJBWebView.ResponseCallback) {
                Log.e("pushTo", data.toString())
                openPage(data.toString())
            }
        })

        webView.registerHandler("share", object : WVJBWebView.MessageHandler {
            override fun handle(data: Any, callback: WVJBWebView.ResponseCallback) {
                // The callback is stored so the subclass can answer the page when sharing
                // completes.
                handleShareJson(data)
                shareCallback = callback
            }
        })

        webView.registerHandler("payOrder", object : WVJBWebView.MessageHandler {
            override fun handle(data: Any, callback: WVJBWebView.ResponseCallback) {
                handlePayOrder(data)
                payCallback = callback
            }
        })
        webView.registerHandler("updateUser", object : WVJBWebView.MessageHandler {
            override fun handle(data: Any, callback: WVJBWebView.ResponseCallback) {
                onUpdateUser()
            }
        })
        webView.registerHandler("closeaccount", object : WVJBWebView.MessageHandler {
            override fun handle(data: Any, callback: WVJBWebView.ResponseCallback) {
                onCloseAccount()
            }
        })
        webView.registerHandler("choosePhoto", object : WVJBWebView.MessageHandler {
            override fun handle(data: Any, callback: WVJBWebView.ResponseCallback) {
                choosePhoto(callback)
            }
        })

        // Runs after the common handlers are registered, letting the subclass add its own.
        onBridgeReady(webView)
    }

    /**
     * Runs in the activity's lifecycleScope: picks a photo, uploads it, and answers the bridge
     * callback once with either the upload result or the error.
     */
    protected fun choosePhoto(callback: WVJBWebView.ResponseCallback){
        activity.lifecycleScope.launchSafe{
            val filePath = if(!checkPermission()){
                PhotoPicker.pickPhoto(activity)
            }else{
                PhotoPicker.pickCroppedPhoto(activity)
            }
            // The picked path supplies the file part, its name and its content hash.
            val sourceFile = File(filePath)
            Timber.d("webviewchoosephoto: ${sourceFile.name}")
            val request = FileUpload.Builder().setFilePart(sourceFile, "feedback_img", 0, 0)
                .setFileName(sourceFile.name)
                .setHash(fileHash(sourceFile.path))
                .build()
            // AppConfig.isOverseas selects which of two signing endpoints receives the upload.
            val baseUrl = if (AppConfig.isOverseas()) {
                "https://base-d.upload.example/oss/sign/once"
            }else{
                "https://base.upload.example/oss/sign/once"
            }
            // Header values come from AppConfig; e.g. app id "demo", channel "store" and version
            // "v" give qz-package "demo_android:store:v", and device id "d1" gives qz-client
            // "d1_demo_android".
            UploadManager.upload(UploadRequest.Builder(Uri.parse(baseUrl),request,1)
                .addHeader("qz-token", AppConfig.token())
                .addHeader("qz-package", AppConfig.appId()+"_android:"+AppConfig.getPref("key_channel","")+":"+AppConfig.getPref("key_version",""))
                .addHeader("qz-client", AppConfig.getPref("key_device_id","")+"_"+  AppConfig.appId() + "_android")
                .addHeader("qz-lang", AppConfig.getPref("key_language",""))
                .addHeader("qz-tz", AppConfig.getPref("key_time_zone",""))
                .build(),
            object: UploadCallback {
                override fun onSuccess(uploadId: String?, result: UploadResponse?) {
                    Timber.d("webviewchoosephoto: onSuccess")
                    // Sends fileUrl and uuid from the upload response; a null result sends no
                    // response.
                    result?.let {
                        val res = JSONObject()
                        res.put("fileUrl", result.url)
                        res.put("uuid", result.key)
                        callback.respond(res)
                    }
                }

                override fun onStart(uploadId: String?) {
                }

                override fun onError(uploadId: String?, code: Int, message: String?) {
                    Timber.d("webviewchoosephoto:code: $code,reason: $message")
                    // Errors reach the page as a JSON object with code and message.
                    callback.respond(JSONObject().put("code", code).put("message", message))
                }

                override fun onProgress(uploadId: String?, currentBytes: Int, totalBytes: Int) {
                }
            } )

        }
    }

    /** open page  */
    protected fun openPage(data: String?) {
        // A null payload is ignored.
        if (data == null) {
            return
        }
        if (PushRouter.hasRoute(data)){
            PushRouter.openRoute(activity, data)
        }else{
            // Unrouted data opens a new instance of this same activity class with data stored
            // under extraKey.
            val intent = Intent(activity, activity.javaClass)
            intent.putExtra(extraKey, data)
            activity.startActivity(intent)
        }

    }


}
