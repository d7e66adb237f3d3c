/*
 * Dispatches URLs to handlers found by regex. init maps http(s) URLs to goWebView and adds a
 * jumpToMarket route. It then lets scope add more through Registry, which wraps each path in the
 * scheme and host pattern from buildUrl. openUrl takes the first pattern that matches the URL
 * without its query. A Class value starts that activity, a lambda is called with registry, context
 * and URL, and no match opens the launcher activity.
 */
package app.router

import android.content.Context
import android.content.Intent
import app.AppConfig
import app.util.openAppMarket

object Router{
  private val routes by lazy { mutableMapOf<String,Any>()  }
  private var scheme=""
  @JvmStatic
  fun isInAppRoute(url: String): Boolean {
    // Web URLs count as external even though init gives them a handler.
    if (Regex("http[s]?://.*", RegexOption.IGNORE_CASE).matches(url)) return false
    return findHandler(url) != null
  }

  fun init(protocol: String = "", goWebView: (Registry, Context, String) -> Unit, scope: (Registry) -> Unit) {
    routes["http[s]?://.*"] = goWebView
    scheme = protocol.ifEmpty { AppConfig.defaultScheme() }
    registry.register("jumpToMarket") { registry, context, url ->
      val id = registry.getParam(url, "packageName")
      context.openAppMarket(id)
    }
    scope(registry)
  }

  fun push(context: Context, url: String) = openUrl(context, url)

  @JvmStatic
  fun openUrl(context: Context, url: String) {
    when (val handler = findHandler(url)) {
      // no route matched: bring up the app's launcher activity
      null -> {
        val pm = context.packageManager
        // The !! throws if the package has no launcher intent.
        val intent = pm.getLaunchIntentForPackage(context.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      is Class<*> -> context.startActivity(Intent(context, handler))
      else -> (handler as (Registry, Context, String) -> Unit)(registry, context, url)
    }
  }

  // matches the url without its query string against the registered patterns
  private fun findHandler(url: String): Any? =
      routes.entries.find { (regStr, _) ->
        val realUrl = if (url.contains("?")) url.substringBefore("?") else url
        Regex(regStr, RegexOption.IGNORE_CASE).matches(realUrl)
      }?.value

  fun getQueryParam(url: String, key: String): String {
    if (!url.contains("?")) return ""
    // Example: a?x=1&packageName=com.b with key packageName returns com.b, and a missing key gives
    // an empty string.
    val param = url.substringAfter("?")
        .split("&")
        .find { it.substringBefore("=") == key } ?: return ""
    return param.substringAfter("=")
  }

  private fun buildUrl(path: String): String {
    return "$scheme://(appone|apptwo|appthree).example/$path"
  }

  class Registry {
    fun register(regexStr: String, pushHandler: (Registry, Context, String) -> Unit) {
      val realReg = buildUrl(regexStr)
      routes[realReg] = pushHandler
    }

    fun getParam(url: String, key: String): String {
      return getQueryParam(url, key)
    }
  }

  val registry by lazy { Registry() }
}
