/*
 * Writes session and client cookies into the WebView CookieManager, but only for URLs whose host
 * belongs to one of five fixed domains. syncCookies checks the host with isAllowedUrl. Then
 * setCookies reads the token, app id, device, version, channel, language and time-zone values from
 * AppConfig and stores them under a dot-prefixed cookie domain from getCookieDomain.
 */
package app.webview

import android.webkit.CookieManager
import app.AppConfig
import java.net.MalformedURLException
import java.net.URL

internal object WebCookieHelper {
  fun isAllowedUrl(url: String): Boolean {
    return try {
      val host = URL(url).host
      matchesDomain(host, "site-one.example") ||
        matchesDomain(host, "site-two.example") ||
        matchesDomain(host, "site-three.example") ||
        matchesDomain(host, "site-four.example") ||
        matchesDomain(host, "site-five.example")
    } catch (e: MalformedURLException) {
      // A URL that cannot be parsed counts as not allowed, so no cookies are written for it.
      e.printStackTrace()
      false
    }
  }

  fun syncCookies(url: String) {
    if (isAllowedUrl(url)) {
      setCookies(url)
    }
  }

  private fun setCookies(url: String) {
    val packageId = AppConfig.appId()
    val token = AppConfig.token()
    val deviceId = AppConfig.get("key_device_id", "")
    val version = AppConfig.get("key_version", "")
    val channel = AppConfig.get("key_channel", "")
    val domain = getCookieDomain(url)
    val tokenCookie = "qz-token=$token;path=/;domain=$domain"
    // With channel "c" and version "1.0" this becomes qz-package=<appId>_android:c:1.0.
    val packageCookie = "qz-package=" + packageId + "_android:" + channel + ":" + version + ";path=/"
    val clientCookie = "qz-client=${deviceId}_$packageId" + "_android;path=/"
    val langCookie = "qz-lang=" + AppConfig.get("key_language", "") + ";path=/"
    val tzCookie = "qz-tz=" + AppConfig.get("key_time_zone", "") + ";path=/"
    val manager = CookieManager.getInstance()
    manager.setAcceptCookie(true)
    manager.setCookie(domain, tokenCookie)
    manager.setCookie(domain, packageCookie)
    manager.setCookie(domain, clientCookie)
    manager.setCookie(domain, langCookie)
    manager.setCookie(domain, tzCookie)
  }

  /**
   * Returns the first domain, in fixed order, that the host contains, or null otherwise.
   * syncCookies calls it only after isAllowedUrl has matched.
   */
  private fun getCookieDomain(url: String): String? {
    try {
      val host = URL(url).host
      if (host.contains("site-one.example")) {
        return ".site-one.example"
      }
      if (host.contains("site-two.example")) {
        return ".site-two.example"
      }
      if (host.contains("site-three.example")) {
        return ".site-three.example"
      }
      if (host.contains("site-four.example")) {
        return ".site-four.example"
      }
      if (host.contains("site-five.example")) {
        return ".site-five.example"
      }
    } catch (ignored: Exception) {
    }
    return null
  }

  private fun matchesDomain(
    host: String,
    domain: String,
  ): Boolean {
    // The domain must follow a leading dot: "m.site-one.example" matches, while
    // "xsite-one.example" does not.
    return host.endsWith(".$domain") || host == domain
  }
}
