/*
 * Shows a dialog with buttons to take a photo, pick a photo or run an optional extra action. Each
 * button runs its action and then dismisses the dialog.
 */
package app.photopicker

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import app.photopicker.databinding.TipsDialogBinding
import com.dorrerix.photopicker.R

class ChoosePhotoDialog(context: Context, val extraAction: (() -> Unit)?)
    : Dialog(context, R.style.tips_dialog) {

    private lateinit var binding: TipsDialogBinding

    private fun onTakePhotoClick(takePhoto: () -> Unit, view: View) {
        takePhoto()
        dismiss()
    }

    private fun onPickPhotoClick(pickPhoto: () -> Unit, view: View) {
        pickPhoto()
        dismiss()
    }

    private fun onExtraClick(view: View) {
        extraAction?.invoke()
        dismiss()
    }

    /**
     * Calls show first because the first showing runs onCreate, which initializes binding; reading
     * binding before that throws for the uninitialized lateinit. Listeners are replaced on every
     * call, so the latest actions apply.
     */
    fun showWithActions(takePhoto: () -> Unit, pickPhoto: () -> Unit) {
        super.show()
        binding.btnTakePhoto.setOnClickListener { onTakePhotoClick(takePhoto, it) }
        binding.btnPickPhoto.setOnClickListener { onPickPhotoClick(pickPhoto, it) }
        binding.btnExtra.setOnClickListener { onExtraClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TipsDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (extraAction != null) {
            // With an extra action set, a touch outside no longer cancels the dialog.
            setCanceledOnTouchOutside(false)
        }
    }
}
