/*
 * Turns a path or File into an upload SDK request and reports the outcome through callbacks. Each
 * builder function casts the file, builds a FileUpload, adds the shared headers and sign URL
 * through buildUploadRequest, and hands the request to UploadManager with a callback adapter; the
 * public wrappers call straight through to them. The suspend variants wrap those callbacks in
 * suspendCancellableCoroutine and resume once with the response, or null on failure. The builders
 * differ in the SDK setter used for the file, whether empty token and dir are sent, and how errors
 * reach the caller.
 */
package app.upload

import android.net.Uri
import app.uploadsdk.api.FileUpload
import app.uploadsdk.api.UploadCallback
import app.uploadsdk.api.UploadManager
import app.uploadsdk.api.UploadRequest
import app.uploadsdk.api.UploadResponse
import app.AppConfig
import app.util.file.FileUtils
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Upload utils for Kotlin
 */

/**
 * 上传文件SDK - 以及各种变体
 * @param file file path or File object
 * @param token 文件token的前缀 例如：avatar/
 * @param dir 文件上传路径 例如：YXC
 * @param fieldName 文件参数名key
 * @param callback 回调
 */
fun uploadFile(
    file: Any,
    token: String,
    dir: String,
    fieldName: String,
    uploadMode: Int,
    callback: (UploadResponse?) -> Unit
) {
    // Errors are only logged; callback gets null for a failed upload or a null response.
    uploadFileWithCallback(file, token, dir, fieldName, uploadMode, callback)
}


/**
 * 上传文件SDK - 以及各种变体
 * @param file file path or File object
 * @param token 文件token的前缀 例如：avatar/
 * @param dir 文件上传路径 例如：YXC
 * @param fieldName 文件参数名key
 * @param callback 回调
 */
fun uploadFileSimple(
    file: Any,
    token: String,
    dir: String,
    fieldName: String,
    uploadMode: Int,
    callback: (UploadResponse?) -> Unit
) {
    // Errors are ignored here; callback gets null for a failed upload or a null response.
    uploadFileWithFields(file, token, dir, fieldName, uploadMode, callback)
}


/**
 * 上传文件SDK - 带进度回调的变体
 * @param file file path or File object
 * @param token 文件token的前缀 例如：avatar/
 * @param dir 文件上传路径 例如：YXC
 * @param fieldName 文件参数名key
 * @param progressCallback 进度回调
 * @param errorCallback 错误回调
 * @param successCallback 成功回调
 */
fun uploadFileWithProgress(
    file: Any,
    token: String,
    dir: String,
    fieldName: String,
    uploadMode: Int,
    progressCallback: (Double) -> Unit,
    errorCallback: (String) -> Unit,
    successCallback: (UploadResponse?) -> Unit
) {
    // Progress, error and success each get their own callback, so unlike uploadFile a failure is
    // told apart from a null response.
    uploadFileWithProgressCallbacks(
        file, token, dir, fieldName, uploadMode, progressCallback, errorCallback, successCallback
    )
}

/**
 * Shared by all three builders, so the sign URL and headers are the same whatever the upload
 * variant.
 */
private fun buildUploadRequest(upload: FileUpload, uploadMode: Int): UploadRequest {
    // Missing settings default to empty strings, so headers are still sent, e.g. "qz-package"
    // becomes "app_android::" when channel and version are unset.
    val deviceId = AppConfig.getString("key_device_id", "")
    // Read on every request, so a changed setting or token applies to the next upload.
    val version = AppConfig.getString("key_version", "")
    val channel = AppConfig.getString("key_channel", "")
    val appName = AppConfig.appId()
    // Debug builds sign against the debug host.
    val url = if (AppConfig.isDebug()) "https://base-d.api.example/oss/sign/once"
    else "https://base.api.example/oss/sign/once"

    // With device id "d1" and appId "app", qz-client reads "d1_app_android"; an unset device id
    // gives "_app_android".
    return UploadRequest.Builder(Uri.parse(url), upload, uploadMode)
        .addHeader("qz-token", AppConfig.token())
        .addHeader("qz-package", "${appName}_android:${channel}:${version}")
        .addHeader("qz-client", "${deviceId}_${appName}_android")
        .addHeader("qz-lang", AppConfig.getString("key_language", ""))
        .addHeader("qz-tz", AppConfig.getString("key_time_zone", ""))
        .build()
}

/**
 * Resumes with null when the upload fails or succeeds with a null response.
 */
suspend fun uploadFileSuspend(
    file: Any,
    token: String,
    dir: String,
    fieldName: String,
    uploadMode: Int,
): UploadResponse? = suspendCancellableCoroutine { cont ->
    uploadFile(file, token, dir, fieldName, uploadMode) {
        // No cancellation handler is registered, so cancelling the coroutine leaves the upload
        // running and its later resume is ignored.
        cont.resume(it)
    }
}

/**
 * errorCallback is called on failure, and the coroutine then resumes with null.
 */
suspend fun uploadFileWithProgressSuspend(
    file: Any,
    token: String,
    dir: String,
    fieldName: String,
    uploadMode: Int,
    progressCallback: (Double) -> Unit,
    errorCallback: (String) -> Unit
): UploadResponse? = suspendCancellableCoroutine { cont ->
    uploadFileWithProgress(
        file,
        token,
        dir,
        fieldName,
        uploadMode,
        progressCallback,
        {
            errorCallback(it)
            // errorCallback runs before the resume, so it has seen the message by the time the
            // suspended caller continues.
            cont.resume(null)
        },
        {
            // A success with a null response also resumes with null; only errorCallback tells the
            // two cases apart.
            cont.resume(it)
        })
}

