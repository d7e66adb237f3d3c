/*
 * Runs an upload as two chained asynchronous HTTP calls on one shared OkHttp client. The first is
 * a JSON POST to the sign url, and the second a multipart POST of the file's bytes to the
 * uploadUrl in that answer's data. Both go through send, which turns the server's answer into
 * either the data object for the next step or an onError call. Every callback is posted to the
 * main looper through main, and all of them carry the random key made at the start of upload.
 */
package app.uploadsdk.api

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

/**
 * Uploads a file in two steps: it signs the upload at the request's sign url (token prefix, dir,
 * file name, mime type, upload mode and hash, with the request's headers), then sends the file as the
 * form field of the upload to the url the signing answered, reporting progress; the server's
 * answer gives the stored file's url and key.
 */
object UploadManager {
    private val client by lazy { OkHttpClient() }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun upload(request: UploadRequest, callback: UploadCallback) {
        // A fresh random key for each call ties together all callbacks of this upload; the caller
        // first sees it in onStart.
        val key = UUID.randomUUID().toString()
        val upload = request.upload
        val sign = JSONObject()
            .put("token", upload.token)
            .put("dir", upload.dir)
            .put("fileName", upload.fileName)
            .put("mimeType", upload.mimeType)
            .put("uploadMode", request.uploadMode)
            .put("hash", upload.hash)
        val signing = Request.Builder().url(request.signUri.toString())
            .post(sign.toString().toRequestBody("application/json".toMediaType()))
        // The request's headers are added only to the signing call; the upload to the signed url
        // carries none of them.
        request.headers.forEach { (name, value) -> signing.header(name, value) }
        // onStart is posted before the request is queued, so it reaches the main thread ahead of
        // any progress or result.
        main { callback.onStart(key) }
        send(signing.build(), key, callback) { signed ->
            val bytes = read(upload)
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(upload.fieldName, upload.fileName, ProgressBody(bytes, upload.mimeType.toMediaTypeOrNull()) { sent ->
                    main { callback.onProgress(key, sent, bytes.size) }
                })
                .build()
            // A data object without uploadUrl makes getString throw JSONException, which is
            // likewise reported through send's catch.
            send(Request.Builder().url(signed.getString("uploadUrl")).post(body).build(), key, callback) { stored ->
                main { callback.onSuccess(key, UploadResponse(stored.getString("url"), stored.getString("key"))) }
            }
        }
    }

    /** Sends [request]; an answer's "data" goes to [then], a failure or an error answer to onError. */
    private fun send(request: Request, key: String, callback: UploadCallback, then: (JSONObject) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures, where there is no HTTP answer, are reported with code -1.
                main { callback.onError(key, -1, e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes "", which JSONObject rejects, so the call ends in the
                // catch with the HTTP code and the parse message.
                val text = response.body?.string() ?: ""
                try {
                    val json = JSONObject(text)
                    val error = json.optJSONObject("error")
                    // The checks run in this order: an "error" object, then an "errorcode" field,
                    // then the HTTP status, and only then the data. For example, a 500 answer with
                    // neither error field reports 500 and the status message, while a 200 answer
                    // with "errorcode": 3 reports 3.
                    when {
                        error != null -> main { callback.onError(key, error.optInt("code"), error.optString("message")) }
                        json.has("errorcode") -> main { callback.onError(key, json.optInt("errorcode"), json.optString("errormsg")) }
                        !response.isSuccessful -> main { callback.onError(key, response.code, response.message) }
                        else -> then(json.getJSONObject("data"))
                    }
                } catch (e: Exception) {
                    main { callback.onError(key, response.code, e.message ?: text) }
                }
            }
        })
    }

    private fun read(upload: FileUpload): ByteArray = RandomAccessFile(upload.file, "r").use {
        // A positive length is used as is; otherwise the rest of the file from offset is read, so
        // a 1000-byte file with offset 200 gives 800 bytes.
        val length = if (upload.length > 0) upload.length else it.length() - upload.offset
        ByteArray(length.toInt()).also { bytes ->
            it.seek(upload.offset)
            // readFully throws EOFException when fewer than length bytes remain after offset.
            it.readFully(bytes)
        }
    }

    private fun main(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The file's bytes, telling how many have been written as they go out. */
    private class ProgressBody(
        private val bytes: ByteArray,
        private val type: MediaType?,
        private val onProgress: (Int) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type

        override fun contentLength() = bytes.size.toLong()

        /**
         * Writes in chunks of at most 8192 bytes and reports the running total after each, so
         * 20000 bytes report 8192, 16384 and then 20000.
         */
        override fun writeTo(sink: BufferedSink) {
            var sent = 0
            while (sent < bytes.size) {
                val count = minOf(8192, bytes.size - sent)
                sink.write(bytes, sent, count)
                sent += count
                onProgress(sent)
            }
        }
    }
}
