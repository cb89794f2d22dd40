/*
 * Holds the microphone parameters that UserAudioRecorder opens AudioRecord with, plus a JSON dump
 * of them for debugging.
 */
package com.quabeno.clarii.main.jsapi.alivoice.record

import android.media.AudioFormat
import android.media.MediaRecorder
import org.json.JSONObject

/**
 * How the microphone is opened for the speech engines: source, channels, sample format, and the
 * AudioRecord buffer as a multiple of its minimum size.
 */
data class AndroidAudioConfig(
    val audioSource: Int,
    val channelConfig: Int,
    val audioFormat: Int,
    val bufferSizeFactor: Int
) {
    /**
     * The values are the raw Android constants, not their names.
     */
    fun toDebugString(): String = JSONObject()
        .put("audioSource", audioSource)
        .put("channelConfig", channelConfig)
        .put("audioFormat", audioFormat)
        .put("bufferSizeFactor", bufferSizeFactor)
        .toString()

    companion object {
        // Voice-recognition source, mono, 16-bit PCM, and a buffer four times AudioRecord's
        // minimum. The sample rate is given to the recorder separately.
        fun defaultConfig() = AndroidAudioConfig(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            4
        )
    }
}
