/*
 * Turns a lifecycle owner's start and stop callbacks into foreground and background events. Each
 * event goes first to CommonNetwork and then to every registered listener in list order. coldBoot
 * is true only for the first onStart after the object is created.
 */
package com.dorrerix.log.manager

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.lib.log.state.AppStateEvent
import app.lib.log.state.AppStateListener
import app.network.CommonNetwork
import timber.log.Timber

/**
 * @Description 应用前后台状态管理
 */
object AppLifecycleManager : DefaultLifecycleObserver {

    // 应用状态
    private val appState = AppStateEvent.Background

    // 是否冷启动
    private var coldBoot = true

    // listeners
    private val listeners = mutableListOf<AppStateListener>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Timber.d("appLifecycleLog onForeground coldBoot: $coldBoot")
        CommonNetwork.appStart(coldBoot)
        dispatchState(AppStateEvent.Foreground(coldBoot))
        // Example: the first onStart sends Foreground(true), and every later one sends
        // Foreground(false).
        if (coldBoot) {
            coldBoot = false
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    /**
     * Reports Background on every stop, with no cold or warm distinction.
     */
    override fun onStop(owner: LifecycleOwner) {
        Timber.d("appLifecycleLog onBackground")
        CommonNetwork.appStop()
        dispatchState(AppStateEvent.Background)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    private fun dispatchState(state: AppStateEvent) {
        listeners.forEach { it.onStateChanged(state) }
    }
}
