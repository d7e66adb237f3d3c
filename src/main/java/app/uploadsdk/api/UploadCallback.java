/*
 * Receives one upload's stages on the main thread, keyed by UploadManager's generated id: start,
 * progress, then success or error.
 */
package app.uploadsdk.api;

/**
 * An upload's course, told on the main thread; key names the upload.
 */
public interface UploadCallback {
  void onStart(String key);

  void onProgress(String key, int current, int total);

  void onSuccess(String key, UploadResponse response);

  void onError(String key, int code, String message);
}
