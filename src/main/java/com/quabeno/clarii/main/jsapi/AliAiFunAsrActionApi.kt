/*
 * Bridges a WebView page to a MIDI device and to a streaming speech recognizer. The page calls
 * executeAction to send a hex MIDI message and gets the result back through a success or error
 * script. It calls startAiRecord, stopAiRecord and cancelAiRecord to drive a recognition dialog.
 * The engine is initialized once, on the first start, and then given model parameters; every start
 * then opens a push-to-talk dialog with a freshly fetched token. The public methods
 * provideAudioData, onNativeAudioStateChanged and sendEvent serve the engine side: they feed
 * microphone audio, start or drop the recorder, and forward finished sentence text to the page,
 * while isCancelWrite links cancelAiRecord to sendEvent.
 */
package com.quabeno.clarii.main.jsapi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.NativeNui
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.main.jsapi.alivoice.auth.AliAuth
import com.quabeno.clarii.main.jsapi.alivoice.record.AndroidAudioConfig
import com.quabeno.clarii.main.jsapi.alivoice.record.NuiFunAsrCallbackImpl
import com.quabeno.clarii.main.jsapi.alivoice.record.UserAudioRecorder
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.PhoneUtils
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.ResultCallback
import com.quabeno.clarii.utils.CompletionHandler
import com.alibaba.fastjson2.JSON
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionHelper
import java.util.concurrent.atomic.AtomicBoolean

class AliAiFunAsrActionApi(private val webView: DWebView) {

    private val TAG = "UniversalAction"


