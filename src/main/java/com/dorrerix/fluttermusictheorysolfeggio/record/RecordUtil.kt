/*
 * Reads 16-bit microphone audio at 44100 Hz in 1024-sample frames and runs native pitch detection
 * on each frame. It reports the pitch and the loudness in decibels to a NoteSink, and in recording
 * mode it also writes the frames to an AAC file. setup supplies the sink, recorder and native
 * pitch state. startMonitoring queues the pitch loop; startCapture stops that loop and queues
 * recordToFile; stopRecording returns to monitoring. Both loops share one background thread and
 * hold the object's lock for each frame, and they end when a flag is cleared or audioRecord is
 * nulled.
 */
package com.dorrerix.fluttermusictheorysolfeggio.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.annotation.Keep
import app.evtetec.audio.AacFileWriter
import app.evtetec.audio.NoteSink
import app.audio.toLittleEndianBytes
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.log10
import timber.log.Timber

class RecordUtil {

    companion object {
        init {
            System.loadLibrary("aubio")
            System.loadLibrary("fmspitch")
        }
    }

    private var listener: NoteSink? = null

    /**
     * bufferSize is the AudioRecord buffer in bytes and is also passed to initPitch. Each read
     * takes frameSize samples, which is 2048 bytes, half that buffer.
     */
    private var bufferSize = 4096
    private var frameSize = 1024

    @Volatile
    private var capturing = false
    @Volatile
    private var recording = false

    @Keep
    private var input: Long = 0

    @Keep
    private var pitch: Long = 0

    @Keep
    private var ptr: Long = 0

    /**
     * A single thread runs tasks in order, so a queued recordToFile starts only after the pitch
     * loop returns, and the other way round.
     */
    private var executor: Executor = Executors.newSingleThreadExecutor()

    private var audioRecord: AudioRecord? = null
    private val aacWriter: AacFileWriter = AacFileWriter()
    private var outputFile: File? = null

    external fun initPitch(sampleRate: Int, bufferSize: Int)

    external fun getPitch(input: FloatArray): Float

    external fun cleanupPitch()

    private fun Short.normSquared(): Int {
        return this * this
    }

    /**
     * Takes the mean of the squared samples over readSize and applies 10·log10. Example: if every
     * sample is 100, the power is 10000 and the result is 40 dB; an all-zero frame gives negative
     * infinity. Callers always pass readSize > 0.
     */
    private fun computeVolumeDb(buffer: ShortArray, readSize: Int): Double {
        var sumOfNormedSamples = 0L
        for (i in 0 until readSize) {
            sumOfNormedSamples += buffer[i].normSquared()
        }
        val averagePower = sumOfNormedSamples.toDouble() / readSize
        // 平均功率取10log，得到分贝值
        return 10 * log10(averagePower)
    }

    private fun ShortArray.toFloatArray(): FloatArray {
        val floatSamples = FloatArray(this.size)
        for (i in this.indices) {
            floatSamples[i] = this[i].toFloat()
        }
        return floatSamples
    }

    private fun runPitchLoop() {
        val buffer = ShortArray(frameSize)
        // A recorder released before this loop got its turn leaves nothing to monitor.
        synchronized(this) { audioRecord?.startRecording() } ?: return
        capturing = true
        // The loop ends when another call clears capturing or nulls audioRecord. Each pass holds
        // the lock, so nothing it uses is released under it.
        while (capturing && audioRecord != null) synchronized(this) {
            // The read runs under the lock, so reset, stopRecorder and stopRecording wait for up
            // to one frame: about 23 ms for 1024 samples at 44100 Hz.
            val readSize = audioRecord?.read(buffer, 0, frameSize) ?: 0
            // Negative read results are AudioRecord error codes, so the frame is skipped, and so
            // is an empty read.
            if (readSize <= 0) {
                continue
            }
            val volume = computeVolumeDb(buffer, readSize)
            // 音频转为 32浮点类型
            val input = buffer.toFloatArray()
            val pitch = getPitch(input)
            // 小于1说明没检测到
            if (pitch < 1) {
                continue
            }
            // 发射数据
            listener?.sendNote(pitch.toDouble(), volume) ?: continue
        }
    }

