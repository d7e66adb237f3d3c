/*
 * Bridges Flutter upload requests to suspend upload helpers, running each one on the current
 * fragment activity's lifecycleScope. The file, video and image methods follow one pattern: look
 * up the activity, launch a coroutine, await the upload, then reply with either the url or an
 * UploadResult holding url and key. The video path also pushes progress and failure events back
 * over binaryMessenger while the upload runs. When no fragment activity is available, nothing is
 * launched and the callback is never answered.
 */
package app.upload

import androidx.lifecycle.lifecycleScope
import app.plugin.ActivityAwarePlugin
import app.upload.messages.UploaderMessages
import app.util.launchSafe
import io.flutter.plugin.common.BinaryMessenger
import timber.log.Timber

/**
 * Within this class, binaryMessenger is used only to build UploadEventApi instances for video
 * progress and failure events.
 */
class UploaderPigeonImpl(val binaryMessenger: BinaryMessenger) : ActivityAwarePlugin(),
    UploaderMessages.UploaderHostApi {


    override fun uploadBytes(
        data: ByteArray,
        uuid: String,
        group: String,
        biz: String,
        maxSize: Long,
        callback: UploaderMessages.Reply<UploaderMessages.UploadResult>?
    ) {
        // Does nothing; the callback is never answered.
    }

    override fun uploadBytesSimple(
        data: ByteArray,
        biz: String,
        callback: UploaderMessages.Reply<UploaderMessages.UploadResult>?
    ) {
        // Does nothing; the callback is never answered.
    }

    override fun uploadFileMessage(
        path: String,
        uuid: String,
        group: String,
        biz: String,
        maxSize: Long,
        callback: UploaderMessages.Reply<String>?
    ) {
        // The safe call means a null activity skips the upload entirely, leaving the caller
        // without any reply; the coroutine belongs to that activity's lifecycleScope, so it is
        // cancelled when the activity's lifecycle is destroyed.
        getFragmentActivity()?.apply {
            lifecycleScope.launchSafe {
                Timber.d("上传文件SDK ======== ${path}")
                // maxSize arrives as Long and is narrowed with toInt(), which keeps only the low
                // 32 bits, so 3_000_000_000 would become -1294967296.
                val response = uploadFileSuspend(
                    path,
                    uuid,
                    group,
                    biz,
                    maxSize.toInt()
                )
                Timber.d("上传文件SDK ======== 上传成功")
                // A failed upload answers null.
                callback?.reply(response?.url)
            }
        }
    }

    override fun uploadVideoMessage(
        path: String,
        uuid: String,
        group: String,
        biz: String,
        maxSize: Long,
        callback: UploaderMessages.Reply<UploaderMessages.UploadResult>?
    ) {
        getFragmentActivity()?.apply {
            lifecycleScope.launchSafe {
                Timber.d("上传视频SDK ======== ${path}")
                // Each progress value creates a fresh UploadEventApi and sends the value tagged
                // with uuid; the empty trailing lambda ignores the Flutter side's reply.
                val onProgress: (Double) -> Unit = { progress ->
                    Timber.d("上传视频SDK ======== 更新进度 $progress")
                    UploaderMessages.UploadEventApi(binaryMessenger).sendProgress(
                        progress, uuid
                    ) {}
                }
                // Failure events carry only the reason string, without the uuid that progress
                // events include.
                val onFailure: (String) -> Unit = { reason ->
                    Timber.d("上传视频SDK ======== 上传视频失败 $reason")
                    UploaderMessages.UploadEventApi(binaryMessenger).sendFailure(
                        reason
                    ) {}
                }
                // Both lambdas are handed to the helper, which decides when and how often they
                // fire.
                val result = uploadFileWithProgressSuspend(
                    path,
                    uuid,
                    group,
                    biz,
                    maxSize.toInt(),
                    onProgress,
                    onFailure
                )
                Timber.d("上传视频SDK ======== 上传视频成功")
                // The reply is sent only after the upload returns, null when it failed; with a
                // null callback the result is dropped.
                callback?.reply(
                    if (result == null) null else UploaderMessages.UploadResult().apply {
                        this.url = result.url
                        this.key = result.key
                    })
            }
        }
    }

    override fun uploadImage(
        path: String,
        uuid: String,
        group: String,
        biz: String,
        maxSize: Long,
        callback: UploaderMessages.Reply<UploaderMessages.UploadResult>?
    ) {
        getFragmentActivity()?.apply {
            lifecycleScope.launchSafe {
                // Unlike the video path, no progress or failure events are sent here; url and key
                // are copied into UploadResult the same way.
                val response = uploadFileSimpleSuspend(
                    path,
                    uuid,
                    group,
                    biz,
                    maxSize.toInt()
                )
                callback?.reply(
                    if (response == null) null else UploaderMessages.UploadResult().apply {
                        this.url = response.url
                        this.key = response.key
                    })
            }
        }
    }

    override fun upLoadImageAndroid(
        path: String,
        biz: String,
        callback: UploaderMessages.Reply<UploaderMessages.UploadResult>?
    ) {
        getFragmentActivity()?.apply {
            lifecycleScope.launchSafe {
                // Only path and biz are passed; there is no uuid, group or size limit to forward.
                val response = uploadFileDefaultSuspend(path, biz)
                callback?.reply(
                    if (response == null) null else UploaderMessages.UploadResult().apply {
                        this.url = response.url
                        this.key = response.key
                    })
            }
        }
    }
}