    /**
     * The message is placed inside a single-quoted JavaScript string, so quotes are
     * backslash-escaped, for example it's becomes it\'s. The script is posted so it is evaluated
     * on the view's thread.
     */
    private fun sendError(callbackId: String, message: String) {
        val escaped = message.replace("'", "\\'").replace("\"", "\\\"")
        val script = "window.onActionError('$callbackId', '$escaped')"
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    private fun convertVoiceError(response: JSONObject) {
        callJsBridge("convertVoiceError", response)
    }

    private fun reportConvertTxt(response: JSONObject) {
        callJsBridge("reportConvertTxt", response)
    }

    /**
     * A null response calls the handler with no arguments; otherwise the response is its single
     * argument. The handler's return value is ignored.
     */
    private fun callJsBridge(method: String, response: Any? = null) {
        webView.callHandler(method, if (response == null) arrayOf<Any>() else arrayOf<Any>(response), object : ResultCallback<Int?> {
            override fun onValue(value: Int?) {
                // 返回值不处理
            }
        })
    }

    private fun sendSuccess(callbackId: String, data: String) {
        val escaped = data.replace("'", "\\'").replace("\"", "\\\"")
        val script = "window.onActionSuccess('$callbackId', '$escaped')"
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Reads the hex text under "msg", converts it to bytes and writes them to the current MIDI
     * device, then returns the write result as text to onActionSuccess. Any exception, such as bad
     * JSON or bad hex, is logged and reported to onActionError with a fixed message.
     */
    @JavascriptInterface
    fun executeAction(actionCode: String, paramsJson: String, callbackId: String) {
        Log.d(TAG, "执行指令: $actionCode, 参数: $paramsJson, 回调ID: $callbackId")
        try {
            val jsonObject = JSONObject(paramsJson)
            val midiMessage = jsonObject.optString("msg")
            val write = MidiDeviceClient.instance.sendMidiMsg(MidiDeviceClient.instance.getCurrentData(), HexUtils.hexToBytes(midiMessage))
            Logger.log("$midiMessage send $write", 8)
            Log.d(TAG, "write ble result: $write, midiMessage: $midiMessage")
            sendSuccess(callbackId, write.toString())

        } catch (e: Exception) {
            Logger.log("AI_COMMAND:"+(e.message ?: "操作失败"), 8)
            sendError(callbackId, "操作失败")
        }
    }


    /**
     * Set once the recorder has started after a successful dialog start, and cleared when a read
     * returns no data.
     */
    private val isWrite = AtomicBoolean(false)
    private val mNuiInstance = NativeNui.GetInstance()
    private var mNuiCallback: NuiFunAsrCallbackImpl? = null
    private var userAudioRecorder: UserAudioRecorder? = null
    /**
     * While true, sendEvent drops every recognizer event; cancelAiRecord sets it and every start
     * clears it.
     */
    private val isCancelWrite = AtomicBoolean(false)
    private val androidAudioConfig: AndroidAudioConfig = AndroidAudioConfig.defaultConfig()
    /**
     * The model parameters and the recorder both use this one rate, so they always agree.
     */
    private val currentSampleRate: Int = 16000


    /**
     * Codes sent to the page in "code": engine missing or failing to initialize, recorder failing
     * to start, and no recorder when audio is requested.
     */
    private val mAliVoiceInitError = 100800
    private val mAliVoiceStartError = 100801
    private val mAliRecordInitError = 100802
    /**
     * Goes into the model parameters as vocabulary_id; genDialogParams replaces it when the token
     * response carries hotWordID.
     */
    private var mHotWordID: String? = "vocab-c20hot-a3847cb456484bafaa8f7f234c923bfb"


    /**
     * Every error report echoes the caller's msg and uses sid 0; the handler is never answered.
     */
    @JavascriptInterface
    fun startAiRecord(msg: Any, handler: CompletionHandler<Any?>) {
        if (mNuiInstance == null) {
            //引擎未初始化
            val data1 = JSONObject()
            data1.put("code", mAliVoiceInitError)
            data1.put("msg", msg)
            data1.put("sid", 0)
            convertVoiceError(data1);
            return
        }
        isCancelWrite.set(false)

        // Initialization runs only while no callback exists. On failure the callback is cleared,
        // so the next start tries again, and setParams is called only after initialize has
        // succeeded.
        if (mNuiCallback == null) {
            mNuiCallback = NuiFunAsrCallbackImpl(this)
            val debugLevel = Constants.LogLevel.LOG_LEVEL_WARNING

            val initParam = normalizeInitParams()

            Log.i(TAG, "nui init params $initParam")
            // A return of 0 means success; any other value is reported to the page as the init
            // error code.
            val init_state = mNuiInstance.initialize(mNuiCallback, initParam, debugLevel, false)
            Log.i(TAG, "initState: $init_state")
            if (init_state != 0) {
                mNuiCallback = null
                //引擎初始化失败
                val data1 = JSONObject()
                data1.put("code", mAliVoiceInitError)
                data1.put("msg", msg)
                data1.put("sid", 0)
                convertVoiceError(data1);
                return
            }
            val nuiParams = genParams()
            val sdk_version: String = mNuiInstance.GetVersion()
            Log.i(TAG, "current sdk version: $sdk_version")
            Log.i(TAG, "nui set params $nuiParams")
            mNuiInstance.setParams(nuiParams)
        }
        // The recorder is created here on first use, and again after stopAiRecord has dropped it.
        if (userAudioRecorder == null) {
            userAudioRecorder = UserAudioRecorder(androidAudioConfig, currentSampleRate)
        }

        // Building the dialog parameters fetches the token first, and it may re-send the model
        // parameters before the dialog opens.
        val startState = mNuiInstance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams())
        Log.i(TAG, "start done with $startState")
        if (startState == 0) {

            // startUserRecorder also returns true when the recorder is already active. When it
            // fails, the dialog that just opened is cancelled before the start error is reported.
            if (!startUserRecorder("startDialog")) {
                mNuiInstance.cancelDialog()
                //"录音启动失败"
                val data1 = JSONObject()
                data1.put("code", mAliVoiceStartError)
                data1.put("msg", msg)
                data1.put("sid", 0)
                convertVoiceError(data1)
                return
            }

            // 启动录音线程成功
            isWrite.set(true)
        } else {
            // 调用startDialog失败
            val data1 = JSONObject()
            // Here the code sent is the engine's own nonzero start state, not one of the fixed
            // codes.
            data1.put("code", startState)
            data1.put("msg", msg)
            data1.put("sid", 0)
            convertVoiceError(data1);
        }

    }

    /**
     * Stopping leaves the engine and its callback in place, so the next start skips initialization
     * and only opens a new dialog. The recorder is stopped and dropped, so the next start builds a
     * new one. A nonzero stop state is only logged; nothing is sent to the page.
     */
    @JavascriptInterface
    fun stopAiRecord(msg: Any, handler: CompletionHandler<Any?>) {
        //代码为停止录音
        if (mNuiInstance == null) {
            //引擎未初始化
            val data1 = JSONObject()
            data1.put("code", mAliVoiceInitError)
            data1.put("msg", msg)
            data1.put("sid", 0)
            convertVoiceError(data1);
            return
        }

        // The dialog stops first: the engine may still pull audio until then.
        val stopState = mNuiInstance.stopDialog()
        userAudioRecorder?.stop()
        userAudioRecorder = null
        if (stopState != 0) {
            Log.e("STOP_ERROR", "停止识别失败，错误码: $stopState")
        }

        Log.d(TAG, "end:$stopState")
    }

    @JavascriptInterface
    fun cancelAiRecord(msg: Any, handler: CompletionHandler<Any?>) {
        // The flag is set before the stop, so sendEvent discards any results that arrive while the
        // dialog is shutting down. cancelDialog runs after stopAiRecord has finished.
        isCancelWrite.set(true)
        stopAiRecord(msg, handler)

        mNuiInstance.cancelDialog()
    }

    /**
     * Only transcriber-complete and sentence-end events are forwarded, matched by comparing the
     * event number with those enum ordinals. The text comes from payload.output.sentence.text of
     * allResponse and goes to the page with code 1. If any of those keys is missing, nothing is
     * sent.
     */
    fun sendEvent(eventName: String?, params: com.alibaba.fastjson2.JSONObject, result: AsrResult?) {
        Log.d(TAG, params.toJSONString())
        Log.d(TAG, "allResponse:" + result?.allResponse)
        Log.d(TAG, "asrResult:" + result?.asrResult)
        // A cancelled dialog's events are all dropped; the next start clears the flag.
        if (isCancelWrite.get()) {
            Log.d(TAG, "取消上传语音")
            return
        }
        val event = params.getIntValue("event")
        if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE.ordinal
            || event == Constants.NuiEvent.EVENT_SENTENCE_END.ordinal
        ) {
            val response = JSON.parseObject(result?.allResponse)
            if (response != null && response.containsKey("payload")) {
                val payload = response.getJSONObject("payload")
                if (payload.containsKey("output")) {
                    val output = payload.getJSONObject("output")
                    if (output.containsKey("sentence")) {
                        val text = output.getJSONObject("sentence").getString("text")
                        val data1 = JSONObject()
                        data1.put("code", 1)
                        data1.put("msg", text)
                        data1.put("sid", 0)
                        reportConvertTxt(data1)
                    }
                }
            }
        }
    }

