// Stand-in for the Flutter embedding (not served): the engine's messenger, in process. Host code
// sets handlers per channel; what Dart would send arrives through handleMessageFromDart, and what
// the host sends to Dart goes to the receiver set with setDartSide (none: answered with null).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private volatile DartReceiver dartSide;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void send(String channel, ByteBuffer message) {
    send(channel, message, null);
  }

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    BinaryReply reply = callback == null ? answer -> {} : callback;
    DartReceiver receiver = dartSide;
    if (receiver == null) {
      reply.reply(null);
    } else {
      receiver.onMessage(channel, message, reply);
    }
  }

  @Override
  public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Delivers a message from the Dart side to the host's handler; no handler answers null. */
  public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
    BinaryMessageHandler handler;
    synchronized (this) {
      handler = handlers.get(channel);
    }
    if (handler == null) {
      reply.reply(null);
    } else {
      // The handler runs on the calling thread, whereas Flutter delivers Dart's messages on the
      // platform thread by default.
      handler.onMessage(message, reply);
    }
  }

  public void setDartSide(DartReceiver dartSide) {
    this.dartSide = dartSide;
  }

  /** What plays the Dart side: it receives the host's messages. */
  public interface DartReceiver {
    void onMessage(String channel, ByteBuffer message, BinaryReply reply);
  }
}
