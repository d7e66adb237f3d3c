/*
 * Registers one lazily built photo picker as the Pigeon photo-picker host on the engine's
 * messenger, and forwards all four activity lifecycle callbacks to that same instance. The picker
 * is never reset, so it outlives activity detach and engine detach for as long as this plugin
 * object exists. Detaching from the engine unregisters the host by passing null.
 */
package app.photo

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import app.photo.pigeon.PhotoPickerHostSetUp

class PhotoPickerPlugin: FlutterPlugin, ActivityAware {
    /**
     * Created on the first callback that reaches getPicker, whichever comes first, and reused for
     * every later call.
     */
    private val lazyPicker: PhotoPickerImpl by lazy {
        PhotoPickerImpl()
    }

    private fun getPicker(): PhotoPickerImpl {
        return lazyPicker
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        PhotoPickerHostSetUp.setUp(flutterPluginBinding.binaryMessenger, getPicker())
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        PhotoPickerHostSetUp.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        getPicker().onAttachedToActivity(binding)
    }

    /**
     * Configuration-change detach and reattach hand the picker the recreated activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        getPicker().onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        getPicker().onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivity() {
        getPicker().onDetachedFromActivity()
    }
}
