package app.sound

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.quabeno.clarii.utils.CompletionHandler
import org.json.JSONObject

/**
 * 名称：webview 数据缓存
 *
 *
 */
class WebBridgeViewModel : ViewModel() {
    var urlSet = false

    /**
     * Until setCallback runs, respond() does nothing.
     */
    private var callback: CompletionHandler<Any>? = null

    val visible: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val loading: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val ready: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val params: MutableMap<String, String> = mutableMapOf()

    val urlSetLive: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val phone: MutableLiveData<String> = MutableLiveData<String>()

    fun postPhone(number: String) {
        phone.postValue(number)
    }


    fun hasUrl(): Boolean {
        // True only when a url is stored and not empty.
        return params["url"]?.isNotEmpty() == true
    }

    fun respond(code: Int, result: String = "") {
        callback?.let {
            val r = JSONObject()
            r.put("code", code)
            r.put("result", result)
            it.onResult(r)
        }
    }


    fun setCallback(call: CompletionHandler<Any>) {
        callback = call
        // Observers of ready learn that responses can now be delivered.
        ready.postValue(true)
    }

    fun publishUrlState() {
        // urlSet is a plain field; observers see it only after this call.
        urlSetLive.postValue(urlSet)
    }

    fun setUrl(schema: String) {
        // Set even for an empty schema, so it can be true while hasUrl() is false.
        urlSet = true
        params["url"] = schema
    }

    fun setSchemeUrl(url: String) = setUrl(url)

    fun hasSchemeUrl() = hasUrl()

    fun getSchemeUrl() = params["url"]

    /** Posted when the page asks for the scheme URL state (triggerUrlStateUpdate). */
    fun webReady(): LiveData<Boolean> = urlSetLive

    fun triggerUrlStateUpdate() = publishUrlState()

    /** The page asks to scan a redeem code; the answer goes to handler through sendScanResult. */
    fun startRedeemScan(handler: CompletionHandler<Any>) = setCallback(handler)

    fun scanEvent(): LiveData<Boolean> = ready

    fun sendScanResult(code: Int, result: String = "") = respond(code, result)

    fun openSettingsEvent(): LiveData<Boolean> = loading

    /** Posted when the page asks to switch Bluetooth on or to grant its permission. */
    fun openBluetoothEvent(): LiveData<Boolean> = visible

    /** The phone numbers the page asks to call (makePhoneCall). */
    fun openUrlEvent(): LiveData<String> = phone

    companion object
}
