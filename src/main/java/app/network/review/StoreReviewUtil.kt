/*
 * Asks the server, once per check() call, whether the review flag is set for this app's channel,
 * and caches the answer for synchronous channel queries. check() suspends on a GetCall enqueued
 * with VersionCallback, which resumes it with a parsed result or an exception; the result's review
 * field is stored in reviewEnabled. Until a check succeeds, every isStore-based query returns
 * false.
 */
package app.network.review

import app.AppConfig
import app.network.MessageException
import app.network.call.CallCanceller
import app.network.call.CallParams
import app.network.call.GetCall
import com.dorrerix.network.utils.CheckVersion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resumeWithException

object StoreReviewUtil {
    private var reviewEnabled: Boolean = false

    suspend fun check() {
        // 调用一个http
        try {
            val map = mapOf("channel" to AppConfig.channel())
            val getCall = GetCall(
                CallParams(
                    AppConfig.apiHost() + "/app/version/advanced",
                    map,
                    true
                )
            )
            val result = suspendCancellableCoroutine<Any?> { continuation ->
                try {
                    val call = getCall.call()
                    call.enqueue(VersionCallback(continuation, getCall))
                    // Cancelling the coroutine runs CallCanceller, which cancels the enqueued HTTP
                    // call.
                    continuation.invokeOnCancellation(CallCanceller(call))
                } catch (e: Exception) {
                    // Errors thrown while creating the call, such as the network-initialization
                    // checks in BaseCall and GetCall, fail the coroutine as a MessageException.
                    continuation.resumeWithException(MessageException(e.message ?: ""))
                }
            }
            // Any exception here but a cancellation, including a failed cast, is swallowed below
            // and leaves reviewEnabled unchanged.
            val checkVersion = result as CheckVersion
            Timber.d("StoreReviewUtil $checkVersion")

            reviewEnabled = checkVersion.review
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's scope still sees it; all other failures are
            // ignored.
            if (e is CancellationException) throw e
        }
    }

    /**
     * Returns true only if the channel equals name and the last successful check reported review.
     * With channel "abc" and review true, isStore("abc") is true and any other name gives false.
     */
    fun isStore(name: String): Boolean {
        return AppConfig.channel() == name && reviewEnabled
    }

    fun isBubugao(): Boolean {
        return isStore("bubugao")
    }

    fun isXiaomi(): Boolean {
        return isStore("xiaomi")
    }

    fun isHuawei(): Boolean {
        return isStore("huawei")
    }

    fun isOppo(): Boolean {
        return isStore("oppo")
    }

    fun isVivo(): Boolean {
        return isStore("vivo")
    }

    fun isYingyongbao(): Boolean {
        return isStore("yingyongbao")
    }

}
