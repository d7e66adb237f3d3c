// Stand-in for the Flutter embedding (not served): a named channel of codec-encoded messages.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  /** Sends message to the Dart side; callback (if any) gets the decoded answer. */
  public void send(T message, Reply<T> callback) {
    messenger.send(
        name,
        codec.encodeMessage(message),
        callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
  }

  public void setMessageHandler(MessageHandler<T> handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(
        name,
        (message, reply) ->
            handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer))));
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }
}
