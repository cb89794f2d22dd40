/*
 * Checks the firmware upgrade screen end to end. The firmware is served from SharedOss under
 * fw/clarii-2.0.bin, the stick is a temporary folder named by the clarii.usb.root property, and
 * USB host is switched on before each test. start builds the screen with a StorageStatusData
 * carrying the download address, and waitFor drives the main looper while collecting every
 * description text shown. plugInAndGrant attaches a mass-storage device and then broadcasts the
 * permission answer. The cases cover the upgrade-mode request over Bluetooth, a copy with
 * progress, a single copy, a source of unknown size, an empty address, a stick without a file
 * system and a device without USB host.
 */
package com.quabeno.clarii.storage

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.quabeno.clarii.R
import com.quabeno.clarii.bluetooth.midi.Instrument
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.UrlHasher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.SharedOss
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StorageUpgradeActivityTest {
    /**
     * A fresh folder for each test, so the stick's contents never carry over.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * 2 shl 20 is 2,097,152 bytes with a repeating pattern, so a short copy or a wrong offset
     * changes the bytes compared below.
     */
    private val firmware = ByteArray(2 shl 20) { (it * 31).toByte() }
    /**
     * Not created in setUp: tests that need a readable stick call mkdirs, and leaving it absent is
     * the no-file-system case.
     */
    private lateinit var stick: File

    @Before
    fun setUp() {
        SharedOss.put("fw/clarii-2.0.bin", firmware)
        stick = File(tmp.root, "stick")
        // Set as a system property in this process before any screen starts.
        System.setProperty("clarii.usb.root", stick.path)
        // On for every test here; withoutUsbHost turns it off before starting.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    }

    /**
     * The version strings are fixed, and only the download address varies between tests.
     */
    private fun start(url: String) = Robolectric.buildActivity(StorageUpgradeActivity::class.java,
        Intent(app, StorageUpgradeActivity::class.java).putExtra(StorageUpgradeActivity.getExtraKey(),
            StorageUpgradeActivity.StorageStatusData(url, "2.0", "os", "bt", "1.0"))).setup().get()

    private fun StorageUpgradeActivity.view(id: Int) = findViewById<TextView>(id)!!

    private fun StorageUpgradeActivity.text(id: Int) = view(id).text.toString()

    /** Runs the main looper until the condition holds; gives every text the step content showed. */
    private fun StorageUpgradeActivity.waitFor(condition: () -> Boolean): List<String> {
        val shown = ArrayList<String>()
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked before each round, so one that already holds returns an empty
        // list.
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Each round gives 20 ms of looper time and 10 ms of real sleep, for up to 20 s; the
            // description is sampled after every round, so short-lived progress texts are caught.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
            shown += text(R.id.tv_desc)
        }
        return shown
    }

    /**
     * The download has finished once the description asks the user to connect.
     */
    private fun StorageUpgradeActivity.downloaded() = waitFor { text(R.id.tv_desc) == getString(R.string.mii_wait_connect_tx) }

    /**
     * The screen has finished once the button shows the done label.
     */
    private fun StorageUpgradeActivity.done() = waitFor { text(R.id.btn_upgrade) == getString(R.string.mii_done_btn_tx) }

    /** Plugs the instrument in as a USB stick (vendor 0x34BE, mass storage); the user grants access. */
    private fun plugInAndGrant() {
        val config = UsbConfiguration(1, "c", 0, 0).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "ms", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)))
        }
        // Serial reader used by the built device; it always answers SN1.
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN1" }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x34BE, 0x3, 0, 0, 0, "Quabeno", "Clarii", "1.0",
            arrayOf(config), "SN1", false, false, false, false, false).build(serial)
        // Registered in the shadow manager with permission already true, then announced by
        // broadcast as a plug-in would be.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // the system's answer to the permission request
        app.sendBroadcast(Intent("com.quabeno.clarii.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    @Test
    fun downloadsFirmwareAndAsksTheInstrumentForItsUpgradeMode() {
        val instrument = Instrument()
        val client = MidiDeviceClient().also { MidiDeviceClient.instance = it }
        shadowOf(instrument.adapter.bluetoothLeScanner).addScanResult(instrument.scanResult(-60))
        client.startScanBleDevice()
        Instrument.waitUntil { client.getAllDevices().isNotEmpty() }
        client.connectByAddress(instrument.address)
        // Only the first GATT session is answered before the screen starts and downloads.
        instrument.connect(instrument.gatts[0])

        start("fw/clarii-2.0.bin").downloaded()
        // Every write to the MIDI characteristic, as hex; one of them must contain 013501.
        val sent = instrument.writesTo(DeviceConstant.UUID_MIDIIO_CHAR).map { HexUtils.bytesToHex(it) }
        assertTrue(sent.toString(), sent.any { it.contains("013501") })
    }

    @Test
    fun grantedStickGetsTheFileWithProgressThenDone() {
        stick.mkdirs()
        val activity = start("fw/clarii-2.0.bin")
        activity.downloaded()
        plugInAndGrant()
        val shown = activity.done()

        // At least one sampled description shows progress from 1% to 99%, so progress was reported
        // during the copy; 100% alone would not match.
        assertTrue(shown.toString(), shown.any { Regex("Transferred: [1-9][0-9]?%").containsMatchIn(it) })
        // Exactly one file is on the stick, byte for byte the firmware.
        assertArrayEquals(firmware, stick.listFiles()!!.single().readBytes())
        activity.view(R.id.btn_upgrade).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantAfterTheDownloadAsksForOneCopy() {
        stick.mkdirs()
        val activity = start("fw/clarii-2.0.bin")
        activity.downloaded()
        plugInAndGrant()
        activity.done()
        // the downloaded file is copied once, not asked for again under its download address
        assertEquals(1, ShadowLog.getLogsForTag("UsbDeviceManager").count { it.msg == "copyFileToMassStorageDevice: 开始执行" })
    }

    @Test
    fun sourceThatCannotTellItsSizeIsCopiedToo() {
        stick.mkdirs()
        val activity = start("fw/clarii-2.0.bin")
        activity.downloaded()
        // some providers' streams answer 0 to available(); this copy lasts past the first progress report
        val local = Uri.fromFile(File(FileStorage.getSoundFontPath(UrlHasher.hashKey("fw/clarii-2.0.bin"))))
        // The content resolver returns this stream for that Uri: the same bytes, but reporting 0
        // available.
        shadowOf(app.contentResolver).registerInputStream(local, object : ByteArrayInputStream(firmware) { override fun available() = 0 })
        plugInAndGrant()
        activity.done()
        assertArrayEquals(firmware, stick.listFiles()!!.single().readBytes())
    }

    @Test
    fun emptyDownloadAddressShowsItsErrorCode() {
        val activity = start("")
        activity.view(R.id.btn_upgrade).performClick()
        // An empty address fails on the button press, and this code is shown.
        assertEquals("Error: 10811", activity.text(R.id.tv_error))
    }

    @Test
    fun stickWithoutFileSystemShowsRetryThatCopiesOnceItIsReadable() {
        val activity = start("fw/clarii-2.0.bin")
        activity.downloaded()
        plugInAndGrant()
        // The stick folder does not exist yet, so the copy fails and the button offers a
        // retransfer, with error 10801 shown.
        activity.waitFor { activity.text(R.id.btn_upgrade) == activity.getString(R.string.mii_retransfer_content_btn_tx) }
        assertEquals(activity.getString(R.string.mii_transfer_failed_content_tx, "10801"), activity.text(R.id.tv_error))
        assertTrue(activity.view(R.id.btn_upgrade).isEnabled)

        // Creating the folder now lets the retry succeed on the same screen.
        stick.mkdirs()
        activity.view(R.id.btn_upgrade).performClick()
        activity.done()
        assertArrayEquals(firmware, stick.listFiles()!!.single().readBytes())
    }

    @Test
    fun withoutUsbHostTheDialogClosesTheScreen() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
        val activity = start("fw/clarii-2.0.bin")
        // The dialog appears on start, without any user action.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Its top button closes the screen.
        dialog.findViewById<TextView>(R.id.btn_top)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
