/*
 * resolvePath is the only entry point and keeps no state, so each call repeats the lookups and may
 * write a cache file again.
 */
package app.photopicker

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object UriPathResolver {

    /**
     * The file path behind [uri]: a file Uri's own path, the media store's path of a content Uri,
     * or else a copy of its content in the cache dir; null when it cannot be read.
     */
    fun resolvePath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        // A missing cursor, an empty result or a null column all fall through to copying.
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            if (it.moveToFirst()) {
                val path = it.getString(0)
                // A recorded path is used only when a file really exists there.
                if (path != null && File(path).exists()) {
                    return path
                }
            }
        }
        return try {
            // The name keeps only the text after the last slash of the last segment, so the same
            // segment overwrites the earlier copy. A missing segment gives picked_image.
            val copy = File(context.cacheDir, "picked_" + (uri.lastPathSegment ?: "image").substringAfterLast('/'))
            // A null stream returns null without creating the copy. Errors while writing are
            // turned into null by the catch.
            context.contentResolver.openInputStream(uri)?.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            } ?: return null
            copy.path
        } catch (e: Exception) {
            null
        }
    }
}
