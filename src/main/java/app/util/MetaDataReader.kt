/*
 * Reads a string meta-data value from this app's manifest; returns null when the key is missing or
 * its value is not a string.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager

object MetaDataReader {

    fun readMetaData(context: Context, key: String): String? {
        val packageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return applicationInfo.metaData.getString(key)
    }
}
