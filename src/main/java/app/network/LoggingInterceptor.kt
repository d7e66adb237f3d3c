/*
 * Logs a request line and a response line through the given function: the method, the URL, the
 * request body read as UTF-8 when there is one, and the status code. Session endpoint calls pass
 * through unlogged.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class LoggingInterceptor(private val log: (msg: String) -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // proceed runs first, so both lines are logged only after the response arrives, and a call
        // that throws is not logged.
        val response: Response = chain.proceed(request)
        val url = request.url // 获取请求的 URL
        if (url.toString() == "${NetworkManager.getBaseUrl()}/base/client/session") {
            return response
        }
        val method = request.method // 获取请求方法
        val requestBody = request.body
        if (requestBody == null) {
            log("request method: $method url: $url")
        } else {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            val body = buffer.readString(Charsets.UTF_8)
            log("request method: $method url: $url requestBody: $body")
        }

        val code = response.code
        log("response method: $method url: $url responseCode: $code")
        return response
    }
}
