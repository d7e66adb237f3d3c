package app.network.call

import app.AppConfig
import app.network.NetworkManager
import okhttp3.Call

abstract class BaseCall(
    private val callParams: CallParams
) {

    fun call(): Call {
        // Debug builds only: fail fast while no base URL exists, except for the session endpoint.
        if (AppConfig.isDebug()&&NetworkManager.getBaseUrl().isEmpty()&&callParams.url!="/base/client/session") {
            throw RuntimeException("network没有初始化, url: ${callParams.url}")

        }
        return execute()
    }

    protected abstract fun execute(): Call

    protected fun getClient() = callParams.client

    protected fun getParams(): Map<String, Any?> = callParams.params

    protected fun fullUrl(): String {
        // A URL starting with "http" is used as is; "a/b" and "/a/b" both become host + "/a/b". An
        // empty url throws from first().
        return if (getUrl().startsWith("http")) {
            getUrl()
        } else {
            if (getUrl().first() == '/') {
                NetworkManager.getHost() + getUrl()
            } else {
                NetworkManager.getHost() + "/" + getUrl()
            }
        }

    }

    fun isCacheEnabled() = callParams.cacheEnabled

    private fun getUrl(): String = callParams.url
}
