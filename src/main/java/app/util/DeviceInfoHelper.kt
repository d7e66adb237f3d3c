/*
 * Lists the installed packages by name; flags 0 asks the package manager for no extra package
 * details.
 */
package app.util

import android.content.Context

object DeviceInfoHelper {

    /**
     * The package names of the apps installed on this device.
     */
    fun getInstalledApps(context: Context): List<String> =
        context.packageManager.getInstalledPackages(0).map { it.packageName }
}
