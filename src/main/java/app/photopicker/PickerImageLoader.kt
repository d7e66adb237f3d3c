/*
 * Decodes a picked image's thumbnail in two passes over the same Uri. The first pass reads only
 * the size. The second decodes with a power-of-two sample, so the width stays at or above the
 * requested size.
 */
package app.photopicker

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.zhihu.matisse.engine.ImageEngine

/**
 * Loads the chooser's thumbnails, scaled down to about the requested size.
 */
class PickerImageLoader : ImageEngine {
    override fun loadThumbnail(context: Context, resize: Int, imageView: ImageView, uri: Uri) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decoding consumes the stream, so the second decode below opens a fresh one from the
        // start.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while the halved width still reaches resize. Width 1000 and resize
        // 200 give 2, then 4, then stop at 125 < 200, for a 250-pixel bitmap. A resize of 0 or
        // less keeps 1.
        while (resize > 0 && bounds.outWidth / (sample * 2) >= resize) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use {
            imageView.setImageBitmap(BitmapFactory.decodeStream(it, null, options))
        }
    }
}
