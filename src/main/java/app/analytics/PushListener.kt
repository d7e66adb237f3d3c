/*
 * Receives the device token, messages and notification actions that PushManager's Umeng handlers
 * forward.
 */
package app.analytics

import android.content.Context
import com.umeng.message.entity.UMessage

interface PushListener {
  fun onNotification(context: Context, msg: UMessage)
  fun onToken(token: String)
  fun onCustomAction(context: Context?, msg: UMessage?)
  fun handleMessage(context: Context?, msg: UMessage?)
}
