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
import j.a.d.b.i.c.c_2

class PluginRegistry : j.a.d.b.i.a, j.a.d.b.i.c.a {

    private val plugins = mutableListOf<ActivityAwarePlugin>()

    /**
     * Every handler must pass through here to be added to plugins and so receive l and m0.
     */
    fun <T : ActivityAwarePlugin> register(factory: () -> T): T {
        val plugin = factory()
        plugins.add(plugin)
        return plugin
    }

    /**
     * Each handler is registered before it is handed to its setUp call, so the handler serving
     * calls is the one in plugins.
     */
    override fun b(flutterPluginBinding: j.a.d.b.i.a.b_2) {
        Log.d("BasePluginLog", "onAttachedToEngine")
        val container = flutterPluginBinding.b()
        PreferenceApiSetUp.setUp(container, register { PreferenceHandler() })
        ToastApiSetUp.setUp(container, register { ToastHandler() })
        SecurityApiSetUp.setUp(container, register { SecurityHandler() })
        CrashLogApiSetUp.setUp(container, register { CrashLogHandler() })
        BinaryApiSetUp.setUp(container, register { BinaryHandler(flutterPluginBinding) })
        AudioApiSetUp.setUp(container, register { AudioPlayerHandler() })
        StoreApiSetUp.setUp(container, register { StoreHandler() })
        PageApiSetUp.setUp(container, register { PageHandler() })
    }

    override fun h(flutterPluginBinding: j.a.d.b.i.a.b_2) {
        Log.d("BasePluginLog", "onDetachedFromEngine")
        val container = flutterPluginBinding.b()
        // Each API is given a null handler in place of the one set in b.
        PreferenceApiSetUp.setUp(container, null)
        ToastApiSetUp.setUp(container, null)
        SecurityApiSetUp.setUp(container, null)
        CrashLogApiSetUp.setUp(container, null)
        BinaryApiSetUp.setUp(container, null)
        AudioApiSetUp.setUp(container, null)
        StoreApiSetUp.setUp(container, null)
        // Clearing plugins stops detached handlers from receiving later l or m0 calls, and a
        // second b does not leave duplicates.
        plugins.clear()
    }

    /**
     * Only l and m0 reach the handlers; o0 and P are ignored here, so handlers keep their activity
     * through those calls.
     */
    override fun l(binding: c_2) {
        Log.d("BasePluginLog", "onAttachedToActivity")
        plugins.forEach {
            it.l(binding)
        }
    }

    override fun o0(binding: c_2) {}

    override fun m0() {
        plugins.forEach {
            it.m0()
        }
    }

    override fun P() {}
}
