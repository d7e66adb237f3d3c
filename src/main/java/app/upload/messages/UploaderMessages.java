/*
 * Carries upload results and events over pigeon channels. UploadResult travels to Dart as a map
 * that the codec builds just before StandardMessageCodec writes it; reading is left to
 * StandardMessageCodec, so incoming values arrive as standard types. UploadEventApi opens a new
 * BasicMessageChannel for each message, and every outgoing message is a list of arguments in
 * parameter order.
 */
package app.upload.messages;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The uploader's pigeon API: UploaderHostApi is what Dart calls on the host (UploaderHostSetUp
 * binds it), UploadEventApi what the host tells Dart ("dev.flutter.pigeon.UploadEventApi.<method>").
 */
public class UploaderMessages {
  public static Map wrapError(Throwable throwable) {
    return createErrorMap(throwable);
  }

  /**
   * Gives the error reply's message, code and details; e.g. a NullPointerException yields code
   * NullPointerException, with the cause and stack trace in details.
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

  /** A stored file: where it is served and its key. */
  public static class UploadResult {
    /**
     * Both start null and the codec writes them as they are, so an unset field reaches Dart as
     * null.
     */
    private String url;
    private String key;

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }
  }

  /** Writes an UploadResult as the map {"url", "key"}. */
  public static class UploaderMessagesCodec extends StandardMessageCodec {
    public static final UploaderMessagesCodec instance = new UploaderMessagesCodec();

    @Override
    protected void writeValue(DataOutputStream out, Object value) throws IOException {
      // Intercepted before super, since StandardMessageCodec rejects types it doesn't know, such
      // as UploadResult.
      if (value instanceof UploadResult) {
        Map<String, Object> map = new HashMap<>();
        map.put("url", ((UploadResult) value).getUrl());
        map.put("key", ((UploadResult) value).getKey());
        super.writeValue(out, map);
      } else {
        super.writeValue(out, value);
      }
    }
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  public interface UploaderHostApi {
    void uploadBytes(byte[] data, String uuid, String group, String biz, Long maxSize, Reply<UploadResult> callback);

    void uploadBytesSimple(byte[] data, String biz, Reply<UploadResult> callback);

    /**
     * Replies with a plain String, unlike the other uploads, which reply with UploadResult.
     */
    void uploadFileMessage(String path, String uuid, String group, String biz, Long maxSize, Reply<String> callback);

    void uploadVideoMessage(String path, String uuid, String group, String biz, Long maxSize, Reply<UploadResult> callback);

    void uploadImage(String path, String uuid, String group, String biz, Long maxSize, Reply<UploadResult> callback);

    void upLoadImageAndroid(String path, String biz, Reply<UploadResult> callback);
  }

  public static class UploadEventApi {
    /**
     * The messenger is kept for the object's life; each send builds its channel on it.
     */
    private final BinaryMessenger binaryMessenger;

    public UploadEventApi(BinaryMessenger binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }

    public void sendProgress(Double progress, String uuid, Reply<Void> callback) {
      // e.g. progress 0.5 for uuid "u1" is sent as [0.5, "u1"]; Dart's reply is ignored and
      // callback gets null once it arrives.
      new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.UploadEventApi.sendProgress", UploaderMessagesCodec.instance)
          .send(Arrays.asList(progress, uuid), channelReply -> callback.reply(null));
    }

    public void sendFailure(String reason, Reply<Void> callback) {
      // A one-element list, keeping the same argument-list shape as sendProgress.
      new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.UploadEventApi.sendFailure", UploaderMessagesCodec.instance)
          .send(Collections.singletonList(reason), channelReply -> callback.reply(null));
    }
  }
}
