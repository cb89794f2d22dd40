/*
 * Adapts the NLS engine's native callback to AliAiActionApi. Each engine event becomes a named
 * event with its ordinal and result code, audio requests are served from the API's recorder, and
 * audio-state changes are forwarded.
 */
package com.quabeno.clarii.main.jsapi.alivoice.record

import com.alibaba.fastjson2.JSONObject
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.quabeno.clarii.main.jsapi.AliAiActionApi

/** The NLS engine's callback: audio comes from the API's recorder, events go to its sendEvent. */
class NuiCallbackImpl(private val api: AliAiActionApi) : INativeNuiCallback {
    override fun onNuiEventCallback(event: Constants.NuiEvent, resultCode: Int, arg2: Int, kwsResult: Any?, asrResult: AsrResult?) {
        val params = JSONObject()
        // The event goes out twice over: by ordinal inside params and by name as the first
        // argument.
        params["event"] = event.ordinal
        params["resultCode"] = resultCode
        api.sendEvent(event.name, params, asrResult)
    }

    override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int = api.provideAudioData(buffer, len)

    override fun onNuiAudioStateChanged(state: Constants.AudioState) = api.onNativeAudioStateChanged(state)
}
