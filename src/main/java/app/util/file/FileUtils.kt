/*
 * Maps a path to a mime type.
 */
package app.util.file

import android.webkit.MimeTypeMap
import java.net.URLConnection

object FileUtils {

    /**
     * The mime type of the file at [path], from its extension; "application/octet-stream" when it
     * is not known.
     */
    fun getMimeType(path: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase())
            ?: URLConnection.guessContentTypeFromName(path)
            ?: "application/octet-stream"
}
