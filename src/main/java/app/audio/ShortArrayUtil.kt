/*
 * Packs 16-bit samples into a byte array, low byte first, two bytes per sample.
 */
package app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

// ===== 局部扩展：将 ShortArray 写为小端字节 =====
internal fun ShortArray.toLittleEndianBytes(): ByteArray {
  val buffer = ByteArray(size * 2)
  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(this)
  return buffer
}
