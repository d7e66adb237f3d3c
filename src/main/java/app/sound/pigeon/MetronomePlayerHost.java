/*
 * Declares the metronome host interface (set sound path, start at a bpm, stop, dispose), along
 * with the codec singleton and error-map helper used by MetronomePlayerHostSetUp.
 */
package app.sound.pigeon;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class MetronomePlayerHost {
  public static Map wrapError(Throwable throwable) {
    return createErrorMap(throwable);
  }

  public static Map<String, Object> createErrorMap(Throwable throwable) {
    // Uses the same three-key layout as the other APIs: message, code (the simple class name), and
    // details with the cause and stack trace.
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", throwable.toString());
    errorMap.put("code", throwable.getClass().getSimpleName());
    errorMap.put(
        "details",
        "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
    return errorMap;
  }

  public static class MetronomeApiCodec extends StandardMessageCodec {
    public static final MetronomeApiCodec instance = new MetronomeApiCodec();
  }

  public interface MetronomeHost {
    void setPath(String path);

    void startBeat(Long bpm);

    void stop();

    void dispose();
  }
}
