/*
 * Serves Dart's OneKeyLoginPigeon.Api calls with a OneKeyLogin bound to the given activity, and
 * forwards the login's outcomes back to Dart. Outcomes go through one shared LoginFlutterApi that
 * register creates from the messenger; until register runs, they are dropped. init runs the
 * login's setup in the activity's lifecycle scope and replies once, with null on success or with
 * the failure.
 */
package bridge.pigeon

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.common.bridge.api.OneKeyLoginPigeon
import app.util.launchSafe
import com.dorrerix.aliauth.OneKeyLogin
import com.dorrerix.vocalmusic.R
import com.mobile.auth.gatewayauth.AuthUIConfig
import io.flutter.plugin.common.BinaryMessenger

/**
 * The bridge between Dart and [OneKeyLogin]: Dart's calls come in through [OneKeyLoginPigeon.Api],
 * the login's outcome goes to Dart through the Flutter-side API that [register] sets up.
 */
class OneKeyLoginPigeonImpl(private val activity: FragmentActivity) : OneKeyLogin(activity), OneKeyLoginPigeon.Api {

    companion object {
        /**
         * Shared by all instances, so the most recent register call decides which messenger
         * receives every outcome.
         */
        private var flutterApi: OneKeyLoginPigeon.LoginFlutterApi? = null

        fun register(messenger: BinaryMessenger) {
            flutterApi = OneKeyLoginPigeon.LoginFlutterApi(messenger)
        }
    }

    override fun init(result: OneKeyLoginPigeon.Reply<Throwable>) {
        // Because onError is given, a failure in init is sent to Dart as the Throwable rather than
        // rethrown. If the activity's lifecycle cancels the coroutine first, no reply is sent.
        activity.lifecycleScope.launchSafe(onError = { result.reply(it) }) {
            init()
            result.reply(null)
        }
    }

    override fun getLayoutId(): Int = R.layout.one_key_login

    override fun onLoginSuccess(token: String) {
        // The empty block ignores Dart's acknowledgment.
        flutterApi?.onLoginSuccess(token) {}
    }

    override fun onLoginFailed(msg: String) {
        flutterApi?.onLoginFailed(msg) {}
    }

    override fun onCustomViewCreated(view: View) {
    }

    override fun onAuthRetry() {
        flutterApi?.onAuthRetry {}
    }

    /**
     * Returns the builder unchanged, so the login UI keeps the configuration it came in with.
     */
    override fun configUi(uiBuilder: AuthUIConfig.Builder): AuthUIConfig.Builder = uiBuilder
}
