/*
 * Helpers that act as the device around the app under Robolectric: starting it as a fresh process,
 * feeding the microphone, registering an encoder, putting photos in the gallery, answering started
 * screens, finding the bridge WebView and faking page calls. They set Robolectric's static shadow
 * state, such as the ShadowAudioRecord source and ShadowMediaCodec encoders, so each call affects
 * everything that runs after it in the test.
 */
package com.dorrerix.vocalmusic

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dorrerix.webview.WVJBWebView
import org.json.JSONArray
import org.json.JSONObject
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.qufaya.couple.photo.clipImage.ClipImageActivity
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.ui.MatisseActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

// The device's part, played for the start runner and the tests.

/**
 * Starts the app as the device would: the manifest's content providers (the device creates them
 * at process start), then MainActivity up to resumed.
 */
fun launchApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // A new process: FileProvider keeps its paths in a static cache, which a test's new app dirs outdate.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    // Each provider is built and attached with its own manifest ProviderInfo, so its authority and
    // meta-data exist before MainActivity starts.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * What the device's microphone hears from now on: a tone of [hz] at [amplitude] (0 Hz: silence),
 * delivered at the pace of a real microphone (44100 samples a second).
 */
fun hear(hz: Double, amplitude: Double = 10000.0) {
    // phase carries across reads, so successive buffers join into one continuous sine wave; at 441
    // Hz it advances 2π/100 per sample, which is one cycle every 100 samples.
    var phase = 0.0
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                    audioData[i] = if (hz > 0) (amplitude * Math.sin(phase)).toInt().toShort() else 0
                    phase += 2 * Math.PI * hz / 44100
                }
                // Sleeping for the buffer's length paces reads like live capture: 4410 shorts take
                // 100 ms.
                Thread.sleep(sizeInShorts * 1000L / 44100)
                return sizeInShorts
            }
        }
    }
}

/**
 * The device's AAC encoder stand-in: it hands each input chunk on as one frame.
 */
fun installAacEncoder() {
    ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) }
    )
}

/**
 * A photo in the device's gallery: [width] x [height] pixels, red, saved as JPEG with the EXIF
 * [orientation].
 */
fun devicePhoto(name: String, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
    val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir("gallery"), name)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    // The EXIF orientation is written into the saved file afterwards, so the pixels stay unrotated
    // and only the tag says how to turn them.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(file.path).apply {
        setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        saveAttributes()
    }
    return file
}

/**
 * The user's answer to the last activity that [activity] started for a result: with no [photos]
 * the user backs out; otherwise the camera saves the first photo to its output, the system picker
 * picks the first, the chooser picks all of them, and the crop screen runs and is confirmed.
 * Answers the intent that was answered.
 */
fun answer(activity: Activity, photos: List<File>?): Intent {
    // Each call consumes one pending started-for-result entry, so calls pair with launches in
    // turn.
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    val screen = intent.component?.className
    when {
        // This case is checked first, so a null list cancels whatever screen was asked for.
        photos == null -> shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        // The camera gets the first photo copied into the output URI the app supplied, then
        // reports OK with no data intent.
        intent.action == MediaStore.ACTION_IMAGE_CAPTURE -> {
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            activity.contentResolver.openOutputStream(output)!!.use { photos[0].inputStream().copyTo(it) }
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        }
        screen == MatisseActivity::class.java.name -> shadowOf(activity).receiveResult(
            intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, ArrayList(photos.map { Uri.fromFile(it) }))
        )
        screen == ClipImageActivity::class.java.name -> {
            // The crop screen really runs on the same intent; clicking its confirm button, found
            // by its label among the root's direct children, sets the result that is then relayed
            // to the caller.
            val clipController = Robolectric.buildActivity(ClipImageActivity::class.java, intent).setup()
            val clip = clipController.get()
            val root = clip.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
            (0 until root.childCount).map { root.getChildAt(it) }.first { it is Button && it.text == "确定" }.performClick()
            clipController.pause().stop().destroy()
            shadowOf(activity).receiveResult(intent, shadowOf(clip).resultCode, shadowOf(clip).resultIntent)
        }
        else -> shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photos[0])))
    }
    return intent
}

fun webViewOf(screen: Activity): WVJBWebView? = views(screen.window.decorView).filterIsInstance<WVJBWebView>().firstOrNull()

/**
 * The walk is depth-first with the parent before its children, so webViewOf returns the first
 * WVJBWebView in layout order.
 */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/**
 * The page's bridge calls [handler] with [data]: it queues the message and signals the app, which
 * fetches the queue.
 */
fun pageCalls(web: WVJBWebView, handler: String, data: Any?, callbackId: String = "cb_1") {
    val message = JSONObject().put("handlerName", handler).put("data", data).put("callbackId", callbackId)
    // The queue signal makes the app evaluate JavaScript to fetch the queue. Answering that
    // evaluation with a JSON array, quoted as a JS string, delivers the message as if the page had
    // returned it.
    shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__")
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONArray().put(message).toString()))
}
