/*
 * Registers three synchronous handlers for ToastHost: toast, which reads a message string from the
 * argument list, and showLoading and hideLoading, which read nothing. Each handler calls the host,
 * then replies once with a map. The map holds a null "result" on success, or an "error" from
 * ToastApi.wrapError for a thrown Error or RuntimeException. A null host clears all three
 * handlers.
 */
package app.plugin.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ToastApiSetUp {


  public static MessageCodec<Object> getCodec() {
    return ToastApi.ToastApiCodec.instance;
  }

  public static void setUp(BinaryMessenger binaryMessenger, ToastApi.ToastHost api) {

    BasicMessageChannel<Object> toastChannel =
        new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.ToastApi.toast", getCodec());

    if (api != null) {
      toastChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // The argument list needs a string at index 0. A missing or wrong-typed entry throws
              // and becomes an error reply without reaching the host.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String messageArg = (String) args.get(0);
              if (messageArg == null) {
                throw new NullPointerException("messageArg unexpectedly null.");
              }
              api.toast(messageArg);
              // The key is stored with a null value so the reply still carries "result" for a
              // method that returns nothing.
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", ToastApi.wrapError(exception));
            }
            // The reply sits after the try, so success and failure are each answered exactly once.
            reply.reply(response);
          });
    } else {
      toastChannel.setMessageHandler(null);
    }


    BasicMessageChannel<Object> showLoadingChannel =
        new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.ToastApi.showLoading", getCodec());

    if (api != null) {
      showLoadingChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // No arguments are read, so any message content is ignored.
              api.showLoading();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", ToastApi.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      showLoadingChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> hideLoadingChannel =
            new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.ToastApi.hideLoading", getCodec());

    if (api != null) {
      hideLoadingChannel.setMessageHandler(
              (message, reply) -> {
                final Map<String, Object> response = new HashMap<>();
                try {
                  api.hideLoading();
                  response.put("result", null);
                } catch (Error | RuntimeException exception) {
                  response.put("error", ToastApi.wrapError(exception));
                }
                reply.reply(response);
              });
    } else {
      hideLoadingChannel.setMessageHandler(null);
    }
  }
}
