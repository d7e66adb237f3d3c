package app.uploadsdk.api

/**
 * The stored file: where it is served and its key.
 */
class UploadResponse(val url: String, val key: String)
