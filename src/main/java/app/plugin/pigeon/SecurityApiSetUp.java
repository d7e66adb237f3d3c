/*
 * Registers Flutter message handlers for three security operations, each on its own
 * BasicMessageChannel using the codec held by SecurityApi. Each handler unpacks any arguments,
 * checks the required ones for null, and calls the host with a result callback. The reply is sent
 * only when the host invokes that callback, so the host may answer asynchronously. Replies are
 * maps carrying either a "result" key or an "error" key built by SecurityApi.wrapError. Passing a
 * null host clears the handlers on all three channel names instead.
 */
package app.plugin.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SecurityApiSetUp {

  public static MessageCodec<Object> getCodec() {
    return SecurityApi.SecurityApiCodec.instance;
  }

  public static void setUp(BinaryMessenger binaryMessenger, SecurityApi.SecurityHost api) {
    BasicMessageChannel<Object> securityChannel =
        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.SecurityApi.captchaSMS", getCodec());

    if (api != null) {
      securityChannel.setMessageHandler(
          (message, reply) -> {
            // A new map is made per message and captured by the callback, so the callback fills
            // and sends this same map later. A thrown exception instead fills it with "error" and
            // replies at once.
            final Map<String, Object> response = new HashMap<>();
            try {
              // The message must be a list with the mobile string at index 0 and the bind flag at
              // index 1. Any other shape raises ClassCastException or IndexOutOfBoundsException,
              // which the catch below turns into an error reply.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String mobileArg = (String) args.get(0);
              if (mobileArg == null) {
                throw new NullPointerException("mobileArg unexpectedly null.");
              }
              Boolean isBindArg = (Boolean) args.get(1);
              if (isBindArg == null) {
                throw new NullPointerException("isBindArg unexpectedly null.");
              }
              SecurityApi.SecurityResultCallback<String> callback =
                  new SecurityApi.SecurityResultCallback<String>() {
                    @Override
                    public void onResult(String data) {
                      response.put("result", data);
                      reply.reply(response);
                    }
                  };

              // Nothing replies on this path until the host calls onResult. A host that never
              // calls it leaves the message unanswered.
              api.captchaSms(mobileArg, isBindArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", SecurityApi.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      securityChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> destroyAccountChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.SecurityApi.destroyAccountKey", getCodec());
    if (api != null) {
      destroyAccountChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // Takes no arguments, so the incoming message is not read.
              SecurityApi.SecurityResultCallback<String> callback =
                  new SecurityApi.SecurityResultCallback<String>() {
                    @Override
                    public void onResult(String data) {
                      response.put("result", data);
                      reply.reply(response);
                    }
                  };
              api.destroyAccountKey(callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", SecurityApi.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      destroyAccountChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> decryptSmartScoreChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.SecurityApi.decryptSmartScore", getCodec());
    if (api != null) {
      decryptSmartScoreChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              // The encrypted bytes arrive at index 0 of the argument list. The byte array the
              // host passes to onResult goes back under "result".
              byte[] bytesArg = (byte[]) args.get(0);
              if (bytesArg == null) {
                throw new NullPointerException("bytesArg unexpectedly null.");
              }
              SecurityApi.SecurityResultCallback<byte[]> callback =
                      new SecurityApi.SecurityResultCallback<byte[]>() {
                        @Override
                        public void onResult(byte[] data) {
                          response.put("result", data);
                          reply.reply(response);
                        }
                      };
              api.decryptSmartScore(bytesArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", SecurityApi.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      decryptSmartScoreChannel.setMessageHandler(null);
    }
  }
}
