/*
 * Connects a JavaScript page in a DWebView to native MIDI sending and speech recognition.
 * executeAction parses a JSON argument, sends its hex "msg" to the current MIDI device and answers
 * through window.onActionSuccess or window.onActionError, keyed by the callback ID. startAiRecord
 * starts the recorder, registers this object as its audio listener and starts an ASR session.
 * While isWrite is set, onAudioData forwards each audio chunk to the recognizer. Recognized text
 * and errors go back to the page through callHandler as JSON with code, msg and sid, and
 * stopAiRecord or cancelAiRecord ends the session.
 */
package com.quabeno.clarii.main.jsapi

import android.util.Log
import android.webkit.JavascriptInterface
import com.iflytek.sparkchain.core.asr.ASR
import com.iflytek.sparkchain.core.asr.AsrCallbacks
import com.iflytek.sparkchain.core.asr.AudioAttributes
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.utils.AudioRecorderManager
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.ResultCallback
import com.quabeno.clarii.utils.CompletionHandler
import logging.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class AiActionApi(private val webView: DWebView) : AudioRecorderManager.AudioDataListener {
    private val TAG = "UniversalAction"
    /**
     * Incremented on each start and passed to ASR.start as the user tag, so sessions are tagged 1,
     * 2, 3 and so on; the callbacks do not read the tag.
     */
    private var mAiStartCount = 0
    private var mAiSsr: ASR? = null
    private var mAudioRecorderManager: AudioRecorderManager? = null
    /**
     * Gates onAudioData: set only after start returns 0, and cleared by stop and by the first
     * failed write.
     */
    private val isWrite = AtomicBoolean(false)
    /**
     * When set, the next onResult is dropped and the flag is cleared, so a cancelled session
     * reports no text.
     */
    private val isCancelWrite = AtomicBoolean(false)

    /**
     * A non-null payload becomes a one-element argument array and null becomes an empty one; the
     * page's return value is ignored.
     */
    private fun callJsBridge(method: String, data: Any? = null) {
        webView.callHandler(method, data?.let { arrayOf(it) } ?: arrayOf<Any>(),
            object : ResultCallback<Int?> {
                override fun onValue(value: Int?) {
                    //nothing
                }
            })
    }

    private fun convertVoiceError(data: JSONObject) {
        callJsBridge("convertVoiceError", data)
    }

    private fun reportConvertTxt(data: JSONObject) {
        callJsBridge("reportConvertTxt", data)
    }

    @JavascriptInterface
    fun cancelAiRecord(
        msg: Any,
        handler: CompletionHandler<Any>
    ) {
        // Set before stopping, so the next recognition result to arrive is swallowed in onResult
        // instead of reaching the page.
        isCancelWrite.set(true)
        stopAiRecord(msg, handler)
    }

    /**
     * 执行指令
     * @param actionCode 指令
     * @param paramsJson 指令参数
     * @param callbackId 回调 ID
     */
    @JavascriptInterface
    fun executeAction(actionCode: String, paramsJson: String, callbackId: String) {
        Log.d(TAG, "执行指令: $actionCode, 参数: $paramsJson, 回调ID: $callbackId")

        try {
            // 解析参数
            val jsonParams = JSONObject(paramsJson)
            // optString yields an empty string when msg is absent.
            val msg = jsonParams.optString("msg")

            // Every exception here, including a malformed paramsJson, ends in sendError with the
            // same fixed message; the cause goes only to Logger.
            val data =
                MidiDeviceClient.getInstance().sendMidiMsg(MidiDeviceClient.getInstance().currentData, HexUtils.hexToBytes(msg))

            Logger.log("${msg} send $data", 8)

            Log.d(TAG, "write ble result: $data, midiMessage: $msg")

            sendSuccess(callbackId, data.toString())
        } catch (e: Exception) {
            Logger.log("AI_COMMAND:${e.message ?: "操作失败"}", 8)
            sendError(callbackId, "操作失败")
        }
    }

    // 发送成功响应到 JavaScript，引号经过转义
    private fun sendSuccess(callbackId: String, data: String) {
        // Escapes both kinds of quote so the text fits inside a single-quoted JavaScript literal,
        // e.g. it's becomes it\'s.
        val encodedData = data.replace("'", "\\'").replace("\"", "\\\"")
        val jsCode = "window.onActionSuccess('$callbackId', '${encodedData}')"
        // JavascriptInterface calls arrive off the UI thread, and evaluateJavascript must run on
        // it, hence the post.
        webView.post {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    // 发送错误响应到 JavaScript，引号经过转义
    private fun sendError(callbackId: String, error: String) {
        val encodedError = error.replace("'", "\\'").replace("\"", "\\\"")
        val jsCode = "window.onActionError('$callbackId', '${encodedError}')"
        webView.post {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    override fun onAudioData(data: ByteArray?, size: Int) {
        if (this.isWrite.get()) {
            // A missing recognizer counts as -1. Any nonzero code stops forwarding until the next
            // start and reports that code to the page with sid 0.
            val write = mAiSsr?.write(data) ?: -1
            if (write != 0) {
                this.isWrite.set(false)
                val dataStr = "{code:$write,msg:failed,sid:0}"
                Log.w(TAG, "write to ai failed:$dataStr")
                val messageData = JSONObject()
                messageData.put("code", write)
                messageData.put("msg", "failed")
                messageData.put("sid", 0)
                convertVoiceError(messageData)
            }
        }
    }

    override fun onAudioVolume(volume: Double, extra: Int) {

    }

    private val mAiAsrCallbacks: AsrCallbacks = object : AsrCallbacks {
        override fun onResult(asrResult: ASR.ASRResult, usrTag: Any) {
            //解析结果

            Log.e(TAG, "result:${asrResult.status}");

            val begin = asrResult.begin
            val end = asrResult.end
            val status = asrResult.status
            val result = asrResult.bestMatchText
            val sid = asrResult.sid
            val vads = asrResult.vads

            val transcriptions = asrResult.transcriptions
            for (vad in vads) {
                val vad_begin = vad.begin
                val vad_end = vad.end
                Log.d(TAG, "vad={begin:$vad_begin,end:$vad_end}")
            }

            for (transcription in transcriptions) {
                val segments = transcription.segments
                for (segment in segments) {
                    val word = segment.text
                    Log.d(TAG, "word={word:$word}")
                }

                val dataStr = "{begin:$begin,end:$end,status:$status,result:$result,sid:$sid}"
                Log.d(TAG, dataStr)
            }

            val resultStr = "{code:1,msg:$result,sid:$sid}"

            Log.d(TAG, resultStr)
            // Clearing the flag here means only one result is dropped per cancel.
            if (isCancelWrite.get()) {
                isCancelWrite.set(false)
                return
            }

            val messageData = JSONObject()
            messageData.put("code", 1)
            messageData.put("msg", result)
            messageData.put("sid", sid)
            reportConvertTxt(messageData)
        }

        override fun onError(asrError: ASR.ASRError, usrTag: Any) {
            //错误信息

            val code = asrError.code;
            val errMsg = asrError.errMsg;
            // A null sid is reported as 0.
            val sid = asrError.sid ?: 0;

            val dataStr = "{code:$code,msg:$errMsg,sid:$sid}";
            Log.d(TAG, dataStr);

            val messageData = JSONObject()
            messageData.put("code", code)
            messageData.put("msg", errMsg)
            messageData.put("sid", sid)
            convertVoiceError(messageData)
        }

        override fun onBeginOfSpeech() {
            Log.d(TAG, "onBeginOfSpeech")
        }

        override fun onEndOfSpeech() {
            Log.d(TAG, "onEndOfSpeech")
        }
    }

    @JavascriptInterface
    fun startAiRecord(msg: Any, handler: CompletionHandler<Any>) {
        // A cancelled session that gave no result must not drop this session's first one.
        isCancelWrite.set(false)
        // stopAiRecord nulls the manager, so every start after a stop fetches it again from
        // getInstance.
        if (mAudioRecorderManager == null) {
            mAudioRecorderManager = AudioRecorderManager.getInstance()
        }
        mAudioRecorderManager?.startRecord()
        mAudioRecorderManager?.setAudioDataListener(this)
        if (mAiSsr == null) {
            // The recognizer is built once and reused across sessions; its callbacks are
            // registered only at construction.
            mAiSsr = ASR("iat", "none", "mandarin").apply {
                registerCallbacks(mAiAsrCallbacks)
            }
        }

        mAiStartCount++
        val aiAttributes = AudioAttributes()
        // Declares the stream as 16 kHz, single-channel, 16-bit raw samples.
        aiAttributes.setSampleRate(16000)
        aiAttributes.setEncoding("raw")
        aiAttributes.setChannels(1)
        aiAttributes.setBitdepth(16)

        val start = mAiSsr?.start(aiAttributes, mAiStartCount)
        Log.d(TAG, "start:$start")

        // On a nonzero start code nothing is forwarded and the page is not told, while recording
        // still runs.
        if (start == 0) {
            isWrite.set(true)
        }
    }

    @JavascriptInterface
    fun stopAiRecord(msg: Any, handler: CompletionHandler<Any>) {
        // Audio stops reaching the recognizer until a start has restarted it.
        isWrite.set(false)
        mAudioRecorderManager?.stopRecord()
        mAudioRecorderManager = null
        // The stop return code is only logged and is not sent to the page.
        val end = mAiSsr?.stop(false)
        Log.d(TAG, "end:$end")
    }
}
