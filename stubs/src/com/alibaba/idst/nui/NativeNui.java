/*
 * Stand-in for the Alibaba NUI speech SDK's NativeNui (no registry serves the SDK, and no served package
 * recognises speech here). It recognises no words: between startDialog and stopDialog it pulls the app's
 * audio through the callback's onNuiNeedAudioData on its own thread, in real time, and at stopDialog
 * reports one sentence whose text is the stand-in's own plain output, a description of the audio it
 * received ("N bytes of audio, peak level P"), then the completion. The responses are shaped as the
 * recognition services answer: payload.result for NLS, payload.output.sentence.text for a Fun-ASR model
 * (setParams' nls_config.model). Error codes are the stand-in's own.
 */
package com.alibaba.idst.nui;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One shared instance holds the callback, the credentials and the current dialog. startDialog
 * starts a worker thread that pull drives until endAudio clears running and joins it. stopDialog
 * then reports from the bytes and peak the worker counted.
 */
public class NativeNui {
    public static final int SUCCESS = 0, BAD_PARAMS = 240001, NO_DEBUG_DIR = 240002, NOT_INITIALIZED = 240003,
            NO_CREDENTIALS = 240004, NOT_STARTED = 240005, NO_AUDIO = 240006;
    private static final NativeNui INSTANCE = new NativeNui();

    private INativeNuiCallback callback;
    private String initToken = "";
    private boolean funAsr;
    private int sampleRate = 16000;
    private Thread worker;
    private volatile boolean running;
    private long bytes;
    private int peak;

    public static NativeNui GetInstance() {
        return INSTANCE;
    }

    /**
     * A fixed string, not an SDK version number.
     */
    public String GetVersion() {
        return "stand-in";
    }

    /** Needs JSON parameters and, when they name a debug_path, that folder (made here if missing). */
    public synchronized int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        try {
            JSONObject p = new JSONObject(parameters);
            File debug = new File(p.optString("debug_path"));
            if (p.has("debug_path") && !debug.isDirectory() && !debug.mkdirs()) return NO_DEBUG_DIR;
            initToken = p.optString("token");
        } catch (JSONException e) {
            return BAD_PARAMS;
        }
        cancelDialog();
        this.callback = callback;
        return SUCCESS;
    }

    /**
     * Only nls_config's model and sample_rate are read; every other parameter is accepted and
     * ignored.
     */
    public synchronized int setParams(String parameters) {
        try {
            JSONObject config = new JSONObject(parameters).optJSONObject("nls_config");
            funAsr = config != null && config.optString("model").startsWith("fun-asr");
            sampleRate = config == null ? 16000 : config.optInt("sample_rate", 16000);
            return SUCCESS;
        } catch (JSONException e) {
            return BAD_PARAMS;
        }
    }

    /** The service needs credentials: the dialog's apikey or the token given at initialize. */
    public synchronized int startDialog(Constants.VadMode mode, String dialogParams) {
        if (callback == null) return NOT_INITIALIZED;
        String apikey;
        try {
            apikey = dialogParams.isEmpty() ? "" : new JSONObject(dialogParams).optString("apikey");
        } catch (JSONException e) {
            return BAD_PARAMS;
        }
        if (apikey.isEmpty() && initToken.isEmpty()) return NO_CREDENTIALS;
        cancelDialog();
        bytes = 0;
        peak = 0;
        running = true;
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, SUCCESS, 0, null, null);
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        INativeNuiCallback cb = callback;
        worker = new Thread(() -> pull(cb), "nui-stand-in");
        worker.start();
        return SUCCESS;
    }

    /** Pulls 20 ms of audio at a time, at the pace it is spoken. */
    private void pull(INativeNuiCallback cb) {
        byte[] buffer = new byte[sampleRate / 50 * 2];
        while (running) {
            int n = cb.onNuiNeedAudioData(buffer, buffer.length);
            for (int i = 0; i + 1 < n; i += 2) peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
            if (n > 0) bytes += n;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean endAudio() {
        if (!running) return false;
        running = false;
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        return true;
    }

    /** Ends the audio and reports the sentence and the completion (an error when no audio came). */
    public synchronized int stopDialog() {
        if (!endAudio()) return NOT_STARTED;
        try {
            if (bytes == 0) {
                String error = new JSONObject().put("header", new JSONObject().put("status", NO_AUDIO)
                        .put("status_text", "no audio received")).toString();
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, NO_AUDIO, 0, null, new AsrResult(true, NO_AUDIO, "", error));
                return SUCCESS;
            }
            String text = bytes + " bytes of audio, peak level " + peak;
            JSONObject sentence = funAsr
                    ? new JSONObject().put("header", new JSONObject().put("event", "result-generated"))
                            .put("payload", new JSONObject().put("output", new JSONObject().put("sentence", new JSONObject().put("text", text))))
                    : new JSONObject().put("header", new JSONObject().put("name", "SentenceEnd"))
                            .put("payload", new JSONObject().put("result", text));
            JSONObject complete = new JSONObject().put("header", new JSONObject()
                    .put(funAsr ? "event" : "name", funAsr ? "task-finished" : "TranscriptionCompleted")).put("payload", new JSONObject());
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, SUCCESS, 0, null, new AsrResult(false, SUCCESS, text, sentence.toString()));
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, SUCCESS, 0, null, new AsrResult(true, SUCCESS, "", complete.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return SUCCESS;
    }

    /** Ends the audio and drops the dialog's results. */
    public synchronized int cancelDialog() {
        endAudio();
        return SUCCESS;
    }
}
