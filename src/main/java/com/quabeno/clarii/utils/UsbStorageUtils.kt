/*
 * Manages USB mass-storage devices through libaums. It finds attached devices with selected vendor
 * IDs, tracks their permission and serial number, opens the file system on the first partition,
 * and copies an asset or a content Uri into that file system's root. initUsbStorageManager
 * registers the libaums back ends and the broadcast receiver, then loads the device list;
 * destroyUsbStorageManager unregisters the receiver and closes every device.
 * copyFileToMassStorageDevice starts each copy: it guards with the shared copying flag, reopens
 * the device on an IO coroutine and streams the data in chunks. Results reach the caller only
 * through UsbStorageCallback and through progress objects built with this instance.
 */
package com.quabeno.clarii.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.Log
import java.io.InputStream
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.UsbMassStorageDevice
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.FileSystemFactory
import me.jahnen.libaums.core.fs.UsbFileOutputStream
import me.jahnen.libaums.core.usb.UsbCommunicationFactory
import me.jahnen.libaums.javafs.JavaFsFileSystemCreator
import me.jahnen.libaums.libusbcommunication.LibusbCommunicationCreator
import me.jahnen.libaums.core.fs.UsbFileStreamFactory
import java.io.OutputStream

/**
 * The context provides the USB service, receiver registration, assets and the content resolver.
 * callback and copying are internal, so helper objects given this instance can use them.
 */
class UsbStorageUtils(private val context: Context, internal val callback: UsbStorageCallback) {
    /**
     * Writes input into a file of the same name at the device root, reusing a file that search
     * already finds there. Progress is reported at most once per 1000 ms, computed from the time
     * elapsed since start and the bytes written so far.
     */
    private suspend fun copyStreamToUsb(fileSystem: FileSystem, input: InputStream, fileName: String, device:UsbMassStorageData) {
        val root = fileSystem.rootDirectory
        Log.d("UsbDeviceManager","")
        // available() is read once, before any data is read, and serves as the total. When it
        // returns 0, percent stays 0 while speed and elapsed time still update.
        val totalSize = input.available()
        Log.d("UsbDeviceManager","$totalSize bytes")
        val file = root.search(fileName) ?: root.createFile(fileName)
        val output: OutputStream = UsbFileStreamFactory.createBufferedOutputStream(file, fileSystem)
        try {
            val buffer = ByteArray(16 * 1024)
            var bytesWritten = 0L
            val startTime = System.currentTimeMillis()
            var lastUpdate = startTime
            val updateInterval = 1000L

            var bytesRead: Int
            // read returns -1 at end of stream; the stored count makes sure only the filled part
            // of the buffer is written.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                bytesWritten += bytesRead

                val currentTime = System.currentTimeMillis()
                if (currentTime - lastUpdate >= updateInterval) {
                    val elapsed = currentTime - startTime
                    val elapsedString = formatDuration(elapsed)

                    // Example: 2,000,000 bytes after 2000 ms gives 1,000,000 B/s. With a total of
                    // 5,000,000, that leaves 3000 ms remaining and 40 percent.
                    val speed = if (elapsed > 0) bytesWritten * 1000.0 / elapsed else 0.0
                    val remaining = if (speed > 0) ((totalSize - bytesWritten) * 1000.0 / speed).toLong() else 0L
                    val remainingString = formatDuration(remaining)
                    val percent = if (totalSize > 0) ((bytesWritten * 100) / totalSize).toInt() else 0
                    // Runs on the main thread, and the loop suspends until it finishes before it
                    // reads the next chunk.
                    withContext(Dispatchers.Main) {
                        WriteFileProgressUpdater(this@UsbStorageUtils, percent, speed,elapsedString,remainingString,device).execute()
                    }
                    lastUpdate = currentTime
                }

                // Short pause between chunks
                delay(10)
            }

            // The buffered stream is flushed first, so its pending bytes reach the file before the
            // file itself is flushed to the device.
            output.flush()
            file.flush()
            val finalTime = System.currentTimeMillis()
            val totalTime = finalTime - startTime

            withContext(Dispatchers.Main) {
                WriteCompleteNotifier(this@UsbStorageUtils, totalTime,device).execute()
            }
            Log.d("UsbDeviceManager","文件数据已同步到磁盘")
        } catch (e: Exception) {
            copying = false
            Log.e("UsbDeviceManager","文件拷贝失败:"+e.message, e)
            withContext(Dispatchers.Main) {
                WriteFailReporter(this@UsbStorageUtils, device).execute()
            }
        } finally {
            // Runs on every path, including after the catch, so copying is cleared and both
            // streams are closed whatever the outcome.
            copying = false
            input.close()
            output.close()

            Log.d("UsbDeviceManager","输入流和输出流已关闭")
        }

