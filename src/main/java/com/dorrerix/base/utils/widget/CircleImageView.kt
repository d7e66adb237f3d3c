/*
 * Makes a ShapeableImageView round by setting every corner radius to half its measured width on
 * each measure pass.
 */
package com.dorrerix.base.utils.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.google.android.material.imageview.ShapeableImageView

class CircleImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(
        widthMeasureSpec: Int, heightMeasureSpec: Int
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Uses the width spec size, so a 100 px width gives 50 px corners; the result is a full
        // circle only when the height equals the width.
        View.MeasureSpec.getSize(widthMeasureSpec).also { sizeMax ->
            shapeAppearanceModel.toBuilder().setAllCornerSizes(sizeMax.toFloat() / 2).build()
                .let { setShapeAppearanceModel(it) }
        }
    }
}
