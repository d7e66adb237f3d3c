/*
 * Requests the record-audio runtime permission through PermissionX and runs the callback only when
 * it is granted; a denial does nothing.
 */
package app.audio

import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX

internal object AudioPermission {
  fun requestRecordAudio(activity: FragmentActivity, success: () -> Unit) {
    PermissionX.init(activity)
      .permissions("android.permission.RECORD_AUDIO")
      .request { allGranted, _, _ ->
        onPermissionResult(success, allGranted)
      }
  }

  private fun onPermissionResult(
    success: () -> Unit,
    allGranted: Boolean,
  ) {
    if (allGranted) {
      success()
    }
  }
}
