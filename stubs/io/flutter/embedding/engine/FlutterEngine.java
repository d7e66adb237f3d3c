// Stand-in for the Flutter embedding (not served): an engine with no Dart VM. It holds the
// messenger and the plugins, attaching each to itself and to the host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
  private static final String TAG = "FlutterEngine";
  private final DartExecutor dartExecutor = new DartExecutor();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding =
      new FlutterPlugin.FlutterPluginBinding(dartExecutor);
  private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private ActivityPluginBinding activityBinding;

  private final PluginRegistry registry =
      new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
          if (plugins.containsKey(plugin.getClass())) {
            return;
          }
          plugins.put(plugin.getClass(), plugin);
          plugin.onAttachedToEngine(pluginBinding);
          Log.i(TAG, "attached to engine: " + plugin.getClass().getName());
          if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            Log.i(TAG, "attached to activity: " + plugin.getClass().getName());
          }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
          return plugins.containsKey(pluginClass);
        }
      };

  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return registry;
  }

  /** Hands activity to every ActivityAware plugin, now and as later plugins are added. */
  public void attachToActivity(Activity activity) {
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        Log.i(TAG, "attached to activity: " + plugin.getClass().getName());
      }
    }
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
    activityBinding = null;
  }

  /** Detaches every plugin from the engine. */
  public void destroy() {
    // Unlike the Flutter engine, this does not detach ActivityAware plugins from the activity
    // first, so callers run detachFromActivity beforehand, as FlutterFragmentActivity.onDestroy
    // does.
    for (FlutterPlugin plugin : plugins.values()) {
      plugin.onDetachedFromEngine(pluginBinding);
    }
    plugins.clear();
  }
}
