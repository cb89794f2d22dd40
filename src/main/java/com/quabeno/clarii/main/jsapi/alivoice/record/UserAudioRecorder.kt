/*
 * Wraps one AudioRecord at a time. start opens it with the config and the current sample rate,
 * read copies PCM into the engine's buffer while counting bytes, and stop releases it. The
 * counters only feed getDebugSnapshot.
 */
package com.quabeno.clarii.main.jsapi.alivoice.record

import android.annotation.SuppressLint
import android.media.AudioRecord
import org.json.JSONObject

/**
 * The microphone for the NUI engines: an AudioRecord opened with the app's config, which the engine
 * reads through the API's provideAudioData.
 */
class UserAudioRecorder(private val config: AndroidAudioConfig, private var sampleRate: Int) {
    /**
     * Volatile so that a stop on one thread is seen by read and isActive on another.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    private var bytesRead = 0L
    private var lastRead = 0

    fun isActive(): Boolean = audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING

    fun updateSampleRate(sampleRate: Int) {
        // Takes effect at the next start; an AudioRecord that is already open keeps its rate.
        this.sampleRate = sampleRate
    }

    /** Opens and starts the AudioRecord; false when the device refuses the config. */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        val minSize = AudioRecord.getMinBufferSize(sampleRate, config.channelConfig, config.audioFormat)
        if (minSize <= 0) return false
        // Example: a minimum of 1280 bytes with the default factor 4 gives a 5120-byte buffer.
        val record = AudioRecord(config.audioSource, sampleRate, config.channelConfig, config.audioFormat, minSize * config.bufferSizeFactor)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        record.startRecording()
        audioRecord = record
        return isActive()
    }

    /** Reads up to len bytes; the count read, or a negative AudioRecord error (-3 when stopped). */
    fun read(buffer: ByteArray?, len: Int): Int {
        val record = audioRecord ?: return AudioRecord.ERROR_INVALID_OPERATION
        // A null buffer gives ERROR_BAD_VALUE (-2) without reading.
        lastRead = record.read(buffer ?: return AudioRecord.ERROR_BAD_VALUE, 0, len)
        if (lastRead > 0) bytesRead += lastRead
        return lastRead
    }

    fun stop() {
        audioRecord?.let {
            // The field is cleared before stopping, so later reads return -3 instead of using the
            // released record.
            audioRecord = null
            it.stop()
            it.release()
        }
    }

    fun getDebugSnapshot(): String = JSONObject()
        .put("sampleRate", sampleRate)
        .put("active", isActive())
        .put("bytesRead", bytesRead)
        .put("lastRead", lastRead)
        .toString()
}
