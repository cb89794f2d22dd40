/*
 * Stand-in for libaums' UsbMassStorageDevice and Partition (me.jahnen.libaums.core), which no
 * registry serves. A mass-storage device is a USB device that UsbManager lists with a mass-storage
 * interface; init() needs the user's permission, opens the device through the registered
 * communication and reads its one partition through the registered file systems (a folder on this
 * machine, see JavaFsFileSystemCreator). Only the members the app calls.
 */
package me.jahnen.libaums.core

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.FileSystemFactory
import me.jahnen.libaums.core.usb.UsbCommunicationFactory

class Partition(val fileSystem: FileSystem)

class UsbMassStorageDevice private constructor(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice,
    private val usbInterface: UsbInterface,
) {
    private var connection: UsbDeviceConnection? = null
    var partitions: List<Partition> = emptyList()
        private set

    fun init() {
        check(usbManager.hasPermission(usbDevice)) { "Missing permission to access usb device: ${usbDevice.deviceName}" }
        connection = UsbCommunicationFactory.createUsbCommunication(usbManager, usbDevice, usbInterface)
        // This stub gives at most one partition, taken whole from the first file system that reads
        // the device, unlike libaums, which reads the device's partition table.
        partitions = listOfNotNull(FileSystemFactory.createFileSystem(usbDevice)).map(::Partition)
    }

    fun close() {
        connection?.releaseInterface(usbInterface)
        connection?.close()
        connection = null
        partitions = emptyList()
    }

    companion object {
        @JvmStatic
        fun getMassStorageDevices(context: Context): Array<UsbMassStorageDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Only the interface class is checked here, and only the first mass-storage interface
            // of each device is kept, unlike libaums, which also requires the SCSI subclass and
            // the bulk-only protocol.
            return usbManager.deviceList.values.mapNotNull { device ->
                (0 until device.interfaceCount).map(device::getInterface)
                    .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }
                    ?.let { UsbMassStorageDevice(usbManager, device, it) }
            }.toTypedArray()
        }
    }
}