    /**
     * Builds {"nls_config":{...},"service_type":4}. nls_config requests opus format, the
     * fun-asr-realtime model, the current sample rate and semantic punctuation, and includes
     * vocabulary_id only when the id is non-empty. If building the JSON throws, an empty string is
     * returned.
     */
    private fun genParams(): String {
        var nuiParams = ""
        val nlsConfig = JSONObject()
        try {
            nlsConfig.put("sr_format", "opus")
            nlsConfig.put("model", "fun-asr-realtime")

            nlsConfig.put("sample_rate", currentSampleRate)

            // 语义断句
            nlsConfig.put("semantic_punctuation_enabled", true)

            // 设置热词ID
            if (!mHotWordID.isNullOrEmpty()) {
                nlsConfig.put("vocabulary_id", mHotWordID)
            }
            val parameters = JSONObject()
            parameters.put("nls_config", nlsConfig)
            parameters.put("service_type", 4)
            nuiParams = parameters.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return nuiParams
        }
        try {
            Log.i(
                TAG, "genParams, sampleRate=" + currentSampleRate +
                        ", androidAudioConfig=" +
                        androidAudioConfig.toDebugString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return nuiParams
    }

    /**
     * Builds {"apikey": token} from AliAuth.refreshTokenIfNeed with 60 as its second argument. A
     * missing token is only logged. The apikey is not logged; only the length of the result is.
     */
    private fun genDialogParams(): String {
        var params = ""
        try {
            val dialog_param = com.alibaba.fastjson2.JSONObject()
            val tokenObj = AliAuth.refreshTokenIfNeed(com.alibaba.fastjson2.JSONObject(), 60)
            if (!tokenObj.containsKey("token")) {
                Log.e(TAG, "Cannot get token!!!")
            }
            dialog_param.put("apikey", tokenObj.getString("token"))
            // A hot word id in the token response replaces the stored one, and the model
            // parameters are rebuilt and re-sent before startDialog uses these parameters.
            if (tokenObj.containsKey("hotWordID")) {
                mHotWordID = tokenObj.getString("hotWordID")
                mNuiInstance.setParams(genParams())
            }
            params = dialog_param.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // apikey 不输出到日志
        Log.i(TAG, "dialog params generated, length=" + params.length)
        return params
    }

    /**
     * Builds the engine's user context: device id, service endpoint, a new debug file named with
     * the current time in milliseconds, wav saving, a log file cap of 50 * 1024 * 1024 = 52428800
     * bytes, reconnection, tracing level off and service mode 1. If building the JSON throws, an
     * empty string is returned.
     */
    private fun normalizeInitParams(): String {
        var user_context = ""
        val inside_user_context = com.alibaba.fastjson2.JSONObject()
        try {
            inside_user_context.put("device_id", PhoneUtils.deviceId)
            inside_user_context.put("url", "wss://dashscope.aliyuncs.com/api-ws/v1/inference")

            // debug目录
            val debugPath = FileStorage.resolvePath("/debug_" + System.currentTimeMillis())
            FileStorage.ensureFile(debugPath)
            inside_user_context.put("debug_path", debugPath)

            inside_user_context.put("save_wav", "true") // debug目录下保存音频
            inside_user_context.put("save_wav_by_id", "true")
            inside_user_context.put("max_log_file_size", 50 * 1024 * 1024)
            inside_user_context.put("enable_reconnection", "true")
            inside_user_context.put(
                "log_track_level",
                Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE).toString()
            )
            inside_user_context.put("service_mode", "1")
            user_context = inside_user_context.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.i(TAG, "InsideUserContext:$user_context")

        return user_context
    }


    fun getBaseContext(): Context {
        return webView.context
    }


    /**
     * Returns true without doing anything when the engine or the recorder is missing, or when the
     * recorder is already active, so only a real start attempt can fail. The reason appears only
     * in the log, next to the audio snapshot.
     */
    private fun startUserRecorder(reason: String): Boolean {
        if (mNuiInstance == null || userAudioRecorder == null) {
            return true
        }
        if (userAudioRecorder!!.isActive()) {
            return true
        }
        userAudioRecorder!!.updateSampleRate(currentSampleRate)
        val started = userAudioRecorder!!.start()
        Log.i(
            TAG, "startUserRecorder reason=" + reason +
                    ", started=" + started +
                    ", audioDebug=" + buildAudioDebugSnapshot()
        )
        return started
    }

    private fun stopUserRecorder() {
        userAudioRecorder?.stop()
        userAudioRecorder = null
    }

    /**
     * STATE_OPEN starts the recorder if it is idle. Pause or close stops and drops it, so later
     * audio requests take provideAudioData's no-recorder branch until the next start builds a new
     * recorder.
     */
    fun onNativeAudioStateChanged(state: Constants.AudioState) {
        if (state === Constants.AudioState.STATE_OPEN) {
            startUserRecorder("audioStateOpen")
        } else if (state === Constants.AudioState.STATE_PAUSE || state === Constants.AudioState.STATE_CLOSE) {
            stopUserRecorder()
        }
    }

    /**
     * Fills buffer with up to len bytes from the recorder and returns the count read. With no
     * recorder it reports the record-init code and returns -1. A count of zero or less clears
     * isWrite, and that count is sent to the page as the error code.
     */
    fun provideAudioData(buffer: ByteArray?, len: Int): Int {
        val recorder = userAudioRecorder
        if (recorder == null) {
            //"录音组件未初始化"

            val data1 = JSONObject()
            data1.put("code", mAliRecordInitError)
            data1.put("msg", "")
            data1.put("sid", 0)
            convertVoiceError(data1)
            return -1
        }
        val readCnt = recorder.read(buffer, len)
        if (readCnt <= 0) {
            isWrite.set(false)

            // This string is used only in the warning log; the page receives data1.
            val ret = "{code:" + readCnt + ",msg:failed,sid:0}"
            Log.w(TAG, "write to ai failed:$ret")

            val data1 = JSONObject()
            data1.put("code", readCnt)
            data1.put("msg", "failed")
            data1.put("sid", 0)
            convertVoiceError(data1)
        }
        return readCnt
    }

    /**
     * Assembles JSON by hand with these fields: whether record permission is granted, the minimum
     * buffer sizes for mono 16-bit audio at 16000 and 8000 Hz, the device manufacturer, brand and
     * model, and the config and recorder snapshots as quoted strings. The recorder snapshot falls
     * back to "{}" when there is no recorder.
     */
    fun buildAudioDebugSnapshot(): String {
        val minSize16k = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val minSize8k = AudioRecord.getMinBufferSize(
            8000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val result = StringBuilder()
        result.append("{\"hasRecordAudioPermission\":")
            .append(PermissionHelper.checkSelfPermission(webView.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            .append(",\"sampleRate16kBufferSize\":").append(minSize16k)
            .append(",\"sampleRate8kBufferSize\":").append(minSize8k)
            .append(",\"manufacturer\":\"").append(Build.MANUFACTURER).append("\"")
            .append(",\"brand\":\"").append(Build.BRAND).append("\"")
            .append(",\"model\":\"").append(Build.MODEL).append("\"")
            .append(",\"androidAudioConfig\":")
            .append(
                JSONObject.quote(
                    androidAudioConfig.toDebugString()
                )
            )
            .append(",\"userAudioRecorder\":").append(
                JSONObject.quote(
                    (userAudioRecorder?.getDebugSnapshot()) ?: "{}"
                )
            )
            .append("}")
        return result.toString()
    }
}
