/*
 * Registers an uploader handler as the Pigeon uploader host and forwards activity lifecycle
 * callbacks to it. The handler is built on the first engine attach from that binding's messenger
 * and reused afterwards. Activity callbacks are null-safe and do nothing before any engine attach.
 * Engine detach unregisters the host by passing null but keeps the handler.
 */
package app.upload

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import app.upload.pigeon.UploaderHostSetUp

class UploadPlugin : FlutterPlugin, ActivityAware {
    private var uploadHandler: UploaderPigeonImpl? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // A later attach, even with a different messenger, reuses the handler built with the first
        // one.
        if (uploadHandler == null) {
            uploadHandler = UploaderPigeonImpl(flutterPluginBinding.binaryMessenger)
        }
        UploaderHostSetUp.setUp(flutterPluginBinding.binaryMessenger, uploadHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        UploaderHostSetUp.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        uploadHandler?.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        uploadHandler?.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        uploadHandler?.onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivity() {
        uploadHandler?.onDetachedFromActivity()
    }
}
