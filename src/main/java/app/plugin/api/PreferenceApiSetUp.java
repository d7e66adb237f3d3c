/*
 * Connects each PreferenceApi method to its own Flutter message channel. Handlers come in three
 * shapes. No-argument getters reply with the api's return value. Key-and-default getters check
 * both arguments before reading. Key-and-value setters reply with a null result after storing.
 * Every handler replies once and synchronously, with either result or error, and long values are
 * widened from Integer or Long before they reach the api.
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
 * Binds PreferenceApi methods to channels named "dev.flutter.pigeon.PreferenceApi.<method>". Arguments arrive
 * as a list in call order; a reply carries either "result" or "error".
 */
public final class PreferenceApiSetUp {

  /**
   * The standard codec decodes Dart lists as ArrayList, doubles as Double, and integers as Integer
   * or Long by size, which the casts in setUp rely on.
   */
  public static MessageCodec<Object> getCodec() {
    return StandardMessageCodec.INSTANCE;
  }

  /**
   * Details spells the cause as "null" when there is none, followed by the full stack trace.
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
  public static void setUp(BinaryMessenger binaryMessenger, PreferenceApi api) {
    // A getter with no arguments never reads the message, so any payload Dart sends is ignored.
    BasicMessageChannel<Object> getStringValueChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getStringValue", getCodec());
    // The api is tested separately for each channel, but with the same value, so one setUp call
    // either binds every handler or clears them all.
    if (api != null) {
      getStringValueChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // A null return is still sent under the result key, so Dart sees null rather than an
              // error.
              String output = api.getStringValue();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              // Unchecked throwables from the api become the error map; PreferenceApi declares no
              // checked exceptions.
              response.put("error", wrapError(exception));
            }
            // Outside the try, so exactly one reply leaves on either path.
            reply.reply(response);
          });
    } else {
      // A null api unbinds this name instead of leaving an older handler in place.
      getStringValueChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getLongSettingChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getLongSetting", getCodec());
    if (api != null) {
      getLongSettingChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // The boxed Long goes back as is, so a null stays null and any value reaches Dart as
              // an int.
              Long output = api.getLongSetting();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getLongSettingChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getBooleanSettingChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getBooleanSetting", getCodec());
    if (api != null) {
      getBooleanSettingChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // A null Boolean is sent as a null result, not as false.
              Boolean output = api.getBooleanSetting();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getBooleanSettingChannel.setMessageHandler(null);
    }

    // The key-and-default getters, from here through getString, check the key before the default,
    // so when both are null the error names keyArg.
    BasicMessageChannel<Object> getBooleanPrefChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getBooleanPref", getCodec());
    if (api != null) {
      getBooleanPrefChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // A message that is not a list, or one with fewer than two items, throws a
              // RuntimeException that the catch answers as an error.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // A Dart bool arrives as Boolean. A value of any other type fails this cast and
              // comes back as a ClassCastException error.
              Boolean defaultValueArg = (Boolean) args.get(1);
              if (defaultValueArg == null) {
                throw new NullPointerException("defaultValueArg unexpectedly null.");
              }
              // The default is only passed along, not applied here; whatever the api returns goes
              // back as the result.
              Boolean output = api.getBooleanPref(keyArg, defaultValueArg);
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getBooleanPrefChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getDoublePrefChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getDoublePref", getCodec());
    if (api != null) {
      getDoublePrefChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // Every Dart double decodes as Double, but a Dart int sent here arrives as Integer
              // or Long and fails this cast. Only the long getters and setters widen Numbers.
              Double defaultValueArg = (Double) args.get(1);
              if (defaultValueArg == null) {
                throw new NullPointerException("defaultValueArg unexpectedly null.");
              }
              Double output = api.getDoublePref(keyArg, defaultValueArg);
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getDoublePrefChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getLongPrefChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getLongPref", getCodec());
    if (api != null) {
      getLongPrefChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // Integers arrive as Integer when they fit in 32 bits and as Long otherwise, so the
              // default is read as Number and widened. For example, a default of 5 arrives as
              // Integer 5 and reaches the api as 5L.
              Number defaultValueArg = (Number) args.get(1);
              if (defaultValueArg == null) {
                throw new NullPointerException("defaultValueArg unexpectedly null.");
              }
              // The api gets a Long default, and its return goes back unchanged.
              Long output = api.getLongPref(keyArg, defaultValueArg.longValue());
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getLongPrefChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getStringChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getString", getCodec());
    if (api != null) {
      getStringChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // An empty default string passes; only null is refused.
              String defaultValueArg = (String) args.get(1);
              if (defaultValueArg == null) {
                throw new NullPointerException("defaultValueArg unexpectedly null.");
              }
              String output = api.getString(keyArg, defaultValueArg);
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getStringChannel.setMessageHandler(null);
    }

    // The setters, from here through putString, read a key and a value, call the api, and reply
    // with a null result once it returns.
    BasicMessageChannel<Object> setBooleanPrefChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.setBooleanPref", getCodec());
    if (api != null) {
      setBooleanPrefChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // A value of another type than bool fails this cast and is answered as an error
              // before anything is stored.
              Boolean valueArg = (Boolean) args.get(1);
              if (valueArg == null) {
                throw new NullPointerException("valueArg unexpectedly null.");
              }
              api.setBooleanPref(keyArg, valueArg);
              // The null result is put only after the api returns, so a failed write replies with
              // the error alone.
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      setBooleanPrefChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> setDoublePrefChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.setDoublePref", getCodec());
    if (api != null) {
      setDoublePrefChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // As in getDoublePref, an int sent from Dart fails this cast because it decodes as
              // Integer or Long.
              Double valueArg = (Double) args.get(1);
              if (valueArg == null) {
                throw new NullPointerException("valueArg unexpectedly null.");
              }
              api.setDoublePref(keyArg, valueArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      setDoublePrefChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> setLongPrefChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.setLongPref", getCodec());
    if (api != null) {
      setLongPrefChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // Same widening as getLongPref. A value beyond 32 bits, such as 3000000000, arrives
              // as Long and passes through with all 64 bits.
              Number valueArg = (Number) args.get(1);
              if (valueArg == null) {
                throw new NullPointerException("valueArg unexpectedly null.");
              }
              api.setLongPref(keyArg, valueArg.longValue());
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      setLongPrefChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> putStringChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.putString", getCodec());
    if (api != null) {
      putStringChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String keyArg = (String) args.get(0);
              if (keyArg == null) {
                throw new NullPointerException("keyArg unexpectedly null.");
              }
              // An empty value is passed on like any other; only null is refused.
              String valueArg = (String) args.get(1);
              if (valueArg == null) {
                throw new NullPointerException("valueArg unexpectedly null.");
              }
              api.putString(keyArg, valueArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      putStringChannel.setMessageHandler(null);
    }

    // The remaining handlers, apart from setToken, take no arguments and reply with whatever the
    // api returns, null included.
    BasicMessageChannel<Object> getAppIdChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getAppId", getCodec());
    if (api != null) {
      getAppIdChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              String output = api.getAppId();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getAppIdChannel.setMessageHandler(null);
    }

    // setToken takes one string and replies with a null result after the api returns.
    BasicMessageChannel<Object> setTokenChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.setToken", getCodec());
    if (api != null) {
      setTokenChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              // A null token is refused before the api is called; an empty one passes.
              String tokenArg = (String) args.get(0);
              if (tokenArg == null) {
                throw new NullPointerException("tokenArg unexpectedly null.");
              }
              api.setToken(tokenArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      setTokenChannel.setMessageHandler(null);
    }

    // The channel carries the method name getChannel, which is unrelated to the
    // BasicMessageChannel it runs on.
    BasicMessageChannel<Object> getChannelChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getChannel", getCodec());
    if (api != null) {
      getChannelChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              String output = api.getChannel();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getChannelChannel.setMessageHandler(null);
    }

    // Like getAppId, this returns the api's string as is, including null.
    BasicMessageChannel<Object> getDeviceIdChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getDeviceId", getCodec());
    if (api != null) {
      getDeviceIdChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              String output = api.getDeviceId();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getDeviceIdChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getAppKeyChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getAppKey", getCodec());
    if (api != null) {
      getAppKeyChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              String output = api.getAppKey();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getAppKeyChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getAppNameChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getAppName", getCodec());
    if (api != null) {
      getAppNameChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              String output = api.getAppName();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getAppNameChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> isDebugChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.isDebug", getCodec());
    if (api != null) {
      isDebugChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // A null Boolean from the api goes to Dart as null, not as false.
              Boolean output = api.isDebug();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      isDebugChannel.setMessageHandler(null);
    }

    // Each PreferenceApi method has its own block in this method. A Dart call to a name with no
    // block here finds no handler.
    BasicMessageChannel<Object> getPackageNameChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PreferenceApi.getPackageName", getCodec());
    if (api != null) {
      getPackageNameChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              String output = api.getPackageName();
              response.put("result", output);
            } catch (Error | RuntimeException exception) {
              response.put("error", wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      getPackageNameChannel.setMessageHandler(null);
    }
  }
}