/**
 * Built on uploadFileSimple, so a failure reaches the caller only as a null result.
 */
suspend fun uploadFileSimpleSuspend(
    file: Any,
    token: String,
    dir: String,
    fieldName: String,
    uploadMode: Int,
): UploadResponse? = suspendCancellableCoroutine { cont ->
    uploadFileSimple(file, token, dir, fieldName, uploadMode) {
        // Same as uploadFileSuspend, except that the underlying upload leaves empty token and dir
        // unset and logs nothing.
        cont.resume(it)
    }
}

/**
 * Empty token and dir are skipped by uploadFileWithFields; uploadMode falls back to 1.
 */
suspend fun uploadFileDefaultSuspend(file: Any, fieldName: String): UploadResponse? =
    suspendCancellableCoroutine { cont ->
        uploadFileWithFields(file, "", "", fieldName, callback = {
            cont.resume(it)
        })
    }

/**
 * Sends token and dir even when they are empty, and logs the start and any error to the debug log.
 */
fun uploadFileWithCallback(
    file: Any, token: String, dir: String, fieldName: String, uploadMode: Int,
    callback: (UploadResponse?) -> Unit
) {
    // file must be a File or a String; any other type throws ClassCastException.
    val javaFile = file as? File
        ?: (file as String).let { File(it) }  // Convert if String

    // The file goes in through setFile; the other two builders use setFilePart and setProgressFile
    // instead.
    val upload = FileUpload.Builder()
        .setFile(javaFile, fieldName)
        .setToken(token)
        .setDir(dir)
        .setFileName(javaFile.name)
        .setMimeType(FileUtils.getMimeType(javaFile.path))
        .build()

    Timber.d("上传文件SDK ======== 开始上传")

    val uploadRequest = buildUploadRequest(upload, uploadMode)

    // Progress reports are dropped here; only success and error reach callback.
    UploadManager.upload(uploadRequest, object : UploadCallback {
        override fun onStart(key: String) {}

        override fun onProgress(key: String, current: Int, total: Int) {}

        override fun onSuccess(key: String, response: UploadResponse?) {
            callback(response)
        }

        override fun onError(key: String, code: Int, message: String?) {
            Timber.d("上传文件SDK ======== Error :$code $message")
            callback(null)
        }
    })
}

/**
 * Unlike the other builders, nothing is logged here.
 */
fun uploadFileWithFields(
    file: Any, token: String, dir: String, fieldName: String, uploadMode: Int = 1,
    callback: (UploadResponse?) -> Unit
) {
    val javaFile = file as? File
        ?: (file as String).let { File(it) }

    val upload = FileUpload.Builder()
        .setFilePart(javaFile, fieldName, 0, 0)
        .setFileName(javaFile.name)
        .setMimeType(FileUtils.getMimeType(javaFile.path))
        .build()

    // Set after build and only when non-empty, so empty strings leave token and dir unset.
    if (token.isNotEmpty()) upload.setToken(token)
    if (dir.isNotEmpty()) upload.setDir(dir)

    val uploadRequest = buildUploadRequest(upload, uploadMode)

    UploadManager.upload(uploadRequest, object : UploadCallback {
        override fun onStart(key: String) {}

        override fun onProgress(key: String, current: Int, total: Int) {}

        override fun onSuccess(key: String, response: UploadResponse?) {
            callback(response)
        }

        // Errors are swallowed; callback gets null.
        override fun onError(key: String, code: Int, message: String?) {
            callback(null)
        }
    })
}

/**
 * Each SDK event has its own caller callback here, so this is the only builder that reports
 * progress or an error message.
 */
fun uploadFileWithProgressCallbacks(
    file: Any, token: String, dir: String, fieldName: String, uploadMode: Int,
    progressCallback: (Double) -> Unit,
    errorCallback: (String) -> Unit,
    successCallback: (UploadResponse?) -> Unit
) {
    // Path strings are turned into a File before anything else, so the file name and mime type
    // below come from the path.
    val javaFile = file as? File
        ?: (file as String).let { File(it) }

    val upload = FileUpload.Builder()
        .setProgressFile(javaFile, fieldName)
        .setToken(token)
        .setDir(dir)
        .setFileName(javaFile.name)
        .setMimeType(FileUtils.getMimeType(javaFile.path))
        .build()

    Timber.d("上传文件SDK ======== 开始上传")

    val uploadRequest = buildUploadRequest(upload, uploadMode)

    // Every SDK event except onStart is forwarded to the caller.
    UploadManager.upload(uploadRequest, object : UploadCallback {
        override fun onStart(key: String) {}

        override fun onProgress(key: String, current: Int, total: Int) {
            // Fraction from 0.0 to 1.0, e.g. 512 of 2048 gives 0.25; total 0 gives NaN or
            // Infinity.
            progressCallback(current.toDouble() / total.toDouble())
        }

        // A null response still goes to successCallback, not to errorCallback.
        override fun onSuccess(key: String, response: UploadResponse?) {
            successCallback(response)
        }

        override fun onError(key: String, code: Int, message: String?) {
            // A null message is reported as an empty string.
            errorCallback(message ?: "")
        }
    })
}
