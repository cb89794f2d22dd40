/*
 * Stand-in for libaums' LibusbCommunicationCreator (me.jahnen.libaums.libusbcommunication), which
 * no registry serves: opens the device through UsbManager and claims its mass-storage interface.
 */
package me.jahnen.libaums.libusbcommunication

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import me.jahnen.libaums.core.usb.UsbCommunicationCreator

class LibusbCommunicationCreator : UsbCommunicationCreator {
    override fun create(usbManager: UsbManager, usbDevice: UsbDevice, usbInterface: UsbInterface) =
        usbManager.openDevice(usbDevice)?.takeIf { it.claimInterface(usbInterface, true) }
}
