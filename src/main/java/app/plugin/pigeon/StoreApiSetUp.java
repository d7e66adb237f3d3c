/*
 * Binds StoreHost methods to their own BasicMessageChannels on the messenger, all sharing
 * StoreApi's codec. checkAndroid is asynchronous: its reply is sent from the callback handed to
 * the host. The vendor checks are synchronous and reply right after the host returns its Boolean.
 * Each reply is a map holding "result", or holding "error" from StoreApi.wrapError when the host
 * throws an Error or RuntimeException. A null host removes the handlers from every channel name
 * registered here.
 */
package app.plugin.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.HashMap;
import java.util.Map;

public final class StoreApiSetUp {

  /**
   * Returns the one static codec instance, so every channel in this method shares it.
   */
  public static MessageCodec<Object> getCodec() {
    return StoreApi.StoreApiCodec.INSTANCE;
  }

  /**
   * Calling this again on the same messenger replaces the handlers on these channel names. Calling
   * it with null unregisters them.
   */
  public static void setUp(BinaryMessenger binaryMessenger, StoreApi.StoreHost api) {


    BasicMessageChannel<Object> checkAndroidChannel =
            new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.StoreApi.checkAndroid", getCodec());
    if (api != null) {
      checkAndroidChannel.setMessageHandler(
              (message, reply) -> {
                // This map is shared by the catch branch and the callback; whichever of them runs
                // writes its key and sends the reply.
                final Map<String, Object> response = new HashMap<>();
                try {
                  StoreApi.StoreResultCallback<Boolean> callback =
                          new StoreApi.StoreResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean data) {
                              response.put("result", data);
                              reply.reply(response);
                            }
                          };

                  // The reply waits until the host calls onResult. If the host throws before that,
                  // the catch replies with an error instead.
                  api.checkAndroid(callback);
                } catch (Error | RuntimeException exception) {
                  response.put("error", StoreApi.wrapError(exception));
                  reply.reply(response);
                }
              });
    } else {
      // With no host, the name is cleared so no handler from this class answers on it.
      checkAndroidChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> isVivoChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.StoreApi.isVivoCheck", getCodec());
    if (api != null) {
      isVivoChannel.setMessageHandler(
          (message, reply) -> {
            // Synchronous pattern: the reply carries either the host's Boolean, which may be null,
            // or the error map.
            final Map<String, Object> response = new HashMap<>();
            try {
              Boolean output = api.isVivoCheck();
              response.put("result", output);

            } catch (Error | RuntimeException exception) {
              response.put("error", StoreApi.wrapError(exception));
            }
            // This call sits outside the try, so success and failure are both answered by this
            // single reply.
            reply.reply(response);
          });
    } else {
      isVivoChannel.setMessageHandler(null);
    }





    // The Huawei, Oppo, Xiaomi, Yingyongbao and Bubugao channels below repeat the Vivo pattern.
    // They differ only in channel name and host method, and none of them reads the message.
    BasicMessageChannel<Object> isHuaweiChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.StoreApi.isHuaweiCheck", getCodec());
    if (api != null) {
      isHuaweiChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {

              Boolean output = api.isHuaweiCheck();
              response.put("result", output);

            } catch (Error | RuntimeException exception) {
              response.put("error", StoreApi.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isHuaweiChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> isOppoChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.StoreApi.isOppoCheck", getCodec());
    if (api != null) {
      isOppoChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              Boolean output = api.isOppoCheck();
              response.put("result", output);

            } catch (Error | RuntimeException exception) {
              response.put("error", StoreApi.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isOppoChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> isXiaomiChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.StoreApi.isXiaomiCheck", getCodec());
    if (api != null) {
      isXiaomiChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {

              Boolean output = api.isXiaomiCheck();
              response.put("result", output);

            } catch (Error | RuntimeException exception) {
              response.put("error", StoreApi.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isXiaomiChannel.setMessageHandler(null);
    }


    BasicMessageChannel<Object> isYingyongbaoChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.StoreApi.isYingyongbaoCheck", getCodec());
    if (api != null) {
      isYingyongbaoChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              Boolean output = api.isYingyongbaoCheck();
              response.put("result", output);

            } catch (Error | RuntimeException exception) {
              response.put("error", StoreApi.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isYingyongbaoChannel.setMessageHandler(null);
    }



    BasicMessageChannel<Object> isBubugaoChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.StoreApi.isBubugaoCheck", getCodec());
    if (api != null) {
      isBubugaoChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              Boolean output = api.isBubugaoCheck();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", StoreApi.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isBubugaoChannel.setMessageHandler(null);
    }


  }
}
