package app.sound

import androidx.lifecycle.j0_2
import androidx.lifecycle.u_2
import com.quabeno.clarii.utils.ResultCallback2
import org.json.JSONObject

/**
 * 名称：webview 数据缓存
 *
 *
 */
class WebBridgeViewModel : j0_2() {
    var urlSet = false

    /**
     * Until setCallback runs, respond() does nothing.
     */
    private var callback: ResultCallback2<Any>? = null

    val visible: u_2<Boolean> = u_2<Boolean>()
    val loading: u_2<Boolean> = u_2<Boolean>()
    val ready: u_2<Boolean> = u_2<Boolean>()

    val params: MutableMap<String, String> = mutableMapOf()

    val urlSetLive: u_2<Boolean> = u_2<Boolean>()

    val phone: u_2<String> = u_2<String>()

    fun postPhone(number: String) {
        phone.l(number)
    }


    fun hasUrl(): Boolean {
        // True only when a url is stored and not empty.
        return params?.get("url")?.isNotEmpty() == true
    }

    fun respond(code: Int, result: String = "") {
        callback?.let {
            val r = JSONObject()
            r.put("code", code)
            r.put("result", result)
            it.onResult(r)
        }
    }


    fun setCallback(call: ResultCallback2<Any>) {
        callback = call
        // Observers of ready learn that responses can now be delivered.
        ready.l(true)
    }

    fun publishUrlState() {
        // urlSet is a plain field; observers see it only after this call.
        urlSetLive.l(urlSet)
    }

    fun setUrl(schema: String) {
        // Set even for an empty schema, so it can be true while hasUrl() is false.
        urlSet = true
        params?.let { it["url"] = schema }
    }

    companion object
}
