/*
 * Stand-in for libaums' JavaFsFileSystemCreator (me.jahnen.libaums.javafs), which no registry
 * serves. The USB stick's volume is a folder on this machine, named by the system property
 * clarii.usb.root (default: clarii-usb under java.io.tmpdir); while that folder is missing the
 * stick has no readable file system.
 */
package me.jahnen.libaums.javafs

import android.hardware.usb.UsbDevice
import java.io.File
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.FileSystemCreator

class JavaFsFileSystemCreator : FileSystemCreator {
    override fun read(usbDevice: UsbDevice): FileSystem? {
        val root = File(System.getProperty("clarii.usb.root") ?: File(System.getProperty("java.io.tmpdir"), "clarii-usb").path)
        return if (root.isDirectory) FileSystem(root) else null
    }
}
