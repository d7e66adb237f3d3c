package app.network

import android.content.Context
import app.AppConfig
import app.dialog.ConfirmDialog
import app.network.call.CallCanceller
import app.network.call.CallParams
import app.network.call.GetCall
import app.network.call.PostCall
import app.util.MoshiProvider
import app.util.launchSafe
import com.squareup.moshi.Types
import com.dorrerix.network.entity.AppStartEntity
import com.dorrerix.network.entity.AuthEntity
import com.dorrerix.network.entity.PopupEntity
import com.dorrerix.router.RouterPush
import com.dorrerix.router.routerSource
import debug.log.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.typeOf

object CommonNetwork {
  private var pushUtilAvailable: Boolean? = null


  @JvmStatic
  fun appStart(coldBoot: Boolean) {
    GlobalScope.launchSafe {
      val startTime = System.currentTimeMillis()
      val params = HashMap<String, Any>()
      params["startTime"] = startTime
      params["coldBoot"] = coldBoot
      // A warm start links to the session id saved at the most recent cold boot, if one was saved.
      if (!coldBoot) {
        val coldBootSessionId = AppConfig.get("app_cold_boot_session_id", "")
        if (coldBootSessionId.isNotEmpty()) {
          params["coldBootSessionId"] = coldBootSessionId
        }
      }

      val url = NetworkManager.getBaseUrl() + "/base/client/session"
      val startResult = suspendCancellableCoroutine<AppStartEntity> { cont ->
        val request = PostCall(CallParams(url, params, true))
        try {
          val okCall = request.call()
          okCall.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
              Logger.log("networklog onResponse code: ${response.code()}")
              handleResponse(response, request.isCacheEnabled(), cont)
            }

            override fun onFailure(call: Call, e: IOException) {
              Logger.log("networklog onFailure")
              cont.resumeWithException(MessageException(e.message ?: ""))
            }
          })
          // Cancelling the coroutine cancels the OkHttp call.
          cont.invokeOnCancellation(CallCanceller(okCall))
        } catch (e: Exception) {
          cont.resumeWithException(MessageException(e.message ?: ""))
        }
      }
      // These writes happen only after the request succeeds; a failed start leaves the previous
      // session values, which appStop then sends.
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
    // With no recorded session the stop is not sent.
    if (startTime == 0L || sessionId.isEmpty()) {
      return
    }
    // Params are built before launching, so endTime is the moment appStop was called, not when the
    // request runs.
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
      suspendCancellableCoroutine<Any> { cont ->
        val request = PostCall(CallParams(url, params, true))
        try {
          val okCall = request.call()
          okCall.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
              Logger.log("networklog onResponse code: ${response.code()}")
              handleResponse(response, request.isCacheEnabled(), cont)
            }

            override fun onFailure(call: Call, e: IOException) {
              Logger.log("networklog onFailure")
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

  suspend fun getAuthKey(): String {
    val url = NetworkManager.getBaseUrl() + "/base/sms/oauth/key"
    val authResult = suspendCancellableCoroutine<AuthEntity> { cont ->
      val request = GetCall(CallParams(url, emptyMap(), true))
      try {
        val okCall = request.call()
        okCall.enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            Logger.log("networklog onResponse code: ${response.code()}")
            handleResponse(response, request.isCacheEnabled(), cont)
          }

          override fun onFailure(call: Call, e: IOException) {
            Logger.log("networklog onFailure")
            cont.resumeWithException(MessageException(e.message ?: ""))
          }
        })
        cont.invokeOnCancellation(CallCanceller(okCall))
      } catch (e: Exception) {
        cont.resumeWithException(MessageException(e.message ?: ""))
      }
    }
    // Only the key field of the parsed AuthEntity is returned.
    return authResult.key
  }

  suspend fun closeAccount(ticket: String) {
    // This is a path only; no base URL is prepended here.
    val url = "/user/close/account"
    val params = mapOf("ticket" to ticket)
    suspendCancellableCoroutine<Any> { cont ->
      val request = PostCall(CallParams(url, params, true))
      try {
        val okCall = request.call()
        okCall.enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            Logger.log("networklog onResponse code: ${response.code()}")
            handleResponse(response, request.isCacheEnabled(), cont)
          }

          override fun onFailure(call: Call, e: IOException) {
            Logger.log("networklog onFailure")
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
    Logger.log("networklog HandleResponseUtil handle code: ${response.code()}")
    // Any non-2xx code except 500 fails here with the HTTP message; a 500 falls through because
    // its body may still hold a result object.
    if (!response.isSuccessful && response.code() != 500) {
      cont.resumeWithException(MessageException(response.message()))
      return
    }
    try {
      Logger.log("networklog handleResponse response code: ${response.code()} body: ${response.body()}")
      val url = response.request().url()
      val content = response.body()?.string() ?: ""
      val isAny = T::class == Any::class
      val result: T
      // An empty body is accepted only when T is Any, which resumes with a placeholder object; for
      // any other T it raises a MessageException.
      if (content.isEmpty() && isAny) {
        result = Any() as T
      } else {
        if (content.isEmpty()) {
          throw MessageException("response \u6570\u636e\u4e3a\u7a7a")
        }
        // A 500 body must be JSON that isResultJson accepts, otherwise it fails as a
        // ServerException carrying code 500.
        if (response.code() == 500) {
          if (!JsonUtil.isJson(content) || !HandleResponseUtil.isResultJson(JSONObject(content))) {
            throw ServerException("\u670d\u52a1\u5668\u9519\u8bef", 500)
          }
          // handleResult runs before any parsing, so an error it throws aborts the call and goes
          // through the reporting below.
          HandleResponseUtil.handleResult(content, cacheable, url)
        } else if (JsonUtil.isJson(content)) {
          HandleResponseUtil.handleResult(content, cacheable, url)
        }
        val resultClass = T::class
        if (resultClass == Any::class) {
          result = Any() as T
        } else if (resultClass == List::class) {
          // An empty or "{}" body becomes "[]", giving an empty list; a JSON object yields its
          // "data" field, and anything else is taken as the array itself.
          val arrayDataString = if (content.isNotEmpty() && content != "{}") {
            if (JsonUtil.isJson(content)) JSONObject(content).optString("data") else content
          } else {
            "[]"
          }
          // Reads the element type from the reified List type, e.g. Foo from List<Foo>.
          val elementType = typeOf<T>().arguments.first().type
            ?: throw DataParseException("typeOf return null")
          // the element class is resolved by its name, except for Kotlin's String
          val elementClass = if (elementType.toString() != String::class.qualifiedName) {
            Class.forName(elementType.toString())
          } else {
            String::class.java
          }
          val type = Types.newParameterizedType(List::class.java, elementClass)
          result = MoshiProvider.get().adapter<T>(type).fromJson(arrayDataString)
            ?: throw DataParseException("moshi fromJson return null json: $arrayDataString")
        } else {
          val adapter = MoshiProvider.get().adapter(T::class.java)
          val json = JSONObject(content)
          // Parses the "data" field when it is present and not null, otherwise the whole body.
          val data = if (!json.isNull("data")) json.optString("data") else content
          // A String result is the raw data text, not run through Moshi.
          result = if (T::class.java == String::class.java) {
            data as T
          } else {
            adapter.fromJson(data)
              ?: throw DataParseException("moshi fromJson return null content: $content")
          }
        }
        Logger.log("okhttp result :$result")
      }
      cont.resume(result)
    } catch (e: Exception) {
      // Every failure during parsing is reported before the continuation resumes with it.
      NetworkManager.reportServerException(StackTraceUtil.stackTraceToString(e))
      cont.resumeWithException(e)
    }
  }

  private fun pushPopup(context: Context, url: String) {
    // The class probe runs only on the first call; its result is cached in pushUtilAvailable for
    // every later call.
    if (pushUtilAvailable == null) {
      val clazz = try {
        Class.forName("e.l.i.a")
        Logger.log("network push use PushUtil")
        true
      } catch (e: ClassNotFoundException) {
        Logger.log("network push use RouterPush")
        false
      }
      pushUtilAvailable = clazz
    }
    if (pushUtilAvailable == true) {
      e.l.i.a.push(context, url)
    } else {
      RouterPush.push(context.routerSource("Homepage_PopupDialog"), url)
    }
  }

  private fun reportPopupEvent(popupId: String, operateType: Int) {
    GlobalScope.launchSafe {
      PopupButtonAction(popupId, operateType)
    }
  }


  suspend fun showPopupDialog(context: Context) {
    val url = NetworkManager.getBaseUrl() + "/base/popups"

    val popupEntity = suspendCancellableCoroutine<PopupEntity> { cont ->
      val request = GetCall(CallParams(url, emptyMap(), true))
      try {
        val okCall = request.call()
        okCall.enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            Logger.log("networklog onResponse code: ${response.code()}")
            handleResponse(response, request.isCacheEnabled(), cont)
          }

          override fun onFailure(call: Call, e: IOException) {
            Logger.log("networklog onFailure")
            cont.resumeWithException(MessageException(e.message ?: ""))
          }
        })
        cont.invokeOnCancellation(CallCanceller(okCall))
      } catch (e: Exception) {
        cont.resumeWithException(MessageException(e.message ?: ""))
      }
    }
    Logger.log("popupEntity,$popupEntity")
    // An empty id means there is no popup to show.
    if (popupEntity.id.isEmpty()) {
      return
    }
    val dialog = ConfirmDialog(
      context,
      title = popupEntity.title,
      confirmText = popupEntity.confirmText,
      cancelText = popupEntity.cancelText,
      showCancel = popupEntity.cancelText.isNotEmpty(),
      onCancel = PopupUrlAction(popupEntity, context),
      onConfirm = PopupButtonAction(popupEntity, context)
    )
    // The listener is set before show() so a dismissal always reports event 1, after event 0 is
    // reported on display.
    dialog.setOnDismissListener {
      reportPopupEvent(popupEntity.id, 1)
    }
    dialog.show()
    reportPopupEvent(popupEntity.id, 0)
  }

  fun refreshSession(context: Context) {
    GlobalScope.launchSafe {
      RefreshSessionAction(context)
    }
  }

  fun refreshAppConfig(context: Context) {
    GlobalScope.launchSafe {
      RefreshAppConfigAction(context)
    }
  }
}
