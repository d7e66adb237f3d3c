/*
 * Wraps PermissionX so callers can pass a plain Activity and receive a single callback when
 * everything is granted.
 */
package app.permission

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX

object PermissionHelper {

    /**
     * Asks for [permissions], with [title] as the explanation where the user has to be told why;
     * [granted] runs only when all of them are granted.
     */
    fun requestPermission(activity: Activity, title: String, permissions: List<String>, granted: () -> Unit) {
        // The cast throws ClassCastException for an Activity that is not a FragmentActivity, which
        // PermissionX needs in order to run its request.
        PermissionX.init(activity as FragmentActivity)
            .permissions(permissions)
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, title, "确定", "取消")
            }
            .request { allGranted, _, _ ->
                if (allGranted) {
                    // A partial grant or a denial runs nothing, so the caller gets no callback in
                    // that case.
                    granted()
                }
            }
    }
}
