/*
 * Encodes raw audio into AAC and writes it to a file as a stream of ADTS frames. open sets up and
 * starts a mono AAC-LC MediaCodec encoder at 44100 Hz and 96000 bit/s and opens the file. Each
 * write then queues one buffer of samples and drains every frame that is ready, putting a 7-byte
 * ADTS header before each. stop releases the encoder and closes the file. An empty audioPath makes
 * write a no-op, whether it was passed in empty or cleared by a failed open.
 */
package app.evtetec.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import timber.log.Timber

class AacFileWriter {
    private var encoder: MediaCodec? = null
    private var outputStream: FileOutputStream? = null
    private var inputBuffers: Array<ByteBuffer>? = null
    private var outputBuffers: Array<ByteBuffer>? = null
    private var bufferInfo: MediaCodec.BufferInfo? = null
    private var sampleCount = 0L
    private var closed = false
    private val tag = "AudioFileWriterLog"
    private var audioPath = ""

    /**
     * Each write fills a single input buffer, so maxInputSize should be at least the largest
     * length passed to write.
     */
    private fun createEncoder(maxInputSize: Int): MediaCodec {
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
        format.setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize)
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, 2)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 96000)
        enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        return enc
    }

    fun open(maxInputSize: Int, audioPath: String) {
        this.audioPath = audioPath
        if (audioPath.isEmpty()) return
        try {
            encoder = createEncoder(maxInputSize)
            encoder?.start()
            outputStream = FileOutputStream(File(audioPath))
            bufferInfo = MediaCodec.BufferInfo()
            inputBuffers = encoder!!.inputBuffers
            outputBuffers = encoder!!.outputBuffers
            sampleCount = 0L
            closed = false
        } catch (e: Exception) {
            // Nothing can be written: what was opened is released and the writer is disabled.
            Timber.e(e, "AAC writer can't open $audioPath")
            stop()
            this.audioPath = ""
        }
    }

    /**
     * Ends the file: the encoder is released and the file closed, so a second call does nothing.
     */
    fun stop() {
        encoder?.stop()
        encoder?.release()
        encoder = null
        outputStream?.close()
        outputStream = null
    }

    fun write(audioRecordData: ByteArray, length: Int) {
        if (audioPath.isEmpty()) return

        encodeAndWrite(audioRecordData, length)
    }

    private fun encodeAndWrite(audioData: ByteArray, length: Int) {
        try {
            val enc = encoder!!
            // Waits up to 10000 microseconds for a free input buffer; if none is free, the index
            // is negative and this call's samples are not queued.
            val inputBufIndex = enc.dequeueInputBuffer(10000)
            if (inputBufIndex >= 0) {
                val inputBuf = inputBuffers!![inputBufIndex]
                inputBuf.clear()
                inputBuf.put(audioData, 0, length)
                inputBuf.limit(length)
                enc.queueInputBuffer(inputBufIndex, 0, length, 0, 0)
                val info = bufferInfo!!
                var outputBufIndex = enc.dequeueOutputBuffer(info, 10000)
                // Drains until the codec returns a negative index, so one write may emit zero, one
                // or several frames.
                while (outputBufIndex >= 0) {
                    val outputBuf = outputBuffers!![outputBufIndex]
                    outputBuf.position(info.offset)
                    outputBuf.limit(info.offset + info.size)
                    // For example, a 371-byte encoded frame becomes a 378-byte chunk, with the
                    // header in bytes 0 to 6.
                    val chunk = ByteArray(info.size + 7)
                    writeAdtsHeader(chunk, info.size + 7)
                    outputBuf.get(chunk, 7, info.size)
                    outputBuf.position(info.offset)
                    Timber.i("acme log writer write path: " + audioPath)
                    outputStream?.write(chunk)
                    enc.releaseOutputBuffer(outputBufIndex, false)
                    outputBufIndex = enc.dequeueOutputBuffer(info, 10000)
                }
            }
        } catch (e: Exception) {
            // Any failure is printed and the call returns, including a null encoder after stop
            // while audioPath is still set.
            e.printStackTrace()
        }
    }

    // ADTS 头生成
    private fun writeAdtsHeader(packet: ByteArray, packetLen: Int) {
        val profile = 2
        val freqIdx = 4
        val chanCfg = 1
        packet[0] = 0xFF.toByte()
        packet[1] = 0xF9.toByte()
        packet[2] = (((profile - 1) shl 6) + (freqIdx shl 2) + (chanCfg shr 2)).toByte()
        // packetLen counts the 7 header bytes and fills the 13-bit frame length across bytes 3 to
        // 5; for 378, byte 3 gets 64 (the channel bits plus 378 shr 11 = 0), byte 4 gets 47 and
        // byte 5 gets 64 + 0x1F = 95.
        packet[3] = (((chanCfg and 3) shl 6) + (packetLen shr 11)).toByte()
        packet[4] = ((packetLen and 0x7FF) shr 3).toByte()
        packet[5] = (((packetLen and 7) shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    }
}
