/*
 * Wires the four MetronomeHost methods to channels on the messenger, all using
 * MetronomePlayerHost's codec. Every handler is synchronous: it decodes any arguments, calls the
 * host, and replies once with a map holding a null "result" or an "error" from wrapError. setPath
 * is registered under the channel name ending in "setUp", so callers must send to that name to
 * reach it. A null host clears the handlers on all four names.
 */
package app.sound.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MetronomePlayerHostSetUp {


  public static MessageCodec<Object> getCodec() {
    return MetronomePlayerHost.MetronomeApiCodec.instance;
  }

  public static void setUp(BinaryMessenger binaryMessenger, MetronomePlayerHost.MetronomeHost api) {

    BasicMessageChannel<Object> setPathChannel =
        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MetronomePlayerHost.setUp", getCodec());
    if (api != null) {
      setPathChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // The path string is expected at index 0. A null value is rejected with a
              // NullPointerException, which the catch turns into an error reply.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              api.setPath(pathArg);
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", MetronomePlayerHost.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      setPathChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> startBeatChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.MetronomePlayerHost.startBeat", getCodec());
    if (api != null) {
      startBeatChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              // The value is read as Number because StandardMessageCodec delivers small integers
              // as Integer and larger ones as Long. longValue() normalises both; for example, 120
              // arriving as Integer becomes 120L for the host.
              Number bpmArg = (Number) args.get(0);
              if (bpmArg == null) {
                throw new NullPointerException("bpmArg unexpectedly null.");
              }
              api.startBeat(bpmArg.longValue());
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", MetronomePlayerHost.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      startBeatChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> stopChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.MetronomePlayerHost.stop", getCodec());
    if (api != null) {
      stopChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // stop and dispose take no arguments, so the message is not read.
              api.stop();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", MetronomePlayerHost.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      stopChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> disposeChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.MetronomePlayerHost.dispose",
            getCodec());

    // The handlers stay registered after dispose is called; only a later setUp with a null host
    // removes them.
    if (api != null) {
      disposeChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              api.dispose();
              response.put("result", null);
            } catch (Error | RuntimeException exception) {
              response.put("error", MetronomePlayerHost.wrapError(exception));
            }
            reply.reply(response);
          });
    } else {
      disposeChannel.setMessageHandler(null);
    }
  }
}
