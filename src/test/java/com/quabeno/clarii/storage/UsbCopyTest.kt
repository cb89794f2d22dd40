package com.quabeno.clarii.storage

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import com.quabeno.clarii.utils.UsbStorageUtils
import com.quabeno.clarii.utils.UsbStorageUtils.UsbErrorCode
import com.quabeno.clarii.utils.UsbStorageUtils.UsbMassStorageData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A USB stick in Robolectric's UsbManager: vendor 0x34BE, one mass-storage interface. */
fun attachStick(context: Context, granted: Boolean): UsbDevice {
    val config = UsbConfiguration(1, "c", 0, 0).apply {
        setInterfaces(arrayOf(UsbInterface(0, 0, "ms", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)))
    }
    val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN1" }
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x34BE, 0x3, 0, 0, 0, "Quabeno", "Clarii", "1.0",
        arrayOf(config), "SN1", false, false, false, false, false).build(serial)
    shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, granted)
    return device
}

@RunWith(RobolectricTestRunner::class)
class UsbCopyTest {
    @get:Rule val tmp = TemporaryFolder()

    private class Events : UsbStorageUtils.UsbStorageCallback {
        val log = ArrayList<String>()
        var devices: List<UsbMassStorageData> = emptyList()
        override fun onDeviceAttached(device: UsbDevice?) {}
        override fun onDeviceDetached(device: UsbDevice?) {}
        override fun onPermissionGranted(device: UsbDevice?) {}
        override fun onPermissionDenied(device: UsbDevice?) {}
        override fun onDeviceInfo(vendorId: Int, productId: String, serialNumber: String, name: String, usbMassStorageData: UsbMassStorageData) { log += "progress $vendorId $name" }
        override fun onDevicesLoaded(devices: List<UsbMassStorageData>) { this.devices = devices }
        override fun onFileCopied(fileName: String, usbMassStorageData: UsbMassStorageData) {}
        override fun onCopyError(errorCode: UsbErrorCode, usbMassStorageData: UsbMassStorageData?) { log += "error ${errorCode.code}" }
        override fun onErrorCode(errorCode: UsbErrorCode) { log += "code ${errorCode.code}" }
        override fun onMessage(msg: String) { log += msg }
    }

    @Test
    fun copiesFileOntoStickWithProgress() {
        val root = tmp.newFolder("stick")
        System.setProperty("clarii.usb.root", root.path)
        val context = RuntimeEnvironment.getApplication()
        attachStick(context, true)
        val src = File(tmp.root, "fw.bin").apply { writeBytes(ByteArray(2 shl 20) { it.toByte() }) }
        val events = Events()
        val utils = UsbStorageUtils(context, events)
        utils.initUsbStorageManager()
        assertEquals("Clarii Pro", events.devices.single().deviceName)
        utils.copyFileToMassStorageDevice(events.devices[0], sourceUri = Uri.fromFile(src))
        val until = System.currentTimeMillis() + 20_000
        while (events.log.none { it.startsWith("progress 100") } && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(events.log.first().matches(Regex("progress [1-9][0-9] .*")))
        assertArrayEquals(src.readBytes(), root.listFiles()!!.single().readBytes())
    }
}
