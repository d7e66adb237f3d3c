/*
 * Wires the two photo picker calls from Dart onto the host: pickGalleryAndroid with one reason
 * string, and getThumbnail with no arguments. Each handler builds a PhotoPickerPigeon.Result and
 * hands it to the Api. Calling success fills "result" and replies. Only a synchronous unchecked
 * throw, from argument reading or from the Api call itself, answers at once with "error".
 */
package app.photo.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds PhotoPickerPigeon.Api methods to channels named "dev.flutter.pigeon.PhotoPickerHost.<method>".
 * Both answer through their callback, which may come after the handler has returned.
 */
public final class PhotoPickerHostSetUp {

  /**
   * The codec comes from PhotoPickerPigeon, so the channel encodes the same way as that class's
   * own messages.
   */
  public static MessageCodec<Object> getCodec() {
    return PhotoPickerPigeon.PhotoPickerCodec.instance;
  }

  /**
   * A null api clears both handlers instead of registering them.
   */
  public static void setUp(BinaryMessenger binaryMessenger, PhotoPickerPigeon.Api api) {
    BasicMessageChannel<Object> pickGalleryChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PhotoPickerHost.pickGalleryAndroid", getCodec());
    if (api != null) {
      pickGalleryChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              // Arguments arrive as a list, and the reason is its first element. A non-list
              // message, an empty list or a non-string element throws here and is answered as an
              // error.
              ArrayList<Object> args = (ArrayList<Object>) message;
              String reasonArg = (String) args.get(0);
              if (reasonArg == null) {
                throw new NullPointerException("reasonArg unexpectedly null.");
              }
              // success replies every time it is called. The Api should call it once per request;
              // a second call would reply twice to the same message.
              PhotoPickerPigeon.Result<String> result =
                  new PhotoPickerPigeon.Result<String>() {
                    @Override
                    public void success(String path) {
                      response.put("result", path);
                      reply.reply(response);
                    }
                  };
              // If the picker finishes later, this returns at once and the reply stays pending
              // until success runs.
              api.pickGalleryAndroid(reasonArg, result);
            } catch (Error | RuntimeException exception) {
              response.put("error", PhotoPickerPigeon.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      pickGalleryChannel.setMessageHandler(null);
    }

    BasicMessageChannel<Object> getThumbnailChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PhotoPickerHost.getThumbnail", getCodec());
    if (api != null) {
      getThumbnailChannel.setMessageHandler(
          (message, reply) -> {
            final Map<String, Object> response = new HashMap<>();
            try {
              PhotoPickerPigeon.Result<byte[]> result =
                  new PhotoPickerPigeon.Result<byte[]>() {
                    @Override
                    public void success(byte[] bytes) {
                      // The bytes go out as a byte array, which the standard codec delivers to
                      // Dart as a Uint8List.
                      response.put("result", bytes);
                      reply.reply(response);
                    }
                  };
              api.getThumbnail(result);
            } catch (Error | RuntimeException exception) {
              response.put("error", PhotoPickerPigeon.wrapError(exception));
              reply.reply(response);
            }
          });
    } else {
      getThumbnailChannel.setMessageHandler(null);
    }
  }
}
