/*
 * Adds six plugin instances to the engine one after another, each in its own try block. A plugin
 * that throws while it is built or attached is logged under one tag, and the ones after it are
 * still registered in the order shown.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      // Only Exception is caught, so an Error still stops the registration.
      flutterEngine.getPlugins().add(new app.plugin.PluginRegistry());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin PluginRegistry", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.platformversion.PlatformVersionPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin PlatformVersionPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.evtetec.EvtetecPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin EvtetecPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.sound.SoundPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin SoundPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.photo.PhotoPickerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin PhotoPickerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.upload.UploadPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin UploadPlugin", e);
    }
  }
}
