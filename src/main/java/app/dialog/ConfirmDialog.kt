/*
 * Shows a titled confirm dialog with one or two buttons. onCreate inflates the layout, sets a
 * fixed dp280 width, fills in the texts and the theme color, then lays out the buttons. With
 * showCancel, both buttons and the divider appear and confirm takes dp140; otherwise confirm fills
 * the whole dp280. Either button dismisses the dialog first and then runs its callback.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import app.ThemeColors
import app.databinding.ConfirmDialogBinding
import app.util.hide
import app.util.setDialogWidth
import app.util.setViewWidth
import app.util.show
import com.dorrerix.base.R

class ConfirmDialog(
    context: Context,
    private val title: String,
    private val confirmStr: String = "确定",
    private val cancelStr: String = "取消",
    private val showCancel: Boolean = true,
    private val gravity: Int = Gravity.CENTER,
    private val clickCancel: () -> Unit = {},
    private val clickConfirm: () -> Unit = {},
) : Dialog(context, R.style.tips_dialog) {

    // Set in onCreate; reading it before the dialog is created throws.
    private lateinit var binding:ConfirmDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConfirmDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setDialogWidth(context.resources.getDimension(R.dimen.dp280))

        binding.tvTitle.text = title
        binding.tvTitle.gravity = gravity
        binding.tvConfirm.text = confirmStr
        binding.tvConfirm.setTextColor(ThemeColors.primary())
        binding.tvCancel.setTextColor(ThemeColors.primary())
        binding.tvCancel.text = cancelStr

        binding.tvCancel.setOnClickListener(::onCancelClick)
        binding.tvConfirm.setOnClickListener(::onConfirmClick)

        // The two-button layout splits the width 140 + 140. The single-button layout gives confirm
        // the full 280 and a full-width background.
        if (showCancel) {
            binding.tvCancel.show()
            binding.splitLineVertical.show()
            binding.tvConfirm.setViewWidth(context.resources.getDimension(R.dimen.dp140))
            binding.tvConfirm.setBackgroundResource(R.drawable.dialog_right_btn_bg)

        } else {
            binding.tvCancel.hide()
            binding.splitLineVertical.hide()
            binding.tvConfirm.setViewWidth(context.resources.getDimension(R.dimen.dp280))
            binding.tvConfirm.setBackgroundResource(R.drawable.dialog_full_btn_bg)
        }
    }

    private fun onCancelClick(view: View) {
        // The dialog is dismissed before the callback runs, so the callback runs while this dialog
        // is already closing.
        this.dismiss()
        clickCancel.invoke()
    }

    private fun onConfirmClick(view: View) {
        this.dismiss()
        clickConfirm.invoke()
    }
}
