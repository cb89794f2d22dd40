/*
 * Stand-in for the iFlytek SparkChain SDK's AudioAttributes (no registry serves the SDK): the format of
 * the audio the app writes.
 */
package com.iflytek.sparkchain.core.asr;

public class AudioAttributes {
    int sampleRate = 16000, channels = 1, bitdepth = 16;
    String encoding = "raw";

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBitdepth(int bitdepth) {
        this.bitdepth = bitdepth;
    }
}
