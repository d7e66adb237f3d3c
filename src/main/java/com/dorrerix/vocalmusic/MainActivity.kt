/*
 * The Flutter host activity registers the generated plugins and the one-key-login Pigeon API on
 * the engine's binary messenger. It then passes activity and permission results on to shared
 * delegates. onCreate only switches the status bar to dark icons.
 */
package com.dorrerix.vocalmusic

import android.content.Intent
import android.os.Bundle
import app.common.base.delegate.ActivityDelegate
import app.common.bridge.api.OneKeyLoginPigeon
import bridge.pigeon.OneKeyLoginPigeonImpl
import app.photopicker.PhotoPickerNew
import com.gyf.immersionbar.ImmersionBar
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // setUp binds an implementation built with this activity, and register is a second call on
        // the same messenger.
        OneKeyLoginPigeon.setUp(messenger, OneKeyLoginPigeonImpl(this))
        OneKeyLoginPigeonImpl.register(messenger)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to ActivityDelegate and to the photo picker before Flutter's own
        // handling through super.
        ActivityDelegate.dispatchActivityResult(this, requestCode, resultCode, data)
        PhotoPickerNew.onActivityResult(this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Here super runs first, the reverse of onActivityResult, and then the delegate gets the
        // same arguments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ActivityDelegate.dispatchPermissionResult(this, requestCode, permissions, grantResults)
    }
}
