/*
 * Runs sound installs, firmware updates and an app upgrade end to end against the Instrument
 * double. Files are served through SharedOss, and installs are driven through
 * InstallSoundViewModel and FirmwareApi. setUp scans as in the MIDI tests and then starts
 * observing the sound status and OTA LiveData. Clearing both lists after registration drops the
 * value that LiveData replays to new observers. Each test scripts the instrument's replies and
 * notifications in the order the transfer expects, then checks the bytes written to each
 * characteristic and the status sequence the page would see. tearDown resets BleUtils' static
 * timeout and delegate, so state from one install cannot carry into the next test.
 */
package app.sound

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import com.quabeno.clarii.bluetooth.midi.Instrument
import com.quabeno.clarii.bluetooth.midi.Instrument.Companion.waitUntil
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.util.BleUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.main.jsapi.FirmwareApi
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.HexUtils
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.SharedOss
import viewmodel.FirmwareEvents
import viewmodel.SoundInstallEvents
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS

/** Sound installs and firmware updates sent to the instrument that Robolectric's GATT shadow plays. */
@RunWith(RobolectricTestRunner::class)
class SoundAndFirmwareInstallTest {
    private val time = TestScheduler()
    private lateinit var instrument: Instrument
    private lateinit var client: MidiDeviceClient
    private lateinit var model: MidiViewModel
    private val installer = InstallSoundViewModel()
    /** (state, stage, progress) of every sound status the page is told. */
    private val statuses = CopyOnWriteArrayList<List<Any>>()
    /**
     * Every OTA map posted while observed; the firmware test clears it each round.
     */
    private val ota = CopyOnWriteArrayList<Map<String, Any>>()
    private val statusObserver = Observer<SoundStatus> { statuses += listOf(it.status, it.installStatus, it.progress) }
    private val otaObserver = Observer<Map<String, Any>> { ota += it }

    @Before
    fun setUp() {
        // First access initialises the SharedOss object before any test stores files in it.
        SharedOss.server
        RxJavaPlugins.setComputationSchedulerHandler { time }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        AppPreferences.lastConnectAddress = ""
        instrument = Instrument().apply { updates = true }
        client = MidiDeviceClient()
        MidiDeviceClient.instance = client
        model = MidiViewModel()
        shadowOf(instrument.adapter.bluetoothLeScanner).addScanResult(instrument.scanResult(-60))
        model.startScan()
        time.advanceTimeBy(2, SECONDS)
        waitUntil { client.getAllDevices().isNotEmpty() }
        SoundInstallEvents.progress().observeForever(statusObserver)
        FirmwareEvents.otaProgress().observeForever(otaObserver)
        statuses.clear()
        // observeForever delivers the current value at once, so this clear leaves only this test's
        // events.
        ota.clear()
    }

