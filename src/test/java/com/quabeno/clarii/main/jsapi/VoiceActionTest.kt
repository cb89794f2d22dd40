/*
 * Drives the voice and action bridge objects through a bare DWebView in a plain activity. pageCall
 * registers an object under UniversalAction and invokes it through _dsbridge with the data voice,
 * and lastPageCall parses the last evaluated script back into a handler name and its first
 * argument. record starts a recording, waits 200 ms, then ends it with stop or cancel. The tests
 * cover the text report on three engine classes, the start error when the files folder is
 * unusable, and executeAction against a simulated Bluetooth instrument.
 */
package com.quabeno.clarii.main.jsapi

import android.app.Activity
import com.quabeno.clarii.bluetooth.midi.Instrument
import com.quabeno.clarii.bluetooth.midi.Instrument.Companion.waitUntil
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceStatusListener
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.HexUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.SharedApi

/** UniversalAction as the page reaches it through the web view; the engines' token comes from the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceActionTest {
    /**
     * Read when the test instance is built, before any engine is created; the value itself is not
     * used below.
     */
    private val server = SharedApi.server

    /**
     * A plain activity only hosts the web view; no page is loaded, because the test plays the
     * page.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = DWebView(activity).also { activity.setContentView(it) }

    /** What the page's dsbridge.js does for UniversalAction.method(msg). */
    private fun pageCall(api: Any, method: String) {
        // Registered again on every call, so the object under UniversalAction is always the one
        // passed in this time.
        view.addJavascriptObject(api, "UniversalAction")
        val bridge = shadowOf(view).getJavascriptInterface("_dsbridge")
        bridge.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(bridge, "UniversalAction.$method", """{"data":"voice"}""")
    }

    /** The page handler that the last script called, and its argument. */
    private fun lastPageCall(): Pair<String, JSONObject>? {
        // Only the last script counts, and the result is null if the app ran none; a script that
        // is not a handler call fails the JSON parse.
        val script = shadowOf(view).lastEvaluatedJavascript ?: return null
        val call = JSONObject(script.removePrefix("window._handleMessageFromNative(").removeSuffix(")"))
        return call.getString("method") to JSONArray(call.getString("data")).getJSONObject(0)
    }

    private fun record(api: Any, end: String): Pair<String, JSONObject>? {
        pageCall(api, "startAiRecord")
        // A real 200 ms pause between the start call and the end call.
        Thread.sleep(200)
        pageCall(api, end)
        return lastPageCall()
    }

    @Test
    fun startThenStopReportsTheTextOnEachEngine() {
        // The same sequence runs against each engine, and the assertion message names the class
        // that failed.
        for (api in listOf(AliAiFunAsrActionApi(view), AliAiActionApi(view), AiActionApi(view))) {
            val (method, data) = record(api, "stopAiRecord")!!
            assertEquals(api.javaClass.simpleName, "reportConvertTxt", method)
            assertEquals(1, data.getInt("code"))
        }
    }

    @Test
    fun cancelReportsNoText() {
        // After cancel, the last handler call, if there is one, must not be a text report.
        assertFalse(record(AliAiFunAsrActionApi(view), "cancelAiRecord")?.first == "reportConvertTxt")
    }

    @Test
    fun startWhenTheEngineCannotInitialiseReportsError100800() {
        // the engine keeps its debug files in a folder under the app's files, which cannot be made
        RuntimeEnvironment.getApplication().filesDir.apply { deleteRecursively(); writeText("") }
        // With the files folder replaced by an empty file, start fails at once, so the last script
        // is the error handler with code 100800.
        pageCall(AliAiFunAsrActionApi(view), "startAiRecord")
        val (method, data) = lastPageCall()!!
        assertEquals("convertVoiceError", method)
        assertEquals(100800, data.getInt("code"))
    }

    @Test
    fun executeActionWritesTheMidiMessageToTheConnectedInstrument() {
        val instrument = Instrument()
        // Installed as the shared instance, so the bridge object's MIDI send goes through this
        // client.
        val client = MidiDeviceClient().also { MidiDeviceClient.instance = it }
        var serial: String? = null
        client.addDeviceStatusListener(object : OnDeviceStatusListener {
            // Set when the client reports a device together with its serial number; the test waits
            // for that before sending.
            override fun onDeviceChange(device: DeviceData?) { serial = device?.serialNo }
            override fun onMidiInputDeviceAttached(device: DeviceData?) {}
            override fun onMidiInputDeviceDetached(device: DeviceData?) {}
        })
        shadowOf(instrument.adapter.bluetoothLeScanner).addScanResult(instrument.scanResult(-60))
        client.startScanBleDevice()
        waitUntil { client.getAllDevices().isNotEmpty() }
        client.connectByAddress(instrument.address)
        // The connection takes two GATT sessions: the instrument answers the first, the client
        // then opens a second, and that one is answered too.
        instrument.connect(instrument.gatts[0])
        waitUntil { instrument.gatts.size == 2 }
        instrument.connect(instrument.gatts[1])
        waitUntil { serial != null }

        // Added as a plain JavaScript interface rather than through the bridge, so executeAction
        // can be called directly with a callback id.
        view.addJavascriptInterface(AliAiFunAsrActionApi(view), "UniversalAction")
        val page = shadowOf(view).getJavascriptInterface("UniversalAction") as AliAiFunAsrActionApi
        page.executeAction("midi", """{"msg":"903C40"}""", "cb1")
        Instrument.idle(100)
        // The last three bytes written to the MIDI characteristic must be the message; any bytes
        // before them are not checked.
        assertEquals("903C40", HexUtils.bytesToHex(instrument.writesTo(DeviceConstant.UUID_MIDIIO_CHAR).last().takeLast(3).toByteArray()))
        // the data is sendMidiMsg's answer: the message was sent
        assertEquals("window.onActionSuccess('cb1', 'true')", shadowOf(view).lastEvaluatedJavascript)
        // Text that is not JSON ends in the error callback for cb2, with the app's failure text.
        page.executeAction("midi", "not json", "cb2")
        Instrument.idle(100)
        assertEquals("window.onActionError('cb2', '操作失败')", shadowOf(view).lastEvaluatedJavascript)
    }
}
