package app.plugin.api;

import app.plugin.handler.PageHandler;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The page API's channels. No file of this app says which methods the API has, so no channel is
 * bound; setUp is here because PluginRegistry calls it.
 */
public final class PageApiSetUp {
  public static void setUp(BinaryMessenger binaryMessenger, PageHandler api) {}
}
