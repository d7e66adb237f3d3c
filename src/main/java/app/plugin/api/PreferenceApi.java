/*
 * Getters that take a default return the same type as the default, and each setter takes a value
 * of the matching type. The no-argument getters read nothing from Dart. Long arguments reach these
 * methods already widened from the Integer or Long the codec decoded.
 */
package app.plugin.api;

/**
 * Preferences and app facts for the Dart side, bound by PreferenceApiSetUp.
 */
public interface PreferenceApi {
  String getStringValue();

  Long getLongSetting();

  Boolean getBooleanSetting();

  Boolean getBooleanPref(String key, Boolean defaultValue);

  Double getDoublePref(String key, Double defaultValue);

  /**
   * The default arrives as a Long even when Dart sent a small integer.
   */
  Long getLongPref(String key, Long defaultValue);

  String getString(String key, String defaultValue);

  void setBooleanPref(String key, Boolean value);

  void setDoublePref(String key, Double value);

  void setLongPref(String key, Long value);

  void putString(String key, String value);

  String getAppId();

  void setToken(String token);

  String getChannel();

  String getDeviceId();

  String getAppKey();

  String getAppName();

  Boolean isDebug();

  String getPackageName();
}
