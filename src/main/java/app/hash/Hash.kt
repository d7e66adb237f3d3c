package app.hash

import java.security.MessageDigest

/**
 * Two lowercase hex digits per byte; -1 prints as "ff".
 */
fun ByteArray.toHex(): String {
  return joinToString(separator = "") {
    "%02x".format(it)
  }
}

fun String.md5String() = this.toByteArray().md5Bytes()

fun ByteArray.md5Bytes() =
    MessageDigest.getInstance("MD5")
        .digest(this)
        .toHex()

/**
 * The MD5 of the file at [path], as hex.
 */
fun fileHash(path: String) = java.io.File(path).readBytes().md5Bytes()
