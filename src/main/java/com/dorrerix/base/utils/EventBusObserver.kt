package com.dorrerix.base.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import org.greenrobot.eventbus.EventBus

import r.a.a

/**
 * 随生命周期在EventBus上注册与注销owner
 */
class EventBusObserver : DefaultLifecycleObserver {

    /**
     * Pairs with i below, so the owner stays registered between these two lifecycle callbacks.
     */
    override fun b(owner: LifecycleOwner) {
        a.a("EventBusObserverLog onCreate $owner")
        EventBus.c().o(owner)
    }

    override fun i(owner: LifecycleOwner) {
        a.a("EventBusObserverLog onDestroy $owner")
        EventBus.c().q(owner)
    }
}
