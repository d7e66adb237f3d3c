/*
 * Shows toasts and a single loading dialog on the activity held by the base class; with no
 * activity attached, toast and showLoading do nothing.
 */
package app.plugin.handler

import app.dialog.LoadingDialog
import app.plugin.ActivityAwarePlugin
import app.plugin.pigeon.ToastApi
import app.util.showToast

/**
 * Toasts and the loading dialog, shown on the held activity.
 */
class ToastHandler : ActivityAwarePlugin(), ToastApi.ToastHost {
    private var loadingDialog: LoadingDialog? = null

    override fun toast(message: String) {
        getActivityOrNull()?.showToast(message)
    }

    override fun showLoading() {
        val activity = getActivityOrNull() ?: return
        // A dialog already showing is kept, so repeated calls leave one dialog for hideLoading to
        // close.
        if (loadingDialog?.isShowing != true) {
            loadingDialog = LoadingDialog(activity).apply { show() }
        }
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
