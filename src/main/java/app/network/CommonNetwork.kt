/*
 * Talks to the app's base backend: it registers the device profile and push token, opens and
 * closes usage sessions, fetches an auth key, closes an account, and fetches, shows and reports a
 * server-driven popup. Every request follows one path: build a PostCall or GetCall from
 * CallParams, enqueue the OkHttp call inside suspendCancellableCoroutine, and resume through a
 * handler that checks the status, runs ResponseErrorHandler.handleError and parses the body with
 * Moshi into the reified type. Cancelling the waiting coroutine hands the OkHttp call to
 * CallCanceller. Session state is shared through AppConfig keys: appStart writes the start time
 * and session ids, and appStop later reads them, so appStop sends nothing until a start has
 * succeeded. The non-suspending entry points launch their work on GlobalScope with launchSafe and
 * return at once.
 */
package app.network

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.util.DeviceInfoHelper
import app.network.call.BaseCall
import app.network.call.CallCanceller
import app.network.call.CallParams
import app.network.call.PostCall
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resumeWithException
import app.AppConfig
import app.dialog.ConfirmDialog
import app.network.call.GetCall
import app.util.MoshiProvider
import app.util.launchSafe
import com.squareup.moshi.Types
import com.dorrerix.network.entity.AppStartEntity
import com.dorrerix.network.entity.AuthEntity
import com.dorrerix.network.entity.PopupEntity
import com.dorrerix.router.RouterPush
import com.dorrerix.router.routerSource
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.reflect.typeOf
import app.router.Router
import app.network.review.StoreReviewUtil

/**
 * Holds no state except the cached routerAvailable probe; session values live in AppConfig.
 */
object CommonNetwork {
    /**
     * With no app id configured it returns without any request; otherwise it resumes only after
     * the server answers, and a failed response comes out as the exception thrown by await.
     */
    suspend fun uploadBaseValue(context: Context) {
        if (AppConfig.appId().isEmpty()) {
            return
        }
        val deviceId = AppConfig.deviceId()
        // Only debug builds stop here; release builds send the empty device id, which makes
        // clientId start with an underscore, e.g. "_demo_android" for app id "demo".
        if (AppConfig.isDebug() && deviceId.isEmpty()) {
            throw RuntimeException("deviceId 为空，检查是否调用了BaseValue.initDeviceId()")
        }
        // For app id "demo" this gives "demo_android", so clientId becomes
        // "<deviceId>_demo_android".
        val appPackage = "${AppConfig.appId()}_android"
        val appInstalls = DeviceInfoHelper.getInstalledApps(context)
        val params = hashMapOf(
            "deviceId" to deviceId,
            "clientId" to "${deviceId}_${appPackage}",
            "appPackage" to appPackage,
            "ver" to AppConfig.versionName(),
            "channel" to AppConfig.channel(),
            "os" to "${Build.DEVICE}_${Build.VERSION.SDK_INT}",
            "dm" to Build.MODEL,
            "deviceName" to Build.BRAND,
            "deviceType" to AppConfig.getDeviceType(),
            "timezone" to AppConfig.timezone(),
            "appInstalls" to appInstalls,
        )
        val url = "${NetworkManager.getBaseUrl()}/base/client"
        val call: BaseCall = PostCall(CallParams(url, params, true))
        // The parsed value is unused; await<Any> also accepts an empty body, so only failures
        // matter here.
        call.await<Any>()
    }

