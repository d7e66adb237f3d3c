/*
 * Runs once per process and sets up the app's singletons in a fixed order. Timber is planted
 * first, so the network layer's log and server-error lambdas, which write through it, have a tree
 * from their first call.
 */
package com.dorrerix.vocalmusic

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import app.AppConfig
import app.analytics.AppPushListener
import app.analytics.PushManager
import app.crash.CrashHelper
import app.network.NetworkManager
import app.router.Router
import app.util.MetaDataReader
import com.dorrerix.log.manager.AppLifecycleManager
import com.dorrerix.wechat.WXManager
import timber.log.Timber

/**
 * Sets going what the app needs at its start: logging, the app's settings, the network layer (its
 * hosts are the manifest's meta-data), the foreground/background sessions, the router (whose web
 * urls open in WebViewActivity), crash reporting, push (with the app's listener) and WeChat.
 */
class VocalMusicApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        AppConfig.init(this)
        NetworkManager.init(
            this,
            meta("debugHost"),
            meta("releaseHost"),
            meta("debugBaseHost"),
            meta("releaseBaseHost"),
            log = { Timber.d(it) },
            serverExceptionHandler = { Timber.w("server error %d: %s", it.code, it.errorMessage) }
        )
        // Observing the process lifecycle gives AppLifecycleManager the whole app's moves between
        // foreground and background, not those of single activities.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleManager)
        // The first argument of goWebView is ignored; only the context and the url reach
        // WebViewActivity.
        Router.init(goWebView = { _, context, url -> WebViewActivity.start(context, url) }, scope = {})
        CrashHelper.initialize(this)
        // preInit takes the push keys from meta-data and runs before init, which attaches the
        // listener.
        PushManager.preInit(this, meta("umengAppKey"), meta("umengMessageSecret"))
        PushManager.init(this, AppPushListener(this))
        WXManager.init(this)
    }

    /**
     * A missing meta-data entry becomes an empty string, so every host and key passed above is
     * non-null.
     */
    private fun meta(name: String): String = MetaDataReader.readMetaData(this, name) ?: ""
}
