/*
 * Coroutine cancellation handler that cancels the wrapped OkHttp call unless it is already
 * cancelled.
 */
package app.network.call

import okhttp3.Call

class CallCanceller(
    private val call: Call,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (!call.isCanceled()) {
            call.cancel()
        }
    }
}
