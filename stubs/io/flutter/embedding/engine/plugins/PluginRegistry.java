// Stand-in for the Flutter embedding (not served): the engine's set of plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  /** Attaches plugin to the engine, and to the activity if one is attached. */
  void add(FlutterPlugin plugin);

  boolean has(Class<? extends FlutterPlugin> pluginClass);
}
