/*
 * Guesses from Build fields, a system property and known file paths whether the app runs on an
 * emulator or a rooted device. isEmulator computes its answer once and caches it, and isRooted
 * reuses that answer.
 */
package app.util

import android.content.Context
import android.os.Build
import java.io.File

object DeviceChecker {

    /**
     * Null until the first isEmulator call, then holds the computed answer for the rest of the
     * process.
     */
    private var emulatorCache: Boolean? = null

    fun isEmulator(): Boolean {
        emulatorCache?.let {
            return it
        }

        // True if any one of these build signatures matches, for example a FINGERPRINT that starts
        // with "generic".
        emulatorCache = Build.FINGERPRINT.startsWith("google/sdk_gphone_") && Build.FINGERPRINT.endsWith(":user/release-keys") && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith("sdk_gphone_") && Build.BRAND == "google" && Build.MODEL.startsWith("sdk_gphone_")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (("QC_Reference_Phone" == Build.BOARD) && !("Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)))
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.HOST == "Build2")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || (Build.PRODUCT == "google_sdk") || (SystemProperties.get("ro.kernel.qemu") == "1")

        return emulatorCache ?: false
    }

    fun isRooted(context: Context): Boolean {
        val isEmulator = isEmulator()
        val buildTags = Build.TAGS
        // The test-keys tag and the su binary count only on non-emulator devices; Superuser.apk
        // counts on every device.
        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true
        }

        if (File("/system/app/Superuser.apk").exists()) {
            return true
        }
        return !isEmulator && File("/system/xbin/su").exists()
    }
}
