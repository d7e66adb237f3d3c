/*
 * Records and reads whether privacy was accepted, as one boolean in AppConfig that stays false
 * until savePrivacyAccepted runs.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import app.AppConfig

class PrivacyDialog protected constructor() : Dialog(null as Context?) {

    companion object {
        fun savePrivacyAccepted() {
            AppConfig.put("key_show_privacy_version", true)
        }

        fun isPrivacyAccepted(): Boolean {
            return AppConfig.get("key_show_privacy_version", false)
        }
    }
}
