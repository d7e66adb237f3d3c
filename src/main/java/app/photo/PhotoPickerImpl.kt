package app.photo

import androidx.lifecycle.lifecycleScope
import app.photo.pigeon.PhotoPickerPigeon
import app.photopicker.PhotoPickerNew
import app.plugin.ActivityAwarePlugin
import kotlinx.coroutines.launch

/**
 * 选择照片 Android
 */
class PhotoPickerImpl : ActivityAwarePlugin(), PhotoPickerPigeon.Api {

    override fun pickGalleryAndroid(reason: String, callback: PhotoPickerPigeon.Result<String>?) {
        // When no fragment activity is held nothing is launched and the answer is null.
        val scope = getFragmentActivity()?.lifecycleScope
        if (scope == null) callback?.success(null)
        scope?.launch {
            val paths = PhotoPickerNew.pickFromGalleryWithPermission(
                title = reason,
                activity = getActivityOrNull()!!
            )
            // Only the first picked path is returned, null when none was picked.
            callback?.success(paths.firstOrNull())
        }
    }

    override fun getThumbnail(callback: PhotoPickerPigeon.Result<ByteArray>?) {
    }
}
