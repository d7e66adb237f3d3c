package com.dorrerix.vocalmusic

import android.app.Application
import app.AppConfig
import timber.log.Timber

/**
 * Sets going what the app needs at its start: logging and the app's settings.
 */
class VocalMusicApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        AppConfig.init(this)
    }
}
