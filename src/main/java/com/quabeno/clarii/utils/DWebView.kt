/*
 * Keeps a namespace-to-object table for calls from the page and a table of result callbacks for
 * calls to the page. Page calls arrive on the JavaScript bridge thread, are matched by reflection
 * and are answered through evaluate, which always runs on the main thread. Native calls wait in
 * pendingCalls between loadUrl and dsinit and are then flushed in order. The DWebView's lock
 * guards callId, returnCallbacks and pendingCalls.
 */
package com.quabeno.clarii.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.wellaria.huolala.offline.webview.widget.EnhOfflineWebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's web view, speaking the DSBridge protocol of the page's dsbridge.js. The page calls
 * `_dsbridge.call("namespace.method", "{\"data\":...,\"_dscbstub\":\"cb\"}")`; the object added
 * under that namespace takes it in its @JavascriptInterface method (msg, handler), and
 * handler.onResult(value) calls the page's callback cb. callHandler calls a handler that the page
 * registered; the page hands its return value back through `_dsb.returnValue`.
 */
class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    EnhOfflineWebView(context, attrs) {
    private val objects = HashMap<String, Any>()
    private val returnCallbacks = HashMap<Int, ResultCallback<*>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callId = 0

    /** Calls made after loadUrl wait here until the new page's bridge reports itself (dsinit). */
    private var pendingCalls: MutableList<String>? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(Bridge(), "_dsbridge")
        addJavascriptObject(BridgeApi(), "_dsb")
    }

    fun addJavascriptObject(obj: Any, namespace: String?) {
        // A null namespace registers under "", which serves page calls whose name has no dot; an
        // object already under that name is replaced.
        objects[namespace ?: ""] = obj
    }

    @Synchronized
    fun <T> callHandler(method: String, args: Array<out Any?>, callback: ResultCallback<T>) {
        returnCallbacks[callId] = callback
        val call = JSONObject().put("method", method).put("callbackId", callId++)
            .put("data", JSONArray(args.asList()).toString())
        val script = "window._handleMessageFromNative($call)"
        // add returns true, so evaluate runs only when nothing is being queued.
        pendingCalls?.add(script) ?: evaluate(script)
    }

    override fun loadUrl(url: String) {
        // Each load starts a new queue, and calls still queued for the earlier page are dropped
        // with the old list.
        synchronized(this) { pendingCalls = ArrayList() }
        super.loadUrl(url)
    }

    private fun evaluate(script: String) = onMain { evaluateJavascript(script, null) }

    private fun onMain(block: () -> Unit) {
        // evaluateJavascript must run on the main thread, while bridge methods are called on
        // another thread.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun call(name: String, argStr: String): String {
            // Example: "asr.start" looks up namespace "asr" and method "start", while "start"
            // alone uses namespace "".
            val target = objects[name.substringBeforeLast('.', "")] ?: return FAILED
            return try {
                // Only public methods taking (Any, CompletionHandler) and marked
                // @JavascriptInterface can be called; anything else gives code -1.
                val method = target.javaClass.getMethod(
                    name.substringAfterLast('.'), Any::class.java, CompletionHandler::class.java)
                if (method.getAnnotation(JavascriptInterface::class.java) == null) return FAILED
                val args = JSONObject(argStr)
                val callback = args.optString("_dscbstub")
                // Without data the method gets JSONObject.NULL. {"code":0} only says the method
                // was invoked; the result comes later through the handler.
                method.invoke(target, args.opt("data") ?: JSONObject.NULL, CompletionHandler<Any?> { value ->
                    if (callback.isNotEmpty()) {
                        val answer = JSONObject().put("data", JSONObject.wrap(value))
                        // The page's callback gets the wrapped value and is deleted after one use.
                        // A call without _dscbstub gets no answer.
                        evaluate("$callback($answer.data);delete window.$callback")
                    }
                })
                "{\"code\":0}"
            } catch (e: Exception) {
                FAILED
            }
        }
    }

    /** The bridge's own namespace, which dsbridge.js calls. */
    private inner class BridgeApi {
        @JavascriptInterface
        fun dsinit(msg: Any, handler: CompletionHandler<Any?>) {
            // pendingCalls is swapped for null under the lock, so later calls go straight out and
            // no queued call runs twice.
            val calls = synchronized(this@DWebView) { pendingCalls.also { pendingCalls = null } }
            calls?.forEach { evaluate(it) }
        }

        /** msg is {id, complete, data}: the return value of the page's handler for callHandler's call id. */
        @JavascriptInterface
        fun returnValue(msg: Any, handler: CompletionHandler<Any?>) {
            val answer = msg as JSONObject
            val id = answer.getInt("id")
            val value = if (answer.isNull("data")) null else answer.get("data")
            onMain {
                @Suppress("UNCHECKED_CAST")
                val callback = synchronized(this@DWebView) {
                    // With complete false the callback stays registered for further values of the
                    // same id.
                    if (answer.optBoolean("complete", true)) returnCallbacks.remove(id) else returnCallbacks[id]
                } as ResultCallback<Any?>?
                // As in the bridge library, a value of another type than the callback takes is dropped.
                runCatching { callback?.onValue(value) }
            }
        }
    }

    companion object {
        private const val FAILED = "{\"code\":-1}"

        fun setWebContentsDebuggingEnabled(enabled: Boolean) = WebView.setWebContentsDebuggingEnabled(enabled)
    }
}
