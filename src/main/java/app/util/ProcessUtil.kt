/*
 * Finds the current process's name by matching its pid among the running processes that the
 * activity manager reports.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessUtil {

    /**
     * The name of the process this code runs in; "" when the system does not list it.
     */
    fun currentProcessName(context: Context): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list and a list with no matching pid both yield the empty string.
        return manager.runningAppProcesses?.find { it.pid == Process.myPid() }?.processName ?: ""
    }
}
