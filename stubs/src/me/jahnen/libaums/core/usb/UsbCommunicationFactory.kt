/*
 * Stand-in for libaums' UsbCommunicationFactory and UsbCommunicationCreator
 * (me.jahnen.libaums.core.usb), which no registry serves: the registered creator opens the
 * device's connection. Only the members the app calls.
 */
package me.jahnen.libaums.core.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

fun interface UsbCommunicationCreator {
    fun create(usbManager: UsbManager, usbDevice: UsbDevice, usbInterface: UsbInterface): UsbDeviceConnection?
}

object UsbCommunicationFactory {
    private val creators = ArrayList<UsbCommunicationCreator>()

    @JvmStatic
    @Synchronized
    fun registerCommunication(creator: UsbCommunicationCreator) {
        if (creators.none { it.javaClass == creator.javaClass }) creators.add(creator)
    }

    /**
     * Gives the raw UsbDeviceConnection, unlike libaums, which gives its own UsbCommunication that
     * does the bulk transfers.
     */
    @Synchronized
    fun createUsbCommunication(usbManager: UsbManager, usbDevice: UsbDevice, usbInterface: UsbInterface): UsbDeviceConnection =
        creators.firstNotNullOfOrNull { it.create(usbManager, usbDevice, usbInterface) }
            ?: throw IOException("Could not open ${usbDevice.deviceName}")
}
