package com.dorrerix.base.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * 随生命周期在EventBus上注册与注销owner
 */
class EventBusObserver : DefaultLifecycleObserver {

    /**
     * Pairs with onDestroy below, so the owner stays registered between these two lifecycle
     * callbacks.
     */
    override fun onCreate(owner: LifecycleOwner) {
        Timber.d("EventBusObserverLog onCreate $owner")
        EventBus.getDefault().register(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Timber.d("EventBusObserverLog onDestroy $owner")
        EventBus.getDefault().unregister(owner)
    }
}
