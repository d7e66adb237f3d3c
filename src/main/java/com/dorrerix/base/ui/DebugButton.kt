/*
 * Provides a grey button, shown only in debug builds, whose label names the current environment
 * and whose click opens a two-item dialog.
 */
package com.dorrerix.base.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.dorrerix.base.R

import app.AppConfig
import app.util.getDimensionSize
import app.util.setVisibleIf

class DebugButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        // The label suffix comes from AppConfig.isTestEnv, so it shows the environment at
        // construction time only.
        text = "Debug—${if (AppConfig.isTestEnv()) "测试" else "线上"}"
        // Applies the dp10 dimension, truncated to whole pixels, as padding on all four sides.
        context.getDimensionSize(R.dimen.dp10).toInt().let { setPadding(it, it, it, it) }
        setBackgroundColor(Color.LTGRAY)
        setVisibleIf(AppConfig.isDebug())
        //展示调试Dialog
        setOnClickListener {
            AlertDialog.Builder(context)
                    .setItems(arrayOf("测试测试", "线上环境")) { _, _ -> }
                    .create().show()
        }
    }

}
