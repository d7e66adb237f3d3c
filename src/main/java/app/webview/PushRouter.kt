package app.webview

import android.app.Activity
import com.dorrerix.router.RouterPush
import com.dorrerix.router.getRouterSource
import app.router.Router as PushUtil
import timber.log.Timber

/**
 * WebView Push 路由适配层。
 *
 * 检测到 PushUtil 类存在时走 PushUtil 路径；否则走 RouterPush。
 */
internal object PushRouter {
  /**
   * Null means not yet checked; after the first call it caches the result, so the class lookup
   * runs once.
   */
  private var pushUtilAvailable: Boolean? = null

  private fun detectPushUtil() {
    if (pushUtilAvailable != null) return
    pushUtilAvailable =
      try {
        // Looked up by name so a missing class selects RouterPush instead of failing.
        Class.forName("app.router.Router")
        Timber.d("webview push use PushUtil")
        true
      } catch (e: ClassNotFoundException) {
        Timber.d("webview push use RouterPush")
        false
      }
  }

  fun openRoute(from: Activity, url: String) {
    detectPushUtil()
    if (pushUtilAvailable == true) {
      PushUtil.openUrl(from, url)
    } else {
      RouterPush.push(getRouterSource(from), url)
    }
  }

  fun getRouteValue(url: String, key: String): String {
    detectPushUtil()
    return if (pushUtilAvailable == true) {
      PushUtil.getQueryParam(url, key)
    } else {
      RouterPush.getValue(url, key)
    }
  }

  fun hasRoute(url: String): Boolean {
    detectPushUtil()
    return if (pushUtilAvailable == true) {
      PushUtil.isInAppRoute(url)
    } else {
      RouterPush.hasMatch(url)
    }
  }
}
