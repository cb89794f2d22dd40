/*
 * Logs, under the jsbridge tag, the integer returned by a JavaScript handler called from the
 * WebView.
 */
package app.sound

import android.util.Log

import com.quabeno.clarii.utils.ResultCallback

class JsCallResultLogger : ResultCallback<Int?> {
    override fun onValue(value: Int?) {
        Log.d("jsbridge", "call succeed,return value is " + value)
    }
}
