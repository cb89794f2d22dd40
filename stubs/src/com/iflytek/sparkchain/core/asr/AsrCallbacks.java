/*
 * Stand-in for the iFlytek SparkChain SDK's AsrCallbacks (no registry serves the SDK): how ASR reports.
 */
package com.iflytek.sparkchain.core.asr;

public interface AsrCallbacks {
    void onResult(ASR.ASRResult result, Object usrTag);

    void onError(ASR.ASRError error, Object usrTag);

    void onBeginOfSpeech();

    void onEndOfSpeech();
}