    /**
     * 重置
     */
    @Synchronized
    fun reset() {
        // The flags are cleared first so that both loops exit at their next check. releaseRecorder
        // also drops the listener, so no notes are sent until setup runs again.
        capturing = false
        recording = false
        aacWriter.stop()
        releaseRecorder()
        cleanupPitch()
    }

    fun isCapturing() = capturing

    /**
     * 初始化
     */
    fun setup(call: NoteSink) {
        listener = call
        audioRecord =
            AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        initPitch(44100, bufferSize)
    }

    /**
     * 收集数据且不录制
     */
    fun startMonitoring() {
        // 如果没有初始化
        if (audioRecord == null) {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize
            )
        }
        // A recorder that failed to initialize is released and cleared. Otherwise the pitch loop
        // is queued, and it reads only once its turn comes on the executor thread.
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            Timber.d("调音器:AudioRecord初始化失败")
            // Released, so the next start builds a new recorder.
            audioRecord?.release()
            audioRecord = null
            return
        }
        // 监听
        executor.execute { runPitchLoop() }
    }

    /**
     * 开始录制
     */
    fun startCapture(path: String) {
        if (audioRecord == null) {
            return
        }
        Timber.d("yingu log start path $path")
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            Timber.d("调音器:AudioRecord初始化失败")
            return
        }
        // Clearing capturing ends the pitch loop. recording is raised before the task is queued,
        // so the guard in recordToFile lets it through.
        capturing = false
        recording = true
        startRecording(path)
    }

    /**
     * 停止收集数据
     */
    @Synchronized
    fun stopRecorder() {
        // Being synchronized, this waits for the pitch loop's current frame; nulling the recorder
        // then also ends that loop.
        capturing = false
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
    }

    /**
     * 释放资源
     */
    fun releaseRecorder() {
        // 释放资源
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        listener = null
    }

    /**
     * 开始录制
     */
    fun startRecording(path: String) {
        // Releases the monitoring recorder; recordToFile builds a new one before it starts
        // reading.
        stopRecorder()
        executor.execute { recordToFile(path) }
    }

    /**
     * 停止
     */
    @Synchronized
    fun stopRecording() {
        if (!recording) {
            return
        }
        // Holding the lock means the recording loop is between frames, so the writer is never
        // stopped mid-write. The loop sees recording false at its next check and exits, and the
        // pitch loop queued below runs after it.
        recording = false
        aacWriter.stop()
        // 释放录制资源
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        // 返回监听模式
        startMonitoring()
    }

    private fun recordToFile(path: String) {
        // 创建16位有符号数组来存放音频
        val readBuffer = ShortArray(frameSize)
        // A reset or stopRecording that came before this loop got its turn leaves nothing to
        // record. The check and the opening hold the lock, so neither call comes between them.
        synchronized(this) {
            if (!recording) return
            // Any existing file at path is deleted and recreated empty before the writer opens it.
            outputFile = File(path)
            outputFile?.exists()?.takeIf { it }?.let {
                outputFile!!.delete()
            }
            outputFile?.createNewFile()
            // 打开音频文件写入
            aacWriter.open(frameSize, path)
            if (audioRecord == null) {
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize
                )
            }
            audioRecord!!.startRecording()
        }
        while (recording) synchronized(this) {
            // The loop ends when reset or stopRecorder nulls the recorder.
            audioRecord ?: break
            val readSize = audioRecord?.read(readBuffer, 0, frameSize) ?: 0
            if (readSize <= 0) {
                continue
            }
            val buffer = readBuffer.toLittleEndianBytes()
            // 写音频文件: readSize samples are twice as many bytes.
            aacWriter.write(buffer, readSize * 2)
            val volume = computeVolumeDb(readBuffer, readSize)
            // 音频转为 32浮点类型
            val input = readBuffer.toFloatArray()
            val pitch = getPitch(input)
            // 小于1说明没检测到
            if (pitch < 1) {
                continue
            }
            // 发射数据
            listener?.sendNote(pitch.toDouble(), volume)
        }
    }
}
