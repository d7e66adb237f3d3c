/*
 * Downloads an image using a lazily built OkHttpClient and saves it in the directory named by
 * java.io.tmpdir. The file path is then reported to the callback on the main thread.
 */
package app.base.web

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads an image to a file (in the temp dir, under the url's file name).
 */
object ImageDownloader {
    private val client by lazy { OkHttpClient() }
    private val mainHandler = Handler(Looper.getMainLooper())

    interface Callback {
        /** Told on the main thread with the downloaded file's path. */
        fun onDownloaded(content: String)
    }

    fun download(url: String, callback: Callback) {
        client.newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) return
                val name = url.substringBefore('?').substringAfterLast('/').ifEmpty { "image" }
                val file = File(System.getProperty("java.io.tmpdir"), name)
                response.body?.byteStream()?.use { input -> file.outputStream().use { input.copyTo(it) } }
                // Posted to the main looper because OkHttp runs onResponse on its own worker
                // thread.
                mainHandler.post { callback.onDownloaded(file.path) }
            }
        })
    }
}
