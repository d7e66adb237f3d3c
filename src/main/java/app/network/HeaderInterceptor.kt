/*
 * Copies each outgoing OkHttp request with a fixed JSON header and client identity headers from
 * AppConfig. The values are read on every call, so a new token or language applies to the next
 * request. header() replaces any value already set under the same name.
 */
package app.network

import app.AppConfig
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val appName = AppConfig.appId()
        val channel = AppConfig.channel()
        val version = AppConfig.versionName()
        val deviceId = AppConfig.deviceId()
        val builder = request.newBuilder().header("Content-STATUS", "application/json")
        builder.header("qz-token", AppConfig.token())
        // With appId "a", channel "c" and version "1.0" this sends "a_android:c:1.0".
        builder.header("qz-package", "${appName}_android:${channel}:${version}")
        builder.header("qz-client", "${deviceId}_${appName}_android")
        builder.header("qz-lang", AppConfig.language())
        builder.header("qz-tz", AppConfig.timezone())
        val newRequest = builder.method(request.method, request.body).build()
        return chain.proceed(newRequest)
    }
}