        Log.d("UsbDeviceManager","文件复制到USB设备成功")
    }

    /**
     * Mutable record for one found device. deviceName and deviceSerialNumber are display values
     * set by loadUsbDevices, and device is the libaums handle. currentFs is set by
     * openUsbMassStorageDevice and reset to null by closeUsbMassStorageDevice, and the copy
     * functions read it.
     */
    data class UsbMassStorageData(
        var deviceName: String? = null,
        var deviceSerialNumber: String? = null,
        var device: UsbMassStorageDevice? = null,
        var currentFs: FileSystem? = null,
    )

    /** 自定错误码 */
    enum class UsbErrorCode (val code: Int, val message: String) {
        /**
         * Codes run in sequence from 10800 to 10813. Failures while opening go through
         * onErrorCode, and failures in the copy phase go through onCopyError together with the
         * device record.
         */
        FS_NOT_MOUNTED(10800, "设备文件系统错误或不存在"),
        OPEN_FAIL(10801, "设备打开失败"),
        ASSET_NOT_FOUND(10802, "请检查 assets 目录是否存在文件"),
        EXTERNAL_STREAM_FAIL(10803, "读取写入文件失败"),
        COPY_FAIL(10804, "文件复制失败"),
        UNKNOWN_COPY_ERROR(10805, "复制文件过程中出错"),
        CONNECTION_CONFLICT(10806, "检测到设备访问冲突，可能是手机系统正在挂载"),
        EMPTY_DEVICE(10807, "空或无效设备"),
        PERMISSION_DENIED(10808, "设备未授予权限，请重新插拔设备进行授权"),
        NO_TARGET_DEVICE(10809, "无目标设备，拷贝终止"),
        ROOT_DIR_FAIL(10810, "获取设备根目录失败"),
        PAGE_INTENT_EMPTY(10811, "初始参数错误"),
        SEND_DFU_CMD_FAILED(10812, "发送DFU指令失败"),
        OPEN_DFU_CMD_FAILED(10813, "打开DFU模式失败");

        companion object
    }

    /**
     * Calls from the open and copy paths are switched to the main thread with withContext.
     * Receiver calls run on the thread that delivers the broadcast, and onDevicesLoaded runs on
     * whatever thread calls loadUsbDevices.
     */
    interface UsbStorageCallback {     // 回调接口，通知USB设备的状态变化和操作结果

        fun onDeviceAttached(device: UsbDevice?)  // USB设备连接时调用

        fun onDeviceDetached(device: UsbDevice?)  // USB设备断开时调用

        fun onPermissionGranted(device: UsbDevice?)    // USB设备权限已授予时调用

        fun onPermissionDenied(device: UsbDevice?)    // USB设备权限被拒绝时调用

        fun onProgressUpdate(progress: Int, speed: String, costTime: String, remainingTime: String, usbMassStorageData: UsbMassStorageData)  // 文件复制进度回调

        fun onDevicesLoaded(devices: List<UsbMassStorageData>)  // USB设备列表加载完成时调用

        fun onFileCopied(fileName: String, usbMassStorageData: UsbMassStorageData)    // 文件复制成功时调用

        fun onCopyError(errorCode: UsbErrorCode, usbMassStorageData: UsbMassStorageData?)    // USB复制错误调用

        fun onErrorCode(errorCode: UsbErrorCode)    // 错误码回调

        fun onMessage(msg: String)
    }

    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager // 系统USB系统管理服务
    /**
     * Filled only by loadUsbDevices, searched by deviceId in findUsbMassStorageDevice and
     * updateUsbMassStorageDevice, and emptied by loadUsbDevices and
     * closeAllUsbMassDeviceConnection.
     */
    private val devices: MutableList<UsbMassStorageData> = mutableListOf()                     // 存储找到的USB大容量存储设备
    private var receiverRegistered = false                                      // 广播接收器是否已注册
    /**
     * Set in copyFileToMassStorageDevice before the coroutine starts, and cleared on each exit
     * path there and in copyStreamToUsb.
     */
    internal var copying = false                                                // 是否正在复制文件

    /** 初始化libaums库 */
    fun initUsbStorageManager() {
        // The file-system and communication back ends are registered before devices are loaded, so
        // later device init and partition reads use them. A single try covers every step: if
        // registration throws, the receiver is not registered and no device list is loaded or
        // reported.
        Log.d("UsbDeviceManager", "initUsbStorageM: 开始执行")
        try {
            // 注册文件系统
            FileSystemFactory.registerFileSystem(JavaFsFileSystemCreator())
            // 注册USB通信实现
            UsbCommunicationFactory.registerCommunication(LibusbCommunicationCreator())

            Log.d("UsbDeviceManager", "initUsbStorageM: 初始化完成")
            // 注册USB广播接收器
            registerUsbBroadcastReceiver()
            // 加载已连接的USB设备
            loadUsbDevices()
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "初始化libaums失败: ${e.message}", e)
        }
    }

    /** 注册USB设备广播接收器 */
    private fun registerUsbBroadcastReceiver() {
        Log.d("UsbDeviceManager", "registerUsbBroadcastReceiver: 开始执行")
        // One filter covers the permission result and the attach and detach events, and
        // usbReceiver handles all three.
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply { // USB权限授予广播
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)    // USB设备连接广播
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)    // USB设备断开广播
        }

        // 注册广播接收器，根据Android版本使用不同的API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要指定RECEIVER_EXPORTED或RECEIVER_NOT_EXPORTED标志
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED)
            Log.d("UsbDeviceManager", "registerUsbBroadcastReceiver: 使用Context.RECEIVER_NOT_EXPORTED注册完成")
        } else {   // 旧版本Android使用标准注册方法
            context.registerReceiver(usbReceiver, filter)
            Log.d("UsbDeviceManager", "registerUsbBroadcastReceiver: 传统方式注册完成")
        }
        Log.d("UsbDeviceManager", "registerUsbBroadcastReceiver: 注册完成")
        // Set only after the registration call returns without throwing.
        // unregisterUsbBroadcastReceiver reads it.
        receiverRegistered = true
    }

    /** USB权限请求结果广播接收器 */
    private val usbReceiver = object : BroadcastReceiver() {    // 广播接收器，处理USB权限授予结果
        // Reads EXTRA_DEVICE with the typed getter on Android 13 and later, and with the
        // deprecated cast before that. A null device is only logged at this point, so the attach
        // and detach callbacks can receive null.
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("UsbDeviceManager", "usbReceiver: 接收到广播，action: ${intent.action}")

            // 安全地获取USB设备对象，兼容不同Android版本
            val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
            }

            if (device == null) {
                Log.d("UsbDeviceManager", "usbReceiver 未发现有效设备")
            } else {
                Log.d("UsbDeviceManager", "usbReceiver USB设备变更: ${device.deviceName}【${device.manufacturerName},${device.productName}】, Vendor: ${device.vendorId}, Product: ${device.productId}")
            }

            when (intent.action) {
                ACTION_USB_PERMISSION -> { // 处理USB权限授予广播
                    Log.d("UsbDeviceManager", "usbReceiver: 处理USB权限广播")
                    // Locks on the receiver object. The return leaves onReceive entirely, so a
                    // null device here leads only to the onMessage call.
                    synchronized(this) {    // 确保线程安全
                        if (device == null) {
                            Log.e("UsbDeviceManager", "usbReceiver: 接收到的USB设备为null")
                            callback.onMessage("无法获取USB设备信息")
                            return
                        }
                        Log.d("UsbDeviceManager", "usbReceiver: 接收到权限响应，设备: ${device.deviceName}, 权限状态: ${intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)}")
                        // Refreshes the serial of the matching entry in devices, since permission
                        // may now be present. A device that is not in the list gives null and is
                        // only logged.
                        val currentUsb = updateUsbMassStorageDevice(device)
                        Log.d("UsbDeviceManager", "usbReceiver: 更新设状态:${if (currentUsb == null) "失败" else "成功"}")
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.d("UsbDeviceManager", "usbReceiver: USB权限已授予")
                            callback.onPermissionGranted(device)
                        } else {
                            // When the extra says permission was not granted, hasPermission is
                            // asked again, and its answer chooses between the granted and denied
                            // callbacks.
                            if (checkUsbPermission(device)) {
                                Log.d("UsbDeviceManager", "usbReceiver: USB权限已授予")
                                callback.onPermissionGranted(device)
                            } else {
                                Log.d("UsbDeviceManager", "USB权限被拒绝")
                                callback.onPermissionDenied(device)
                            }
                        }
                    }
                }
                // Attach and detach only forward the device; the devices list is not changed here.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {  // 处理USB设备断开广播
                    Log.d("UsbDeviceManager", "USB设备已断开")
                    callback.onDeviceDetached(device)
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {  // 处理USB设备连接广播
                    Log.d("UsbDeviceManager", "USB设备已连接")
                    callback.onDeviceAttached(device)
                }
            }
        }
    }

    /** 取消注册USB广播接收器 */
     fun unregisterUsbBroadcastReceiver() {
        // Returns early when no registration happened. A failure to unregister is logged and not
        // rethrown.
        if (!receiverRegistered) {
            Log.d("UsbDeviceManager", "广播接收器未注销")
            return
        }
        try {
            context.unregisterReceiver(usbReceiver)
            Log.d("UsbDeviceManager", "广播接收器已注销")
        } catch (e: Exception) {
            // 忽略未注册或已注销的错误
            Log.d("UsbDeviceManager", "广播接收器未注册或已注销", e)
        }
    }

    /** 更新USB大容量存储设备数据 */
    private fun updateUsbMassStorageDevice(usbDevice: UsbDevice?): UsbMassStorageData? {
        Log.d("UsbDeviceManager", "updateUsbMassStorageDevice: ${usbDevice?.deviceName}")
        // Entries match on deviceId. A null usbDevice never matches an entry built by
        // loadUsbDevices, because those always carry a non-null id, so it gives null. The return
        // inside forEach leaves the function with the first match.
        devices.forEach { device ->
            if (device.device?.usbDevice?.deviceId == usbDevice?.deviceId) {
                // Reading the serial needs permission. Without it, or on a SecurityException, a
                // fixed placeholder text is stored instead.
                val serialNumber = try {
                    if (checkUsbPermission(usbDevice)) {
                        usbDevice?.serialNumber ?: "无序列号"
                    } else {
                        "无权限获取序列号"
                    }
                } catch (e: SecurityException) {
                    Log.e("UsbDeviceManager", "获取序列号时权限错误", e)
                    "权限错误"
                }
                device.deviceSerialNumber = serialNumber
                Log.d("UsbDeviceManager", "updateUsbMassStorageDevice 设备信息: ${device.device?.usbDevice?.deviceName}【${device.device?.usbDevice?.manufacturerName},${device.device?.usbDevice?.productName}】, Vendor: ${device.device?.usbDevice?.vendorId}, Product: ${device.device?.usbDevice?.productId}, Serial: ${device.deviceSerialNumber}")
                return device
            }
        }
        return null // 未找到设备时返回null
    }

    /** 检查USB设备权限 */
    fun checkUsbPermission(device: UsbDevice?): Boolean {
        // A null device counts as not permitted, so callers can pass nullable handles directly.
        if (device == null) {
            Log.d("UsbDeviceManager", "checkUsbPermission: 设备为空")
            return false
        }
        // 使用系统API检查权限
        val hasPermission = usbManager.hasPermission(device)
        Log.d("UsbDeviceManager", "checkUsbPermission: 设备 ${device.deviceName} 权限状态: $hasPermission")
        return hasPermission
    }
    
    /** 请求USB设备权限 */
    fun requestUsbPermission(device: UsbDevice) {
        Log.d("UsbDeviceManager", "开始请求USB设备权限")
        Log.d("UsbDeviceManager", "requestUsbPermission: 准备请求设备 ${device.deviceName} 的权限")

        // 创建用于权限请求结果的PendingIntent
        val intent = Intent(ACTION_USB_PERMISSION).apply{
            // The device travels in the request intent. The outcome arrives later as an
            // ACTION_USB_PERMISSION broadcast, which usbReceiver reads for EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED.
            putExtra(UsbManager.EXTRA_DEVICE, device)
        }
        // 使用适当的标志确保PendingIntent可以正常工作
        val permissionIntent =
            PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        Log.d("UsbDeviceManager", "PendingIntent创建成功: $permissionIntent")
        // Request code 0 with FLAG_UPDATE_CURRENT means every request shares one PendingIntent,
        // and its extras are replaced by the latest device. FLAG_IMMUTABLE supplies the mutability
        // flag that newer Android versions require.
        usbManager.requestPermission(device, permissionIntent)
        Log.d("UsbDeviceManager", "USB权限请求已发送")
    }

    /** 打开指定UsbMassStorage设备 */
    private suspend fun openUsbMassStorageDevice(usbMassStorageData: UsbMassStorageData): Boolean =
        withContext(Dispatchers.IO)
    {
        // Closing first clears currentFs and any earlier session, so a failed check below leaves
        // the record without a file system.
        closeUsbMassStorageDevice(usbMassStorageData)
        Log.d("UsbDeviceManager", "openUsbMassStorageDevice: 开始执行")
        if (usbMassStorageData.device == null) {
            Log.d("UsbDeviceManager", "openUsbMassStorageDevice: 设备为空")
            withContext(Dispatchers.Main) {
                callback.onErrorCode(UsbErrorCode.EMPTY_DEVICE)
            }
            return@withContext false
        }
        // Permission is checked on the underlying UsbDevice. If it is missing, PERMISSION_DENIED
        // is sent and no request is made here.
        if (!checkUsbPermission(usbMassStorageData.device?.usbDevice)) {
            Log.d("UsbDeviceManager", "openUsbMassStorageDevice: 未发现设备")
            withContext(Dispatchers.Main) {
                callback.onErrorCode(UsbErrorCode.PERMISSION_DENIED)
            }
            return@withContext false
        }
        Log.d("UsbDeviceManager", "openUsbMassStorageDevice: 开启子线程")
        try {
            Log.d("UsbDeviceManager", "openUsbMassStorageDevice USB设备开始初始化")
            // init always starts from a closed device after a 100 ms pause.
            closeUsbMassStorageDevice(usbMassStorageData)
            delay(100)
            // 初始化设备，可能会抛出异常
            usbMassStorageData.device?.init()

            // 获取设备分区
            val partition = usbMassStorageData.device?.partitions?.get(0)
            // 设置文件系统
            usbMassStorageData.currentFs = partition?.fileSystem
            // Only the first partition is used. An empty partition list throws inside this try and
            // is reported as CONNECTION_CONFLICT. A partition with no readable file system leaves
            // currentFs null but still returns true, and the caller then reports FS_NOT_MOUNTED.
            usbMassStorageData.currentFs?.let {
                printUsbDeviceFolders(it)
            }
            Log.d("UsbDeviceManager", "openUsbMassStorageDevice USB设备设置成功")
            return@withContext true
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "openUsbMassStorageDevice 设置USB设备失败: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onErrorCode(UsbErrorCode.CONNECTION_CONFLICT)
            }
            return@withContext false
        }
    }

    /** 打印USB大容量存储设备根目录中的所有文件和子文件夹名称 */
    private fun printUsbDeviceFolders(fs: FileSystem) {
        // Logs only the direct entries of the root directory, without recursion. Errors are
        // swallowed, so they never make the open fail.
        Log.d("UsbDeviceManager", "printfUsbDeviceFolders: 开始执行")
        try {
            val root = fs.rootDirectory

            Log.d("UsbDeviceManager", "printfUsbDeviceFolders 获取USB设备根目录下的文件列表")
            val files = root.listFiles()
            Log.d("UsbDeviceManager", "printfUsbDeviceFolders 找到${files.size}个文件/文件夹")

            // 遍历并打印所有文件和文件夹名称
            for (file in files) {
                if (file.isDirectory) {
                    Log.d("UsbDeviceManager", "printfUsbDeviceFolders [📁] ${file.name}")
                } else {
                    Log.d("UsbDeviceManager", "printfUsbDeviceFolders [📄] ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "printfUsbDeviceFolders 获取USB设备文件夹失败: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /** 拷贝指定 UsbMassStorage 设备 */
    private suspend fun copyFileToUsbDevice(usbMassStorageData: UsbMassStorageData, fileName: String) {
        // Copies an asset by name into the device root under the same name. Every outcome,
        // including failure, is reported through callbacks instead of a return value.
        Log.d("UsbDeviceManager", "copyFileToUsbDevice: 开始执行，设备: ${usbMassStorageData.deviceName}, 文件: $fileName")
        try {
            Log.d("UsbDeviceManager", "copyFileToUsbDevice 开始复制文件: $fileName 到USB设备: ${usbMassStorageData.deviceName}")
            
            val deviceInfo = "copyFileToUsbDevice 设备信息: VendorID=${usbMassStorageData.device?.usbDevice?.vendorId}, ProductID=${usbMassStorageData.device?.usbDevice?.productId}"
            Log.d("UsbDeviceManager", deviceInfo)

            // 获取设备文件系统
            val fileSystem = usbMassStorageData.currentFs
            // A null file system at this point reports ROOT_DIR_FAIL and skips the copy.
            if (fileSystem == null) {
                Log.d("UsbDeviceManager", "copyFileToUsbDevice: 无法获取USB设备根目录，退出方法")
                withContext(Dispatchers.Main) {
                    callback.onCopyError(UsbErrorCode.ROOT_DIR_FAIL, usbMassStorageData)
                }
                return
            } else {
                // A missing asset throws here and is reported as COPY_FAIL. copyStreamToUsb
                // handles its own failures, so this catch only sees errors raised before it.
                val inputStream = context.assets.open(fileName)
                copyStreamToUsb(fileSystem, inputStream, fileName, usbMassStorageData)
            }
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "UcopyFileToUsbDevice USB文件复制失败: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onCopyError(UsbErrorCode.COPY_FAIL, usbMassStorageData)
            }
        }
        Log.d("UsbDeviceManager", "copyFileToUsbDevice: 完成执行")
    }

    /** 拷贝指定 UsbMassStorage 设备 */
    private suspend fun copyExternalFileToUsbDevice(usbMassStorageData: UsbMassStorageData, sourceUri: Uri) {
        // 1. 获取原文件名
        val sourceFileName = getFileNameFromUri(sourceUri)
        // The name is the provider's display name, or unknown_file when it cannot be read, and the
        // copy keeps that name at the device root.
        Log.d("UsbDeviceManager", "copyExternalFileToUsbDevice: 开始执行，设备: ${usbMassStorageData.deviceName}, 文件: $sourceFileName")
        try {
            Log.d("UsbDeviceManager", "copyExternalFileToUsbDevice 开始复制文件: $sourceFileName 到USB设备: ${usbMassStorageData.deviceName}")

            val deviceInfo = "copyExternalFileToUsbDevice 设备信息: VendorID=${usbMassStorageData.device?.usbDevice?.vendorId}, ProductID=${usbMassStorageData.device?.usbDevice?.productId}"
            Log.d("UsbDeviceManager", deviceInfo)

            // 获取设备文件系统
            val fileSystem = usbMassStorageData.currentFs
            // A null file system at this point reports ROOT_DIR_FAIL and skips the copy.
            if (fileSystem == null) {
                Log.d("UsbDeviceManager", "copyExternalFileToUsbDevice: 无法获取USB设备根目录，退出方法")
                withContext(Dispatchers.Main) {
                    callback.onCopyError(UsbErrorCode.ROOT_DIR_FAIL, usbMassStorageData)
                }
                return
            } else {
                val externalInputStream = context.contentResolver.openInputStream(sourceUri)
                // A null stream from the provider reports UNKNOWN_COPY_ERROR. Exceptions from the
                // resolver, such as a missing file or denied access, reach the catch and are
                // reported as EXTERNAL_STREAM_FAIL.
                if (externalInputStream != null) {
                    copyStreamToUsb(fileSystem, externalInputStream, sourceFileName, usbMassStorageData)
                } else {
                    Log.e("UsbDeviceManager", "copyExternalFileToUsbDevice 无法打开外部文件输入流")
                    withContext(Dispatchers.Main) {
                        callback.onCopyError(UsbErrorCode.UNKNOWN_COPY_ERROR, usbMassStorageData)
                    }
                    return
                }
            }
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "copyExternalFileToUsbDevice USB文件复制失败: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onCopyError(UsbErrorCode.EXTERNAL_STREAM_FAIL, usbMassStorageData)
            }
        }
        Log.d("UsbDeviceManager", "copyExternalFileToUsbDevice: 完成执行")
    }

    /** 将输入流写入USB大容量存储设备 */
    private suspend fun writeStreamToDevice(
        fileSystem: FileSystem,
        inputStream: InputStream,
        sourceFileName: String, // 原文件名
        usbMassStorageData: UsbMassStorageData
    ): Int = withContext(Dispatchers.IO) {
        var token = 0
        val buffer = ByteArray(4096)

        // 1. 进度与速度统计
        val totalSize = inputStream.available().toLong()
        var copiedSize = 0L
        val startTime = System.currentTimeMillis()
        var lastUiUpdateTime = 0L
        // 限制刷新频率：每 100ms 刷新一次，避免列表闪烁和 UI 不流畅
        val minUiUpdateInterval = 100L

        suspend fun reportProgress(addBytes: Int) {
            copiedSize += addBytes
            val currentTime = System.currentTimeMillis()

            // 核心优化：只有达到 100ms 约束或者是最后结束时才刷 UI
            if (currentTime - lastUiUpdateTime < minUiUpdateInterval && copiedSize < totalSize) return
            lastUiUpdateTime = currentTime

            // 计算进度（百分比）
            val progress = if (totalSize > 0) (copiedSize * 100 / totalSize).toInt() else 0

            // 计算速度（Byte/s）和剩余时间
            val durationMs = currentTime - startTime
            val avgSpeed = if (durationMs > 0) (copiedSize * 1000) / durationMs else 0L // Byte/s
            val eta = if (avgSpeed > 0) ((totalSize - copiedSize) * 1000) / avgSpeed else 0L // Milliseconds ETA

            withContext(Dispatchers.Main) {
                val speedText = formatSpeed(avgSpeed)
                val etaText: String = formatDuration(eta)
                callback.onMessage("$sourceFileName\t$progress%\t$etaText\t$speedText")
            }
        }

        try {
            // 1. 创建目标文件
            val rootDir = fileSystem.rootDirectory
            val newFile = rootDir.createFile(sourceFileName)
            newFile.length = totalSize

            // 2. 启动写入流
            val outputStream = UsbFileOutputStream(newFile)

            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                if (!coroutineContext.isActive) return@withContext 4 // 如果协程被取消，退出返回
                // 写入数据
                outputStream.write(buffer, 0, bytesRead)
                // 回调进度
                reportProgress(bytesRead)
            }
            // 关闭流（libaums 的流需要显式关闭）
            outputStream.close()

            if (totalSize == copiedSize){
                token = 1
            }
            inputStream.close()
            // 回调成功结果（包含新文件名）
            withContext(Dispatchers.Main) {
                callback.onFileCopied(sourceFileName, usbMassStorageData)
            }
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "writeStreamToDevice 写入失败: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onCopyError(UsbErrorCode.COPY_FAIL, usbMassStorageData)
            }
        }
        return@withContext token
    }

    /** 拷贝文件到指定 UsbMassStorage设备
     *  @param fileName 备份文件的文件名(内部)
     *  @param sourceUri 备份文件的Uri(外部)
     * */
    fun copyFileToMassStorageDevice(usbMassStorageData: UsbMassStorageData, fileName: String? = null, sourceUri: Uri? = null) {
        // Starts a copy and returns at once; results come only through callbacks. sourceUri takes
        // priority over fileName when both are given. With neither, ASSET_NOT_FOUND is reported,
        // and only after the device has been opened. A call made while copying is true returns
        // with a log line and no callback.
        Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 开始执行")
        if (copying) {
            Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 正在写入中，当前写入终止")
            return
        }
        copying = true

        // The open, the checks and the copy run one after another in this coroutine. The copy
        // functions suspend until their data is written, so copying is cleared only after the copy
        // has finished.
        CoroutineScope(Dispatchers.IO).launch {

            if (openUsbMassStorageDevice(usbMassStorageData)) {
                // 检查设备文件系统是否可用
                if (usbMassStorageData.currentFs == null) {
                    withContext(Dispatchers.Main) {
                        callback.onCopyError(UsbErrorCode.FS_NOT_MOUNTED, usbMassStorageData)
                    }
                    Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 设备文件系统错误或不存在")
                    copying = false
                    return@launch
                }

                Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 在后台线程开始执行")
                try {
                    if (sourceUri != null) {
                        copyExternalFileToUsbDevice(usbMassStorageData, sourceUri)
                    } else if (fileName != null) {
                        copyFileToUsbDevice(usbMassStorageData, fileName)
                    } else {
                        withContext(Dispatchers.Main) {
                            callback.onCopyError(UsbErrorCode.ASSET_NOT_FOUND, usbMassStorageData)
                        }
                        copying = false
                        return@launch
                    }
                    // Reached after either copy function returns. It also clears the flag after
                    // the early ROOT_DIR_FAIL and null-stream returns, which do not reach
                    // copyStreamToUsb.
                    copying = false
                } catch (e: Exception) {
                    Log.e("UsbDeviceManager", "copyFileToMassStorageDevice: 复制文件过程中出错", e)
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        callback.onCopyError(UsbErrorCode.UNKNOWN_COPY_ERROR, usbMassStorageData)
                    }
                    copying = false
                }
                Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 后台线程执行完成")
            } else {
                // When the open fails, the caller gets two reports: first the specific code
                // through onErrorCode from openUsbMassStorageDevice, then OPEN_FAIL through
                // onCopyError.
                Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 设备【${usbMassStorageData.deviceName}】打开失败")
                withContext(Dispatchers.Main) {
                    callback.onCopyError(UsbErrorCode.OPEN_FAIL, usbMassStorageData)
                }
                copying = false
                return@launch
            }
        }
        Log.d("UsbDeviceManager", "copyFileToMassStorageDevice: 方法完成，已启动后台线程")
    }

    /** 查找 UsbMassStorage 设备 */
    fun findUsbMassStorageDevice(usbDevice: UsbDevice?): UsbMassStorageData? {
        // Matches on deviceId and returns the first entry; an unknown or null device gives null.
        devices.forEach { device ->
            if (device.device?.usbDevice?.deviceId == usbDevice?.deviceId) {
                return device
            }
        }
        return null
    }

    /** 加载和查找Clarii设备 */
    fun loadUsbDevices() {
        Log.d("UsbDeviceManager", "loadUsbDevices: 开始执行")
        // The list is cleared before scanning, so devices that have been removed drop out of it.
        devices.clear()
 
        try {
            // 获取所有连接的USB大容量存储设备
            val usbMassStorageDevices = UsbMassStorageDevice.getMassStorageDevices(context)
            Log.d("UsbDeviceManager", "检测到USB设备数量: ${usbMassStorageDevices.size}")
 
            // 检查是否找到目标Clarii设备
            for (device in usbMassStorageDevices) {
                val usbDevice = device.usbDevice
                // Permission is read for each device only to get the serial and for logging.
                // Devices without permission are still added.
                val hasPermission = checkUsbPermission(usbDevice)
                val serialNumber = try {
                    if (hasPermission) {
                        usbDevice.serialNumber ?: "无序列号"
                    } else {
                        "无权限获取序列号"
                    }
                } catch (e: SecurityException) {
                    Log.e("UsbDeviceManager", "获取序列号时权限错误", e)
                    "权限错误"
                }
                Log.d("UsbDeviceManager", "USB设备: ${usbDevice.deviceName}【${usbDevice.manufacturerName},${usbDevice.productName}】, Vendor: ${usbDevice.vendorId}, Product: ${usbDevice.productId}, Serial: $serialNumber")
                Log.d("UsbDeviceManager", "设备权限状态: $hasPermission")

                 // 只添加特定Vendor ID的设备
                if (usbDevice.vendorId == 0xABCD || usbDevice.vendorId == 0x34BE) { // 可以根据需要修改或删除这个条件
                    // Fallback naming: the product name, otherwise the manufacturer name plus a
                    // suffix, otherwise the system device name.
                    val productNameStr = when {
                        !usbDevice.productName.isNullOrEmpty() -> usbDevice.productName ?: "Clarii Device"
                        !usbDevice.manufacturerName.isNullOrEmpty() -> "${usbDevice.manufacturerName} USB设备"
                        else -> "USB设备 ${usbDevice.deviceName}"
                    }
                    // Product IDs override the fallback name: 0x1111 and 0x2 become Clarii mini,
                    // and 0x3 and 0x4 become Clarii Pro. For example, ID 0x2 with product name X
                    // is listed as Clarii mini, while ID 0x5 with product name X keeps X.
                    val usbName = when {
                        usbDevice.productId == 0x1111 || usbDevice.productId == 0x2 -> {
                            // Clarii Mini的PID
                            "Clarii mini"
                        }
                      else -> {
                            productNameStr
                        }
                    }
                    val product = when {
                        usbDevice.productId == 0x3 || usbDevice.productId == 0x4 -> {
                            // Clarii Pro的PID
                            "Clarii Pro"
                        }
                        // 保持使用产品名称
                        else -> {   // 默认使用产品名称
                            usbName
                        }
                    }

                    Log.d("UsbDeviceManager", "添加USB设备: $product, 权限状态: $hasPermission")
                    // 将设备转化成USB设备Model，并存入列表
                    val usbMassStorageData = UsbMassStorageData(
                        deviceName = product,
                        deviceSerialNumber = serialNumber,
                        device = device,
                        currentFs = null
                    )
                    // currentFs starts as null; a record gets a file system only when a copy opens
                    // it.
                    devices.add(usbMassStorageData)
                }
            }
        } catch (e: Exception) {
            // An exception stops the scan but keeps the entries already added. onDevicesLoaded
            // below still runs and receives the internal list itself, so later clear or add calls
            // change what the receiver holds.
            Log.e("UsbDeviceManager", "加载USB设备时出错: ${e.message}", e)
            e.printStackTrace()
        }
        // 通知调用者设备加载完成
        callback.onDevicesLoaded(devices)
        Log.d("UsbDeviceManager", "loadUsbDevices: 完成执行，找到${devices.size}个设备")
    }
 
     /** 关闭所有UsbMassStorage设备连接 */
      fun closeAllUsbMassDeviceConnection() {
         // Each record is closed and then the list is emptied, so findUsbMassStorageDevice returns
         // null until loadUsbDevices runs again.
         Log.d("UsbDeviceManager", "closeAllUsbMassDeviceConnection: 开始执行")
         if (devices.isNotEmpty()){
             try {
                 // closeUsbMassStorageDevice catches its own errors, so one failing device does
                 // not stop the others from closing.
                 for (device in devices) {
                     closeUsbMassStorageDevice(device)
                 }
                 devices.clear()
                 Log.d("UsbDeviceManager", "closeAllUsbMassDeviceConnection USB设备连接已关闭")
             } catch (e: Exception) {
                 Log.e("UsbDeviceManager", "closeAllUsbMassDeviceConnection 关闭USB设备失败: ${e.message}", e)
             }
         }else{
             Log.d("UsbDeviceManager", "closeAllUsbMassDeviceConnection 未初始化或为空，跳过关闭操作")
         }
         Log.d("UsbDeviceManager", "closeAllUsbMassDeviceConnection: 完成执行")
     }

    /** 关闭指定UsbMassStorage设备 */
    private fun closeUsbMassStorageDevice(usbMassStorageData: UsbMassStorageData) {
            try {
                Log.d("UsbDeviceManager", "closeUsbMassStorageDevice 关闭USB设备连接: ${usbMassStorageData.deviceName}")
                // currentFs is cleared before the device is closed, so the record has no file
                // system even if close throws. That exception is logged and not rethrown.
                usbMassStorageData.currentFs = null
                usbMassStorageData.device?.close()
                Log.d("UsbDeviceManager", "closeUsbMassStorageDevice USB设备连接已关闭")
            } catch (e: Exception) {
                Log.e("UsbDeviceManager", "closeUsbMassStorageDevice 关闭USB设备失败: ${e.message}", e)
            }
        Log.d("UsbDeviceManager", "closeUsbMassStorageDevice: 完成执行")
    }

    /** 销毁广播接收器和关闭USB设备 */
    fun destroyUsbStorageManager() {
        Log.d("UsbDeviceManager", "destroyUsbStorageM: 开始执行")
        // Removes the receiver before closing the devices and emptying the list.
        unregisterUsbBroadcastReceiver()
        closeAllUsbMassDeviceConnection()
        Log.d("UsbDeviceManager", "destroyUsbStorageM: 完成执行")
    }

    /** 获取文件名
     * @param uri 文件路径
     * @return 文件名
     * */
    private fun getFileNameFromUri(uri: Uri): String {
        Log.d("UsbDeviceManager", "getFileNameFromUri: 开始执行，URI: $uri")
        // Stays unknown_file when the query gives no cursor, no rows or no DISPLAY_NAME column, or
        // when it throws.
        var fileName = "unknown_file"
        try {
            // use closes the cursor after reading, and only the first row is read.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("UsbDeviceManager", "getFileNameFromUri: 获取文件名失败", e)
        }
        Log.d("UsbDeviceManager", "getFileNameFromUri: 完成执行，返回文件名: $fileName")
        return fileName
    }

    /**
     * abs shows a negative value by its size. The thresholds are powers of 1024: 512 gives 512
     * B/s, 1536 gives 1.50 KB/s, and 3145728 gives 3.00 MB/s. String.format uses the default
     * locale, so the decimal separator follows it.
     */
    internal fun formatSpeed(bps: Long): String {
        val speed = abs(bps)
        return when {
            speed >= (1024 * 1024) -> String.format("%.2f MB/s", speed / (1024.0 * 1024.0))
            speed >= 1024 -> String.format("%.2f KB/s", speed / 1024.0)
            else -> "$speed B/s"
        }
    }

    /**
     * Cuts down to whole seconds: 3725999 ms gives 01:02:05. Hours do not wrap at 24, so 90000000
     * ms gives 25:00:00.
     */
    internal fun formatDuration(millis: Long): String {
        val totalSeconds = millis / 1000
        val h = totalSeconds / 3600
        val remainder = totalSeconds % 3600
        val mins = remainder / 60
        val secs = totalSeconds % 60
        return String.format("%02d:%02d:%02d", h, mins, secs) // HH:MM:SS
    }

    companion object {
        /**
         * The receiver filter and the permission request intent both use this string, so it must
         * stay the same in both places.
         */
        private const val ACTION_USB_PERMISSION = "com.quabeno.clarii.USB_PERMISSION"    // USB权限请求广播的Action
    }
}
