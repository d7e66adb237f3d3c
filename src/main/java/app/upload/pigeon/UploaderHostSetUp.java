/*
 * Registers, or with a null api removes, one message handler per upload operation on the Flutter
 * binary messenger, all using the codec from getCodec. Each handler reads its arguments from the
 * incoming list by position and checks every one for null. It then forwards the call to the
 * matching UploaderHostApi method, together with a callback. The callback puts the outcome under
 * "result" in a map made for that message and sends the map back. Any Error or RuntimeException
 * thrown before the api method returns is wrapped and sent under "error" instead. setUp must run
 * on the messenger before Dart calls any of these channels, and a later call with null unregisters
 * them all.
 */
package app.upload.pigeon;

import app.upload.messages.UploaderMessages;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds UploaderHostApi methods to channels named "dev.flutter.pigeon.UploaderHostApi.<method>".
 * Each answers through its callback, after the upload; a reply carries either "result" or "error".
 */
public final class UploaderHostSetUp {

  /**
   * Every channel in setUp is built with this codec, so the argument lists and the values handed
   * to the callbacks are encoded and decoded the same way on all of them.
   */
  public static MessageCodec<Object> getCodec() {
    return UploaderMessages.UploaderMessagesCodec.instance;
  }

  /**
   * A null api clears every handler instead of registering them.
   */
  public static void setUp(BinaryMessenger binaryMessenger, UploaderMessages.UploaderHostApi api) {
    // The channel is built even when api is null, because clearing the handler also needs a
    // channel bound to this name on the messenger.
    BasicMessageChannel<Object> uploadBytesChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.UploaderHostApi.uploadBytes", getCodec());
    // A non-null api installs the handler, replacing any handler already set for this channel
    // name.
    if (api != null) {
      uploadBytesChannel.setMessageHandler(
          (message, reply) -> {
            // A new map per message keeps concurrent calls from sharing reply state; either the
            // callback or the catch below writes into it and sends it.
            final Map<String, Object> response = new HashMap<>();
            try {
              // Arguments arrive as a positional list. A null message, a list that is too short or
              // a value of the wrong type throws NullPointerException, IndexOutOfBoundsException
              // or ClassCastException. All of these are RuntimeExceptions, so the catch turns them
              // into an "error" reply.
              ArrayList<Object> args = (ArrayList<Object>) message;
              byte[] dataArg = (byte[]) args.get(0);
              // Each required argument is checked before the api is called, so a null from Dart
              // comes back as an "error" reply that names the argument and never reaches the
              // upload code.
              if (dataArg == null) {
                throw new NullPointerException("dataArg unexpectedly null.");
              }
              // Slots 1 to 3 are all Strings in the fixed order uuid, group, biz, so a Dart caller
              // that swaps two of them is not caught here.
              String uuidArg = (String) args.get(1);
              if (uuidArg == null) {
                throw new NullPointerException("uuidArg unexpectedly null.");
              }
              String groupArg = (String) args.get(2);
              if (groupArg == null) {
                throw new NullPointerException("groupArg unexpectedly null.");
              }
              String bizArg = (String) args.get(3);
              if (bizArg == null) {
                throw new NullPointerException("bizArg unexpectedly null.");
              }
              // Read as Number so that whichever boxed integer type the codec decoded is accepted;
              // longValue then widens it, so 1048576 arriving as an Integer is passed on as
              // 1048576L.
              Number maxSizeArg = (Number) args.get(4);
              if (maxSizeArg == null) {
                throw new NullPointerException("maxSizeArg unexpectedly null.");
              }
              // The reply goes out only when the api invokes this callback, which may be after
              // this handler has returned; an exception thrown at that point falls outside this
              // try and produces no "error" reply.
              UploaderMessages.Reply<UploaderMessages.UploadResult> callback =
                  result -> {
                    response.put("result", result);
                    reply.reply(response);
                  };
              api.uploadBytes(dataArg, uuidArg, groupArg, bizArg, maxSizeArg.longValue(), callback);
            } catch (Error | RuntimeException exception) {
              // The wrapped exception goes under "error", so the Dart side can tell a failure from
              // a result by the key alone.
              response.put("error", UploaderMessages.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      // Passing null removes the handler for this channel name, so Java no longer handles Dart
      // calls to it.
      uploadBytesChannel.setMessageHandler(null);
    }

    // Same pattern as uploadBytes, but only data and biz travel on this channel, in that order.
    BasicMessageChannel<Object> uploadBytesSimpleChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.UploaderHostApi.uploadBytesSimple", getCodec());
    if (api != null) {
      uploadBytesSimpleChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // An empty list or a message that is not a list fails here and is answered through
              // the catch.
              ArrayList<Object> args = (ArrayList<Object>) message;
              byte[] dataArg = (byte[]) args.get(0);
              if (dataArg == null) {
                throw new NullPointerException("dataArg unexpectedly null.");
              }
              String bizArg = (String) args.get(1);
              if (bizArg == null) {
                throw new NullPointerException("bizArg unexpectedly null.");
              }
              UploaderMessages.Reply<UploaderMessages.UploadResult> callback =
                  result -> {
                    response.put("result", result);
                    reply.reply(response);
                  };
              // Unlike uploadBytes, no uuid, group or maxSize is sent, so the api method receives
              // only the bytes and biz.
              api.uploadBytesSimple(dataArg, bizArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", UploaderMessages.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      uploadBytesSimpleChannel.setMessageHandler(null);
    }

    // Takes a file path in slot 0 instead of bytes; the other four slots match uploadBytes.
    BasicMessageChannel<Object> uploadFileMessageChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.UploaderHostApi.uploadFileMessage", getCodec());
    if (api != null) {
      uploadFileMessageChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              String uuidArg = (String) args.get(1);
              if (uuidArg == null) {
                throw new NullPointerException("uuidArg unexpectedly null.");
              }
              String groupArg = (String) args.get(2);
              if (groupArg == null) {
                throw new NullPointerException("groupArg unexpectedly null.");
              }
              String bizArg = (String) args.get(3);
              if (bizArg == null) {
                throw new NullPointerException("bizArg unexpectedly null.");
              }
              Number maxSizeArg = (Number) args.get(4);
              if (maxSizeArg == null) {
                throw new NullPointerException("maxSizeArg unexpectedly null.");
              }
              // This operation's callback takes a String rather than an UploadResult, so its
              // "result" value is a plain string.
              UploaderMessages.Reply<String> callback =
                  result -> {
                    response.put("result", result);
                    reply.reply(response);
                  };
              api.uploadFileMessage(pathArg, uuidArg, groupArg, bizArg, maxSizeArg.longValue(), callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", UploaderMessages.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      uploadFileMessageChannel.setMessageHandler(null);
    }

    // Same five arguments as uploadFileMessage, but here the reply carries an UploadResult.
    BasicMessageChannel<Object> uploadVideoMessageChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.UploaderHostApi.uploadVideoMessage", getCodec());
    if (api != null) {
      uploadVideoMessageChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              String uuidArg = (String) args.get(1);
              if (uuidArg == null) {
                throw new NullPointerException("uuidArg unexpectedly null.");
              }
              String groupArg = (String) args.get(2);
              if (groupArg == null) {
                throw new NullPointerException("groupArg unexpectedly null.");
              }
              String bizArg = (String) args.get(3);
              if (bizArg == null) {
                throw new NullPointerException("bizArg unexpectedly null.");
              }
              Number maxSizeArg = (Number) args.get(4);
              if (maxSizeArg == null) {
                throw new NullPointerException("maxSizeArg unexpectedly null.");
              }
              UploaderMessages.Reply<UploaderMessages.UploadResult> callback =
                  result -> {
                    response.put("result", result);
                    reply.reply(response);
                  };
              api.uploadVideoMessage(pathArg, uuidArg, groupArg, bizArg, maxSizeArg.longValue(), callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", UploaderMessages.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      uploadVideoMessageChannel.setMessageHandler(null);
    }

    // Identical in shape to uploadVideoMessage, routed to uploadImage.
    BasicMessageChannel<Object> uploadImageChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.UploaderHostApi.uploadImage", getCodec());
    if (api != null) {
      uploadImageChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              String uuidArg = (String) args.get(1);
              if (uuidArg == null) {
                throw new NullPointerException("uuidArg unexpectedly null.");
              }
              String groupArg = (String) args.get(2);
              if (groupArg == null) {
                throw new NullPointerException("groupArg unexpectedly null.");
              }
              String bizArg = (String) args.get(3);
              if (bizArg == null) {
                throw new NullPointerException("bizArg unexpectedly null.");
              }
              Number maxSizeArg = (Number) args.get(4);
              if (maxSizeArg == null) {
                throw new NullPointerException("maxSizeArg unexpectedly null.");
              }
              UploaderMessages.Reply<UploaderMessages.UploadResult> callback =
                  result -> {
                    response.put("result", result);
                    reply.reply(response);
                  };
              api.uploadImage(pathArg, uuidArg, groupArg, bizArg, maxSizeArg.longValue(), callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", UploaderMessages.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      uploadImageChannel.setMessageHandler(null);
    }

    // Takes only a path and biz, just as uploadBytesSimple takes only data and biz; the channel
    // name uses the method's spelling with a capital L, which the Dart side must match exactly.
    BasicMessageChannel<Object> upLoadImageAndroidChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.UploaderHostApi.upLoadImageAndroid", getCodec());
    if (api != null) {
      upLoadImageAndroidChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              ArrayList<Object> args = (ArrayList<Object>) message;
              String pathArg = (String) args.get(0);
              if (pathArg == null) {
                throw new NullPointerException("pathArg unexpectedly null.");
              }
              String bizArg = (String) args.get(1);
              if (bizArg == null) {
                throw new NullPointerException("bizArg unexpectedly null.");
              }
              UploaderMessages.Reply<UploaderMessages.UploadResult> callback =
                  result -> {
                    response.put("result", result);
                    reply.reply(response);
                  };
              api.upLoadImageAndroid(pathArg, bizArg, callback);
            } catch (Error | RuntimeException exception) {
              response.put("error", UploaderMessages.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      // Every channel above is cleared the same way, so a null api leaves none of the six handlers
      // registered.
      upLoadImageAndroidChannel.setMessageHandler(null);
    }
  }
}
