/*
 * Stands in for Settings.Secure.getString with the same parameters and returns the platform value;
 * in debug builds, a read of ANDROID_ID is first checked against privacy consent.
 */
package com.dorrerix.base.hook

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.provider.Settings
import android.util.Log

import androidx.annotation.Keep

import app.AppConfig
import app.dialog.PrivacyDialog

/**
 * 调试时，在同意隐私协议前读取ANDROID_ID会抛出异常
 */
@Keep
object PrivacyHookApi {

    @JvmStatic
    @SuppressLint("LogNotTimber")
    fun getString(resolver: ContentResolver, name: String): String? {
        if (name == Settings.Secure.ANDROID_ID && AppConfig.isDebug()) {
            if (!PrivacyDialog.isPrivacyAccepted()) {
                throw RuntimeException("get Settings.Secure.ANDROID_ID before agree privacy")
            } else {
                // After consent the read is allowed, but a stack trace is logged to show which
                // caller read ANDROID_ID.
                val trace = Exception("get Settings.Secure.ANDROID_ID after agree privacy").stackTraceToString()
                Log.d("PrivacyHookApi", trace)
            }
        }
        return Settings.Secure.getString(resolver, name)
    }
}
