/*
 * Bridges a web page to two native services: hex MIDI messages sent through MidiDeviceClient, and
 * streaming speech recognition through the NativeNui engine. Page calls enter through the
 * JavascriptInterface methods. MIDI outcomes go back by evaluating window.onActionSuccess or
 * window.onActionError, while recognition text and errors go back through the DWebView handlers
 * reportConvertTxt and convertVoiceError, as JSON with code, msg and sid. Recognition runs as
 * startAiRecord, then stopAiRecord or cancelAiRecord; the engine is set up once and a recorder is
 * created per start. provideAudioData, onNativeAudioStateChanged and sendEvent serve the engine
 * side and share the recorder field and the cancel flag.
 */
package com.quabeno.clarii.main.jsapi

import com.alibaba.fastjson2.JSON

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.NativeNui
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.main.jsapi.alivoice.auth.AliAuth
import com.quabeno.clarii.main.jsapi.alivoice.record.AndroidAudioConfig
import com.quabeno.clarii.main.jsapi.alivoice.record.NuiCallbackImpl
import com.quabeno.clarii.main.jsapi.alivoice.record.UserAudioRecorder
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.ResultCallback
import com.quabeno.clarii.utils.CompletionHandler
import com.quabeno.clarii.utils.PhoneUtils
import com.quabeno.clarii.utils.FileStorage
import logging.Logger

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

class AliAiActionApi(private val webView: DWebView) {

    private val TAG = "UniversalAction"
    /**
     * Set once a dialog starts with a running recorder, and cleared when a read returns no bytes.
     */
    private val isWrite = AtomicBoolean(false)
    private val isCancelWrite = AtomicBoolean(false)
    private val androidAudioConfig = AndroidAudioConfig.defaultConfig()
    private val mNuiInstance = NativeNui.GetInstance()

    private var mNuiCallback: NuiCallbackImpl? = null
    private var userAudioRecorder: UserAudioRecorder? = null
    /**
     * The same rate goes into the nls_config sample_rate and into the recorder, so changing it
     * here changes both together.
     */
    private val currentSampleRate = 16000

    // 错误码
    private val mAliVoiceInitError = 100800
    /**
     * 100801 means the dialog started but the recorder did not, 100802 means audio was requested
     * with no recorder, and 100800 covers an engine that is missing or failed to initialize.
     */
    private val mAliVoiceStartError = 100801
    private val mAliRecordInitError = 100802

    // ==================== 公开方法 ====================

    @android.webkit.JavascriptInterface
    fun executeAction(actionCode: String, paramsJson: String, callbackId: String) {
        Log.d(TAG, "执行指令: $actionCode, 参数: $paramsJson, 回调ID: $callbackId")

        // Any exception, from malformed paramsJson, bad hex or the MIDI send, reaches the page
        // only as a fixed error text; the detail goes to the log.
        try {
            val midiMessage = JSONObject(paramsJson).optString("msg");

            val ble = MidiDeviceClient.instance.sendMidiMsg(
                MidiDeviceClient.instance.getCurrentData(),
                HexUtils.instance.hexToBytes(midiMessage)
            )
            Logger.log("$midiMessage send $ble", 8)
            Log.d(TAG, "write ble result: $ble, midiMessage: $midiMessage")
            // The send result is passed as its string form, so the page always receives a string
            // literal.
            sendSuccess(callbackId, "$ble")
        } catch (e: Exception) {
            Logger.log("AI_COMMAND:${e.message ?: "操作失败"}", 8)
            sendError(callbackId, "操作失败")
        }
    }

