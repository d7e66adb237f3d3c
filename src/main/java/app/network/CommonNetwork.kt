package app.network

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.base.AppConfig
import app.util.DeviceInfoHelper
import app.network.call.BaseCall
import app.network.call.CallCanceller
import app.network.call.CallParams
import app.network.call.PostCall
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import r.a.a
import java.io.IOException
import kotlin.coroutines.resumeWithException

object CommonNetwork {
    /**
     * Sends the device and app profile. Returns without a request when no app id is set.
     */
    suspend fun uploadBaseValue(context: Context) {
        if (AppConfig.getAppId().isEmpty()) {
            return
        }
        val deviceId = AppConfig.getDeviceId()
        // Only debug builds fail on an empty device id; other builds send the empty value.
        if (AppConfig.isDebug() && deviceId.isEmpty()) {
            throw RuntimeException("deviceId 为空，检查是否调用了BaseValue.initDeviceId()")
        }
        // For example package "p" gives appPackage "p_android" and, with device id "d1", clientId
        // "d1_p_android".
        val appPackage = "${AppConfig.getAppPackage()}_android"
        val appInstalls = DeviceInfoHelper.getInstalledApps(context)
        val params = hashMapOf(
            "deviceId" to deviceId,
            "clientId" to "${deviceId}_${appPackage}",
            "appPackage" to appPackage,
            "ver" to AppConfig.getVersionName(),
            "channel" to AppConfig.getChannel(),
            "os" to "${Build.DEVICE}_${Build.VERSION.SDK_INT}",
            "dm" to Build.MODEL,
            "deviceName" to Build.BRAND,
            "deviceType" to AppConfig.getDeviceType(),
            "timezone" to AppConfig.getTimezone(),
            "appInstalls" to appInstalls,
        )
        val url = "${NetworkManager.getBaseUrl()}/base/client"
        val call: BaseCall = PostCall(CallParams(url, params, true))
        call.await<Any>()
    }

    /**
     * Returns without a request when either the push token or the app id is empty.
     */
    suspend fun uploadPushToken(context: Context) {
        val pushToken = AppConfig.getPushToken()
        val localId = AppConfig.getAppId()
        a.a("uploadPushToken $pushToken")
        if (pushToken.isEmpty() || localId.isEmpty()) {
            return
        }
        val url = "${NetworkManager.getBaseUrl()}/base/pushtoken"
        // pushenable is the notification permission at the time of this call.
        val params = mapOf(
            "pushToken" to pushToken,
            "pushTokenType" to 2,
            "pushenable" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
        )
        val call: BaseCall = PostCall(CallParams(url, params, true))
        call.await<Any>()
    }

    // Enqueues the request and suspends until the response has been parsed into T
    private suspend inline fun <reified T : Any> BaseCall.await(): T {
        return suspendCancellableCoroutine { continuation ->
            try {
                val call = this@await.buildCall()
                call.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        a.a("networklog onResponse code: ${response.code}")
                        // handleResponse resumes the continuation on both success and error.
                        ResponseErrorHandler.handleResponse(response, continuation, this@await.isConcurrent)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        a.a("networklog onFailure")
                        // Only the IOException's message is kept; a null message becomes "".
                        continuation.resumeWithException(MessageException(e.message ?: ""))
                    }
                })
                // Hands the call to CallCanceller when the coroutine is cancelled.
                continuation.invokeOnCancellation(CallCanceller(call))
            } catch (e: Exception) {
                // Failures while building or enqueuing also surface as MessageException.
                continuation.resumeWithException(MessageException(e.message ?: ""))
            }
        }
    }
}
