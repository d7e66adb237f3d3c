/*
 * Answers the store checks for Dart: checkAndroid refreshes the review state in a coroutine and
 * replies through a callback, while the per-store checks return their boolean directly without
 * calling check first.
 */
package app.plugin.handler

import app.AppConfig
import app.network.review.StoreReviewUtil
import app.plugin.ActivityAwarePlugin
import app.plugin.pigeon.StoreApi
import app.util.launchSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope

/**
 * The store checks: whether this build's channel is under the store's review.
 */
class StoreHandler : ActivityAwarePlugin(), StoreApi.StoreHost {

    /**
     * Asks the server again, then answers for this build's channel.
     */
    override fun checkAndroid(callback: StoreApi.StoreResultCallback<Boolean>) {
        // Runs on the main dispatcher, so the callback replies on the main thread.
        GlobalScope.launchSafe(Dispatchers.Main) {
            // Called before isStore so the answer uses whatever check updated.
            StoreReviewUtil.check()
            callback.onResult(StoreReviewUtil.isStore(AppConfig.channel()))
        }
    }

    override fun isVivoCheck(): Boolean = StoreReviewUtil.isVivo()

    override fun isOppoCheck(): Boolean = StoreReviewUtil.isOppo()

    override fun isYingyongbaoCheck(): Boolean = StoreReviewUtil.isYingyongbao()

    override fun isXiaomiCheck(): Boolean = StoreReviewUtil.isXiaomi()

    override fun isBubugaoCheck(): Boolean = StoreReviewUtil.isBubugao()

    override fun isHuaweiCheck(): Boolean = StoreReviewUtil.isHuawei()
}
