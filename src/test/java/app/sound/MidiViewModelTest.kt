/*
 * Drives MidiViewModel against the Instrument test double through Robolectric's Bluetooth shadows.
 * setUp routes RxJava's computation scheduler to a TestScheduler, so the model's timers move only
 * when time is advanced. It then binds a DWebView, whose last evaluated JavaScript is read back,
 * and scans until the client lists the device. connect() opens both GATT connections and waits for
 * the battery level and three subscriptions. The tests cover the periodic device list and
 * reconnecting, device info and the stored serial number, the MIDI rules for the page, teardown on
 * clear, and the reply to an install status report.
 */
package app.sound

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.Instrument
import com.quabeno.clarii.bluetooth.midi.Instrument.Companion.waitUntil
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceStatus
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.database.ClariiDatabase
import com.quabeno.clarii.main.jsapi.MIDIApi
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.SystemExclusiveData
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class MidiViewModelTest {
    /**
     * The virtual clock for every Rx computation timer; nothing on it fires until advanceTimeBy is
     * called.
     */
    private val time = TestScheduler()
    private lateinit var instrument: Instrument
    private lateinit var client: MidiDeviceClient
    private lateinit var model: MidiViewModel
    private lateinit var page: DWebView
    /**
     * The callbackId of the page call that page() saw last; -1 before any call.
     */
    private var lastCall = -1

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { time }
        // Main-thread work runs inline on the calling thread, so its effects are visible when the
        // call returns.
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // No last address, so the periodic check has nothing to reconnect until a test sets one.
        AppPreferences.lastConnectAddress = ""
        instrument = Instrument()
        client = MidiDeviceClient()
        // Installed as the shared client before the model is created.
        MidiDeviceClient.instance = client
        model = MidiViewModel()
        page = DWebView(ClariiApplication.context)
        model.bindWebView(page)
        // The shadow scanner reports exactly one result, for the instrument.
        shadowOf(instrument.adapter.bluetoothLeScanner).addScanResult(instrument.scanResult(-60))
        model.startScan()
        // Advances virtual time so the scan's timed steps can run; the device list still fills in
        // on other threads, so it is polled.
        time.advanceTimeBy(2, SECONDS)
        waitUntil { client.getAllDevices().isNotEmpty() }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    private fun connect() {
        client.connectByAddress(instrument.address)
        instrument.connect(instrument.gatts[0])
        // The first connection leads the client to open a second GATT, which must be connected as
        // well.
        waitUntil { instrument.gatts.size == 2 }
        instrument.connect(instrument.gatts[1])
        waitUntil { model.deviceInfoUpdated().value?.get("batteryLevel") == 80 && instrument.subscribed.size == 3 }
    }

    /** How many calls the page got since the last look, and the MIDI hex of the last one. */
    private fun page(): Pair<Int, String> {
        // Takes the JSON argument between the first "(" and the last ")" of the evaluated
        // JavaScript call.
        val call = JSONObject(shadowOf(page).lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")"))
        // callbackId rises by one per call, so the difference counts calls; for example, ids 4
        // then 6 give 2.
        val count = call.getInt("callbackId") - lastCall
        lastCall = call.getInt("callbackId")
        assertEquals("onReceiveMIDIMsg", call.getString("method"))
        return count to JSONArray(call.getString("data")).getString(0)
    }

    /**
     * Frames SysEx as a BLE-MIDI packet: two 0x80 bytes, the body without its F7, then 0x80 and
     * F7, with bytes widened to 0..255. For example, F0 01 F7 becomes 80 80 F0 01 80 F7.
     */
    private fun sysExPacket(sysEx: ByteArray) =
        (listOf(0x80, 0x80) + sysEx.dropLast(1).map { it.toInt() and 0xFF } + listOf(0x80, 0xF7)).toIntArray()

    @Test
    fun deviceListIsPublishedEveryFiveSecondsAndTheLastDeviceReconnects() {
        // Two seconds in setUp plus three here make five, the first publish of the list.
        time.advanceTimeBy(3, SECONDS)
        Instrument.idle(0)
        @Suppress("UNCHECKED_CAST")
        val list = model.midiDeviceFound().value!!["deviceList"] as List<Map<String, Any?>>
        assertEquals(mapOf("type" to "mini", "name" to "Clarii", "uuid" to instrument.address, "snCode" to null,
            "color" to "black", "family" to "01"), list.single())
        // No last address is stored, so nothing was connected.
        assertTrue(instrument.gatts.isEmpty())

        AppPreferences.lastConnectAddress = instrument.address
        // At the next five-second tick the stored address matches, so a connection starts: LOADING
        // with one GATT.
        time.advanceTimeBy(5, SECONDS)
        assertEquals(MidiDeviceStatus.LOADING, client.getDeviceByAddress(instrument.address)!!.connection)
        assertEquals(1, instrument.gatts.size)
    }

    @Test
    fun connectingReportsTheDeviceToThePageAndItsRowAnswersTheLastDeviceInfo() {
        connect()
        val info = model.deviceInfoUpdated().value!!
        assertEquals(listOf("mini", "black", "1.0.7", "5.2", "1.3.0", 80),
            listOf("type", "color", "osVersion", "blueToothVersion", "releaseVersion", "batteryLevel").map { info[it] })
        assertEquals(instrument.address, AppPreferences.lastConnectAddress)
        waitUntil { model.deviceConnected().value != null }
        // A result of 0 is what a successful connection reports.
        assertEquals(0, model.deviceConnected().value!!["result"])

        val dao = ClariiDatabase.getInstance().getDeviceDao()
        // The serial number reaches the database asynchronously, so the DAO is polled on the IO
        // dispatcher.
        waitUntil { runBlocking(Dispatchers.IO) { dao.getDeviceByAddress(instrument.address) }?.snCode == "SN12345" }
        val answer = LinkedBlockingQueue<Any>()
        // The JS API answers through its callback, possibly on another thread, so the queue waits
        // up to ten seconds.
        MIDIApi(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()).getLastConnectedDeviceInfo(JSONObject()) { answer.add(it) }
        assertEquals("""{"type":"mini","name":"Clarii","uuid":"${instrument.address}","snCode":"SN12345","color":"black","family":"01"}""",
            answer.poll(10, SECONDS).toString())
    }

    @Test
    fun midiFromTheInstrumentReachesThePageAsHexUnderItsRules() {
        connect()
        val midi = DeviceConstant.UUID_MIDIIO_CHAR
        // each message comes over both connections: notes reach the page twice, the rest once
        instrument.notify(midi, 0x80, 0x80, 0x90, 0x3C, 0x40)
        assertEquals(2 to "903C40", page())
        instrument.notify(midi, 0x80, 0x80, 0xB0, 0x07, 0x64)
        assertEquals(1 to "B00764", page())
        instrument.notify(midi, 0x80, 0x80, 0xB0, 0x07, 0x65)
        assertEquals(0, page().first) // CC 7 again within 100 ms
        instrument.notify(midi, 0x80, 0x80, 0xB0, 0x02, 0x10)
        // A different controller, so it is not held back by CC 7's window.
        assertEquals(1 to "B00210", page())
        instrument.notify(midi, 0x80, 0x80, 0xB0, 0x02, 0x70)
        assertEquals(1 to "B00270", page()) // CC 2 jumped by more than 50
        instrument.notify(midi, 0x80, 0x80, 0xC0, 0x05)
        // The second program change follows at once.
        instrument.notify(midi, 0x80, 0x80, 0xC0, 0x06)
        assertEquals(1 to "C005", page()) // a program change within 500 ms is dropped
        val sysEx = SystemExclusiveData.buildPacket("02", "0135", "01")!!
        instrument.notify(midi, *sysExPacket(sysEx))
        // SysEx passes whole, as the hex of the built packet.
        assertEquals(1 to HexUtils.bytesToHex(sysEx), page())
    }

    @Test
    fun aClearedModelStopsItsTimersAndNoLongerPassesMidiOn() {
        connect()
        // Empties lastEvaluatedJavascript, so any later call to the page would show.
        page.evaluateJavascript("", null)
        // Clearing the store calls the model's onCleared.
        ViewModelStore().apply { put("midi", model) }.clear()
        // Twenty virtual seconds span several five-second ticks; none of them publishes a list.
        time.advanceTimeBy(20, SECONDS)
        Instrument.idle(0)
        assertEquals(null, model.midiDeviceFound().value)
        instrument.notify(DeviceConstant.UUID_MIDIIO_CHAR, 0x80, 0x80, 0x90, 0x3C, 0x40)
        Instrument.idle(100)
        assertEquals("", shadowOf(page).lastEvaluatedJavascript)
    }

    @Test
    fun installStatusReportIsAnsweredWith0226() {
        connect()
        // An install status report whose body is 01 followed by the hex of "abc".
        val report = SystemExclusiveData.buildPacket("02", "0126", "01" + HexUtils.stringToHex("abc"))!!
        instrument.notify(DeviceConstant.UUID_MIDIIO_CHAR, *sysExPacket(report))
        val reply = HexUtils.bytesToHex(SystemExclusiveData.buildPacket("02", "0226", "01" + HexUtils.stringToHex("abc")))
        val written = instrument.writesTo(DeviceConstant.UUID_MIDIIO_CHAR).last()
        // Drops the written frame's two header bytes and its trailing 0x80 F7, then appends F7 so
        // it matches the built reply.
        assertEquals(reply, HexUtils.bytesToHex(written.drop(2).dropLast(2).toByteArray()) + "F7")
    }
}
