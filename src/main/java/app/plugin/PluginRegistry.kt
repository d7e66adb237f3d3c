/*
 * Acts as the one Flutter plugin that wires eight handlers to their message APIs and fans activity
 * lifecycle calls out to them. On engine attach each handler is built, stored in plugins through
 * register, and handed to its API setUp on the engine's binary messenger. On engine detach every
 * API is reset and the list is emptied. Activity attach, detach and the config-change variants are
 * forwarded to every stored handler in registration order, so each handler's activity field
 * follows the host activity.
 */
package app.plugin

import android.util.Log
import app.plugin.api.AudioApiSetUp
import app.plugin.api.BinaryApiSetUp
import app.plugin.api.CrashLogApiSetUp
import app.plugin.api.PageApiSetUp
import app.plugin.api.PreferenceApiSetUp
import app.plugin.pigeon.SecurityApiSetUp
import app.plugin.pigeon.StoreApiSetUp
import app.plugin.pigeon.ToastApiSetUp
import app.plugin.handler.AudioPlayerHandler
import app.plugin.handler.BinaryHandler
import app.plugin.handler.CrashLogHandler
import app.plugin.handler.PageHandler
import app.plugin.handler.PreferenceHandler
import app.plugin.handler.SecurityHandler
import app.plugin.handler.StoreHandler
import app.plugin.handler.ToastHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry : FlutterPlugin, ActivityAware {

    /**
     * Handlers live here only between onAttachedToEngine and onDetachedFromEngine, and the list is
     * empty before the first attach.
     */
    private val plugins = mutableListOf<ActivityAwarePlugin>()

    /**
     * Every handler must pass through here to be added to plugins and so receive onAttachedToActivity and onDetachedFromActivity.
     */
    fun <T : ActivityAwarePlugin> register(factory: () -> T): T {
        val plugin = factory()
        plugins.add(plugin)
        // Returning the stored instance means setUp receives the very object that later gets the
        // activity callbacks.
        return plugin
    }

    /**
     * Handlers are created and registered here, before Flutter delivers any activity attach to
     * this plugin, so they are already in plugins to receive it.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("BasePluginLog", "onAttachedToEngine")
        val messenger = flutterPluginBinding.binaryMessenger
        PreferenceApiSetUp.setUp(messenger, register { PreferenceHandler() })
        ToastApiSetUp.setUp(messenger, register { ToastHandler() })
        SecurityApiSetUp.setUp(messenger, register { SecurityHandler() })
        CrashLogApiSetUp.setUp(messenger, register { CrashLogHandler() })
        // BinaryHandler is the only handler built with the engine binding.
        BinaryApiSetUp.setUp(messenger, register { BinaryHandler(flutterPluginBinding) })
        AudioApiSetUp.setUp(messenger, register { AudioPlayerHandler() })
        StoreApiSetUp.setUp(messenger, register { StoreHandler() })
        PageApiSetUp.setUp(messenger, register { PageHandler() })
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("BasePluginLog", "onDetachedFromEngine")
        val messenger = flutterPluginBinding.binaryMessenger
        // Each API is given a null handler in place of the one set in onAttachedToEngine.
        PreferenceApiSetUp.setUp(messenger, null)
        ToastApiSetUp.setUp(messenger, null)
        SecurityApiSetUp.setUp(messenger, null)
        CrashLogApiSetUp.setUp(messenger, null)
        BinaryApiSetUp.setUp(messenger, null)
        AudioApiSetUp.setUp(messenger, null)
        StoreApiSetUp.setUp(messenger, null)
        PageApiSetUp.setUp(messenger, null)
        // Clearing plugins stops detached handlers from receiving later activity calls, and a
        // second onAttachedToEngine does not leave duplicates.
        plugins.clear()
    }

    /**
     * Every attach and detach, the config-change ones included, reaches the handlers, so they
     * hold the current activity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d("BasePluginLog", "onAttachedToActivity")
        plugins.forEach {
            it.onAttachedToActivity(binding)
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        plugins.forEach {
            it.onReattachedToActivityForConfigChanges(binding)
        }
    }

    /**
     * AudioPlayerHandler reacts to this call by stopping and releasing all its players.
     */
    override fun onDetachedFromActivity() {
        plugins.forEach {
            it.onDetachedFromActivity()
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        plugins.forEach {
            it.onDetachedFromActivityForConfigChanges()
        }
    }
}
