/*
 * Holds the app's settings in the private SharedPreferences file "app_config" and reads build
 * facts from the manifest's application meta-data and flags. Every method goes through the context
 * that init stores, so a call made before init fails on the uninitialized lateinit property.
 * Values written by init are read back by the plain getters such as channel and deviceId. Typed
 * reads and writes pass through get and put, which choose the SharedPreferences call from the
 * runtime type of the default or value.
 */
package app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.network.NetworkManager
import app.util.getLocaleTag
import app.util.isTablet
import java.util.TimeZone
import java.util.UUID

/**
 * The app's settings, persisted in SharedPreferences, and the facts of this build (the manifest's
 * meta-data and flags). [init] must run first, from the Application.
 */
object AppConfig {
    private lateinit var context: Context
    /**
     * Fetched on each access. The platform hands back the same instance for the same file name, so
     * get sees what put has written.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    /**
     * Stores what this start knows: channel, version, language and time zone; a device id once.
     */
    fun init(context: Context) {
        // The application context is kept rather than the caller's, since this object lives as
        // long as the process.
        this.context = context.applicationContext
        put("key_channel", metaData("channel"))
        // versionName may be null, but put takes a non-null value, so an empty string is stored
        // instead.
        put("key_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "")
        put("key_language", context.getLocaleTag())
        put("key_time_zone", TimeZone.getDefault().id)
        // A new random UUID is written only while the stored id is empty, so the same id is
        // returned on every later start.
        if (deviceId().isEmpty()) {
            put("key_device_id", UUID.randomUUID().toString())
        }
    }

    /**
     * A missing meta-data bundle or key gives an empty string. Non-string values come back through
     * toString, so a boolean true becomes "true", which is what isOverseas compares against.
     */
    private fun metaData(key: String): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString() ?: ""

    /**
     * Infix and binds tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE) != 0.
     */
    fun isDebug(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Debug builds talk to the test environment's hosts.
     */
    fun isTestEnv(): Boolean = isDebug()

    fun appId(): String = metaData("appId")

    fun apiHost(): String = NetworkManager.getHost()

    fun defaultScheme(): String = metaData("scheme")

    /**
     * The build for users outside China (the manifest's meta-data "overseas").
     */
    fun isOverseas(): Boolean = metaData("overseas") == "true"

    fun channel(): String = get("key_channel", "")

    fun versionName(): String = get("key_version", "")

    fun language(): String = get("key_language", "")

    fun timezone(): String = get("key_time_zone", "")

    fun deviceId(): String = get("key_device_id", "")

    fun getDeviceType(): String = if (context.isTablet()) "pad" else "phone"

    fun appKey(): String = metaData("appKey")

    fun token(): String = get("key_token", "")

    fun setToken(token: String) = put("key_token", token)

    fun getPushToken(): String = get("key_push_token", "")

    /**
     * The stored value of [key], read with the type of [defaultValue]; [defaultValue] when unset.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T {
        return when (defaultValue) {
            is String -> prefs.getString(key, defaultValue)
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Int -> prefs.getInt(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            is Double -> prefs.getString(key, null)?.toDouble() ?: defaultValue
            else -> throw IllegalArgumentException("unsupported type for $key")
        } as T
    }

    /**
     * The Dart side's unnamed settings, one of each type, each stored under its own key.
     */
    fun getString(): String = get("key_string_value", "")

    fun getString(key: String, defaultValue: String): String = get(key, defaultValue)

    fun getPref(key: String, defaultValue: String): String = get(key, defaultValue)

    fun getLong(): Long = get("key_long_setting", 0L)

    fun getBoolean(): Boolean = get("key_boolean_setting", false)

    /**
     * Mirrors get. A Double is written as its string form, for example 1.5 as "1.5", because
     * SharedPreferences has no double type.
     */
    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        // Any other type throws before anything is written, so the editor is never applied
        // half-filled.
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Double -> editor.putString(key, value.toString())
            else -> throw IllegalArgumentException("unsupported type for $key")
        }
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // following get already sees the value.
        editor.apply()
    }
}
