package com.quabeno.clarii.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.UsbFileOutputStream
import me.jahnen.libaums.core.fs.UsbFileStreamFactory
import java.io.InputStream
import java.io.OutputStream

class UsbStorageUtils {
    private suspend fun copyStreamToUsb(fileSystem: FileSystem, input: InputStream, fileName: String, device:UsbMassStorageData) {
        val root = fileSystem.rootDirectory
        Log.d("UsbDeviceManager","")
        val totalSize = input.available()
        Log.d("UsbDeviceManager","$totalSize bytes")
        val candidate = root.search(fileName)

        val file = candidate ?: run {
            root.createFile(fileName)
        }
        val output: OutputStream = UsbFileStreamFactory.createBufferedOutputStream(file, fileSystem)
            ?: run {
                UsbFileOutputStream(file)
            }
        try {
            val buffer = ByteArray(16 * 1024)
            var bytesWritten = 0L
            val startTime = System.currentTimeMillis()
            var lastUpdate = startTime
            val updateInterval = 1000L

            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                bytesWritten += bytesRead

                val currentTime = System.currentTimeMillis()
                if (currentTime - lastUpdate >= updateInterval) {
                    val elapsed = currentTime - startTime
                    val elapsedString = formatDuration(elapsed)

                    val speed = if (elapsed > 0) bytesWritten * 1000.0 / elapsed else 0.0
                    val remaining = if (speed > 0) ((totalSize - bytesWritten) * 1000.0 / speed).toLong() else 0L
                    val remainingString = formatDuration(remaining)
                    val percent = ((bytesWritten * 100) / totalSize).toInt()
                    withContext(Dispatchers.Main) {
                        WriteFileProgressUpdater(percent, speed,elapsedString,remainingString,device)
                    }
                    lastUpdate = currentTime
                }

                // Short pause between chunks
                delay(10)
            }

            output.flush()
            file.flush()
            val finalTime = System.currentTimeMillis()
            val totalTime = finalTime - startTime

            withContext(Dispatchers.Main) {
                WriteCompleteNotifier(totalTime,device)
            }
            Log.d("UsbDeviceManager","文件数据已同步到磁盘")
        } catch (e: Exception) {
            copying = false
            Log.e("UsbDeviceManager","文件拷贝失败:"+e.message, e)
            withContext(Dispatchers.Main) {
                WriteFailReporter(device)
            }
        } finally {
            copying = false
            input.close()
            output.close()

            Log.d("UsbDeviceManager","输入流和输出流已关闭")
        }

        Log.d("UsbDeviceManager","文件复制到USB设备成功")
    }
}
