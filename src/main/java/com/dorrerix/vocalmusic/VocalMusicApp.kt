package com.dorrerix.vocalmusic

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import app.AppConfig
import app.network.NetworkManager
import app.router.Router
import app.util.MetaDataReader
import com.dorrerix.log.manager.AppLifecycleManager
import timber.log.Timber

/**
 * Sets going what the app needs at its start: logging, the app's settings, the network layer (its
 * hosts are the manifest's meta-data), the foreground/background sessions, and the router, whose
 * web urls open in WebViewActivity.
 */
class VocalMusicApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        AppConfig.init(this)
        NetworkManager.init(
            this,
            host("debugHost"),
            host("releaseHost"),
            host("debugBaseHost"),
            host("releaseBaseHost"),
            log = { Timber.d(it) },
            serverExceptionHandler = { Timber.w("server error %d: %s", it.code, it.errorMessage) }
        )
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleManager)
        Router.init(goWebView = { _, context, url -> WebViewActivity.start(context, url) }, scope = {})
    }

    private fun host(name: String): String = MetaDataReader.readMetaData(this, name) ?: ""
}
