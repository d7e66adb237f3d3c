// Stand-in for the Flutter embedding (not served): the byte channel between the host and Dart.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  /** Sends to the Dart side without waiting for an answer. */
  void send(String channel, ByteBuffer message);

  /** Sends to the Dart side; callback gets its answer (null when Dart has no handler). */
  void send(String channel, ByteBuffer message, BinaryReply callback);

  /** Sets (or, with null, clears) the host's handler for messages that Dart sends on channel. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(ByteBuffer reply);
  }
}
