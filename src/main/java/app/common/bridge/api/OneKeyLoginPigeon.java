/*
 * Carries one-key login between Dart and the host over Flutter BasicMessageChannels using the
 * standard codec. setUp registers one handler per Api method. Each handler answers Dart with a map
 * holding either "result" or an "error" built by createErrorMap. LoginFlutterApi goes the other
 * way: each call opens a channel and sends its argument wrapped in a one-element list. init is the
 * only host method whose answer can arrive after its handler returns; fetchLoginToken and
 * quitLogin answer as soon as they return.
 */
package app.common.bridge.api;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One-key login's pigeon API: Api is what Dart calls on the host ("dev.flutter.pigeon.OneKeyLoginPigeon.<method>"),
 * LoginFlutterApi what the host tells Dart ("dev.flutter.pigeon.OneKeyLoginFlutterApi.<method>").
 */
public class OneKeyLoginPigeon {
  /**
   * Untyped alias of createErrorMap, which the handlers below call.
   */
  public static Map wrapError(Throwable throwable) {
    return createErrorMap(throwable);
  }

  /**
   * Builds the error map Dart decodes. message is toString (class name and message), code is the
   * simple class name such as "IllegalStateException", and details joins the cause with the full
   * stack trace.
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
   * Adds nothing to StandardMessageCodec. One shared instance serves every channel in this file.
   */
  public static class OneKeyLoginCodec extends StandardMessageCodec {
    public static final OneKeyLoginCodec instance = new OneKeyLoginCodec();
  }

  public static MessageCodec<Object> getCodec() {
    return OneKeyLoginCodec.instance;
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  public interface Api {
    /** Answers once the key is fetched and applied; a failure answers the error. */
    void init(Reply<Throwable> result);

    /**
     * Dart gets an empty result as soon as this returns, so the token itself has to come back by
     * another route, such as LoginFlutterApi.onLoginSuccess.
     */
    void fetchLoginToken();

    void quitLogin();
  }

  public static class LoginFlutterApi {
    private final BinaryMessenger binaryMessenger;

    public LoginFlutterApi(BinaryMessenger binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }

    public void onLoginSuccess(String token, Reply<Void> callback) {
      // Dart's reply is ignored. callback gets null once that reply arrives.
      new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OneKeyLoginFlutterApi.onLoginSuccess", getCodec())
          .send(Collections.singletonList(token), channelReply -> callback.reply(null));
    }

    public void onLoginFailed(String msg, Reply<Void> callback) {
      new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OneKeyLoginFlutterApi.onLoginFailed", getCodec())
          .send(Collections.singletonList(msg), channelReply -> callback.reply(null));
    }

    public void onAuthRetry(Reply<Void> callback) {
      // No arguments, so null is sent as the message.
      new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OneKeyLoginFlutterApi.onAuthRetry", getCodec())
          .send(null, channelReply -> callback.reply(null));
    }
  }

  /**
   * A null api clears every handler instead of registering them.
   */
  public static void setUp(BinaryMessenger binaryMessenger, Api api) {
    BasicMessageChannel<Object> initChannel =
        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OneKeyLoginPigeon.init", getCodec());
    if (api != null) {
      initChannel.setMessageHandler(
          (message, reply) -> {
            // init answers through its callback, after the key has come from the network.
            final Map<String, Object> response = new HashMap<>();
            try {
              api.init(
                  error -> {
                    // A null error means success, and Dart receives "result" mapped to null.
                    if (error == null) {
                      response.put("result", null);
                    } else {
                      response.put("error", wrapError(error));
                    }
                    // The reply is sent from inside the callback, so it goes out on whatever
                    // thread api.init calls back on, possibly after this handler has returned.
                    reply.reply(response);
                  });
            } catch (Error | RuntimeException exception) {
              // This covers only an unchecked throw raised synchronously by init. An Api that
              // throws after it has already called its callback would reply a second time on the
              // same message.
              response.put("error", wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      // A null api leaves the init channel with no host handler.
      initChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> fetchLoginTokenChannel =
        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OneKeyLoginPigeon.fetchLoginToken", getCodec());
    if (api != null) {
      fetchLoginTokenChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              api.fetchLoginToken();
              // A void method still answers with an explicit null result, which tells Dart the
              // call succeeded.
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            // Sent after the try/catch, so exactly one reply goes out whether fetchLoginToken
            // returned or threw.
            reply.reply(response);
          });
    } else {
      fetchLoginTokenChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> quitLoginChannel =
        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OneKeyLoginPigeon.quitLogin", getCodec());
    if (api != null) {
      quitLoginChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              api.quitLogin();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      quitLoginChannel.setMessageHandler(null);
    }
  }
}
