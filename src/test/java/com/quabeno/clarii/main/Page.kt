/*
 * Lets tests and AppStart act as the web page. RecordingWebView, installed as the WebView shadow,
 * appends every evaluated script to one static list. Page sends calls into the DWebView's
 * _dsbridge interface and parses the recorded scripts back into callback answers and handler
 * calls. Each read first idles the main looper, so scripts the app has posted are recorded before
 * the list is copied; the list is cleared only by callers.
 */
package com.quabeno.clarii.main

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.quabeno.clarii.utils.DWebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Records every script that the app runs in a web view (install with @Config(shadows = [...])). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Kept in arrival order; the default shadow still handles the script afterwards.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Synchronized so that additions and the copy taken in scripts() do not interleave; being
         * static, one list serves every web view in the process.
         */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}

/** Stands in for the page's dsbridge.js: calls the app's bridge objects and reads what the app runs on the page. */
class Page(private val view: DWebView) {
    /**
     * Looked up once; call() invokes this object's call(String, String) by reflection, with access
     * checks turned off.
     */
    private val bridge = shadowOf(view).getJavascriptInterface("_dsbridge")
    private var next = 0

    /** `_dsbridge.call(method, {data, _dscbstub})`; returns the callback's name. */
    fun call(method: String, data: Any? = null): String {
        // Callback names are cb0, cb1 and so on, unique within one Page; the first call's answer
        // arrives as a script starting with cb0(.
        val cb = "cb" + next++
        val args = JSONObject().put("data", data ?: JSONObject.NULL).put("_dscbstub", cb).toString()
        bridge.javaClass.getMethod("call", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, method, args)
        return cb
    }

    /** The page's answer to a handler call of the app. */
    fun returnValue(callbackId: Int, value: Any?) {
        // Sent through the bridge like any call, with id set to the callbackId that handlerCalls
        // reported for the app's handler call, and complete set to true.
        call("_dsb.returnValue", JSONObject().put("id", callbackId).put("complete", true).put("data", value ?: JSONObject.NULL))
    }

    /** The value that the app answered under callback cb, as the page receives it, or null. */
    fun answer(cb: String): Any? = scripts().firstOrNull { it.startsWith("$cb(") }?.let {
        // The text after cbN( is cut at .data);delete window. and parsed as an object whose data
        // field is returned; only the first script for that name counts.
        JSONObject(it.removePrefix("$cb(").substringBefore(".data);delete window.")).opt("data")
    }

    /** The handlers the app called on the page, in order: name, arguments and call id. */
    fun handlerCalls(): List<Triple<String, JSONArray, Int>> =
        scripts().filter { it.startsWith("window._handleMessageFromNative(") }.map {
            // The data field is itself a JSON array encoded as a string, hence the second parse.
            val call = JSONObject(it.removePrefix("window._handleMessageFromNative(").removeSuffix(")"))
            Triple(call.getString("method"), JSONArray(call.getString("data")), call.getInt("callbackId"))
        }

    /**
     * Arguments of the latest call to that handler, or null if it was never called.
     */
    fun handlerArgs(name: String): JSONArray? = handlerCalls().lastOrNull { it.first == name }?.second

    private fun scripts(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.toList() }
    }
}
