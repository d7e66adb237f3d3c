/*
 * Defines the photo picker's channel contract: an Api whose two calls answer later through Result,
 * a codec that encodes exactly like StandardMessageCodec, and helpers that turn a Throwable into
 * the error map sent back to Dart.
 */
package app.photo.pigeon;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * The photo picker's pigeon API, bound by PhotoPickerHostSetUp.
 */
public class PhotoPickerPigeon {
  /**
   * Raw-typed alias that returns the map built by createErrorMap.
   */
  public static Map wrapError(Throwable throwable) {
    return createErrorMap(throwable);
  }

  /**
   * The code is the simple class name, so an IOException gives "IOException". When there is no
   * cause, the details text reads "Cause: null".
   */
  public static Map<String, Object> createErrorMap(Throwable throwable) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", throwable.toString());
    errorMap.put("code", throwable.getClass().getSimpleName());
    errorMap.put(
        "details",
        "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
    return errorMap;
  }

  public static class PhotoPickerCodec extends StandardMessageCodec {
    public static final PhotoPickerCodec instance = new PhotoPickerCodec();
  }

  /** The answer of a call that finishes later. */
  public interface Result<T> {
    void success(T result);
  }

  public interface Api {
    void pickGalleryAndroid(String reason, Result<String> result);

    void getThumbnail(Result<byte[]> result);
  }
}
