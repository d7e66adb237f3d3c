package app.common.base.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * Hands the host activity's results on to the fragments it holds, so a fragment that started a
 * request through the activity hears its answer.
 */
object ActivityDelegate {

    fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun dispatchPermissionResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