    @android.webkit.JavascriptInterface
    fun startAiRecord(msg: Any, handler: CompletionHandler<Any>) {

        // A null engine is reported with the init error code, and the caller's msg is echoed back.
        if (mNuiInstance == null) {
            val errorJson = JSONObject().apply {
                put("code", mAliVoiceInitError)
                put("msg", msg)
                put("sid", 0)
            }
            convertVoiceError(errorJson)
            return
        }
        // Cleared first so the events of this new dialog reach the page even if the previous
        // dialog was cancelled.
        isCancelWrite.set(false)

        // Setup runs only while no callback exists. A failed initialize sets the callback back to
        // null, so the next start retries the whole setup.
        if (mNuiCallback == null) {
            mNuiCallback = NuiCallbackImpl(this)
            val logLevel = Constants.LogLevel.LOG_LEVEL_WARNING
            val initParams = normalizeInitParams()
            Log.i(TAG, "nui init params $initParams")
            // The init parameters carry the token, device id, endpoint, workspace and a new debug
            // file path, all built by normalizeInitParams.
            val ret = mNuiInstance.initialize(mNuiCallback, initParams, logLevel, false)
            Log.i(TAG, "initState: $ret")
            val newParams = genParams()
            val sdkVersion = mNuiInstance.GetVersion()
            Log.i(TAG, "current sdk version: $sdkVersion")
            Log.i(TAG, "nui set params $newParams")
            mNuiInstance.setParams(newParams)

            if (ret != 0 ) {
                mNuiCallback = null
                val errorJson = JSONObject().apply {
                    put("code", mAliVoiceInitError)
                    put("msg", msg)
                    put("sid", 0)
                }
                convertVoiceError(errorJson)
                return
            }
        }

        // The recorder lives only until a stop or an audio close sets it to null, so a start after
        // either of those builds a new one.
        if (userAudioRecorder == null) {
            userAudioRecorder = UserAudioRecorder(androidAudioConfig, currentSampleRate)
        }


        // The dialog parameters come from AliAuth.refreshTokenIfNeed applied to an empty object;
        // the engine settings were already given through setParams.
        val ret = mNuiInstance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams())
        Log.i(TAG, "start done with $ret")

