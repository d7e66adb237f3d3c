/*
 * Holds one file to upload and how much of it to send; it is built through Builder, which fills in
 * defaults and requires a file. The token and dir can also be set on the built object, so they can
 * still change after build. UploadManager reads all of these fields when it signs and then sends
 * the upload.
 */
package app.uploadsdk.api

import java.io.File

/**
 * A file to upload: sent as the form field [fieldName], [length] bytes from [offset] (a length of
 * 0 sends the rest of the file), signed with the token prefix and dir (and the file's hash, if
 * given).
 */
class FileUpload private constructor(
    val file: File,
    val fieldName: String,
    val offset: Long,
    val length: Long,
    val fileName: String,
    val mimeType: String,
    val hash: String,
) {
    var token: String = ""
        private set
    var dir: String = ""
        private set

    fun setToken(token: String) {
        this.token = token
    }

    fun setDir(dir: String) {
        this.dir = dir
    }

    /**
     * Defaults are the field name "file", the whole file (offset 0, length 0), an empty token,
     * dir, name and hash, and the generic binary mime type.
     */
    class Builder {
        private var file: File? = null
        private var fieldName = "file"
        private var offset = 0L
        private var length = 0L
        private var token = ""
        private var dir = ""
        private var fileName = ""
        private var mimeType = "application/octet-stream"
        private var hash = ""

        /**
         * Offset 0 and length 0 mean the whole file, because UploadManager reads from offset to
         * the end when length is not positive.
         */
        fun setFile(file: File, fieldName: String) = setFilePart(file, fieldName, 0, 0)

        /** The whole file; its progress is reported as for any upload. */
        fun setProgressFile(file: File, fieldName: String) = setFilePart(file, fieldName, 0, 0)

        /**
         * Offset and length are stored as given and checked only when the bytes are read, where a
         * range past the end fails.
         */
        fun setFilePart(file: File, fieldName: String, offset: Long, length: Long) = apply {
            this.file = file
            this.fieldName = fieldName
            this.offset = offset
            this.length = length
        }

        fun setToken(token: String) = apply { this.token = token }

        fun setDir(dir: String) = apply { this.dir = dir }

        fun setFileName(fileName: String) = apply { this.fileName = fileName }

        fun setMimeType(mimeType: String) = apply { this.mimeType = mimeType }

        fun setHash(hash: String) = apply { this.hash = hash }

        fun build(): FileUpload {
            // The file is the only value the builder requires; without it, build throws.
            val file = file ?: throw IllegalStateException("no file to upload")
            // An empty fileName falls back to the file's own name, so a file at /x/a.png uploads
            // as "a.png".
            return FileUpload(file, fieldName, offset, length, fileName.ifEmpty { file.name }, mimeType, hash).also {
                it.token = token
                it.dir = dir
            }
        }
    }
}
