/*
 * Lets a FragmentActivity pick one or several photos from the camera or the gallery and hands back
 * local file paths, optionally after a crop screen. The settings for the current pick (callback,
 * crop, multiple, scale and cancel handler) live in the PhotoPicker object's fields. Each entry
 * point must set them before any screen opens, and a new pick replaces the previous callback.
 * Control passes from the choice dialog or a permission request to a headless fragment, found or
 * added by tag, which launches the camera, the system picker or Matisse and receives
 * onActivityResult. Results are compressed or copied and rotated, then sent either to the clip
 * screen or straight to pickCallback.
 */
package app.photopicker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.file.safeUri
import app.permission.PermissionHelper
import app.util.launchSafe
import com.qufaya.couple.photo.clipImage.ClipImageActivity
import com.dorrerix.photopicker.R
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import id.zelory.compressor.Compressor
import java.io.File
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object PhotoPicker {

    /**
     * Shared with the fragment: the entry points set it and the fragment invokes it with the final
     * paths. A later pick overwrites it, so results go only to the newest caller.
     */
    private var pickCallback: ((List<String>) -> Unit)? = null
    private var crop = false
    /**
     * Runs when the camera or gallery screen returns without RESULT_OK. Only pickPhoto assigns it,
     * so pickCroppedPhoto and direct startPick calls keep whatever handler the last pickPhoto
     * left.
     */
    private var onCancel: (() -> Unit)? = null
    private var multiple = false
    private var useCompressor = true
    /**
     * Passed to the clip screen as extra_scale and has no effect when crop is false.
     */
    private var scale = 1f

    /**
     * Suspends until the flow yields a path and resumes with the first element of the callback's
     * list. The useCompress argument is passed on as isCrop, so true here sends the photo through
     * the clip screen.
     */
    suspend fun pickPhoto(
        activity: FragmentActivity,
        useCompress: Boolean = false,
        photoShowSizeScale: Float = 1f,
        cancel: (() -> Unit)? = null,
    ): String =
        suspendCoroutine { cont ->
            onCancel = cancel
            // The catch only covers exceptions thrown while the dialog is being set up; later
            // failures happen inside callbacks and never reach this continuation.
            try {
                Timber.d("PhotoPickerLog pick1 $photoShowSizeScale")
                startPick(
                    activity,
                    isCrop = useCompress,
                    scale = photoShowSizeScale,
                    multiple = false
                ) {
                    cont.resume(it[0])
                }
            } catch (e: Exception) {
                Timber.d("photopicker error$e")
                cont.resumeWithException(e)
            }
        }

    /**
     * Skips the choice dialog and goes straight to the gallery permission request; as in
     * pickPhoto, useCompress sets crop. A null scale keeps the value left by the previous pick.
     */
    suspend fun pickCroppedPhoto(
        activity: FragmentActivity,
        useCompress: Boolean = false,
        scale: Float? = null,
    ): String =
        suspendCoroutine { cont ->
            try {
                crop = useCompress
                multiple = false
                if (null != scale) PhotoPicker.scale = scale
                pickCallback = {
                    cont.resume(it[0])
                }
                requestStoragePermission(activity)
            } catch (e: Exception) {
                Timber.d("photopicker error$e")
                cont.resumeWithException(e)
            }
        }

    fun startPick(
        activity: FragmentActivity,
        isCrop: Boolean = false,
        scale: Float = 1f,
        multiple: Boolean = false,
        callback: (List<String>) -> Unit,
    ) {
        PhotoPicker.scale = scale
        Timber.d("PhotoPickerLog pick2 $scale")
        var realCrop = isCrop
        // Cropping works on one file, so multiple = true with isCrop = true ends with crop = false
        // and a warning log.
        if (multiple && isCrop) {
            Timber.w("PhotoPicker:多选模式下不支持剪裁")
            realCrop = false
        }
        crop = realCrop
        PhotoPicker.multiple = multiple
        pickCallback = callback
        // Every field is set before the dialog appears because its actions start camera or gallery
        // flows that the fragment completes later by reading those fields.
        ChoosePhotoDialog(activity, onCancel).showWithActions(
            takePhoto = { activity.pickFromCamera() },
            pickPhoto = { requestStoragePermission(activity) }
        )
    }

    private fun pickAlbumFrom(activity: FragmentActivity) {
        getInvisibleFragment(activity).launchGalleryIntent()
    }

    /**
     * Reusing the fragment by tag keeps repeated picks from stacking fragments. commitNow attaches
     * a new fragment synchronously, so requireContext and startActivityForResult work as soon as
     * this returns.
     */
    private fun getInvisibleFragment(activity: FragmentActivity): PhotoPickerInvisibleFragment {
        val fragmentManager = activity.supportFragmentManager
        val existedFragment = fragmentManager.findFragmentByTag("PhotoPickerInvisibleFragment")
        return if (existedFragment != null) {
            existedFragment as PhotoPickerInvisibleFragment
        } else {
            val invisibleFragment = PhotoPickerInvisibleFragment()
            fragmentManager.beginTransaction().add(invisibleFragment, "PhotoPickerInvisibleFragment").commitNow()
            invisibleFragment
        }
    }

    private fun requestStoragePermission(activity: FragmentActivity) {
        // From API 33 (TIRAMISU) on, media access asks for READ_MEDIA_IMAGES and READ_MEDIA_VIDEO;
        // older versions ask for the external storage read/write pair.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }

        PermissionHelper.requestPermission(activity, "选择图片", permissions) {
            pickAlbumFrom(activity)
        }
    }

    private fun FragmentActivity.pickFromCamera() {
        PermissionHelper.requestPermission(
            this,
            "拍照",
            listOf(Manifest.permission.CAMERA),
        ) { openCamera(this) }
    }

    private fun openCamera(activity: FragmentActivity) {
        getInvisibleFragment(activity).launchCamera()
    }

    @SuppressLint("RestrictedApi")
    class PhotoPickerInvisibleFragment : Fragment() {
        /**
         * Kept between launchCamera and the camera result, because the path comes from the file
         * handed over as EXTRA_OUTPUT, not from the result intent.
         */
        private var cameraPhotoPath: String = ""
        /**
         * Path of the processed single photo. After the clip screen returns OK, this same path
         * goes to pickCallback; nothing is read from the clip result intent.
         */
        private var selectedPath: String = ""
        private val pathSeparator = File.separator

        /**
         * 相机拍照
         */
        fun launchCamera() {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            //创建拍照存储的图片文件
            val fileName = SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.CHINA
            ).format(Date()) + ".png"
            // The name is the current local time as yyyyMMdd-HHmmss plus .png, placed in the app's
            // external Pictures directory, so two shots in the same second share one file.
            val photoFile = File(
                requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName
            )
            //跳转到调用系统相机
            cameraPhotoPath = photoFile.absolutePath
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, safeUri(context, photoFile))
            startActivityForResult(captureIntent, REQUEST_CODE_CAMERA)
        }

        /**
         * 启动相册
         */
        fun launchGalleryIntent() {
            if (!multiple) {
                val intent: Intent
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    intent =
                        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                } else {
                    intent =
                        Intent(MediaStore.ACTION_PICK_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                }
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                startActivityForResult(intent, REQUEST_CODE_CHOOSE)
            } else {
                // Multiple mode uses Matisse: at most 9 images, images only, original-size option
                // off. Its result is read back with Matisse.obtainResult.
                Matisse.from(this).choose(MimeType.ofImage())
                    .countable(true)
                    .maxSelectable(9)
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.dp200))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(PickerImageLoader())
                    .showSingleMediaType(true)
                    .originalEnable(false)
                    .forResult(REQUEST_CODE_CHOOSE)
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
            super.onActivityResult(requestCode, resultCode, intent)
            // A non-OK result from the camera or the gallery runs onCancel. A cancelled clip
            // screen calls neither onCancel nor pickCallback.
            if (resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    REQUEST_CODE_CAMERA -> {
                        Timber.d("photopicker onActivityResult REQUEST_CODE_CAMERA")
                        dealWithSinglePhoto(cameraPhotoPath)
                    }

                    REQUEST_CODE_CLIP_IMAGE -> {
                        Timber.d("photopicker onActivityResult REQUEST_CODE_CLIP_IMAGE")
                        pickCallback?.invoke(mutableListOf(selectedPath))
                    }

                    REQUEST_CODE_CHOOSE -> {
                        Timber.d("photopicker onActivityResult REQUEST_CODE_CHOOSE")
                        if (!multiple) {
                            val uri = intent?.data
                            // If the Uri is missing or cannot be resolved to a path, no callback
                            // runs at all.
                            if (null != uri) {
                                val path = UriPathResolver.resolvePath(requireContext(), uri)
                                if (path != null) {
                                    Timber.d("photopicker onActivityResult REQUEST_CODE_CHOOSE $path")
                                    dealWithSinglePhoto(path)
                                }
                            }
                        } else {
                            val uriList = Matisse.obtainResult(intent)
                            val realPaths = ArrayList<String>()
                            // Files are processed one after another in the fragment's lifecycle
                            // scope, and unresolved Uris are skipped. Selecting 3 images with one
                            // unresolved gives a list of 2, delivered in a single callback after
                            // all are done.
                            lifecycleScope.launchSafe {
                                uriList.forEach { uri ->
                                    val context = requireContext()
                                    val path = UriPathResolver.resolvePath(context, uri)
                                        ?: return@forEach
                                    realPaths.add(
                                        compressAndRotate(path)
                                    )
                                }
                                pickCallback?.invoke(realPaths)
                            }
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_CHOOSE || requestCode == REQUEST_CODE_CAMERA) {
                onCancel?.invoke()
            }
        }

        private fun getPhotoCacheDir(context: Context): String {
            // Builds cacheDir + /photo/ with a trailing separator so callers can append a bare
            // file name.
            return context.cacheDir.path + pathSeparator + "photo" + pathSeparator
        }

        /**
         * With useCompressor, the Compressor library returns its compressed file. Otherwise the
         * original is copied into the cache and the copy is rotated, so the source file is left
         * alone. Either way the caller gets the absolute path of the new file.
         */
        private suspend fun compressAndRotate(path: String): String {
            return if (useCompressor) {
                Compressor.compress(
                    requireContext(),
                    File(path),
                )
            } else {
                val cacheFile = copyToCacheFile(requireContext(), File(path))
                RotateImageUtil.rotateImage(cacheFile.absolutePath)
                cacheFile
            }.absolutePath
        }

        private fun copyToCacheFile(
            context: Context,
            file: File,
        ): File {
            val dir = getPhotoCacheDir(context)
            // The copy keeps the source name and overwrite is true, so picking /x/a.jpg twice
            // reuses <cache>/photo/a.jpg.
            return file.copyTo(
                File(dir + file.name),
                true
            )
        }

        private fun dealWithSinglePhoto(path: String) {
            // Processing suspends, so it runs in lifecycleScope. With crop on, the processed file
            // goes to the clip screen with its path and scale, and the callback waits for the
            // REQUEST_CODE_CLIP_IMAGE result.
            lifecycleScope.launchSafe {
                selectedPath = compressAndRotate(path)
                if (crop) {
                    Timber.d("PhotoPickerLog dealWithSinglePhoto $scale")
                    startActivityForResult(
                        Intent(requireContext(), ClipImageActivity::class.java).also {
                            it.putExtra("extra_path", selectedPath)
                            it.putExtra("extra_scale", scale)
                        },
                        REQUEST_CODE_CLIP_IMAGE
                    )
                } else pickCallback?.invoke(mutableListOf(selectedPath))
            }
        }

        /**
         * These codes route onActivityResult: 1 for the gallery or Matisse, 2 for the clip screen,
         * 3 for the camera. They only need to differ from each other within this fragment.
         */
        private companion object {
            private const val REQUEST_CODE_CAMERA = 3
            private const val REQUEST_CODE_CLIP_IMAGE = 2
            private const val REQUEST_CODE_CHOOSE = 1
        }
    }
}
