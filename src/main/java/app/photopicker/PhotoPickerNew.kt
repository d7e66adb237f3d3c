/*
 * Picks one or several images from the gallery as a suspending call and returns their processed
 * file paths. Each image is compressed, or copied and EXIF-rotated, and a single image can go on
 * to a crop screen. pickFromGallery stores the arguments and a callback that resumes the caller,
 * then starts an activity. The host activity must forward its results to onActivityResult, which
 * dispatches on request code 1 (gallery), 2 (crop) or 3 (photo at tempPhotoPath). State lives in
 * this singleton, so a new pick replaces the callback and config of an earlier one.
 */
package app.photopicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.permission.PermissionHelper
import app.util.launchSafe
import com.qufaya.couple.photo.clipImage.ClipImageActivity
import com.dorrerix.photopicker.R
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import id.zelory.compressor.Compressor
import timber.log.Timber
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private val fileSeparator = File.separator

object PhotoPickerNew {
    /**
     * Set by pickFromGallery to resume its suspended caller with the final path list.
     */
    private var onResultCallback: ((List<String>) -> Unit)? = null
    private var tempPhotoPath = ""
    /**
     * Processed single-image path, kept between starting the crop screen and its result.
     */
    private var selectedPath = ""
    private var config = PhotoPickerArg()

    private fun getPhotoCacheDir(context: Context): String {
        return context.cacheDir.path + fileSeparator + "photo" + fileSeparator
    }

    /**
     * With compress set, the library's output path is returned. Otherwise the file is copied into
     * the photo cache dir and the copy is rotated in place, while apply keeps the copy's path as
     * the result.
     */
    private suspend fun compressAndRotate(context: Context, path: String): String {
        return if (config.compress) {
            val file = File(path)
            Compressor.compress(context, file).absolutePath
        } else {
            copyToCacheFile(context, File(path)).absolutePath.apply {
                RotateImageUtil.rotateImage(this)
            }
        }
    }

    /**
     * Overwrites an existing cache file of the same name, so two sources both named IMG_1.jpg end
     * as one file.
     */
    private fun copyToCacheFile(context: Context, file: File): File {
        val path = getPhotoCacheDir(context) + file.name
        return file.copyTo(File(path), true)
    }

    /**
     * The activity must be a LifecycleOwner or the cast throws. After processing, this either
     * starts the crop screen with request code 2 or reports the single path at once.
     */
    private fun dealWithSinglePhoto(activity: Activity, path: String) {
        (activity as LifecycleOwner).lifecycleScope.launchSafe {
            selectedPath = compressAndRotate(activity, path)
            if (config.isCrop) {
                val intent = Intent(activity, ClipImageActivity::class.java)
                intent.putExtra("extra_path", selectedPath)
                intent.putExtra("extra_scale", config.scale)
                activity.startActivityForResult(intent, 2)
            } else {
                onResultCallback?.invoke(arrayListOf(selectedPath))
            }
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("PhotoPickerNew onActivityResult $requestCode, $resultCode, $data")
        // A cancelled or failed gallery or crop result answers the pending pickFromGallery with
        // an empty list.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) onResultCallback?.invoke(emptyList())
            return
        }
        when (requestCode) {
            1 -> {
                if (config.multiple) {
                    val list = Matisse.obtainResult(data)
                    val paths = ArrayList<String>()
                    (activity as LifecycleOwner).lifecycleScope.launchSafe {
                        // The continue inside the argument skips URIs that resolve to no path, so
                        // the list may be shorter than the selection, or empty.
                        for (i in list) {
                            paths.add(
                                compressAndRotate(
                                    activity,
                                    UriPathResolver.resolvePath(activity, i) ?: continue
                                )
                            )
                        }
                        onResultCallback?.invoke(paths)
                    }
                } else {
                    val uri = data?.data
                    if (uri != null) {
                        // A null URI or an unresolvable path stops here without invoking the
                        // callback.
                        UriPathResolver.resolvePath(activity, uri)?.also {
                            dealWithSinglePhoto(activity, it)
                        }
                    }
                }
            }
            2 -> {
                // Reports the stored path that was handed to the crop screen; data is not read.
                onResultCallback?.invoke(arrayListOf(selectedPath))
            }
            3 -> {
                dealWithSinglePhoto(activity, tempPhotoPath)
            }
        }
    }

    suspend fun pickFromGallery(activity: Activity, arg: PhotoPickerArg): List<String> =
        suspendCoroutine { continuation ->
            config = arg
            onResultCallback = { continuation.resume(it) }
            if (!config.multiple) {
                // Android 13 and later use the system photo picker action; older versions use the
                // generic pick action.
                val intent = Intent(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        MediaStore.ACTION_PICK_IMAGES
                    else
                        Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*"
                )
                activity.startActivityForResult(intent, 1)
            } else {
                Matisse.from(activity)
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .maxSelectable(9)
                    .gridExpectedSize(activity.resources.getDimensionPixelSize(R.dimen.dp200))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(PickerImageLoader())
                    .showSingleMediaType(true)
                    .originalEnable(false)
                    .forResult(1)
            }
        }

    suspend fun pickFromGalleryWithPermission(
        title: String = "选择相册图片",
        activity: Activity,
        arg: PhotoPickerArg = PhotoPickerArg()
    ): List<String> = suspendCoroutine {
        // Android 13 and later request media image and video read permissions; older versions
        // request external storage read and write.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mutableListOf<String>(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            mutableListOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        // When the helper's callback runs, the gallery pick is awaited in the activity's lifecycle
        // scope, and its list resumes this outer coroutine.
        PermissionHelper.requestPermission(activity, title, permissions) {
            (activity as LifecycleOwner).lifecycleScope.launchSafe {
                it.resume(pickFromGallery(activity, arg))
            }
        }
    }
}
