/*
 * Runs UploadPlugin's uploads through the pigeon channel against a local Backend, then fetches
 * what was stored back over HTTP. A file of 20000 random bytes stands in for the recording. The
 * sign request the Backend records is checked for the body and headers built from AppConfig's
 * token and device id. Progress and failure messages that the plugin sends to Dart are read from
 * the Dart helper's received list, and the Backend is closed after every test.
 */
package app.upload

import app.AppConfig
import app.network.Backend
import com.dorrerix.vocalmusic.Dart
import com.dorrerix.vocalmusic.launchApp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

/**
 * UploadPlugin's uploads against the backend replacement (its https sign host is this machine).
 */
@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val backend = Backend()
    private lateinit var dart: Dart
    /**
     * 20000 is not a multiple of 8192, so the video upload below ends on a partial chunk.
     */
    private val take = File(RuntimeEnvironment.getApplication().cacheDir, "take.aac").apply { writeBytes(Random.nextBytes(20000)) }

    @Before
    fun start() {
        // The token is set before launch and appears as the qz-token header of the sign request.
        AppConfig.setToken("token-1")
        dart = Dart(launchApp().get().flutterEngine!!)
    }

    @After
    fun stop() = backend.close()

    /**
     * Answers only the reply's "result" entry, so a refused upload reads as null.
     */
    private fun upload(method: String, vararg args: Any) =
        (dart.send("dev.flutter.pigeon.UploaderHostApi.$method", arrayListOf(*args)) as Map<*, *>)["result"]

    /**
     * Downloads the bytes stored at an upload's URL, to compare them with the file.
     */
    private fun stored(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()

    @Test
    fun fileUploadAnswersTheStoredFilesUrl() {
        val url = upload("uploadFileMessage", take.path, "u-1", "practice", "file", 0) as String
        assertArrayEquals(take.readBytes(), stored(url))
        val sign = backend.request("POST /oss/sign/once")
        // The sign body carries the given token, directory and mode, the file's name, the MIME
        // type for .aac and an empty hash.
        assertTrue(sign, sign.contains("{token=u-1, dir=practice, fileName=take.aac, mimeType=audio/aac, uploadMode=0, hash=}"))
        assertTrue(sign, sign.contains("qz-token=token-1 qz-package=vocalmusic_android:official:1.0.0 qz-client=${AppConfig.deviceId()}_vocalmusic_android"))
    }

    @Test
    fun imageUploadsAnswerUrlAndKey() {
        val image = upload("uploadImage", take.path, "avatar/", "user", "img", 1) as Map<*, *>
        assertTrue(image["key"] as String, (image["key"] as String).startsWith("user/avatar/"))
        assertTrue((image["url"] as String).endsWith(image["key"] as String))
        // upLoadImageAndroid takes only a path and a folder name, and answers a map whose url
        // holds the stored bytes.
        val android = upload("upLoadImageAndroid", take.path, "feedback_img") as Map<*, *>
        assertArrayEquals(take.readBytes(), stored(android["url"] as String))
    }

    @Test
    fun videoUploadReportsProgressUpToTheWhole() {
        val video = upload("uploadVideoMessage", take.path, "u-2", "practice", "video", 1) as Map<*, *>
        assertArrayEquals(take.readBytes(), stored(video["url"] as String))
        val progress = dart.received.filter { it.first == "dev.flutter.pigeon.UploadEventApi.sendProgress" }.map { it.second as List<*> }
        // Progress is sent once per 8192-byte chunk: 8192 / 20000 = 0.4096, then 16384 / 20000 =
        // 0.8192, and the last 3616 bytes bring it to 1.0.
        assertEquals(listOf(8192 / 20000.0, 16384 / 20000.0, 1.0), progress.map { it[0] })
        // Every progress message carries the id given to the upload as its second value.
        assertTrue(progress.all { it[1] == "u-2" })
    }

    @Test
    fun refusedUploadsAnswerNoResultAndSendTheFailure() {
        // With an empty token every upload refuses. Each answers a null result, and the last
        // message sent to Dart is the failure that names the missing qz-token.
        AppConfig.setToken("")
        for ((method, args) in listOf(
            "uploadFileMessage" to arrayListOf(take.path, "u-3", "practice", "file", 0),
            "uploadImage" to arrayListOf(take.path, "avatar/", "user", "img", 1),
            "uploadVideoMessage" to arrayListOf(take.path, "u-3", "practice", "video", 1),
        )) assertEquals(method, mapOf("result" to null), dart.send("dev.flutter.pigeon.UploaderHostApi.$method", args))
        assertEquals(
            "dev.flutter.pigeon.UploadEventApi.sendFailure" to listOf("a signed-in user (qz-token) is required to upload"),
            dart.received.last()
        )
    }
}
