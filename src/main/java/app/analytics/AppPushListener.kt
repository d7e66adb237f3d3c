/*
 * Handles push events. A new device token is saved and then uploaded in the background, and a
 * notification's custom field is treated as a url and opened through Router. Plain notifications
 * and messages are only logged.
 */
package app.analytics

import android.content.Context
import app.AppConfig
import app.network.CommonNetwork
import app.router.Router
import app.util.launchSafe
import com.umeng.message.entity.UMessage
import kotlinx.coroutines.GlobalScope
import timber.log.Timber

/**
 * The app's side of push: the device token is stored (where uploadPushToken reads it) and
 * uploaded; a notification's custom action opens its url through the router.
 */
class AppPushListener(private val context: Context) : PushListener {

    override fun onToken(token: String) {
        AppConfig.put("key_push_token", token)
        // The put comes before the launch because the upload reads the stored token rather than
        // this argument. launchSafe runs the upload on GlobalScope.
        GlobalScope.launchSafe {
            CommonNetwork.uploadPushToken(context)
        }
    }

    override fun onNotification(context: Context, msg: UMessage) {
        Timber.d("push notification ${msg.raw}")
    }

    override fun onCustomAction(context: Context?, msg: UMessage?) {
        val url = msg?.custom ?: return
        if (url.isNotEmpty()) {
            // A null context from the caller falls back to the context this listener was built
            // with.
            Router.openUrl(context ?: this.context, url)
        }
    }

    override fun handleMessage(context: Context?, msg: UMessage?) {
        Timber.d("push message ${msg?.raw}")
    }
}