        // A non-zero start result is sent to the page as the error code itself. A zero result
        // whose recorder fails to start cancels the dialog and reports 100801.
        if (ret == 0) {
            if (!startUserRecorder("startDialog")) {
                mNuiInstance.cancelDialog()
                val errorJson = JSONObject().apply {
                    put("code", mAliVoiceStartError)
                    put("msg", msg)
                    put("sid", 0)
                }
                convertVoiceError(errorJson)
            } else {
                isWrite.set(true)
            }
        } else {
            val errorJson = JSONObject().apply {
                put("code", ret)
                put("msg", msg)
                put("sid", 0)
            }
            convertVoiceError(errorJson)
        }
    }

    @android.webkit.JavascriptInterface
    fun stopAiRecord(msg: Any, handler: CompletionHandler<Any>) {
        if (mNuiInstance == null) {
            val errorJson = JSONObject().apply {
                put("code", mAliVoiceInitError)
                put("msg", msg)
                put("sid", 0)
            }
            convertVoiceError(errorJson)
            return
        }

        // The dialog stops first: the engine may still pull audio until then.
        val ret = mNuiInstance.stopDialog()
        // Setting the field to null makes later provideAudioData calls report 100802 instead of
        // reading, and makes the next start build a fresh recorder.
        if (userAudioRecorder != null) {
            userAudioRecorder?.stop()
            userAudioRecorder = null
        }

        // A stop failure is only logged; the page is not told.
        if (ret != 0) {
            Log.e("STOP_ERROR", "停止识别失败，错误码: $ret")
        }


        Log.d(TAG, "end:$ret")

        mNuiInstance.stopDialog()

    }

    @android.webkit.JavascriptInterface
    fun cancelAiRecord(msg: Any, handler: CompletionHandler<Any>) {
        // Raised before stopAiRecord, so results the engine delivers while the dialog is stopping
        // are covered as well; cancelDialog then runs after the stop.
        isCancelWrite.set(true)
        stopAiRecord(msg, handler)
        mNuiInstance.cancelDialog()
    }

    // 获取 Context
    val baseContext: Context
        get() = webView.context

    // 调用 JS 桥接
    private fun callJsBridge(method: String, params: Any? = null) {
        // The page handler gets one argument when params is given and none otherwise; the value it
        // returns is ignored.
        val args = if (params != null) arrayOf(params) else arrayOf()
        webView.callHandler(method, args, object : ResultCallback<Int?> {
            override fun onValue(value: Int?) {
                // 空实现
            }
        })
    }

    // 发送成功回调到JS
    private fun sendSuccess(callbackId: String, result: String) {
        // JSONObject.quote turns both values into JSON string literals, so quotes or line breaks
        // in an id or message cannot break the generated script.
        val jsCode = "window.onActionSuccess(${JSONObject.quote(callbackId)}, ${
            JSONObject.quote(result)
        })"
        // Posted to the view's thread, because JavascriptInterface calls arrive on a background
        // thread and evaluateJavascript must run on the UI thread.
        webView.post {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    // 发送错误回调到JS
    private fun sendError(callbackId: String, error: String) {
        // Uses the same quoting and posting as sendSuccess, but calls window.onActionError.
        val jsCode = "window.onActionError(${JSONObject.quote(callbackId)}, ${
            JSONObject.quote(error)
        })"
        webView.post {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    // 处理 AI 发送过来的数据
    fun sendEvent(msg: String?, params: com.alibaba.fastjson2.JSONObject, result: AsrResult?) {

        Log.d(TAG, params.toJSONString())
        Log.d(TAG, "allResponse:${result?.allResponse}")
        Log.d(TAG, "asrResult:${result?.asrResult}")

        // Set by cancelAiRecord. Every event of the cancelled dialog is swallowed; the next start
        // clears the flag, so later dialogs report normally.
        if(isCancelWrite.get()){
            Log.d(TAG, "取消上传语音")
            return
        }

        // Event numbers are compared with enum ordinals, so they match only while the engine
        // numbers events in the NuiEvent declaration order.
        val event = params.getIntValue("event")

        // Only sentence-end and transcription-complete events are forwarded; intermediate results,
        // although genParams enables them, stop here.
        if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE.ordinal
            || event == Constants.NuiEvent.EVENT_SENTENCE_END.ordinal) {
            // 解析 AI 数据
            val response = JSON.parseObject(result?.allResponse)
            Log.d(TAG, "${response}")

            // Responses without payload.result are dropped without a report. For example,
            // allResponse {"payload":{"result":"hello"}} becomes {"code":1,"msg":"hello","sid":0}
            // for reportConvertTxt.
            if (response != null && response.containsKey("payload")) {
                val payload = response.getJSONObject("payload")
                if (payload.containsKey("result")) {
                    val convertResult = payload.getString("result")
                    // 回传成功
                    val payloadJson = JSONObject().apply {
                        put("code", 1)
                        put("msg", convertResult)
                        put("sid", 0)
                    }
                    reportConvertTxt(payloadJson)
                }
            }
        }
    }


    /**
     * Builds the settings given to setParams: intermediate results and punctuation turned on,
     * sample_rate from currentSampleRate, and service_type 4. A JSON error returns an empty
     * string.
     */
    private fun genParams():String {
        var params = ""
        try {
            params = JSONObject().apply {
                put("nls_config", JSONObject().apply {
                    put("enable_intermediate_result", true)
                    put("enable_punctuation_prediction", true)
                    put("sample_rate", currentSampleRate)
                })
                put("service_type", 4)
            }.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return params
        }
        try {
            Log.i(TAG, "normalizeInitParams, sampleRate=$currentSampleRate, androidAudioConfig=${androidAudioConfig.toDebugString()}")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return params
    }

    /**
     * On a JSON error the result stays empty, and startAiRecord still starts the dialog with it.
     */
    private fun genDialogParams(): String {
        var dialogParams = ""
        try {
            dialogParams =
                AliAuth.refreshTokenIfNeed(com.alibaba.fastjson2.JSONObject(), 1800L)
                    .toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.i(TAG, "dialog params: $dialogParams")
        return dialogParams
    }

    /**
     * copyAssetsData runs before the model path is read. A missing token is only logged, and
     * initialization goes ahead without it. Only JSONException is caught, which returns an empty
     * string; any other failure propagates into startAiRecord.
     */
    private fun normalizeInitParams(): String {
        var value = ""
        try {
            CommonUtils.copyAssetsData(baseContext)
            val initParams = AliAuth.refreshTokenIfNeed(com.alibaba.fastjson2.JSONObject(), 1800L)
            if (!initParams.containsKey("token")) {
                Log.e(TAG, "Cannot get token!!!")
            }

            initParams.put("device_id", PhoneUtils.deviceId)
            initParams.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1")
            val workpath = CommonUtils.getModelPath(baseContext)
            Log.i(TAG, "use workspace: $workpath")
            initParams.put("workspace", workpath)
            // The suffix is the millisecond clock, so each initialization creates and uses its own
            // debug file.
            val debugPath = FileStorage.instance.resolvePath("/debug_${System.currentTimeMillis()}")
            FileStorage.instance.ensureFile(debugPath)
            initParams.put("debug_path", debugPath)

            initParams.put("service_mode", "1")

            value = initParams.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.i(TAG, "InsideUserContext:$value")
        return value
    }

    /**
     * Returns true without starting anything when the engine or recorder is missing or the
     * recorder is already active, so a repeated start request changes nothing. Only an actual
     * start attempt can return false.
     */
    private fun startUserRecorder(reason: String): Boolean {
        if (mNuiInstance == null || userAudioRecorder == null) {
            return true
        }
        if (userAudioRecorder!!.isActive()) {
            return true
        }
        // The rate is applied again before every start, so the recorder matches the rate sent to
        // the engine.
        userAudioRecorder!!.updateSampleRate(currentSampleRate)
        val started = userAudioRecorder!!.start()
        Log.i(TAG, "startUserRecorder reason=$reason, started=$started, audioDebug=${buildAudioDebugSnapshot()}")
        return started
    }

    /**
     * Stops the recorder if there is one and always clears the field, so calling it twice is fine.
     */
    private fun stopUserRecorder() {
        if (userAudioRecorder != null) {
            userAudioRecorder!!.stop()
        }
        userAudioRecorder = null
    }

    /**
     * Returns a hand-built JSON string for the log: microphone permission, the minimum AudioRecord
     * buffer sizes for mono 16-bit PCM at 16 kHz and 8 kHz (negative values are AudioRecord error
     * codes), device make and model, and the config and recorder snapshots, which are embedded as
     * quoted strings rather than nested objects.
     */
    fun buildAudioDebugSnapshot(): String {
        val bufferSize16k = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val bufferSize8k = AudioRecord.getMinBufferSize(
            8000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val hasMicPermission = ContextCompat.checkSelfPermission(webView.context,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        return """{"hasRecordAudioPermission":$hasMicPermission,"sampleRate16kBufferSize":$bufferSize16k,"sampleRate8kBufferSize":$bufferSize8k,"manufacturer":"${Build.MANUFACTURER}","brand":"${Build.BRAND}","model":"${Build.MODEL}","androidAudioConfig":${JSONObject.quote(androidAudioConfig.toDebugString())},"userAudioRecorder":${
            JSONObject.quote(
                (if (userAudioRecorder != null) userAudioRecorder!!.getDebugSnapshot() else "{}")
            )
        }}"""
    }


    // 数据转换错误回调
    private fun convertVoiceError(jsObject: JSONObject) {
        callJsBridge("convertVoiceError", jsObject)
    }

    // 数据转换结果回调
    private fun reportConvertTxt(jsObject: JSONObject) {
        callJsBridge("reportConvertTxt", jsObject)
    }

    fun provideAudioData(buffer: ByteArray, len: Int):Int{

        // Copied to a local so the null check holds for the whole call even if stopAiRecord clears
        // the field meanwhile; Kotlin cannot smart-cast the mutable field.
        val userAudioRecorder = this.userAudioRecorder
        // Without a recorder, for example after a stop, the page gets 100802 and the engine gets a
        // count of 0.
        if (userAudioRecorder == null) {
            val payloadJson = JSONObject().apply {
                put("code", mAliRecordInitError)
                put("msg", "")
                put("sid", 0)
            }
            convertVoiceError(payloadJson)
            return 0
        }

        val read = userAudioRecorder.read(buffer, len)
        // Only a read of exactly zero is treated as failure: it clears isWrite and reports code 0
        // with msg failed. Negative counts are returned without a report.
        if (read == 0) {
            isWrite.set(false)
            val writeFailedReason =
                "{code:$read,msg:failed,sid:0}"
            Log.w(TAG, "write to ai failed:$writeFailedReason")
            // 回传错误码
            val payloadJson = JSONObject().apply {
                put("code", read)
                put("msg", "failed")
                put("sid", 0)
            }
            convertVoiceError(payloadJson)
        }
        return read
    }

    /**
     * STATE_OPEN starts the recorder and ignores the result. Pause and close stop it and set it to
     * null, so an OPEN after a pause finds no recorder and does nothing until the next
     * startAiRecord. Other states are ignored.
     */
    fun onNativeAudioStateChanged(audioState: Constants.AudioState) {
        if (audioState == Constants.AudioState.STATE_OPEN) {
            startUserRecorder("audioStateOpen")
            return
        }
        if (audioState == Constants.AudioState.STATE_PAUSE || audioState == Constants.AudioState.STATE_CLOSE) {
            stopUserRecorder()
        }
    }
}
