/*
 * A process-wide recorder. startRecord opens the microphone and a worker thread that loops over
 * chunks. stopRecord clears the flag and waits for that thread, which then stops and releases the
 * AudioRecord. The listener may be swapped at any time and is read again for each chunk.
 */
package com.quabeno.clarii.utils

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import kotlin.math.log10

/**
 * The microphone for the SparkChain engine: 16 kHz mono 16-bit PCM, read on its own thread and handed
 * to the listener chunk by chunk, with the chunk's volume in dB.
 */
class AudioRecorderManager private constructor() {

    interface AudioDataListener {
        fun onAudioData(data: ByteArray?, size: Int)
        fun onAudioVolume(volume: Double, extra: Int)
    }

    @Volatile
    private var listener: AudioDataListener? = null
    @Volatile
    private var recording = false
    private var worker: Thread? = null

    fun setAudioDataListener(listener: AudioDataListener?) {
        this.listener = listener
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun startRecord() {
        // A second start while recording does nothing; a refused AudioRecord leaves recording
        // false.
        if (recording) return
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (size <= 0) return
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        record.startRecording()
        recording = true
        worker = thread(name = "audio-recorder") {
            val buffer = ByteArray(size)
            while (recording) {
                val n = record.read(buffer, 0, buffer.size)
                // Errors and empty reads are skipped, and the loop reads again.
                if (n <= 0) continue
                var sum = 0.0
                for (i in 0 until n / 2) {
                    // Samples are little-endian 16-bit: the low byte is masked and the high byte
                    // keeps its sign.
                    val sample = (buffer[2 * i].toInt() and 0xff) or (buffer[2 * i + 1].toInt() shl 8)
                    sum += sample.toShort().toDouble() * sample.toShort()
                }
                // The listener gets a copy, since buffer is reused by the next read.
                listener?.onAudioData(buffer.copyOf(n), n)
                // This is the mean square plus 1, in dB. Samples all at 100 give 10*log10(10001) ≈
                // 40, and silence gives 0. coerceAtLeast prevents a division by zero on a one-byte
                // read.
                listener?.onAudioVolume(10 * log10(sum / (n / 2).coerceAtLeast(1) + 1), n)
            }
            record.stop()
            record.release()
        }
    }

    @Synchronized
    fun stopRecord() {
        recording = false
        // Waits until the worker has left its loop and released the record, so the next start
        // opens a fresh one.
        worker?.join()
        worker = null
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private val instance = AudioRecorderManager()

        fun getInstance(): AudioRecorderManager = instance
    }
}
