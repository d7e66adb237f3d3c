/*
 * Builds a GET OkHttp Call. It throws MessageException when NetworkManager has no base URL, in
 * every build, unlike BaseCall's debug-only check; it also throws when the full URL cannot be
 * parsed.
 */
package app.network.call

import app.network.MessageException
import app.network.NetworkManager
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class GetCall(callParams: CallParams) : BaseCall(callParams) {

    override fun execute(): Call {
        if (NetworkManager.getBaseUrl().isEmpty()) {
            throw MessageException("network 还没有初始化成功")
        }
        val parsedUrl = fullUrl().toHttpUrlOrNull() ?: throw MessageException("url 错误")
        val urlBuilder = parsedUrl.newBuilder()
        // Each param becomes a query parameter through toString(), so channel to "abc" appends
        // ?channel=abc.
        getParams().forEach {
            urlBuilder.addQueryParameter(it.key, it.value.toString())
        }
        val request: Request = Request.Builder()
            .url(urlBuilder.build())
            .build()
        return getClient().newCall(request)
    }
}
