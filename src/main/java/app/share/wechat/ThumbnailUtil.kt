/*
 * Shrinks a bitmap to a byte budget by re-encoding it in a loop.
 */
package app.share.wechat

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal object ThumbnailUtil {

    /**
     * The bitmap encoded in [format] in at most [maxBytes]: the quality drops first (where the
     * format has one), then the size, by a tenth each step.
     */
    fun compress(bitmap: Bitmap, maxBytes: Int, format: Bitmap.CompressFormat): ByteArray {
        var image = bitmap
        var quality = 100
        while (true) {
            val out = ByteArrayOutputStream()
            image.compress(format, quality, out)
            // Width or height 1 also stops the loop, so it ends even when maxBytes can't be met,
            // and the result is then larger.
            if (out.size() <= maxBytes || image.width <= 1 || image.height <= 1) {
                return out.toByteArray()
            }
            if (format != Bitmap.CompressFormat.PNG && quality > 10) {
                quality -= 10
            } else {
                // e.g. 100x50 becomes 90x45; PNG scales from the start, other formats once quality
                // reaches 10.
                image = Bitmap.createScaledBitmap(image, image.width * 9 / 10, image.height * 9 / 10, true)
            }
        }
    }
}
