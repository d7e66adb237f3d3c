/*
 * Holds what both directions of the recorder bridge share: the error map format, the codec, the
 * callback type, the Api that Dart calls on the host, and ApiChannel for host calls into Dart.
 * RecordMessagesSetup binds Api onto channels and reports failures through wrapError. Each Api
 * method is answered as soon as it returns, so any work that outlives the call has to report back
 * through ApiChannel or another route.
 */
package app.evtetec.recorder;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The recorder's pigeon API: Api is what Dart calls on the host (RecordMessagesSetup binds it),
 * ApiChannel is what the host calls on Dart.
 */
public class RecordMessages {
  /**
   * Untyped form of createErrorMap, called by RecordMessagesSetup's handlers.
   */
  public static Map wrapError(Throwable throwable) {
    return createErrorMap(throwable);
  }

  /**
   * Builds the map Dart reads as the error. message comes from toString, code is the simple class
   * name, and details holds the cause and the stack trace as text.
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

  /**
   * Plain StandardMessageCodec. The single instance is used for both directions.
   */
  public static class RecordMessagesCodec extends StandardMessageCodec {
    public static final RecordMessagesCodec instance = new RecordMessagesCodec();
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  public interface Api {
    /**
     * The returned Boolean is sent unchanged under "result", so a null return reaches Dart as a
     * null result.
     */
    Boolean hasRecordUtilApi();

    Boolean isRecordingApi();

    void prepareRecorder();

    void startMonitoring();

    /**
     * recordPath is never null here, because the setup handler rejects a null argument before
     * making the call.
     */
    void startRecording(String recordPath);

    void stopRecording();

    void stopRecorder();

    void resetRecorder();
  }

  /**
   * Messages to the Dart side on "dev.flutter.pigeon.RecordApiChannel.<method>"; Dart's answer is
   * not read, the callback only says that it came.
   */
  public static class ApiChannel {
    private final BinaryMessenger binaryMessenger;

    public ApiChannel(BinaryMessenger binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }

    public void sendNote(Double frequency, Double duration, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.RecordApiChannel.sendNote", RecordMessagesCodec.instance);
      // Sent as the two-element list [frequency, duration], in that order.
      channel.send(Arrays.asList(frequency, duration), channelReply -> callback.reply(null));
    }

    public void notifyReady(Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.RecordApiChannel.notifyReady", RecordMessagesCodec.instance);
      // notifyReady carries no arguments, so the message is null.
      channel.send(null, channelReply -> callback.reply(null));
    }
  }
}
