/*
 * Stand-in for the Alibaba NUI speech SDK's callback interface (no registry serves the SDK): how the
 * engine asks the app for audio and tells it of audio states and events.
 */
package com.alibaba.idst.nui;

public interface INativeNuiCallback {
    void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2, Object kwsResult, AsrResult asrResult);

    /** Fills buffer with up to len bytes of 16-bit PCM; answers the count read, or a negative error. */
    int onNuiNeedAudioData(byte[] buffer, int len);

    void onNuiAudioStateChanged(Constants.AudioState state);
}
