// Stand-in for the Flutter embedding (not served): method calls over a channel. A call travels as
// the list [method, arguments]; an answer as [0, result], [1, code, message, details], or no bytes
// at all when the method is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(
        name,
        (message, reply) -> {
          List<?> call = (List<?>) codec.decodeMessage(message);
          handler.onMethodCall(
              new MethodCall((String) call.get(0), call.get(1)),
              new Result() {
                @Override
                public void success(Object result) {
                  reply.reply(codec.encodeMessage(Arrays.asList(0, result)));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                  reply.reply(codec.encodeMessage(Arrays.asList(1, errorCode, errorMessage, errorDetails)));
                }

                @Override
                public void notImplemented() {
                  reply.reply(null);
                }
              });
        });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
