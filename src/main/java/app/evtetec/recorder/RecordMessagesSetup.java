/*
 * Registers one BasicMessageChannel handler for each RecordMessages.Api method, all using the
 * shared RecordMessagesCodec. Every handler calls its Api method synchronously on the thread the
 * messenger delivers on, then replies once before returning. The reply holds the return value
 * under "result" (null for void methods) or the wrapped exception under "error". Only
 * startRecording reads an argument. Calling setUp again replaces the handler on each channel, and
 * calling it with null removes them all, which detaches the recorder from Dart.
 */
package app.evtetec.recorder;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds RecordMessages.Api methods to channels named "dev.flutter.pigeon.RecordApi.<method>".
 */
public final class RecordMessagesSetup {

  /**
   * The same codec object that RecordMessages.ApiChannel uses, so both directions encode alike.
   */
  public static MessageCodec<Object> getCodec() {
    return RecordMessages.RecordMessagesCodec.instance;
  }

  /**
   * A null api clears every handler instead of registering them.
   */
  public static void setUp(BinaryMessenger binaryMessenger, RecordMessages.Api api) {
    // Channel names must match the Dart side character for character. The method part comes after
    // the "RecordApi." prefix.
    BasicMessageChannel<Object> hasRecordUtilApiChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.hasRecordUtilApi", getCodec());
    if (api != null) {
      hasRecordUtilApiChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // The Boolean, which may be null, is passed on as is.
              Boolean output = api.hasRecordUtilApi();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            // Sent after the try/catch, so each message gets exactly one answer whether the Api
            // returned or threw.
            reply.reply(response);
          });
    } else {
      // Removing the handler means a later message is not delivered to a previously registered
      // api.
      hasRecordUtilApiChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> isRecordingApiChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.isRecordingApi", getCodec());
    if (api != null) {
      isRecordingApiChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              Boolean output = api.isRecordingApi();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isRecordingApiChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> prepareRecorderChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.prepareRecorder", getCodec());
    if (api != null) {
      prepareRecorderChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // A void method still answers with an explicit null result, which tells Dart the
              // call succeeded.
              api.prepareRecorder();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      prepareRecorderChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> startMonitoringChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.startMonitoring", getCodec());
    if (api != null) {
      startMonitoringChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              api.startMonitoring();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      startMonitoringChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> startRecordingChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.startRecording", getCodec());
    if (api != null) {
      startRecordingChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // The standard codec decodes a Dart list as an ArrayList. A message of any other
              // shape throws ClassCastException here, and the catch turns it into an error reply.
              ArrayList<Object> args = (ArrayList<Object>) message;
              // An empty list makes get(0) throw IndexOutOfBoundsException, and a non-string first
              // element throws ClassCastException. Both reach Dart as errors.
              String recordPathArg = (String) args.get(0);
              // A null path becomes an error reply whose code is "NullPointerException" and never
              // reaches api.startRecording. For example, Dart sending [null] gets this error.
              if (recordPathArg == null) {
                throw new NullPointerException("recordPathArg unexpectedly null.");
              }
              api.startRecording(recordPathArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      startRecordingChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> stopRecordingChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.stopRecording", getCodec());
    if (api != null) {
      stopRecordingChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // Like the other void methods, this replies with an empty result once stopRecording
              // returns.
              api.stopRecording();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      stopRecordingChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> stopRecorderChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.stopRecorder", getCodec());
    if (api != null) {
      stopRecorderChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              api.stopRecorder();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      stopRecorderChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> resetRecorderChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.RecordApi.resetRecorder", getCodec());
    if (api != null) {
      resetRecorderChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // Registration order has no effect here, because each channel is independent and
              // Dart may call any method at any time.
              api.resetRecorder();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", RecordMessages.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      resetRecorderChannel.setMessageHandler(null);
    }
  }
}
