/*
 * Connects the plugin to the Flutter engine and passes lifecycle events on to the recorder. On
 * engine attach it opens a method channel, creates one RecorderHandler, registers it through
 * RecordMessagesSetup and builds the static channel that RecorderHandler uses to call back into
 * Dart. Activity events go straight to that handler, which needs an activity for permission
 * requests and for UI-thread posting.
 */
package app.evtetec

import android.os.Build
import app.evtetec.recorder.RecordMessagesSetup
import app.evtetec.recorder.RecorderHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class EvtetecPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var recorder: RecorderHandler? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_musictheory_evtetec")
        channel.setMethodCallHandler(this)

        recorder = RecorderHandler()
        RecordMessagesSetup.setUp(flutterPluginBinding.binaryMessenger, recorder)
        // Must run before the handler reaches getChannel, through prepareRecorder or sendNote, or
        // the non-null assertion there throws.
        RecorderHandler.setUp(flutterPluginBinding.binaryMessenger)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Only getPlatformVersion is answered; every other method name on this channel falls to
        // notImplemented.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        RecordMessagesSetup.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The safe calls do nothing only if an activity event arrives before onAttachedToEngine,
        // since recorder is never set back to null.
        recorder?.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        recorder?.onDetachedFromActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        recorder?.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        recorder?.onReattachedToActivityForConfigChanges(binding)
    }
}
