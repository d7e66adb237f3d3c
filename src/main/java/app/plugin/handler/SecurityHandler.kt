/*
 * Each Dart call opens the captcha on the activity held by the base class, with its arguments
 * packed as a key=value string, and the lambda hands the captcha's result to the pigeon callback
 * whenever the captcha finishes.
 */
package app.plugin.handler

import app.plugin.ActivityAwarePlugin
import app.plugin.pigeon.SecurityApi
import com.dorrerix.security.SecurityUtil

/**
 * The captcha checks, answered with the ticket that the captcha page hands back.
 */
class SecurityHandler : ActivityAwarePlugin(), SecurityApi.SecurityHost {

    override fun captchaSms(mobile: String, isBind: Boolean, callback: SecurityApi.SecurityResultCallback<String>) {
        // Needs an attached activity, since !! throws otherwise; isBind false ends the string with
        // bind=false.
        SecurityUtil.captcha(getActivityOrNull()!!, "mobile=$mobile&bind=$isBind") { callback.onResult(it) }
    }

    override fun destroyAccountKey(callback: SecurityApi.SecurityResultCallback<String>) {
        SecurityUtil.captcha(getActivityOrNull()!!, "scene=destroy_account") { callback.onResult(it) }
    }

    /**
     * The score's hiding is the app's own: no decoder is part of this build, so the bytes are
     * handed on as they came.
     */
    override fun decryptSmartScore(bytes: ByteArray, callback: SecurityApi.SecurityResultCallback<ByteArray>) {
        callback.onResult(bytes)
    }
}
