/*
 * Grants camera and media permissions and launches the app before each test. Picks start either as
 * Dart would, through the pigeon channel, or by calling PhotoPicker on the activity's scope. The
 * answer helper gives photos to the pending request and returns the intent it answered. Checks
 * read decoded sizes, so rotation, crop and compression show as width and height.
 */
package app.photopicker

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.MainActivity
import com.dorrerix.vocalmusic.answer
import com.dorrerix.vocalmusic.devicePhoto
import com.dorrerix.vocalmusic.launchApp
import io.flutter.plugin.common.StandardMessageCodec
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart

    @Before
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
        )
        activity = launchApp().get()
        dart = Dart(activity.flutterEngine!!)
    }

    /**
     * inJustDecodeBounds reads only the header, so the size comes without decoding the pixels.
     */
    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    private fun click(buttonText: String) {
        val views = arrayListOf<android.view.View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(views, buttonText, android.view.View.FIND_VIEWS_WITH_TEXT)
        // single fails the test if the text matches no view or more than one.
        views.single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [pick] on the activity's scope; answers what it gave, or null while it has not. */
    private fun <T> picking(pick: suspend () -> T): () -> T? {
        var result: T? = null
        activity.lifecycleScope.launch { result = pick() }
        // Idling runs the coroutine until it waits for the pick, so its dialog or started activity
        // exists by the time picking returns.
        shadowOf(Looper.getMainLooper()).idle()
        return { result }
    }

    @Test
    fun pluginPickAnswersTheUprightCompressedCopy() {
        var reply: Any? = null
        // The title is the only argument; the reply is decoded with the same codec.
        activity.flutterEngine!!.dartExecutor.handleMessageFromDart(
            "dev.flutter.pigeon.PhotoPickerHost.pickGalleryAndroid",
            StandardMessageCodec.INSTANCE.encodeMessage(arrayListOf("选一张头像"))
        ) { reply = StandardMessageCodec.INSTANCE.decodeMessage(it) }
        shadowOf(Looper.getMainLooper()).idle()
        // A 40×20 photo with a 90° EXIF rotation must come back upright as 20×40, written under
        // the cache dir.
        answer(activity, listOf(devicePhoto("a.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90)))
        assertTrue(dart.waitFor { reply != null })
        val path = (reply as Map<*, *>)["result"] as String
        assertTrue(path, path.startsWith(activity.cacheDir.path))
        assertEquals(20 to 40, size(path))
    }

    @Test
    fun cancelledPicksAnswerNoPhoto() {
        var reply: Any? = null
        activity.flutterEngine!!.dartExecutor.handleMessageFromDart(
            "dev.flutter.pigeon.PhotoPickerHost.pickGalleryAndroid",
            StandardMessageCodec.INSTANCE.encodeMessage(arrayListOf("选一张头像"))
        ) { reply = StandardMessageCodec.INSTANCE.decodeMessage(it) }
        shadowOf(Looper.getMainLooper()).idle()
        answer(activity, null)
        assertTrue(dart.waitFor { reply != null })
        // A cancelled plugin pick answers a null result, not an error.
        assertEquals(mapOf("result" to null), reply)

        var cancelled = false
        val result = picking { PhotoPicker.pickPhoto(activity, cancel = { cancelled = true }) }
        click("从相册选择")
        answer(activity, null)
        // The album cancel runs the cancel callback, and the pick itself answers null.
        assertTrue(cancelled)
        assertNull(result())
    }

    @Test
    fun pluginPickAfterAPhotoPickerPickAnswersOnce() {
        val escaped = arrayListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Exceptions escaping on this thread are collected instead of failing the test at once,
        // and are checked to be none.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> escaped.add(e) }
        val first = picking { PhotoPicker.pickPhoto(activity) }
        click("从相册选择")
        answer(activity, listOf(devicePhoto("g.jpg", 30, 20)))
        assertTrue(dart.waitFor { first() != null })
        val replies = arrayListOf<Any?>()
        activity.flutterEngine!!.dartExecutor.handleMessageFromDart(
            "dev.flutter.pigeon.PhotoPickerHost.pickGalleryAndroid",
            StandardMessageCodec.INSTANCE.encodeMessage(arrayListOf("选一张头像"))
        ) { replies.add(StandardMessageCodec.INSTANCE.decodeMessage(it)) }
        shadowOf(Looper.getMainLooper()).idle()
        answer(activity, listOf(devicePhoto("h.jpg", 40, 30)))
        assertTrue(dart.waitFor { replies.isNotEmpty() })
        // Idled again so that a duplicate reply would already have arrived before the replies are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), escaped)
        assertEquals(1, replies.size)
        // 40×30 is h.jpg, the photo given to the plugin, and not g.jpg from the earlier pick.
        assertEquals(40 to 30, size((replies[0] as Map<*, *>)["result"] as String))
    }

    @Test
    fun cameraGivesTheTakenPhoto() {
        val result = picking { PhotoPicker.pickPhoto(activity) }
        click("拍照")
        answer(activity, listOf(devicePhoto("b.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90)))
        assertTrue(dart.waitFor { result() != null })
        assertEquals(20 to 40, size(result()!!))
    }

    @Test
    fun albumGivesThePickedPhoto() {
        val result = picking { PhotoPicker.pickPhoto(activity) }
        click("从相册选择")
        answer(activity, listOf(devicePhoto("c.jpg", 30, 10)))
        assertTrue(dart.waitFor { result() != null })
        assertEquals(30 to 10, size(result()!!))
    }

    @Test
    fun multiplePickGoesThroughTheChooserAndDropsTheCrop() {
        var paths: List<String>? = null
        // With multiple set, the album goes through the chooser and the crop is skipped; both
        // photos come back in order at their own sizes.
        PhotoPicker.startPick(activity, isCrop = true, multiple = true) { paths = it }
        click("从相册选择")
        val chooser = answer(activity, listOf(devicePhoto("d.jpg", 30, 10), devicePhoto("e.jpg", 10, 30)))
        assertEquals(com.zhihu.matisse.ui.MatisseActivity::class.java.name, chooser.component!!.className)
        assertTrue(dart.waitFor { paths != null })
        assertEquals(listOf(30 to 10, 10 to 30), paths!!.map { size(it) })
        // No crop screen was started after the chooser.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun croppedPhotoHasTheGivenRatio() {
        val result = picking { PhotoPicker.pickCroppedPhoto(activity, useCompress = true, scale = 2f) }
        // Without a dialog the album request starts at once; answering it leads to the crop
        // screen, which is awaited next.
        answer(activity, listOf(devicePhoto("f.jpg", 40, 40)))
        assertTrue(dart.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val clip = answer(activity, listOf())
        assertEquals(2f, clip.getFloatExtra("extra_scale", 0f))
        assertTrue(dart.waitFor { result() != null })
        // A ratio of 2 on the 40×40 photo leaves 40×20, since 40/2 = 20.
        assertEquals(40 to 20, size(result()!!))
    }

    @Test
    fun exifOrientationBecomesRotation() {
        // The EXIF values 6 and 8 are quarter turns, so 40×20 becomes 20×40; 3 is a half turn and
        // 1 is upright, and both keep 40×20.
        for ((orientation, size) in listOf(6 to (20 to 40), 3 to (40 to 20), 8 to (20 to 40), 1 to (40 to 20))) {
            val photo = devicePhoto("r$orientation.jpg", 40, 20, orientation)
            // rotateImage rewrites the file in place, since the same path is measured afterward.
            runBlocking { RotateImageUtil.rotateImage(photo.path) }
            assertEquals("orientation $orientation", size, size(photo.path))
        }
    }
}
