package app.uploadsdk.api

/**
 * An upload's course, told on the main thread; key names the upload.
 */
interface UploadCallback {
    fun onStart(key: String)

    fun onProgress(key: String, current: Int, total: Int)

    fun onSuccess(key: String, response: UploadResponse?)

    fun onError(key: String, code: Int, message: String?)
}

/**
 * The stored file: where it is served and its key.
 */
class UploadResponse(val url: String, val key: String)
