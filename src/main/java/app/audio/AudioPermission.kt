package app.audio

import androidx.fragment.app.FragmentActivity

internal object AudioPermission {
  fun requestRecordAudio(activity: FragmentActivity, success: () -> Unit) {
    e.f.a.b_2.a(activity)
      .b("android.permission.RECORD_AUDIO")
      .f { allGranted, grantedList, deniedList ->
        onPermissionResult(success, allGranted)
      }
  }

  private fun onPermissionResult(
    success: () -> Unit,
    allGranted: Boolean,
  ) {
    // If any permission is denied, nothing is called and the caller gets no signal.
    if (allGranted) {
      success()
    }
  }
}
