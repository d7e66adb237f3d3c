/*
 * Exposes one lazily built metronome sound player as the Pigeon metronome host on the engine's
 * messenger, and relays every activity lifecycle callback to it. The player loads sounds only
 * while an activity is attached, so activity bindings must reach the same instance that answers
 * host calls. Detaching from the engine clears the host registration with null but keeps the
 * player object.
 */
package app.sound

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import app.sound.pigeon.MetronomePlayerHostSetUp

class SoundPlugin : FlutterPlugin, ActivityAware {

    private val lazyPlayer: SoundPlayer by lazy {
        SoundPlayer()
    }

    private fun getPlayer(): SoundPlayer {
        return lazyPlayer
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        MetronomePlayerHostSetUp.setUp(flutterPluginBinding.binaryMessenger, getPlayer())
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        MetronomePlayerHostSetUp.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        getPlayer().onAttachedToActivity(binding)
    }

    /**
     * Configuration-change detach and reattach hand the player the recreated activity; only a
     * full detach disposes it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        getPlayer().onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        getPlayer().onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivity() {
        // In SoundPlayer this runs the base detach, then cancels the beat timer and releases the
        // sound pool.
        getPlayer().onDetachedFromActivity()
    }


}
