/*
 * Stand-in for libaums' file-system classes (me.jahnen.libaums.core.fs: FileSystem, UsbFile,
 * UsbFileOutputStream, UsbFileStreamFactory, FileSystemFactory, FileSystemCreator), which no
 * registry serves. A volume is a folder on this machine: files are really created, searched and
 * written there. Only the members the app calls.
 */
package me.jahnen.libaums.core.fs

import android.hardware.usb.UsbDevice
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

fun interface FileSystemCreator {
    fun read(usbDevice: UsbDevice): FileSystem?
}

object FileSystemFactory {
    private val creators = ArrayList<FileSystemCreator>()

    @JvmStatic
    @Synchronized
    fun registerFileSystem(creator: FileSystemCreator) {
        if (creators.none { it.javaClass == creator.javaClass }) creators.add(creator)
    }

    @Synchronized
    fun createFileSystem(usbDevice: UsbDevice): FileSystem? = creators.firstNotNullOfOrNull { it.read(usbDevice) }
}

class FileSystem(root: File) {
    val rootDirectory = UsbFile(root)
}

class UsbFile(internal val file: File) {
    val name: String get() = file.name
    val isDirectory: Boolean get() = file.isDirectory
    var length: Long
        get() = file.length()
        set(value) = RandomAccessFile(file, "rw").use { it.setLength(value) }

    /**
     * On a plain file this gives an empty array, unlike libaums, which throws because the item is
     * not a directory.
     */
    fun listFiles(): Array<UsbFile> = file.listFiles().orEmpty().map(::UsbFile).toTypedArray()

    fun search(path: String): UsbFile? = File(file, path).takeIf { it.exists() }?.let(::UsbFile)

    fun createFile(name: String): UsbFile {
        val child = File(file, name)
        if (!child.createNewFile()) throw IOException("Item already exists: $name")
        return UsbFile(child)
    }

    fun flush() = RandomAccessFile(file, "rw").use { it.fd.sync() }
}

class UsbFileOutputStream(file: UsbFile) : OutputStream() {
    private val out = FileOutputStream(file.file)
    override fun write(b: Int) = out.write(b)
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
    override fun flush() = out.flush()
    override fun close() = out.close()
}

object UsbFileStreamFactory {
    /**
     * The fs argument is ignored and the default buffer size is used, unlike libaums, which sizes
     * the buffer by the file system's chunk size.
     */
    @JvmStatic
    fun createBufferedOutputStream(file: UsbFile, fs: FileSystem): BufferedOutputStream =
        BufferedOutputStream(UsbFileOutputStream(file))
}
