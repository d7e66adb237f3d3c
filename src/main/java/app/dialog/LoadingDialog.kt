/*
 * Shows a loading layout in a dialog styled with loading_dialog; the content has no controls.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import app.databinding.LoadingDialogBinding
import com.dorrerix.base.R

class LoadingDialog(context: Context) : Dialog(context, R.style.loading_dialog) {

    private lateinit var binding: LoadingDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoadingDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A listener makes the root clickable, so taps on the content are consumed by it and do
        // nothing.
        binding.root.setOnClickListener(::onRootClick)
    }

    private fun onRootClick(view: View) {
        //请勿消除
    }
}
