/*
 * Scripts a whole app session under Robolectric. run first sets up the device: media lengths are
 * read from real audio, all requested permissions are granted, and a silent microphone and an AAC
 * encoder are installed. It then launches the app and works through the calls file in order.
 * Device and user actions change the screens list and the web pages, and every other entry is sent
 * over the engine's messenger or run by example. After each call it lets time pass and prints what
 * changed: sounds, toasts, dialogs, started activities, closed screens and scripts sent to pages.
 */
package com.dorrerix.vocalmusic

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import app.router.Router
import com.dorrerix.fluidsynth.MidiNoteUtil
import com.dorrerix.fluidsynth.MidiUtil
import kotlinx.coroutines.delay
import app.share.wechat.WeChatShare
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.android.internal.view.menu.ContextMenuBuilder
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowWebView
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.network.CommonNetwork
import androidx.lifecycle.lifecycleScope
import app.photopicker.PhotoPicker
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException
import kotlin.system.exitProcess

/**
 * The app's start, with this runner playing the Dart side: it launches the app (Robolectric
 * creates the Application from the manifest and starts MainActivity), then sends each call of the
 * calls file (a JSON array of {"channel", "args"} for message channels or {"channel", "method",
 * "args"} for method channels, {"example", "args"} for a public call of the app that nothing calls
 * yet; the user's and the device's part: {"hear": Hz} for what the microphone hears from then on,
 * {"push": message} a push message that arrives and is clicked, {"photo": path, "width", "height"} puts a photo there, {"run": true} runs the screen last started,
 * on the last screen's web page {"navigate": url}, {"bridge": handler, "data": ...} (the page's
 * bridge message), {"longPress": image url} and {"download": url}, {"back": true}, {"click": text} clicks what shows that text, {"answer": [photos] or null} answers the screen the
 * app last started for a result (null: the user backs out); "timeoutMs" bounds the wait for the answer, "waitMs" lets time pass
 * after it) over the engine's messenger and prints the answer. It also prints
 * what the app sends to Dart, toasts, dialogs, activities started and log lines. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CountingSoundPool::class, DeviceGallery::class])
class AppRunner {

    @Test
    fun run() {
        // The device plays a file or an asset for its own length, read from the audio; what it
        // can't read (no such file, another format) fails as on a device.
        val assetAudio = hashMapOf<String, ByteArray>()
        // Assets reach the media player as file descriptors. Each one is named "fd:<fd>@<offset>",
        // and its bytes from that offset are kept under that name for the media info provider
        // below.
        DataSource.setFileDescriptorTransform { fd, offset ->
            "fd:$fd@$offset".also { assetAudio[it] = FileInputStream(fd).apply { channel.position(offset) }.readBytes() }
        }
        // The data source's path is read from its private dataSource field. Asset bytes under that
        // name, or a readable file, give the length; anything else yields no media info, so
        // playing it fails.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val name = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            (assetAudio[name] ?: File(name).takeIf { it.isFile }?.readBytes())?.let { lengthMs(it) }?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
        }
        // The device: the user allows what the app asks for; a microphone (silent until a call's
        // "hear" gives it a tone in Hz) and an AAC encoder.
        val app = RuntimeEnvironment.getApplication()
        // Every permission the manifest requests is granted before launch, so no permission
        // request stands in the way.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        hear(0.0)
        installAacEncoder()
        val controller = launchApp()
        val activity = controller.get()
        println("== started: ${activity.application.javaClass.name}, MainActivity ${activity.lifecycle.currentState}")
        val dart = Dart(activity.flutterEngine!!)
        dart.onReceived = { channel, message -> println("== to Dart: $channel $message") }
        dart.onLateAnswer = { channel, answer -> println("== late answer on $channel -> ${show(answer)}") }
        // toasts, sounds and dialog hold what was last reported, so each round prints only what is
        // new.
        var toasts = ShadowToast.shownToastCount()
        var sounds = 0
        var dialog: Dialog? = ShadowDialog.getLatestDialog()
        // The screens running, MainActivity first, with what moves each through its lifecycle;
        // the last one started but not run yet.
        val screens = mutableListOf<Activity>(activity)
        val controllers = hashMapOf<Activity, ActivityController<out Activity>>(activity to controller)
        // Set by the scan of started activities, so a run call needs some activity to have been
        // started before it.
        var lastStarted: Intent? = null
        // The last script seen on a page, kept so that the same script isn't printed twice.
        var toPage: String? = null
        // The path comes from the "calls" system property, which main sets.
        val calls = JSONArray(File(System.getProperty("calls")!!).readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            // Bounds the wait for a call's answer: 5000 ms unless the call gives timeoutMs.
            val timeout = call.optLong("timeoutMs", 5000)
            when {
                call.has("hear") -> {
                    hear(call.getDouble("hear"))
                    println("== the microphone hears ${call.getDouble("hear")} Hz")
                }
                call.has("photo") -> {
                    devicePhoto("photo.jpg", call.getInt("width"), call.getInt("height")).copyTo(File(call.getString("photo")), true)
                    println("== the device has a photo at ${call.getString("photo")}")
                }
                call.has("push") -> {
                    val message = UMessage(call.getJSONObject("push"))
                    println("== a push message arrives and the user clicks it: ${message.raw}")
                    PushAgent.getInstance(app).receive(message)
                    PushAgent.getInstance(app).click(message)
                }
                call.has("run") -> {
                    val intent = lastStarted!!
                    @Suppress("UNCHECKED_CAST")
                    val screenController = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
                    val screen = screenController.get()
                    screens.add(screen)
                    controllers[screen] = screenController
                    val web = webViewOf(screen)
                    // The loaded URL goes into the page's history, so that the history starts at
                    // the first page.
                    web?.let { shadowOf(it).pushEntryToHistory(shadowOf(it).lastLoadedUrl) }
                    println("== the device runs ${screen.javaClass.name}${web?.let { " loading ${shadowOf(it).lastLoadedUrl}, cookies: " + CookieManager.getInstance().getCookie(shadowOf(it).lastLoadedUrl) } ?: ""}")
                }
                call.has("navigate") -> {
                    val web = webViewOf(screens.last())!!
                    // The app's WebViewClient decides first. Only a URL it doesn't take is loaded
                    // and added to the history.
                    val handled = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, call.getString("navigate"))
                    println("== the page goes to ${call.getString("navigate")}: ${if (handled) "the app takes it" else "the page loads it"}")
                    if (!handled) {
                        web.loadUrl(call.getString("navigate"))
                        shadowOf(web).pushEntryToHistory(call.getString("navigate"))
                    }
                }
                call.has("bridge") -> {
                    // The page's bridge queues the message and signals it; the app fetches the queue.
                    println("== the page calls ${call.getString("bridge")} ${call.opt("data")}")
                    // The callback id differs for each call index, so answers to separate bridge
                    // calls can be told apart.
                    pageCalls(webViewOf(screens.last())!!, call.getString("bridge"), call.opt("data"), "cb_$i")
                }
                call.has("longPress") -> {
                    val web = webViewOf(screens.last())!!
                    // The hit test is set to an image at that URL, and the context menu is then
                    // built the way a long press would build it.
                    shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, call.getString("longPress")))
                    web.createContextMenu(ContextMenuBuilder(web.context))
                    println("== the user presses long on the image ${call.getString("longPress")}")
                }
                call.has("download") -> {
                    val web = webViewOf(screens.last())!!
                    shadowOf(web).downloadListener.onDownloadStart(call.getString("download"), "", "", "image/png", 0)
                    println("== the page downloads ${call.getString("download")}")
                }
                call.has("back") -> {
                    // Back goes through the dispatcher, so the screen's registered callbacks
                    // decide whether it closes or its page goes back.
                    val screen = screens.last()
                    (screen as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                    val web = webViewOf(screen)
                    println("== the user goes back on ${screen.javaClass.simpleName}: ${if (screen.isFinishing) "it closes" else "the page shows ${web?.url}"}")
                }
                call.has("click") -> {
                    val views = arrayListOf<View>()
                    // A showing dialog is searched first, otherwise the last screen, and only the
                    // first matching view is clicked.
                    val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: screens.last().window
                    window.decorView.findViewsWithText(views, call.getString("click"), View.FIND_VIEWS_WITH_TEXT)
                    println("== the user clicks ${call.getString("click")}${if (views.isEmpty()) ": not on screen" else ""}")
                    views.firstOrNull()?.performClick()
                }
                call.has("answer") -> {
                    // A null answer stands for the user backing out. Otherwise each entry becomes
                    // a device photo of the given size and orientation, with orientation 1 by
                    // default.
                    val photos = call.optJSONArray("answer")?.let { list ->
                        (0 until list.length()).map { list.getJSONObject(it) }.map {
                            devicePhoto(it.getString("name"), it.getInt("width"), it.getInt("height"), it.optInt("orientation", 1))
                        }
                    }
                    println("== the user answers the last screen started for a result with ${photos ?: "back"}")
                    answer(screens.last(), photos)
                }
                else -> {
                    // JSON arguments are turned into the lists, maps and numbers that the message
                    // codec takes.
                    val args = toValue(call.opt("args"))
                    val what = call.optString("example").ifEmpty { call.getString("channel") + " " + call.optString("method") }
                    // An AssertionError from the wait is printed as no answer within the timeout,
                    // and the run goes on.
                    val answer = try {
                        when {
                            call.has("example") -> example(activity, dart, call.getString("example"), call.optString("args"), timeout)
                            call.has("method") -> dart.invoke(call.getString("channel"), call.getString("method"), args, timeout)
                            else -> dart.send(call.getString("channel"), args, timeout)
                        }
                    } catch (e: AssertionError) {
                        "(no answer within $timeout ms)"
                    }
                    println("== call $what $args -> ${show(answer)}")
                }
            }
            // The predicate is never true, so this only lets waitMs pass for the app to react:
            // 1000 ms after an answer, 200 ms after other calls.
            dart.waitFor(call.optLong("waitMs", if (call.has("answer")) 1000 else 200)) { false }
            if (CountingSoundPool.plays.get() > sounds) {
                println("== the device played ${CountingSoundPool.plays.get() - sounds} sound(s)")
                sounds = CountingSoundPool.plays.get()
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("== toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            // Dialogs are compared by identity, so a new dialog is reported even when it has the
            // same class as the last.
            if (ShadowDialog.getLatestDialog() !== dialog) {
                dialog = ShadowDialog.getLatestDialog()
                println("== dialog: ${dialog?.javaClass?.name} showing=${dialog?.isShowing} ${dialog?.window?.decorView?.let { texts(it) }}")
            }
            // Every activity started since the last round is drained from each screen until none
            // is left, and the last one drained becomes lastStarted.
            screens.forEach { screen ->
                generateSequence { shadowOf(screen).nextStartedActivity }.forEach {
                    lastStarted = it
                    println("== activity started: ${it.component?.className ?: it.action} ${it.dataString ?: ""} ${it.extras?.let { b -> b.keySet().associateWith { k -> b.get(k) } } ?: ""}")
                }
            }
            // Screens other than MainActivity that are finishing are taken through pause, stop and
            // destroy, then dropped from the list.
            screens.filter { it !== activity && it.isFinishing }.forEach {
                controllers.remove(it)!!.pause().stop().destroy()
                screens.remove(it)
                println("== the device closes ${it.javaClass.simpleName}")
            }
            screens.mapNotNull { webViewOf(it) }.forEach { web ->
                val script = shadowOf(web).lastEvaluatedJavascript
                // Only scripts that hand a message to the page's bridge are printed, and each one
                // only once.
                if (script != toPage && script?.contains("_handleMessageFromNative") == true) println("== to the page: $script")
                toPage = script
            }
        }
        // To the background, the screens still open closing from the top: the session stop goes
        // out once the app has been stopped for a while.
        screens.reversed().forEach { controllers.getValue(it).pause().stop().destroy() }
        // Open screens are closed from the top. The extra 1500 ms lets what the app does on going
        // to the background, such as the session stop, go out before the test ends.
        dart.waitFor(1500) { false }
    }

    /**
     * The app's public calls that nothing in this repository calls yet, each done as its caller
     * would do it; answers the outcome.
     */
    private fun example(activity: MainActivity, dart: Dart, name: String, arg: String, timeoutMs: Long): Any? {
        // done and late are shared with the coroutine. done ends the wait below, and late makes
        // the coroutine print an outcome that arrives after "(pending)" was answered.
        var done = false
        var late = false
        var outcome: Any? = null
        // The calls run in MainActivity's lifecycle scope, as a caller inside the app would run
        // them, so suspending calls can wait for their results.
        activity.lifecycleScope.launch {
            outcome = try {
                when (name) {
                    "getAuthKey" -> CommonNetwork.getAuthKey()
                    "closeAccount" -> CommonNetwork.closeAccount(arg)
                    "showPopupDialog" -> CommonNetwork.showPopupDialog(activity)
                    "pickPhoto" -> PhotoPicker.pickPhoto(activity)
                    "pickCroppedPhoto" -> PhotoPicker.pickCroppedPhoto(activity, true, arg.toFloat())
                    "openUrl" -> Router.openUrl(activity, arg)
                    "weChatShareText" -> WeChatShare.shareText(arg, true)
                    "playMidi" -> {
                        // The synth renders for 1500 ms before it is released, and the outcome
                        // names the file it wrote to.
                        MidiUtil.loadSoundFont(SOUND_FONT)
                        MidiUtil.play(arg, false)
                        delay(1500)
                        MidiUtil.releaseSynth()
                        "rendered into " + File(System.getenv("TMPDIR") ?: "/tmp", "vocalmusic-midi.wav")
                    }
                    "playNote" -> {
                        MidiNoteUtil.init(SOUND_FONT)
                        MidiNoteUtil.noteOn(0, arg.toInt(), 100)
                        delay(800)
                        MidiNoteUtil.noteOff(0, arg.toInt())
                        MidiNoteUtil.release()
                        "rendered into " + File(System.getenv("TMPDIR") ?: "/tmp", "vocalmusic-notes.wav")
                    }
                    "pickPhotos" -> suspendCoroutine { cont -> PhotoPicker.startPick(activity, multiple = true) { cont.resume(it) } }
                    else -> "no such example"
                }
            } catch (e: Exception) {
                // An exception becomes the outcome and is printed like any other answer.
                e
            }
            done = true
            if (late) println("== late outcome of $name -> $outcome")
        }
        // If the outcome isn't there within the timeout, "(pending)" is answered, and the
        // coroutine prints the outcome when it comes.
        if (!dart.waitFor(timeoutMs) { done }) {
            late = true
            return "(pending)"
        }
        return outcome
    }

    /**
     * The length in ms of the audio in [bytes]: WAV and the other formats Java reads, from their
     * headers; AAC in ADTS frames (the recorder's files), 1024 samples a raw data block at the
     * frames' sample rate. Null for what neither reads.
     */
    private fun lengthMs(bytes: ByteArray): Int? = try {
        // Java's readers give the frame count and frame rate: 88200 frames at 44100 frames a
        // second is 2000 ms.
        AudioSystem.getAudioFileFormat(ByteArrayInputStream(bytes)).let { (it.frameLength * 1000L / it.format.frameRate).toInt() }
    } catch (e: UnsupportedAudioFileException) {
        // The ADTS sampling frequencies, in index order from 0 to 12.
        val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        var at = 0
        var ms = 0.0
        // Each frame must start with the 12-bit sync word and a zero layer, and its 7-byte header
        // must lie inside the array.
        while (at + 7 <= bytes.size && bytes[at].toInt() and 0xff == 0xff && bytes[at + 1].toInt() and 0xf6 == 0xf0) {
            // Bits 2 to 5 of the third byte pick the rate, and an index past the table ends the
            // walk.
            val rate = rates.getOrNull(bytes[at + 2].toInt() shr 2 and 0xf) ?: break
            // The 13-bit frame length, header included, spans the low 2 bits of the fourth byte,
            // all of the fifth byte and the top 3 bits of the sixth.
            val length = (bytes[at + 3].toInt() and 3 shl 11) or (bytes[at + 4].toInt() and 0xff shl 3) or (bytes[at + 5].toInt() and 0xff shr 5)
            // A length shorter than the header would not move the walk forward, so the walk stops.
            if (length < 7) break
            // A frame holds one more raw data block than the low 2 bits of its seventh byte, at
            // 1024 samples a block. One block at 44100 Hz is 1024 × 1000 / 44100 ≈ 23.2 ms.
            ms += 1024.0 * ((bytes[at + 6].toInt() and 3) + 1) * 1000 / rate
            at += length
        }
        // If no frame was read there is no length, and the media info provider gives the player
        // none.
        if (ms > 0) ms.toInt() else null
    }

    /**
     * Collects every non-empty text under a view, in child order, for the dialog report.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Turns org.json values into codec values, recursing through arrays and objects. A Long within
     * the Int range is narrowed to Int, so it is sent as the int32 that a small Dart int would be.
     */
    private fun toValue(json: Any?): Any? = when (json) {
        null, JSONObject.NULL -> null
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }.toCollection(ArrayList())
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }.toMutableMap()
        is Long -> if (json in Int.MIN_VALUE..Int.MAX_VALUE) json.toInt() else json
        else -> json
    }

    /**
     * Byte arrays print as their size only. Maps and lists print element by element, following the
     * same rules.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "bytes(${value.size})"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    companion object {
        /** Debian's General MIDI sound font. */
        const val SOUND_FONT = "/usr/share/sounds/sf2/TimGM6mb.sf2"

        @JvmStatic
        fun main(args: Array<String>) {
            // The calls file is the first argument, or examples/calls.json if none is given, made
            // absolute before the test reads it.
            System.setProperty("calls", File(args.firstOrNull() ?: "examples/calls.json").absolutePath)
            val result = JUnitCore.runClasses(AppRunner::class.java)
            // Failures are printed, and the exit status is 1 when the run did not succeed.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
