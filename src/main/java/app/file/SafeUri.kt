package app.file

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * A content Uri for [file] that another app (the camera) may write, through the app's
 * FileProvider ("<package>.fileprovider", paths in res/xml/file_paths.xml).
 */
fun safeUri(context: Context?, file: File): Uri =
    FileProvider.getUriForFile(context!!, context.packageName + ".fileprovider", file)
