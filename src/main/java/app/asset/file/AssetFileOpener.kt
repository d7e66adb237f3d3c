/*
 * Opens a bundled Flutter asset as a file descriptor, resolving its lookup key only after any
 * image path is redirected to its 2.0x folder.
 */
package app.asset.file

import android.content.Context
import android.content.res.AssetFileDescriptor
import io.flutter.FlutterInjector

object AssetFileOpener {
    fun openAssetFd(context: Context, filePath: String): AssetFileDescriptor {
        val appAssetKey =
            FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(filePath.toHighResImagePath())
        return context.assets.openFd(appAssetKey)
    }

    /**
     * Every occurrence is redirected, and paths without that folder come back unchanged.
     */
    fun String.toHighResImagePath(): String =
        if (this.contains("assets/image/")) this.replace("assets/image/", "assets/image/2.0x/") else this
}
