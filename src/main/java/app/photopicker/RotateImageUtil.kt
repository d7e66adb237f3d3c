/*
 * Fixes an image file whose EXIF orientation marks it as rotated. It decodes the image, rotates
 * the pixels and saves the result over the same file.
 */
package app.photopicker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import id.zelory.compressor.saveBitmap
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

object RotateImageUtil {

    private fun getExifRotation(path: String): Int {
        // 获取图片的旋转角度，有些系统把拍照的图片旋转了，在这里需要纠正过来
        var degree = 0
        try {
            val orientation =
                ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Only the three pure rotations map to degrees; normal, missing, flipped or transposed
            // orientations and read errors all give 0.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    degree = 90
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    degree = 180
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    degree = 270
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return degree
    }

    private fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        if (degree == 0) return bitmap
        val matrix = Matrix()
        // Rotates about the centre, and createBitmap fits the output to the rotated bounds, so
        // with 90 a 4000x3000 image becomes 3000x4000. The source is recycled, except when 0
        // returns it unchanged.
        matrix.setRotate(degree.toFloat(), (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat())
        val newBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        bitmap.recycle()
        return newBitmap
    }

    suspend fun rotateImage(path: String) = withContext(Dispatchers.IO) {
        val degree = getExifRotation(path)
        Timber.d("degree: $degree")
        if (degree != 0) {
            val bitmap = BitmapFactory.decodeFile(path)
            saveBitmap(rotateBitmap(bitmap, degree), File(path))
        }
    }
}
