/*
 * A Robolectric shadow for MediaStore.Images.Media whose path-taking insertImage decodes the file
 * itself and passes the bitmap to the framework's bitmap overload, which stores it through the
 * ContentResolver. A file that does not decode throws FileNotFoundException, and each insert is
 * printed along with the returned URI string.
 */
package com.dorrerix.vocalmusic

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileNotFoundException

/**
 * The device's gallery taking an image file: it decodes the file (Robolectric's ImageDecoder reads
 * no files) and stores the image through the framework's own insert of a bitmap.
 */
@Implements(MediaStore.Images.Media::class)
class DeviceGallery {
    companion object {
        @JvmStatic
        @Implementation
        fun insertImage(cr: ContentResolver, imagePath: String, name: String?, description: String?): String? =
            MediaStore.Images.Media.insertImage(
                cr, BitmapFactory.decodeFile(imagePath) ?: throw FileNotFoundException(imagePath), name, description
            ).also { println("== the gallery takes $imagePath as $it") }
    }
}
