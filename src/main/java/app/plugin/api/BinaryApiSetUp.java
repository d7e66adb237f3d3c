/*
 * setUp ignores both arguments and registers nothing, so calling it with any messenger or handler,
 * including null, has no effect.
 */
package app.plugin.api;

import app.plugin.handler.BinaryHandler;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The binary API's channels. No file of this app says which methods the API has, so no channel is
 * bound; setUp is here because PluginRegistry calls it.
 */
public final class BinaryApiSetUp {
  public static void setUp(BinaryMessenger binaryMessenger, BinaryHandler api) {}
}
