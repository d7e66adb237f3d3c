/*
 * Encodes a bitmap as lossless PNG bytes and can recycle the bitmap once it is encoded.
 */
package app.share.wechat

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal object BitmapUtil {
  fun toPngBytes(
    bmp: Bitmap,
    isRecycle: Boolean,
  ): ByteArray {
    val baos = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
    // Recycling comes after compress has written the pixels, so callers passing true must not
    // touch the bitmap again.
    if (isRecycle) {
      bmp.recycle()
    }
    val result = baos.toByteArray()
    try {
      baos.close()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return result
  }
}
