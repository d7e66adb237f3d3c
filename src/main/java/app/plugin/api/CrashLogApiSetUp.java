/*
 * Connects each CrashLogApi method to its own Flutter message channel. Every handler is
 * synchronous: it unpacks the argument list, refuses nulls, calls the api, and replies once with a
 * null result or with the error map from wrapError. No handler waits on a callback, so a reply
 * only means the api method has returned.
 */
package app.plugin.api;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds CrashLogApi methods to channels named "dev.flutter.pigeon.CrashLogApi.<method>". Arguments arrive
 * as a list in call order; a reply carries either "result" or "error".
 */
public final class CrashLogApiSetUp {

  /**
   * The standard codec decodes Dart lists as ArrayList and maps as HashMap, which the casts in
   * setUp rely on.
   */
  public static MessageCodec<Object> getCodec() {
    return StandardMessageCodec.INSTANCE;
  }

  /**
   * Builds the three-key error map: toString as message, simple class name as code, and the cause
   * and stack trace as details.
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
  public static void setUp(BinaryMessenger binaryMessenger, CrashLogApi api) {
    // This first handler is the template for every other handler here. The Dart side must use this
    // exact channel name.
    BasicMessageChannel<Object> initSdkChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.initSdk", getCodec());
    if (api != null) {
      initSdkChannel.setMessageHandler(
          (message, reply) -> {
            // The map ends up holding either result or error, never both, because a throw skips
            // the result put.
            final Map<String, Object> response = new HashMap<>();
            try {
              // A message that is not a list, or a list shorter than two items, throws a
              // RuntimeException that the catch answers as an error.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String appKeyArg = (String) args.get(0);
              if (appKeyArg == null) {
                throw new NullPointerException("appKeyArg unexpectedly null.");
              }
              // Arguments are checked in list order, so when both are null the error names only
              // appKeyArg.
              String channelArg = (String) args.get(1);
              if (channelArg == null) {
                throw new NullPointerException("channelArg unexpectedly null.");
              }
              api.initSdk(appKeyArg, channelArg);
              // Put only after initSdk returns, so a throw from it leaves just the error key.
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              // Only unchecked throwables are caught, because CrashLogApi declares no checked
              // exceptions.
              response.put("error", wrapError(exception));
            }
            // After the try, so exactly one reply goes out on either path.
            reply.reply(response);
          });
    } else {
      // A null api removes this channel's handler instead of leaving an older one.
      initSdkChannel.setMessageHandler(null);
    }

    // The single-argument handlers, from here through logPage, differ only in the argument name
    // and the api method they call.
    BasicMessageChannel<Object> logActionChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.logAction", getCodec());
    if (api != null) {
      logActionChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String actionNameArg = (String) args.get(0);
              if (actionNameArg == null) {
                throw new NullPointerException("actionNameArg unexpectedly null.");
              }
              api.logAction(actionNameArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      logActionChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> logSimpleEventChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.logSimpleEvent", getCodec());
    if (api != null) {
      logSimpleEventChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String eventNameArg = (String) args.get(0);
              if (eventNameArg == null) {
                throw new NullPointerException("eventNameArg unexpectedly null.");
              }
              api.logSimpleEvent(eventNameArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      logSimpleEventChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> logErrorChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.logError", getCodec());
    if (api != null) {
      logErrorChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String errorMsgArg = (String) args.get(0);
              if (errorMsgArg == null) {
                throw new NullPointerException("errorMsgArg unexpectedly null.");
              }
              api.logError(errorMsgArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      logErrorChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> logEventChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.logEvent", getCodec());
    if (api != null) {
      logEventChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String eventNameArg = (String) args.get(0);
              if (eventNameArg == null) {
                throw new NullPointerException("eventNameArg unexpectedly null.");
              }
              // Generics are erased, so the cast checks only that the value is a Map and leaves
              // its entries unchecked.
              Map<String, String> eventParametersArg = (Map<String, String>) args.get(1);
              // An empty map is accepted; only null is refused.
              if (eventParametersArg == null) {
                throw new NullPointerException("eventParametersArg unexpectedly null.");
              }
              api.logEvent(eventNameArg, eventParametersArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      logEventChannel.setMessageHandler(null);
    }

    // logPage reads its one string into eventNameArg, the same name logEvent uses.
    BasicMessageChannel<Object> logPageChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.logPage", getCodec());
    if (api != null) {
      logPageChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String eventNameArg = (String) args.get(0);
              if (eventNameArg == null) {
                throw new NullPointerException("eventNameArg unexpectedly null.");
              }
              api.logPage(eventNameArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      logPageChannel.setMessageHandler(null);
    }

    // reportCrash reads four arguments in order: the exception text, the stack trace list, the
    // reason and the information.
    BasicMessageChannel<Object> reportCrashChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.reportCrash", getCodec());
    if (api != null) {
      reportCrashChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String exceptionArg = (String) args.get(0);
              if (exceptionArg == null) {
                throw new NullPointerException("exceptionArg unexpectedly null.");
              }
              // As with logEvent, the cast checks only the outer List. Its items are not checked
              // to be string maps.
              List<Map<String, String>> stackTraceElementsArg = (List<Map<String, String>>) args.get(1);
              if (stackTraceElementsArg == null) {
                throw new NullPointerException("stackTraceElementsArg unexpectedly null.");
              }
              String reasonArg = (String) args.get(2);
              if (reasonArg == null) {
                throw new NullPointerException("reasonArg unexpectedly null.");
              }
              // All four arguments must be non-null. The first null one in list order names the
              // error.
              String informationArg = (String) args.get(3);
              if (informationArg == null) {
                throw new NullPointerException("informationArg unexpectedly null.");
              }
              api.reportCrash(exceptionArg, stackTraceElementsArg, reasonArg, informationArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      reportCrashChannel.setMessageHandler(null);
    }

    // setUserId follows the single-argument pattern; an empty id passes the null check.
    BasicMessageChannel<Object> setUserIdChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.CrashLogApi.setUserId", getCodec());
    if (api != null) {
      setUserIdChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String userIdArg = (String) args.get(0);
              if (userIdArg == null) {
                throw new NullPointerException("userIdArg unexpectedly null.");
              }
              api.setUserId(userIdArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      // With a null api, this last clear completes the unbinding of every CrashLogApi channel.
      setUserIdChannel.setMessageHandler(null);
    }
  }
}
