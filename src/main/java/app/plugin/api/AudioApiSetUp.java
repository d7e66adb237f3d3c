/*
 * Connects each AudioApi method to its own Flutter message channel so that Dart calls reach the
 * native player. setUp registers one handler per method. Each handler unpacks the argument list,
 * refuses null arguments and calls the api with an AudioCallback that sends the reply once the api
 * reports success or failure. stop is the only call answered synchronously. The error map from
 * wrapError is sent both for failures reported through the callback and for exceptions thrown
 * while handling the message.
 */
package app.plugin.api;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds AudioApi methods to channels named "dev.flutter.pigeon.AudioApi.<method>". Arguments arrive
 * as a list in call order; a reply carries either "result" or "error".
 */
public final class AudioApiSetUp {

  /**
   * The standard codec decodes Dart lists as ArrayList and integers as Integer or Long by size,
   * which the casts in setUp rely on.
   */
  public static MessageCodec<Object> getCodec() {
    return StandardMessageCodec.INSTANCE;
  }

  /**
   * Message comes from toString, code from the simple class name, and details holds the cause and
   * the stack trace.
   */
  public static Map<String, Object> wrapError(Throwable throwable) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", throwable.toString());
    errorMap.put("code", throwable.getClass().getSimpleName());
    errorMap.put(
        "details",
        "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
    return errorMap;
  }

  /**
   * A null api clears every handler instead of registering them.
   */
  public static void setUp(BinaryMessenger binaryMessenger, AudioApi api) {
    // The Dart side must use this exact name and the same codec for its message to reach the
    // handler.
    BasicMessageChannel<Object> playFileChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.playFile", getCodec());
    if (api != null) {
      playFileChannel.setMessageHandler(
          (message, reply) -> {
            // A fresh map per message, captured by the callback, so a reply sent later still
            // carries only this call's outcome.
            final Map<String, Object> response = new HashMap<>();
            try {
              // A message that is not a list throws ClassCastException, and an empty list throws
              // IndexOutOfBoundsException. Both are answered by the catch below.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              // A null path is refused before the api sees it and comes back as a
              // NullPointerException error.
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              AudioCallback<Void> callback =
                  new AudioCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                      // A Void success puts a null value, so the reply holds the key "result" with
                      // nothing in it.
                      response.put("result", result);
                      reply.reply(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                      response.put("error", wrapError(error));
                      reply.reply(response);
                    }
                  };
              // playFile may return before calling back. The handler then ends without replying,
              // and the reply waits for the callback.
              api.playFile(pathArg, callback);
            } catch (Error | RuntimeException exception) {
              // Only unchecked throwables are caught, because AudioApi methods declare no checked
              // exceptions. A throw is answered here at once instead of through the callback.
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      // A null api removes any handler an earlier setUp call left on this channel name.
      playFileChannel.setMessageHandler(null);
    }

    // Same flow as playFile, but the callback carries the duration as a Long, which reaches Dart
    // as an int.
    BasicMessageChannel<Object> getFileDurationChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.getFileDuration", getCodec());
    if (api != null) {
      getFileDurationChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              AudioCallback<Long> callback =
                  new AudioCallback<Long>() {
                    @Override
                    public void onSuccess(Long result) {
                      // A null Long from the api is still sent under the result key, not as an
                      // error.
                      response.put("result", result);
                      reply.reply(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                      response.put("error", wrapError(error));
                      reply.reply(response);
                    }
                  };
              api.getFileDuration(pathArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      getFileDurationChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> playFileAtPositionChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.playFileAtPosition", getCodec());
    if (api != null) {
      playFileAtPositionChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              // The position is read as Number because the codec gives Integer for values that fit
              // in 32 bits and Long for larger ones. For example, 1500 arrives as Integer 1500 and
              // is passed as 1500L.
              Number atArg = (Number) args.get(1);
              // The path is checked first, so when both arguments are null the error names
              // pathArg.
              if (atArg == null) {
                throw new NullPointerException("atArg unexpectedly null.");
              }
              AudioCallback<Void> callback =
                  new AudioCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                      response.put("result", result);
                      reply.reply(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                      response.put("error", wrapError(error));
                      reply.reply(response);
                    }
                  };
              api.playFileAtPosition(pathArg, atArg.longValue(), callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      playFileAtPositionChannel.setMessageHandler(null);
    }

    // Same flow as playFile, with the path handed to playAsset.
    BasicMessageChannel<Object> playAssetChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.playAsset", getCodec());
    if (api != null) {
      playAssetChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              AudioCallback<Void> callback =
                  new AudioCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                      response.put("result", result);
                      reply.reply(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                      response.put("error", wrapError(error));
                      reply.reply(response);
                    }
                  };
              api.playAsset(pathArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      playAssetChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> playAssetAtPositionChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.playAssetAtPosition", getCodec());
    if (api != null) {
      playAssetAtPositionChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              // Same Number-to-Long step as playFileAtPosition.
              Number atArg = (Number) args.get(1);
              if (atArg == null) {
                throw new NullPointerException("atArg unexpectedly null.");
              }
              AudioCallback<Void> callback =
                  new AudioCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                      response.put("result", result);
                      reply.reply(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                      response.put("error", wrapError(error));
                      reply.reply(response);
                    }
                  };
              api.playAssetAtPosition(pathArg, atArg.longValue(), callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      playAssetAtPositionChannel.setMessageHandler(null);
    }

    // stop takes no arguments, so the message is never read.
    BasicMessageChannel<Object> stopChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.stop", getCodec());
    if (api != null) {
      stopChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // The reply follows as soon as stop returns, carrying a null result. A throw from
              // stop sends the error instead.
              api.stop();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            // Outside the try, so success and failure share this one reply.
            reply.reply(response);
          });
    } else {
      stopChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> playPackageAssetChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.AudioApi.playPackageAsset", getCodec());
    if (api != null) {
      playPackageAssetChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              // The package name is the second list item and is checked only after the path.
              String packageNameArg = (String) args.get(1);
              if (packageNameArg == null) {
                throw new NullPointerException("packageNameArg unexpectedly null.");
              }
              AudioCallback<Void> callback =
                  new AudioCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                      response.put("result", result);
                      reply.reply(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                      response.put("error", wrapError(error));
                      reply.reply(response);
                    }
                  };
              // The callback replies the same way as for the other play calls.
              api.playPackageAsset(pathArg, packageNameArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      playPackageAssetChannel.setMessageHandler(null);
    }
  }
}