    @After
    fun tearDown() {
        SoundInstallEvents.progress().removeObserver(statusObserver)
        FirmwareEvents.otaProgress().removeObserver(otaObserver)
        BleUtils.stopTimeout()
        // BleUtils is static, so an install left unfinished would otherwise leak into the next
        // test.
        BleUtils.installDelegate = null
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    private fun connect() {
        client.connectByAddress(instrument.address)
        instrument.connect(instrument.gatts[0])
        waitUntil { instrument.gatts.size == 2 }
        instrument.connect(instrument.gatts[1])
        // MIDI on both connections; battery, sound message, control and YMODEM on the reading one
        waitUntil { model.deviceInfoUpdated().value?.get("batteryLevel") == 80 && instrument.subscribed.size == 6 }
    }

    /**
     * Polls until at least count writes have reached the characteristic and returns all of them,
     * which may be more than count.
     */
    private fun awaitWrites(to: UUID, count: Int): List<ByteArray> {
        waitUntil { instrument.writesTo("$to").size >= count }
        return instrument.writesTo("$to")
    }

    private fun hex(bytes: ByteArray) = HexUtils.bytesToHex(bytes)

    /** A SysEx reply of the instrument (type 02) on the sound message characteristic. */
    private fun reply(code: String, body: String) = instrument.notify("${DeviceConstant.SOUND_MESSAGE_UUID}",
        *HexUtils.hexToBytes("F000215900010002$code${body}F7")!!.map { it.toInt() and 0xFF }.toIntArray())

    /**
     * Builds the page message that handleWebMessage expects: code, name and download URL, with
     * update set to false.
     */
    private fun install(code: String, url: String) =
        installer.handleWebMessage(JSONObject("""{"sound":{"code":"$code","name":"Flute","downurl":"$url"},"update":false}"""))

    @Test
    fun soundIsDownloadedWrittenInPacketsAndAcknowledgedToSuccess() {
        // Varied bytes, so a misordered or shifted packet fails the comparison.
        val sound = ByteArray(5000) { (it * 31).toByte() }
        SharedOss.put("sounds/s1.sf2", sound)
        connect()
        install("S1", "sounds/s1.sf2")
        // start request: code "S1", new sound (01), 5000 bytes as base-128 digits 27 08
        assertTrue(hex(awaitWrites(DeviceConstant.SOUND_MESSAGE_UUID, 1)[0]).startsWith("F0002159000100" + "02011E020102" + "5331" + "2708"))
        // lengths 2 1 (type 1) 2 3 1: code S1, holds 0 bytes, size 5000, ample space, CRC of nothing
        reply("021E", "020101020301" + "5331" + "00" + "2708" + "7F7F7F" + "00")
        // The second message's code sits at hex characters 16 to 19, right after the eight-byte
        // header; 011D here.
        assertEquals("011D", hex(awaitWrites(DeviceConstant.SOUND_MESSAGE_UUID, 2)[1]).substring(16, 20))
        reply("021D", "0001")
        // The control sequence opens with 00, which the instrument must echo before the data goes
        // out.
        assertEquals("00", hex(awaitWrites(DeviceConstant.SOUND_CONTROL_UUID, 1)[0]))
        instrument.notify("${DeviceConstant.SOUND_CONTROL_UUID}", 0x00)
        // After the echo the app writes 03 and sends all the data.
        assertEquals("03", hex(awaitWrites(DeviceConstant.SOUND_CONTROL_UUID, 2)[1]))
        // the device's answer to control 3 is still awaited: its timeout runs
        assertTrue(BleUtils.timeOutFlag)
        val packets = instrument.writesTo("${DeviceConstant.SOUND_DATA_UUID}")
        // 9 × 509 = 4581, leaving 419 sound bytes, yet the last packet is 420: one pad byte.
        assertEquals(listOf(509, 509, 509, 509, 509, 509, 509, 509, 509, 420), packets.map { it.size })
        val sent = packets.reduce { a, b -> a + b }
        assertArrayEquals(sound, sent.copyOf(5000))
        // The bytes past 5000 are all 0xFF padding.
        assertTrue(sent.drop(5000).all { it == 0xFF.toByte() })
        // The instrument answers control 03, which completes the install with state 1.
        instrument.notify("${DeviceConstant.SOUND_CONTROL_UUID}", 0x03)
        waitUntil { statuses.last()[0] == 1 }

        // the download makes the first 30%, the transfer (stage 2) up to 95, then the finishing stage 3
        assertEquals(listOf(2, 3), statuses.map { it[1] }.distinct().takeLast(2))
        val progress = statuses.map { it[2] as Float }
        // Progress never drops between statuses.
        assertEquals(progress.sorted(), progress)
        assertTrue(progress.first() < 31f && progress.any { it in 31f..95f })
        val page = SoundInstallEvents.progress().value!!
        // The code, success state 1 and type 1 of the final status.
        assertEquals(listOf("S1", 1, 1), listOf(page.code, page.status, page.type))
        assertTrue(page.progress > 90f)
        // Success clears the client's updating flag.
        assertEquals(false, client.isUpdating)
    }

    @Test
    fun soundDataThatTheConnectionKeepsRefusingFailsTheInstall() {
        SharedOss.put("sounds/s4.sf2", ByteArray(2000))
        connect()
        install("S4", "sounds/s4.sf2")
        awaitWrites(DeviceConstant.SOUND_MESSAGE_UUID, 1)
        reply("021E", "020101020301" + "5334" + "00" + "0F50" + "7F7F7F" + "00")
        awaitWrites(DeviceConstant.SOUND_MESSAGE_UUID, 2)
        reply("021D", "0001")
        awaitWrites(DeviceConstant.SOUND_CONTROL_UUID, 1)
        // From here on, every characteristic write on the second connection fails.
        shadowOf(instrument.gatts[1]).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        instrument.notify("${DeviceConstant.SOUND_CONTROL_UUID}", 0x00)
        // The repeated refusals end the install in state 2.
        waitUntil { statuses.lastOrNull()?.get(0) == 2 }
        // Failure drops the delegate and clears the updating flag, so a new install can start.
        assertEquals(null, BleUtils.installDelegate)
        assertEquals(false, client.isUpdating)
    }

    @Test
    fun failedDownloadReportsStateTwoWithItsCode() {
        // Nothing is stored at this path, so the download fails before any Bluetooth traffic, with
        // errMsg 10006.
        install("S2", "sounds/never-stored.sf2")
        waitUntil { statuses.lastOrNull()?.get(0) == 2 }
        val page = SoundInstallEvents.progress().value!!
        assertEquals(listOf("S2", 2, "10006"), listOf(page.code, page.status, page.errMsg))
    }

    @Test
    fun disconnectDuringInstallReportsTheFailure() {
        SharedOss.put("sounds/s3.sf2", ByteArray(3000))
        connect()
        install("S3", "sounds/s3.sf2")
        awaitWrites(DeviceConstant.SOUND_MESSAGE_UUID, 1)
        // Disconnects right after the start request has gone out.
        shadowOf(instrument.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        waitUntil { statuses.last()[0] == 2 }
        val page = SoundInstallEvents.progress().value!!
        // the install had left the download stage: a transfer failure
        assertEquals(listOf(2, 2, "10101"), listOf(page.status, page.installStatus, page.errMsg))
        // As with refused writes, a failure detaches the delegate and clears the updating flag.
        assertEquals(null, BleUtils.installDelegate)
        assertEquals(false, client.isUpdating)
    }

    @Test
    fun firmwareGoesThroughTheOtaCharacteristicsToCompletionAndAForcedUpdateTheSameWay() {
        val firmware = ByteArray(3000) { (it % 251).toByte() }
        SharedOss.put("fw/clarii.bin", firmware)
        connect()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val page = JSONObject("""{"downloadUrl":"fw/clarii.bin"}""")
        // Runs the normal and the forced update in turn, both expected to behave the same.
        for ((round, update) in listOf<(JSONObject) -> Unit>(
            { FirmwareApi(activity).versionUpdate(it) {} }, { FirmwareApi(activity).OTAForceUpdate(it) {} }).withIndex()) {
            ota.clear()
            update(page)
            waitUntil { ota.lastOrNull()?.get("status") == 1 }
            // The screen stays on while the update runs.
            assertEquals(true, FirmwareEvents.keepScreenOn().value)
            // Control writes accumulate over the rounds: 0 3 after the first, 0 3 0 3 after the
            // second.
            assertEquals(List(round + 1) { listOf(0, 3) }.flatten(), instrument.writesTo("${DeviceConstant.OTA_CONTROL_UUID}").map { it[0].toInt() })
            // The last six writes are this round's: 5 × 509 = 2545, and the 455 bytes left go in a
            // packet of 456.
            val packets = instrument.writesTo("${DeviceConstant.OTA_DATA_UUID}").takeLast(6)
            assertEquals(listOf(509, 509, 509, 509, 509, 456), packets.map { it.size })
            // copyOf drops the pad byte before the comparison.
            assertArrayEquals(firmware, packets.reduce { a, b -> a + b }.copyOf(3000))
            // download (installStatus 1) then transfer (2), each rising, then done at 100
            assertEquals(listOf(1, 2), ota.map { it["installStatus"] }.distinct())
            val transfer = ota.filter { it["installStatus"] == 2 }.map { it["progress"] as Int }
            assertEquals(transfer.sorted(), transfer)
            // The final event: success, transfer stage, 100.
            assertEquals(mapOf("status" to 1, "installStatus" to 2, "progress" to 100), ota.last())
        }
    }

    @Test
    fun appUpgradeDownloadsThePackageAndOpensTheInstaller() {
        val apk = ByteArray(4000) { it.toByte() }
        // Port 0 takes any free port; the URL reads the one actually bound.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves the same bytes for every path, with their exact length.
        http.createContext("/") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.write(apk); ex.close() }
        http.start()
        try {
            val upgrade = StorageViewModel()
            upgrade.upgradeLiveData.value = true
            upgrade.startDownload("http://127.0.0.1:${http.address.port}/app/clarii-2.0.apk")
            // Loading turns false once the download has finished.
            waitUntil { upgrade.loading().value == false }
        } finally {
            // Stopped in finally, so a failed wait does not leave the port bound.
            http.stop(0)
        }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The package is handed over through the FileProvider URI, not a file URL.
        assertEquals("content://com.quabeno.clarii.fileprovider/apk/clarii-2.0.apk", intent.data.toString())
        // The downloaded bytes are kept under apk/ with the URL's file name.
        assertArrayEquals(apk, File(FileStorage.resolvePath("apk/clarii-2.0.apk")).readBytes())
    }
}
