/*
 * Sends WebView route calls to Router or to RouterPush, whichever a cached class check selects.
 * The three calls open a URL, read one query value, or test whether a URL matches a route.
 */
package app.webview

import android.app.Activity
import com.dorrerix.router.RouterPush
import com.dorrerix.router.getRouterSource
import app.router.Router
import timber.log.Timber

/**
 * WebView Push 路由适配层。
 *
 * 检测到 Router 类存在时走 Router 路径；否则走 RouterPush。
 */
internal object PushRouter {
  /**
   * This is null until the first public call. After that it caches whether Class.forName found
   * Router, so the lookup runs only once.
   */
  private var routerAvailable: Boolean? = null

  private fun detectRouter() {
    if (routerAvailable != null) return
    routerAvailable =
      try {
        Class.forName("app.router.Router")
        Timber.d("webview push use Router")
        true
      } catch (e: ClassNotFoundException) {
        Timber.d("webview push use RouterPush")
        false
      }
  }

  fun openRoute(from: Activity, url: String) {
    detectRouter()
    // Comparing to true treats the null state like false, though detectRouter has always set a
    // value by this point.
    if (routerAvailable == true) {
      Router.openUrl(from, url)
    } else {
      RouterPush.push(getRouterSource(from), url)
    }
  }

  fun getRouteValue(url: String, key: String): String {
    detectRouter()
    return if (routerAvailable == true) {
      Router.getQueryParam(url, key)
    } else {
      RouterPush.getValue(url, key)
    }
  }

  fun hasRoute(url: String): Boolean {
    detectRouter()
    return if (routerAvailable == true) {
      Router.isInAppRoute(url)
    } else {
      RouterPush.hasMatch(url)
    }
  }
}
