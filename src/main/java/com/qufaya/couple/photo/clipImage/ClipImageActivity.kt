/*
 * Decodes the file once on create and keeps that bitmap for the click handler, so the screen shows
 * the same pixels it crops. A file that does not decode ends the screen with no result set, which
 * is RESULT_CANCELED. The crop overwrites the source file.
 */
package com.qufaya.couple.photo.clipImage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream

/**
 * The crop screen: shows the image at "extra_path" with the largest centred frame of the ratio
 * "extra_scale" (width / height); confirming writes the framed part back to that path and answers
 * RESULT_OK, backing out answers RESULT_CANCELED.
 */
class ClipImageActivity : Activity() {

    private val path by lazy { intent.getStringExtra("extra_path") ?: "" }
    private val scale by lazy { intent.getFloatExtra("extra_scale", 1f) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bitmap = BitmapFactory.decodeFile(path)
        if (bitmap == null) {
            finish()
            return
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Button(this).apply {
            text = "确定"
            setOnClickListener { clip(bitmap) }
        })
        root.addView(ImageView(this).apply { setImageBitmap(bitmap) })
        setContentView(root)
    }

    private fun clip(bitmap: Bitmap) {
        // A zero or negative ratio falls back to a square frame.
        val ratio = if (scale > 0f) scale else 1f
        var width = bitmap.width
        // For example, a 400×300 image at ratio 2 tries width 400 and height 200, which fits. At
        // ratio 0.5 the height would be 800, which is too tall, so the height becomes 300 and the
        // width 150.
        var height = (width / ratio).toInt()
        if (height > bitmap.height) {
            height = bitmap.height
            width = (height * ratio).toInt()
        }
        // The offsets halve the leftover margins; with integer division an odd leftover puts the
        // extra pixel on the right or bottom, e.g. (401−150)/2 = 125 leaves 126.
        val clipped = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        val format = if (path.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
        FileOutputStream(File(path)).use { clipped.compress(format, 100, it) }
        setResult(RESULT_OK)
        finish()
    }
}
