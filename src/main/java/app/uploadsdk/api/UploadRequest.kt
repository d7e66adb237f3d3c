/*
 * Bundles what UploadManager needs for one upload; Builder takes the required parts up front and
 * then collects headers.
 */
package app.uploadsdk.api

import android.net.Uri

/**
 * An upload: where it is signed ([signUri]), the file, the upload mode and the headers sent with
 * the signing.
 */
class UploadRequest private constructor(
    val signUri: Uri,
    val upload: FileUpload,
    val uploadMode: Int,
    val headers: Map<String, String>,
) {
    class Builder(private val signUri: Uri, private val upload: FileUpload, private val uploadMode: Int) {
        /**
         * Headers keep the order they were added in, and adding the same name again replaces its
         * value.
         */
        private val headers = linkedMapOf<String, String>()

        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        fun build() = UploadRequest(signUri, upload, uploadMode, headers)
    }
}
