/*
 * Every call but stop takes a path and reports through an AudioCallback. stop has no callback and
 * is answered as soon as it returns.
 */
package app.plugin.api;

/**
 * Plays audio files and Flutter assets for the Dart side, bound by AudioApiSetUp. Playing
 * calls answer through their callback when playback ends.
 */
public interface AudioApi {
  void playFile(String path, AudioCallback<Void> callback);

  /**
   * The duration comes back through the callback as a Long, not as a return value.
   */
  void getFileDuration(String path, AudioCallback<Long> callback);

  /**
   * The position is always a Long here, whatever integer width Dart sent.
   */
  void playFileAtPosition(String path, Long at, AudioCallback<Void> callback);

  void playAsset(String path, AudioCallback<Void> callback);

  void playAssetAtPosition(String path, Long at, AudioCallback<Void> callback);

  void stop();

  void playPackageAsset(String path, String packageName, AudioCallback<Void> callback);
}
