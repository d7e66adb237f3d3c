/*
 * Forwards permission results from a host activity to the fragments it currently holds.
 */
package app.common.base.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * Hands the host activity's permission results on to the fragments it holds. Activity results are
 * not handed on: a fragment that starts a request hears its own answer through FragmentActivity,
 * and the activity's own request codes are not the fragments'.
 */
object ActivityDelegate {

    fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun dispatchPermissionResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach {
            // Only a FragmentActivity is handled, and only its top-level fragments are told, not
            // child fragments. Every fragment gets the same request code, whether or not it made
            // the request.
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
