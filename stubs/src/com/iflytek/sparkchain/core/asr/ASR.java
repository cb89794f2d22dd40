/*
 * Stand-in for the iFlytek SparkChain SDK's ASR (no registry serves the SDK, and no served package
 * recognises speech here). It recognises no words: it takes the audio written between start and stop,
 * and at stop reports one final result whose text is the stand-in's own plain output, a description of
 * that audio ("N bytes of audio, peak level P"), or an error when no audio came. Error codes are its own.
 */
package com.iflytek.sparkchain.core.asr;

import java.util.Collections;
import java.util.List;

public class ASR {
    public static final int NOT_STARTED = 18001, NO_AUDIO = 18002;

    private AsrCallbacks callbacks;
    private AudioAttributes attributes;
    private Object usrTag;
    private boolean started;
    private long bytes;
    private int peak, session;

    /**
     * Ignores the language, domain and accent, unlike the SDK's ASR, which recognises speech in
     * the language it is given.
     */
    public ASR(String language, String domain, String accent) {
    }

    public void registerCallbacks(AsrCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public synchronized int start(AudioAttributes attributes, Object usrTag) {
        this.attributes = attributes;
        this.usrTag = usrTag;
        started = true;
        bytes = 0;
        peak = 0;
        session++;
        return 0;
    }

    /** Takes 16-bit little-endian PCM. */
    public synchronized int write(byte[] data) {
        if (!started) return NOT_STARTED;
        if (bytes == 0 && data.length > 0 && callbacks != null) callbacks.onBeginOfSpeech();
        for (int i = 0; i + 1 < data.length; i += 2) peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
        bytes += data.length;
        return 0;
    }

    /** Ends the audio; unless immediate, reports the result (or the error) through the callbacks. */
    public synchronized int stop(boolean immediate) {
        if (!started) return NOT_STARTED;
        started = false;
        if (immediate || callbacks == null) return 0;
        String sid = "stand-in-" + session;
        if (bytes == 0) {
            callbacks.onError(new ASRError(NO_AUDIO, "no audio received", sid), usrTag);
            return 0;
        }
        callbacks.onEndOfSpeech();
        int end = (int) (bytes * 1000 / (attributes.sampleRate * attributes.channels * attributes.bitdepth / 8));
        String text = bytes + " bytes of audio, peak level " + peak;
        // Only one result, with status 2, comes for each session, and only at stop; the SDK's ASR
        // can also report results while audio is still being written.
        callbacks.onResult(new ASRResult(0, end, 2, text, sid), usrTag);
        return 0;
    }

    public static class Vad {
        private final int begin, end;

        Vad(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }

        public int getBegin() {
            return begin;
        }

        public int getEnd() {
            return end;
        }
    }

    public static class Segment {
        private final String text;

        Segment(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static class Transcription {
        private final List<Segment> segments;

        Transcription(List<Segment> segments) {
            this.segments = segments;
        }

        public List<Segment> getSegments() {
            return segments;
        }
    }

    /** status 2: the final result. */
    public static class ASRResult {
        private final int begin, end, status;
        private final String bestMatchText, sid;

        ASRResult(int begin, int end, int status, String bestMatchText, String sid) {
            this.begin = begin;
            this.end = end;
            this.status = status;
            this.bestMatchText = bestMatchText;
            this.sid = sid;
        }

        public int getBegin() {
            return begin;
        }

        public int getEnd() {
            return end;
        }

        public int getStatus() {
            return status;
        }

        public String getBestMatchText() {
            return bestMatchText;
        }

        public String getSid() {
            return sid;
        }

        public List<Vad> getVads() {
            return Collections.singletonList(new Vad(begin, end));
        }

        public List<Transcription> getTranscriptions() {
            return Collections.singletonList(new Transcription(Collections.singletonList(new Segment(bestMatchText))));
        }
    }

    public static class ASRError {
        private final int code;
        private final String errMsg, sid;

        ASRError(int code, String errMsg, String sid) {
            this.code = code;
            this.errMsg = errMsg;
            this.sid = sid;
        }

        public int getCode() {
            return code;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getSid() {
            return sid;
        }
    }
}
