/*
 * Holds the process-wide network setup: the debug and release hosts, the log and server-error
 * callbacks, and one shared OkHttp client. init must run first; it stores the settings and starts
 * a background session refresh through CommonNetwork. Hosts are chosen on each call from
 * AppConfig.isTestEnv. The client is built on the first getClient and kept, so its interceptors
 * are fixed from then on.
 */
package app.network

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.AppConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object NetworkManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var debugHost = ""
    private var debugBaseHost = ""
    private var releaseBaseHost = ""
    private var releaseHost = ""
    private var logHandler: ((String) -> Unit)? = null
    private var serverExceptionHandler: ((ServerException) -> Unit)? = null
    private var okHttpClient: OkHttpClient? = null

    @JvmStatic
    fun init(context: Context, debugHost: String, releaseHost: String, debugBaseHost: String, releaseBaseHost: String, log: (msg: String) -> Unit = {}, serverExceptionHandler: (e: ServerException) -> Unit = {}) {
        this.debugHost = debugHost
        this.releaseHost = releaseHost
        this.debugBaseHost = debugBaseHost
        this.releaseBaseHost = releaseBaseHost
        this.logHandler = log
        this.serverExceptionHandler = serverExceptionHandler
        CommonNetwork.refreshSession(context)
    }

    fun log(msg: String) {
        this.logHandler?.invoke(msg)
    }

    fun reportServerException(url: okhttp3.HttpUrl, e: ServerException) {
        log("url:${url} onServerException code: ${e.code}, msg: ${e.errorMessage}")
        // The handler is posted to the main looper and runs after this returns, while the caller
        // goes on to throw from OkHttp's callback thread.
        mainHandler.post {
            serverExceptionHandler?.invoke(e)
        }
    }

    fun getHost(): String {
        return if (AppConfig.isTestEnv()) {
            debugHost
        } else {
            releaseHost
        }
    }

    fun getBaseUrl(): String {
        return if (AppConfig.isTestEnv()) {
            debugBaseHost
        } else {
            releaseBaseHost
        }
    }

    fun getClient(): OkHttpClient {
        if (null == okHttpClient) {
            val builder = OkHttpClient().newBuilder()
            builder.connectTimeout(20, TimeUnit.SECONDS)
            builder.writeTimeout(20, TimeUnit.SECONDS)
            builder.retryOnConnectionFailure(true)
            builder.readTimeout(20, TimeUnit.SECONDS)
            builder.addInterceptor(HeaderInterceptor())
            // If getClient runs before init, this is null, and the cached client then never gets
            // LoggingInterceptor.
            if (null != logHandler) {
                builder.addInterceptor(LoggingInterceptor { log(it) })
            }
            if (AppConfig.isDebug()) {
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
                builder.addInterceptor(loggingInterceptor)
            }
            okHttpClient = builder.build()
        }
        return okHttpClient!!
    }


}
