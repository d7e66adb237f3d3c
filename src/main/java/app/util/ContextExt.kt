/*
 * Context extensions for showing toasts, asking for a store rating, checking the screen size and
 * opening the app's store page. showRateDialog leads to openAppMarket, which falls back to a short
 * toast when no app can open the store link.
 */
package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.dialog.ConfirmDialog
import app.util.toast.ToastMaker

/**
 * isShort picks the short duration and false picks the long one; the toast's own view is styled
 * when it exists, and the toast is always centered.
 */
fun Context.showToast(text: String, isShort: Boolean = true) {
    val toast = ToastMaker.make(this, text, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG)

    // The view can be null for text toasts on recent Android, and then only the gravity applies.
    // Otherwise the casts expect a LinearLayout with the TextView first.
    val view = toast.view

    if (view != null) {
        val container = view as LinearLayout
        val textView = container.getChildAt(0) as TextView

        textView.setTextColor("#FFFFFF".parseColor())
        textView.gravity = Gravity.CENTER
        container.backgroundTintList = ColorStateList.valueOf("#444444".parseColor())
    }

    // The toast is centered with no offset, whether or not its view was styled.
    toast.setGravity(Gravity.CENTER, 0, 0)

    toast.show()
}

/**
 * Only the confirm button is given an action here, and it opens the store page for this app's own
 * package.
 */
fun Context.showRateDialog() {
    ConfirmDialog(
        this,
        "给个五星好评犒劳下程序员小哥哥可以吗？",
        "没问题",
        "先不了",
        clickConfirm = { this.openAppMarket(this.packageName) }).show()
}

fun Context.isTablet(): Boolean {
    val screenLayout: Int = resources.configuration.screenLayout
    // Only the size bits are compared, so LARGE and XLARGE count as tablets and SMALL and NORMAL
    // do not.
    return (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}


fun Context.openAppMarket(packageName: String) {
    try {
        // The market link is handled by whatever store app is installed; if there is none,
        // startActivity throws and the catch shows a toast.
        val uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK allows starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        showShortToast("您的手机没有安装Android应用市场")
    }
}

fun Context.showShortToast(text: String) {
    // Unlike showToast, this shows the toast unstyled and at its default position.
    ToastMaker.show(this, text, Toast.LENGTH_SHORT)
}