    /**
     * Sends nothing until both a push token and an app id are present, so calling it earlier is a
     * silent no-op.
     */
    suspend fun uploadPushToken(context: Context) {
        val pushToken = AppConfig.getPushToken()
        val appId = AppConfig.appId()
        Timber.d("uploadPushToken $pushToken")
        if (pushToken.isEmpty() || appId.isEmpty()) {
            return
        }
        val url = "${NetworkManager.getBaseUrl()}/base/pushtoken"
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
        // The try covers building and enqueuing the call, so a synchronous failure there resumes
        // the coroutine with a MessageException instead of escaping the block.
        return suspendCancellableCoroutine { continuation ->
            try {
                val call = this@await.call()
                call.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        Timber.d("networklog onResponse code: ${response.code}")
                        // Status checks, error JSON and parsing are all done by
                        // ResponseErrorHandler.handleResponse, which resumes the continuation with
                        // either the parsed value or the error.
                        ResponseErrorHandler.handleResponse(response, continuation, this@await.isCacheEnabled())
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Timber.d("networklog onFailure")
                        // The IOException type is not kept: only its message, or an empty string,
                        // reaches the caller.
                        continuation.resumeWithException(MessageException(e.message ?: ""))
                    }
                })
                // If the coroutine is cancelled while waiting, the enqueued OkHttp call is handed
                // to CallCanceller.
                continuation.invokeOnCancellation(CallCanceller(call))
            } catch (e: Exception) {
                continuation.resumeWithException(MessageException(e.message ?: ""))
            }
        }
    }

  /**
   * Null until pushPopup first probes for the Router class; from then on it stays true or false
   * for the life of the process.
   */
  private var routerAvailable: Boolean? = null


  @JvmStatic
  fun appStart(coldBoot: Boolean) {
    GlobalScope.launchSafe {
      // This same start time is saved after the response, so appStop later reports the startTime
      // the server received.
      val startTime = System.currentTimeMillis()
      val params = HashMap<String, Any>()
      params["startTime"] = startTime
      params["coldBoot"] = coldBoot
      if (!coldBoot) {
        val coldBootSessionId = AppConfig.get("app_cold_boot_session_id", "")
        if (coldBootSessionId.isNotEmpty()) {
          params["coldBootSessionId"] = coldBootSessionId
        }
      }

      val url = NetworkManager.getBaseUrl() + "/base/client/session"
      // Suspends until the response is parsed into AppStartEntity; on any failure the block stops
      // here and none of the values below are saved, leaving earlier session values in AppConfig.
      val startResult = suspendCancellableCoroutine<AppStartEntity> { cont ->
        val request = PostCall(CallParams(url, params, true))
        try {
          val okCall = request.call()
          okCall.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
              Timber.d("networklog onResponse code: ${response.code}")
              handleResponse(response, request.isCacheEnabled(), cont)
            }

            override fun onFailure(call: Call, e: IOException) {
              Timber.d("networklog onFailure")
              cont.resumeWithException(MessageException(e.message ?: ""))
            }
          })
          cont.invokeOnCancellation(CallCanceller(okCall))
        } catch (e: Exception) {
          cont.resumeWithException(MessageException(e.message ?: ""))
        }
      }
      // These are the keys appStop reads; a cold boot also replaces app_cold_boot_session_id,
      // which later warm starts and stops send along.
      AppConfig.put("app_start_time", startTime)
      AppConfig.put("app_session_id", startResult.sessionId)
      if (coldBoot) {
        AppConfig.put("app_cold_boot_session_id", startResult.sessionId)
      }
    }
  }

  @JvmStatic
  fun appStop() {
    val startTime = AppConfig.get("app_start_time", 0L)
    val sessionId = AppConfig.get("app_session_id", "")
    if (startTime == 0L || sessionId.isEmpty()) {
      return
    }
    val params = HashMap<String, Any>()
    params["startTime"] = startTime
    params["endTime"] = System.currentTimeMillis()
    params["sessionId"] = sessionId
    val coldBootSessionId = AppConfig.get("app_cold_boot_session_id", "")
    if (coldBootSessionId.isNotEmpty()) {
      params["coldBootSessionId"] = coldBootSessionId
    }

    GlobalScope.launchSafe {
      val url = NetworkManager.getBaseUrl() + "/base/client/session"
      // The parsed result is ignored; only a failure changes the outcome of this coroutine.
      suspendCancellableCoroutine<Any> { cont ->
        val request = PostCall(CallParams(url, params, true))
        try {
          val okCall = request.call()
          okCall.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
              Timber.d("networklog onResponse code: ${response.code}")
              handleResponse(response, request.isCacheEnabled(), cont)
            }

            override fun onFailure(call: Call, e: IOException) {
              Timber.d("networklog onFailure")
              cont.resumeWithException(MessageException(e.message ?: ""))
            }
          })
          cont.invokeOnCancellation(CallCanceller(okCall))
        } catch (e: Exception) {
          cont.resumeWithException(MessageException(e.message ?: ""))
        }
      }
    }
  }

  /**
   * GETs the key; the body's "data" object, when present, is what gets parsed into AuthEntity
   * before its key is returned.
   */
  suspend fun getAuthKey(): String {
    val url = NetworkManager.getBaseUrl() + "/base/sms/oauth/key"
    val authResult = suspendCancellableCoroutine<AuthEntity> { cont ->
      val request = GetCall(CallParams(url, emptyMap(), true))
      try {
        val okCall = request.call()
        okCall.enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            Timber.d("networklog onResponse code: ${response.code}")
            handleResponse(response, request.isCacheEnabled(), cont)
          }

          override fun onFailure(call: Call, e: IOException) {
            Timber.d("networklog onFailure")
            cont.resumeWithException(MessageException(e.message ?: ""))
          }
        })
        cont.invokeOnCancellation(CallCanceller(okCall))
      } catch (e: Exception) {
        cont.resumeWithException(MessageException(e.message ?: ""))
      }
    }
    return authResult.key
  }

  /**
   * Posts the ticket and suspends until the server answers; an error body resumes with the
   * ServerException thrown by handleError.
   */
  suspend fun closeAccount(ticket: String) {
    val url = "/user/close/account"
    val params = mapOf("ticket" to ticket)
    suspendCancellableCoroutine<Any> { cont ->
      val request = PostCall(CallParams(url, params, true))
      try {
        val okCall = request.call()
        okCall.enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            Timber.d("networklog onResponse code: ${response.code}")
            handleResponse(response, request.isCacheEnabled(), cont)
          }

          override fun onFailure(call: Call, e: IOException) {
            Timber.d("networklog onFailure")
            cont.resumeWithException(MessageException(e.message ?: ""))
          }
        })
        cont.invokeOnCancellation(CallCanceller(okCall))
      } catch (e: Exception) {
        cont.resumeWithException(MessageException(e.message ?: ""))
      }
    }
  }

  /**
   * Checks the response, parses its body (or its "data" field) into [T] and resumes [cont]
   * with the parsed value or with the error.
   */
  @OptIn(ExperimentalStdlibApi::class)
  private inline fun <reified T> handleResponse(response: Response, cacheable: Boolean, cont: Continuation<T>) {
    Timber.d("networklog HandleResponseUtil handle code: ${response.code}")
    // Any status outside 200-299 fails with the HTTP reason phrase, except 500, which goes on so
    // the error JSON in its body can become a ServerException.
    if (!response.isSuccessful && response.code != 500) {
      response.close()
      cont.resumeWithException(MessageException(response.message))
      return
    }
    try {
      Timber.d("networklog handleResponse response code: ${response.code} body: ${response.body}")
      val url = response.request.url
      // string() reads the whole body and closes it; a missing body counts as empty.
      val content = response.body?.string() ?: ""
      val isAny = T::class == Any::class
      val result: T
      // Example: a 204 with no body for T = Any resumes with a new Any(); the same empty body for
      // any other T fails just below.
      if (content.isEmpty() && isAny) {
        result = Any() as T
      } else {
        if (content.isEmpty()) {
          throw MessageException("response \u6570\u636e\u4e3a\u7a7a")
        }
        // A 500 body must be JSON that hasError accepts, otherwise it fails as a
        // ServerException carrying code 500.
        if (response.code == 500) {
          // When hasError is true, handleError is certain to throw, so a 500 never reaches the
          // parsing below.
          if (!JsonUtils.isValidJson(content) || !ResponseErrorHandler.hasError(JSONObject(content))) {
            throw ServerException("\u670d\u52a1\u5668\u9519\u8bef", 500)
          }
          // handleError runs before any parsing, so an error it throws aborts the call and goes
          // through the reporting below.
          ResponseErrorHandler.handleError(content, cacheable, url)
        } else if (JsonUtils.isValidJson(content)) {
          // For other statuses a JSON body with an error object or errorcode also throws; a body
          // JsonUtils rejects skips this check.
          ResponseErrorHandler.handleError(content, cacheable, url)
        }
        val resultClass = T::class
        if (resultClass == Any::class) {
          result = Any() as T
        } else if (resultClass == List::class) {
          // Content is never empty here, so "[]" is used only for a body of exactly "{}". Example:
          // {"data":["a","b"]} gives ["a","b"]; a body JsonUtils rejects goes to Moshi as is.
          val arrayDataString = if (content.isNotEmpty() && content != "{}") {
            if (JsonUtils.isValidJson(content)) JSONObject(content).optString("data") else content
          } else {
            "[]"
          }
          // Reads the element type from the reified List type: List<String> gives the text
          // "kotlin.String" and uses String::class.java, while any other element must be a name
          // Class.forName can load, or the call fails.
          val elementType = typeOf<T>().arguments.first().type
            ?: throw DataParseException("typeOf return null")
          // the element class is resolved by its name, except for Kotlin's String
          val elementClass = if (elementType.toString() != String::class.qualifiedName) {
            Class.forName(elementType.toString())
          } else {
            String::class.java
          }
          val type = Types.newParameterizedType(List::class.java, elementClass)
          result = MoshiProvider.createMoshi().adapter<T>(type).fromJson(arrayDataString)
            ?: throw DataParseException("moshi fromJson return null json: $arrayDataString")
        } else {
          val adapter = MoshiProvider.createMoshi().adapter(T::class.java)
          val json = JSONObject(content)
          // Example: {"data":{"key":"k1"}} parses only {"key":"k1"}; with "data" absent or null
          // the whole body is parsed, and a body that is not a JSON object throws here and fails
          // the call.
          val data = if (!json.isNull("data")) json.optString("data") else content
          result = if (T::class.java == String::class.java) {
            // A String result is the raw "data" text, or the whole body, with no Moshi step.
            data as T
          } else {
            adapter.fromJson(data)
              ?: throw DataParseException("moshi fromJson return null content: $content")
          }
        }
        Timber.d("okhttp result :$result")
      }
      cont.resume(result)
    } catch (e: Exception) {
      // Every failure above, including a ServerException from handleError, is logged with its
      // stack trace through NetworkManager and passed to the caller unchanged.
      NetworkManager.log(e.stackTraceToString())
      cont.resumeWithException(e)
    }
  }

  /**
   * Opens the popup url through one of two routers, picked by the probe below.
   */
  private fun pushPopup(context: Context, url: String) {
    // The class probe runs only on the first call; its result is cached in routerAvailable for
    // every later call.
    if (routerAvailable == null) {
      routerAvailable = try {
        Class.forName("app.router.Router")
        Timber.d("network push use Router")
        true
      } catch (e: ClassNotFoundException) {
        Timber.d("network push use RouterPush")
        false
      }
    }
    if (routerAvailable == true) {
      Router.push(context, url)
    } else {
      RouterPush.push(context.routerSource("Homepage_PopupDialog"), url)
    }
  }

  /**
   * Launched on GlobalScope so dialog callbacks can report without suspending; the caller does not
   * wait for the request or its result.
   */
  private fun reportPopupEvent(popupId: String, operateType: Int) {
    GlobalScope.launchSafe {
      postPopupEvent(popupId, operateType)
    }
  }


  /**
   * Fetches at most one popup and shows it in a ConfirmDialog; an empty id means there is nothing
   * to show. show() runs on whatever thread the caller's coroutine resumes on, so that context
   * must allow UI work.
   */
  suspend fun showPopupDialog(context: Context) {
    val url = NetworkManager.getBaseUrl() + "/base/popups"

    val popupEntity = suspendCancellableCoroutine<PopupEntity> { cont ->
      val request = GetCall(CallParams(url, emptyMap(), true))
      try {
        val okCall = request.call()
        okCall.enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            Timber.d("networklog onResponse code: ${response.code}")
            handleResponse(response, request.isCacheEnabled(), cont)
          }

          override fun onFailure(call: Call, e: IOException) {
            Timber.d("networklog onFailure")
            cont.resumeWithException(MessageException(e.message ?: ""))
          }
        })
        cont.invokeOnCancellation(CallCanceller(okCall))
      } catch (e: Exception) {
        cont.resumeWithException(MessageException(e.message ?: ""))
      }
    }
    Timber.d("popupEntity,$popupEntity")
    if (popupEntity.id.isEmpty()) {
      return
    }
    val dialog = ConfirmDialog(
      context,
      title = popupEntity.title,
      confirmStr = popupEntity.confirmText,
      cancelStr = popupEntity.cancelText,
      showCancel = popupEntity.cancelText.isNotEmpty(),
      clickCancel = PopupUrlAction(popupEntity, context),
      clickConfirm = PopupButtonAction(popupEntity, context)
    )
    // Reports 1 on every dismissal, whichever button or gesture closes the dialog.
    dialog.setOnDismissListener {
      reportPopupEvent(popupEntity.id, 1)
    }
    dialog.show()
    // Event 0 is sent right after show(); the request runs in the background.
    reportPopupEvent(popupEntity.id, 0)
  }

  /**
   * Non-suspending entry points for callers outside coroutines; each launches its work and returns
   * at once.
   */
  fun refreshSession(context: Context) {
    GlobalScope.launchSafe {
      refreshSessionNow(context)
    }
  }

  fun refreshAppConfig(context: Context) {
    GlobalScope.launchSafe {
      refreshAppConfigNow(context)
    }
  }

  /**
   * A new session starts: the server gets the device profile and the push token again.
   */
  private suspend fun refreshSessionNow(context: Context) {
    // Runs in order: the push token upload starts only after the profile upload finishes, and an
    // exception from the first skips the second.
    uploadBaseValue(context)
    uploadPushToken(context)
  }

  /**
   * The app's server-side settings: the store review flag.
   */
  private suspend fun refreshAppConfigNow(context: Context) {
    StoreReviewUtil.check()
  }

  /**
   * Reports a popup event: 0 shown, 1 dismissed, 2 confirmed.
   */
  private suspend fun postPopupEvent(popupId: String, operateType: Int) {
    val url = NetworkManager.getBaseUrl() + "/base/popups/event"
    // The response body is discarded; await<Any> accepts an empty body.
    PostCall(CallParams(url, mapOf("popupId" to popupId, "operateType" to operateType), true)).await<Any>()
  }

  /**
   * The popup's confirm button: reports that it was confirmed.
   */
  class PopupButtonAction(private val popup: PopupEntity, private val context: Context) : () -> Unit {
    override fun invoke() {
      // Goes through reportPopupEvent, so the click returns before the request finishes.
      reportPopupEvent(popup.id, 2)
    }
  }

  /**
   * The popup's other button: opens the popup's url, if it has one.
   */
  class PopupUrlAction(private val popup: PopupEntity, private val context: Context) : () -> Unit {
    override fun invoke() {
      // With an empty url this button does nothing.
      if (popup.url.isNotEmpty()) {
        pushPopup(context, popup.url)
      }
    }
  }
}
