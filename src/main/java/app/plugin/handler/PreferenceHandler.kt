/*
 * Answers Flutter preference and app-info queries by delegating to AppConfig, through private
 * one-line helpers for the typed getters and setters. Reads take a key and a default, and writes
 * store a key and a value. getPackageName is the only member that depends on the attached
 * activity.
 */
package app.plugin.handler

import app.AppConfig
import app.plugin.ActivityAwarePlugin
import app.plugin.api.PreferenceApi

class PreferenceHandler : ActivityAwarePlugin(), PreferenceApi {
    /**
     * getStringValue, getLongSetting and getBooleanSetting read fixed AppConfig values that take
     * no key.
     */
    override fun getStringValue(): String {
        return AppConfig.getString()
    }

    override fun getLongSetting(): Long {
        return getLongValue()
    }

    override fun getBooleanSetting(): Boolean {
        return getBooleanValue()
    }

    /**
     * The type of defaultValue fixes the type read back, so a key should be read with the getter
     * matching the setter that wrote it.
     */
    override fun getBooleanPref(key: String, defaultValue: Boolean): Boolean {
        return getBooleanOrDefault(key, defaultValue)
    }

    override fun getDoublePref(key: String, defaultValue: Double): Double {
        return getDoubleOrDefault(key, defaultValue)
    }

    override fun getLongPref(key: String, defaultValue: Long): Long {
        return getLongOrDefault(key, defaultValue)
    }

    override fun getString(key: String, defaultValue: String): String {
        return AppConfig.get(key, defaultValue)
    }

    override fun setBooleanPref(key: String, value: Boolean) {
        putBoolean(key, value)
    }

    override fun setDoublePref(key: String, value: Double) {
        putDouble(key, value)
    }

    override fun setLongPref(key: String, value: Long) {
        putLong(key, value)
    }

    override fun putString(key: String, value: String) {
        AppConfig.put(key, value)
    }

    override fun getAppId(): String {
        return AppConfig.appId()
    }

    override fun setToken(token: String) {
        AppConfig.setToken(token)
    }

    override fun getChannel(): String {
        return AppConfig.channel()
    }

    override fun getDeviceId(): String {
        return AppConfig.deviceId()
    }

    override fun getAppKey(): String {
        return AppConfig.appKey()
    }

    /**
     * getAppName returns AppConfig.appId(), the same value as getAppId.
     */
    override fun getAppName(): String {
        return AppConfig.appId()
    }

    /**
     * Reports the same flag that CrashHelper passes to Bugly as its debug mode and that turns off
     * Bugly log upload.
     */
    override fun isDebug(): Boolean {
        return isDebugMode()
    }

    override fun getPackageName(): String {
        // Before an activity attaches, or after it detaches, this returns an empty string.
        return getActivityOrNull()?.packageName ?: ""
    }

    private fun getBooleanValue(): Boolean {
        return AppConfig.getBoolean()
    }

    private fun getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean {
        return AppConfig.get(key, defaultValue)
    }

    private fun getLongValue(): Long {
        return AppConfig.getLong()
    }

    private fun getDoubleOrDefault(key: String, defaultValue: Double): Double {
        return AppConfig.get(key, defaultValue)
    }

    private fun getLongOrDefault(key: String, defaultValue: Long): Long {
        // A value stored under this key with another type, such as an Int, throws
        // ClassCastException.
        return AppConfig.get(key, defaultValue)
    }

    private fun isDebugMode(): Boolean {
        return AppConfig.isDebug()
    }

    private fun putBoolean(key: String, value: Boolean) {
        AppConfig.put(key, value)
    }

    private fun putDouble(key: String, value: Double) {
        AppConfig.put(key, value)
    }

    private fun putLong(key: String, value: Long) {
        AppConfig.put(key, value)
    }
}
