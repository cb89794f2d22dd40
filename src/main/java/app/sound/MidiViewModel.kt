/*
 * Bridges a BLE MIDI client to a WebView page and to LiveData observers. MIDI events from the
 * client's action listener are throttled or deduplicated, turned into hex strings and passed to
 * the page's onReceiveMIDIMsg handler. SysEx packets with the 0126 header also settle the pending
 * install delegate held in BleUtils and get a 0226 reply. Connection callbacks and a five-second
 * device-list timer publish maps of device fields, reconnect to the last used address, and report
 * install failures when a link drops during an update. Device rows are written to the database on
 * one background thread, and onCleared stops both timers and removes the action and status
 * listeners.
 */
package app.sound

import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.device.BleDeviceData
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceStatus
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceConnectStateListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceStatusListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiActionListener
import com.quabeno.clarii.bluetooth.midi.util.BleUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.database.ClariiDatabase
import com.quabeno.clarii.database.entity.Device
import com.quabeno.clarii.main.Sound
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.DateUtils
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.SystemExclusiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import logging.Logger

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** One thread, so that the device rows are saved in the order they were published. */
private val deviceSaves = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

/**
 * MIDI ViewModel，处理BLE连接、设备扫描等逻辑
 */
class MidiViewModel : ViewModel() {

    // Observers receive plain maps: connect and disconnect results carry a result key (0 or 1, and
    // a device map on connect), the device list carries a deviceList key, and device info carries
    // the fields built in publishDeviceInfo. All are set with postValue, so the background threads
    // below can update them.
    val connectResult = MutableLiveData<Map<String, Any>>()
    val disconnectResult = MutableLiveData<Map<String, Any>>()
    val visibleScanningState = MutableLiveData<Boolean>()
    val deviceListLiveData = MutableLiveData<Map<String, Any>>()
    val deviceInfoLiveData = MutableLiveData<Map<String, Any>>()

    // Held weakly so the model does not keep the page alive; before bindWebView is called, or once
    // the view is collected, sendMidiToWebView drops every message.
    private var webView: WeakReference<DWebView> = WeakReference(null)
    // Turns each MIDI event from MidiDeviceClient into a hex string for the page; the status
    // prefix of each message is fixed, so the channel argument never reaches the string.
    private val midiActionListener = object : OnMidiActionListener {
        override fun onMidiSystemExclusive(uuid: String?, systemExclusive: ByteArray?) {
            super.onMidiSystemExclusive(uuid, systemExclusive)
            if (systemExclusive == null) return

            // The three marker substrings only keep a packet out of the log; such packets are
            // still deduplicated and forwarded below.
            val hex = HexUtils.bytesToHex(systemExclusive)
            if (hex.indexOf("00020222") < 0
                && hex.indexOf("00020228") < 0
                && hex.indexOf("00020202") < 0) {
                Logger.log("Midi In(" + DateUtils.formatNow("HH:mm:ss.SSS") + "):" + hex, 8)
            }
            val exclusiveData = SystemExclusiveData(systemExclusive)
            // The 0126 packet carries an install result: the first decoded byte is a status and
            // the remaining bytes are a UUID string. The block settles BleUtils.installDelegate,
            // answers with a 0226 packet, then falls through so the packet is still deduplicated
            // and forwarded to the page.
            if ("0126" == exclusiveData.headerHex) {
                val installDelegateTmp = BleUtils.installDelegate
                // Holds the code of the sound being installed, taken only when the delegate's
                // status extra is a Sound; otherwise it stays empty.
                var curProcessCode = ""

                if (installDelegateTmp != null) {
                    val status = installDelegateTmp.status
                    val extra = status?.extra
                    if (status != null && extra is Sound) {
                        curProcessCode = extra.code
                    }
                }

                var stringUUID = ""
                val bytesToString: String
                // Starts as FAILED, so an empty payload replies with a failed status.
                var status = SystemExclusiveData.ResultStatus.FAILED.ordinal

                val hexToByteArray = exclusiveData.decode().toMutableList()

                if (hexToByteArray.isNotEmpty()) {
                    status = hexToByteArray[0].toInt()
                    hexToByteArray.removeAt(0)
                    bytesToString = HexUtils.bytesToString(hexToByteArray.toByteArray())

                    Logger.log("install（0126）status  UUID:" + bytesToString + "  status:" + status, 7)
                    Log.d("install(0126) status:", "UUID:" + bytesToString + "  status:" + status)

                    if (status == SystemExclusiveData.ResultStatus.SUCCESS.ordinal) {
                        val currentStatus = BleUtils.installDelegate?.status
                        if (currentStatus != null) {
                            if (currentStatus.extra is Sound) {

                                var reportUUID = stringUUID
                                val processUUID: String
                                // A non-blank UUID that differs from the pending sound's code,
                                // ignoring case, leaves the delegate pending and logs "don`t"; a
                                // blank or matching UUID completes it with state 1 and clears it.
                                // Example: pending "ab12" and reported "AB12" completes; reported
                                // "cd34" stays pending and the reply echoes "cd34".
                                if (bytesToString.isNotBlank() && !bytesToString.equals(other = curProcessCode, ignoreCase = true)) {
                                    processUUID = bytesToString
                                    reportUUID = "don`t"
                                } else {
                                    BleUtils.installDelegate?.run {
                                        currentStatus.state = 1
                                        updateStatus(status = currentStatus)
                                    }
                                    BleUtils.installDelegate = null
                                    processUUID = curProcessCode
                                }

                                Logger.log("install（0126）success " + reportUUID + " process UUID:" + bytesToString + "/" + curProcessCode + "  status:" + status, 7)
                                Log.d("install(0126) status:", "install（0126）success " + reportUUID + " process UUID:" + bytesToString + "/" + curProcessCode + "  status:" + status)

                                stringUUID = processUUID
                            } else {
                                // With no Sound extra there is no code to match, so any success
                                // completes the delegate and echoes the reported UUID.
                                BleUtils.installDelegate?.run {
                                    currentStatus.state = 1
                                    updateStatus(status = currentStatus)
                                }
                                BleUtils.installDelegate = null
                                stringUUID = bytesToString
                            }
                        } else {
                            stringUUID = bytesToString
                        }
                    } else if (status == SystemExclusiveData.ResultStatus.FAILED.ordinal) {
                        val currentStatus = BleUtils.installDelegate?.status
                        if (currentStatus != null) {
                            if (currentStatus.extra is Sound) {

                                var reportUUID = stringUUID
                                val processUUID: String
                                // Mirrors the success branch, but a blank or matching UUID ends
                                // the delegate with state 2 and error code 10104.
                                if (bytesToString.isNotBlank() && !bytesToString.equals(other = curProcessCode, ignoreCase = true)) {
                                    processUUID = bytesToString
                                    reportUUID = "don`t"
                                } else {
                                    BleUtils.installDelegate?.run {
                                        currentStatus.state = 2
                                        currentStatus.errMsg = "10104"
                                        updateStatus(status = currentStatus)
                                    }
                                    BleUtils.installDelegate = null
                                    processUUID = curProcessCode
                                }

                                Logger.log("install（0126）failed " + reportUUID + " process UUID:" + bytesToString + "/" + curProcessCode + "  status:" + status, 7)
                                Log.d("install(0126) status:", "install（0126）failed " + reportUUID + " process UUID:" + bytesToString + "/" + curProcessCode + "  status:" + status)

                                stringUUID = processUUID
                            } else {
                                BleUtils.installDelegate?.run {
                                    currentStatus.state = 2
                                    currentStatus.errMsg = "10104"
                                    updateStatus(status = currentStatus)
                                }
                                BleUtils.installDelegate = null
                                stringUUID = bytesToString
                            }
                        } else {
                            stringUUID = bytesToString
                        }
                    } else {
                        // Any other status changes no delegate and only echoes the reported UUID.
                        stringUUID = bytesToString
                    }
                }else {
                    Logger.log("install（0126）status empty", 7)
                    Log.d("install(0126) status:", "install（0126）status empty")
                }

                Logger.log("install（0126）final process UUID:" + stringUUID + "(" + stringUUID.trim().isEmpty() + ")" + "/" + curProcessCode
                        + "  equals:" + stringUUID.equals(other = curProcessCode, ignoreCase = true)
                        + "  status:" + status + "  "
                , 7)

                // Because && binds tighter than ||, a pending delegate is completed with state 1
                // when stringUUID is blank, or when it is non-blank and equals curProcessCode
                // ignoring case. An empty payload leaves stringUUID empty and so also reaches this
                // branch.
                if ((BleUtils.installDelegate != null) &&
                    ((stringUUID.trim().isEmpty()) || (stringUUID.equals(other = curProcessCode, ignoreCase = true)) && stringUUID.trim().isNotEmpty())) {
                    BleUtils.installDelegate?.let { delegate ->
                        delegate.status?.run {
                            state = 1
                            BleUtils.installDelegate?.updateStatus(status = this)
                        }
                    }
                    BleUtils.installDelegate = null
                }


                // The reply's device type comes from the device known at uuid, or from the
                // incoming packet's payload hex when no device is known there.
                val deviceByAddress = MidiDeviceClient.instance.getDeviceByAddress(uuid)
                //返回0226指令
                val deviceType = deviceByAddress?.type ?: exclusiveData.payloadHex
                // The data field is "0", the status digits, then the hex of stringUUID, so status
                // 1 gives the prefix "01"; the reply goes to the client's current device, not to
                // one looked up from uuid.
                val replyData: ByteArray? = SystemExclusiveData.buildPacket(deviceType, "0226", "0" + status + HexUtils.stringToHex(stringUUID))
                MidiDeviceClient.instance.sendMidiMsg(MidiDeviceClient.instance.currentData, replyData)
                val replyDataStr = HexUtils.bytesToHex(replyData)
                Logger.log("install rsp（0226）$replyDataStr", 7)
                Log.d("install(0126) status:", "install rsp（0226）$replyDataStr")
            }

            val msg = exclusiveData.getHex()

            // 更新待处理的key列表，先查出所有keys到新的列表
            sysExPendingKeys.addAll(sysExSendTimestamps.keys)
            val now = System.currentTimeMillis()

            // 遍历keys列表清理过期数据
            sysExPendingKeys.forEach { key ->
                val lastTimestamp = sysExSendTimestamps[key] ?: 0L
                // Entries older than the 200 ms window are pruned on every SysEx packet, so the
                // map only holds recently forwarded messages; the loop walks the key snapshot, not
                // the map's live key set.
                if (now - lastTimestamp > sysExFilterIntervalMs) {
                    sysExSendTimestamps.remove(key)
                }
            }

            // 清空待处理keys列表
            sysExPendingKeys.clear()

            // A repeat inside the window is dropped and its entry removed, so the next copy goes
            // through. Example: identical packets at 0, 150 and 180 ms: the first is sent, the
            // second dropped with its entry removed, and the third sent because no entry remains.
            val lastSendTime = sysExSendTimestamps[msg] ?: 0L
            if (now - lastSendTime < sysExFilterIntervalMs) {
                // 如果消息重复且间隔小于限制时间，移除并跳过发送
                sysExSendTimestamps.remove(msg)
                return
            }
            // 更新消息发送时间
            sysExSendTimestamps[msg] = now
            sendMidiToWebView(msg)
        }
        // Allows one program change per 500 ms; events inside the window are discarded, not
        // delayed, and the time moves only when a message is sent. Example: changes at 0, 300 and
        // 600 ms send the first and third.
        override fun onMidiProgramChange(uuid: String?, channel: Int, program: Int) {
            super.onMidiProgramChange(uuid, channel, program)
            val now = System.currentTimeMillis()
            if (now - lastProgramChangeTime < programChangeIntervalMs) {
                // 忽略本次发送
                return
            }
            lastProgramChangeTime = now

            val msg = "C0" + HexUtils.toHexPadded(program, 1)
            sendMidiToWebView(msg)
            Logger.log(msg, 8)
        }

        override fun onMidiControlChange(uuid: String?, channel: Int, function: Int, value: Int) {
            super.onMidiControlChange(uuid, channel, function, value)
            val controlChange = function
            var valueIsSignificant = false

            // 为 CC2 单独处理：变化超过阈值时不受时间间隔限制
            if (controlChange == 2) {
                val lastValue = ccValues[controlChange] ?: 0
                if (kotlin.math.abs(value - lastValue) > ccValueThreshold) {
                    valueIsSignificant = true
                    ccValues[controlChange] = value
                }
            }

            val now = System.currentTimeMillis()
            val lastTime = ccLastTimestamps[controlChange] ?: 0L
            // Only controllers present in ccLastTimestamps (1, 2, 7, 11, 76) are held to one
            // message per 100 ms; any other controller is forwarded every time. A significant CC2
            // bypasses the interval but still resets its timestamp.
            if (ccLastTimestamps.containsKey(controlChange)) { // 检查是否是我们关心的CC
                 if (now - lastTime < ccIntervalMs && !valueIsSignificant) {
                    return // 在时间间隔内且值未显著变化，忽略
                }
                ccLastTimestamps[controlChange] = now // 更新最后发送时间
            }
            val msg = "B0" + HexUtils.toHexPadded(controlChange, 1) +
                    HexUtils.toHexPadded(value, 1)
            sendMidiToWebView(msg)
            Log.e("onMidiControlChange", msg)
        }
        // Note on and note off are forwarded without throttling, each with its velocity.
        override fun onMidiNoteOn(uuid: String?, channel: Int, note: Int, velocity: Int) {
            super.onMidiNoteOn(uuid, channel, note, velocity)
            val msg = "90" + HexUtils.toHexPadded(note, 1) +
                    HexUtils.toHexPadded(velocity, 1)
            sendMidiToWebView(msg)
            Logger.log(msg, 8)
        }

        override fun onMidiNoteOff(uuid: String?, channel: Int, note: Int, velocity: Int) {
            super.onMidiNoteOff(uuid, channel, note, velocity)
            val msg = "80" + HexUtils.toHexPadded(note, 1) +
                    HexUtils.toHexPadded(velocity, 1)
            sendMidiToWebView(msg)
            Logger.log(msg, 8)
        }

    }
    // Registered by startBleScan, not in init, so these callbacks run only after a scan has been
    // started.
    private val deviceStatusListener = object : OnDeviceStatusListener {
        override fun onMidiInputDeviceAttached(data: DeviceData?) {
        }

        // Each change stores the device address as the reconnect target used by onDeviceListTick,
        // then republishes the device info.
        override fun onDeviceChange(data: DeviceData?) {
            data ?: return
            data.address?.let { AppPreferences.lastConnectAddress = it }
            publishDeviceInfo(data)
        }

        // A detach always clears the client's connection state and posts a result 0 disconnect. If
        // an update was running, the pending install fails with 10009 at stage 1 and 10101
        // otherwise, posted as a result map for updateType 0 or as a SoundStatus for types 1 and
        // 2; any other type posts nothing.
        override fun onMidiInputDeviceDetached(data: DeviceData?) {

            val disconnectMessageResult = mutableMapOf<String, Any>("result" to 0)

            Logger.log("disconnect from user", 7)
            MidiDeviceClient.instance.isConnecting = false
            BleUtils.otaUpgradeDelegate = null
            MidiDeviceClient.instance.currentData?.connection = MidiDeviceStatus.NONE
            MidiDeviceClient.instance.currentData = null
            if (MidiDeviceClient.instance.isUpdating) {
                MidiDeviceClient.instance.isUpdating = false
                val installDelegate = BleUtils.installDelegate
                if (installDelegate != null) {
                    val errMsg = if (installDelegate.status.stage == 1) "10009" else "10101"
                    when (installDelegate.status.updateType) {
                        0 -> {
                            val map = mutableMapOf<String, Any>()
                            map["status"] = 2
                            map["installStatus"] = installDelegate.status.stage
                            map["errMsg"] = errMsg
                            InstallResultHolder.resultLiveData.postValue(map)
                        }
                        1, 2 -> {
                            val soundStatus = SoundStatus()
                            soundStatus.state = 2
                            soundStatus.errMsg = errMsg
                            soundStatus.stage = installDelegate.status.stage
                            InstallStatusHolder.statusLiveData.postValue(soundStatus)
                        }
                    }
                }
                BleUtils.installDelegate = null
                Logger.log("install - disconnect", 7)
            }
            disconnectResult.postValue(disconnectMessageResult)
        }
    }

    // Throttle settings used by the action listener, in milliseconds except ccValueThreshold,
    // which is in controller value units.
    var lastProgramChangeTime: Long = 0L
    val programChangeIntervalMs = 500

    // 用于过滤CC消息
    val ccIntervalMs = 100
    val ccValueThreshold = 50
    // 发送的CC列表: B0 01 (Mod) ; B0 02 (Breath); B0 0B (Expr) ;B0 07 (Vol) ; B0 4C(SusPd)
    val ccLastTimestamps = mutableMapOf<Int, Long>(1 to 0L, 2 to 0L, 11 to 0L, 7 to 0L, 76 to 0L)
    val ccValues = mutableMapOf<Int, Int>() // 用于存储 CC2 的上一个有效值

    // Add for SysEx filtering
    val sysExSendTimestamps = ConcurrentHashMap<String, Long>()
    val sysExPendingKeys = CopyOnWriteArrayList<String>()
    val sysExFilterIntervalMs = 200
    // Set by updateInstallStatus; onDisconnect falls back to it when BleUtils has no delegate,
    // then clears it.
    var installStatus: SoundStatus? = null
    val updatingLiveData = MutableLiveData<Boolean>()
    val connectingState = MutableLiveData<Boolean>()
    // Assigned in init and disposed in onCleared.
    private lateinit var deviceListDisposable: Disposable
    private var scanDisposable: Disposable? = null
    // Turned off through setAutoConnect; a successful connection turns it back on, and
    // onDeviceListTick reconnects only while it is true.
    var autoConnectEnabled = true
    fun setAutoConnect(enabled: Boolean) { autoConnectEnabled = enabled }
    // Each returns a LiveData field under the name the caller uses; showBluetoothSettings returns
    // connectingState and hideMask returns updatingLiveData.
    fun deviceConnected() = connectResult
    fun deviceDisconnected() = disconnectResult
    fun midiDeviceFound() = deviceListLiveData
    fun deviceInfoUpdated() = deviceInfoLiveData
    fun bluetoothState() = visibleScanningState
    fun showBluetoothSettings() = connectingState
    fun hideMask() = updatingLiveData
    fun updateDevice(deviceData: DeviceData) = publishDeviceInfo(deviceData)
    // A non-blank serial number is stored per address and returned; a blank or null one is
    // replaced by the stored value. Without an address there is no key, so the given value or ""
    // is returned. Example: ("A1", "S9") stores and returns "S9"; a later ("A1", null) returns
    // "S9".
    private fun resolveSnCode(address: String?, snCode: String?): String {
        if (address.isNullOrEmpty()) return snCode ?: ""
        return if (snCode.isNullOrBlank()) {
            AppPreferences.getSnNumber(address)
        } else {
            AppPreferences.setSnNumber(address, snCode)
            snCode
        }
    }

    // Same store-or-recall rule as resolveSnCode, for the Bluetooth version under a non-null
    // address.
    private fun resolveBluetoothVersion(address: String, version: String?): String {
        return if (version.isNullOrBlank()) {
            AppPreferences.getBleVersion(address)
        } else {
            AppPreferences.setBleVersion(address, version)
            version
        }
    }

    // Store-or-recall for the OS version under the same address key.
    private fun resolveOsVersion(address: String, version: String?): String {
        return if (version.isNullOrBlank()) {
            AppPreferences.getOsVersion(address)
        } else {
            AppPreferences.setOsVersion(address, version)
            version
        }
    }

    // Store-or-recall for the release version under the same address key.
    private fun resolveReleaseVersion(address: String, version: String?): String {
        return if (version.isNullOrBlank()) {
            AppPreferences.getReleaseVersion(address)
        } else {
            AppPreferences.setReleaseVersion(address, version)
            version
        }
    }

    /**
     * 发送MIDI消息到WebView
     */
    fun sendMidiToWebView(midi: String) {
        // The hex string is the only argument passed to onReceiveMIDIMsg; JsCallResultLogger just
        // logs what the handler returns.
        webView.get()?.callHandler("onReceiveMIDIMsg", arrayOf(midi), JsCallResultLogger())
    }

    /**
     * 更新安装状态
     */
    fun updateInstallStatus(status: SoundStatus) {
        // Kept so onDisconnect can still report a failed install after BleUtils has dropped its
        // delegate.
        installStatus = status
    }

    /**
     * 设置WebView实例
     */
    fun bindWebView(webView: DWebView) {
        this.webView = WeakReference(webView)
    }

    /**
     * 启动BLE扫描
     */
    private fun startBleScan() {
        // Does nothing while Bluetooth is off; otherwise the status listener is added before
        // scanning begins.
        val context: Context = ClariiApplication.context
        if (BleUtils.isBluetoothEnabled(context)) {
            val client = MidiDeviceClient.instance
            client.addDeviceStatusListener(deviceStatusListener)
            // 开始扫描BLE设备
            client.startScanBleDevice()
        }
    }

    /**
     * 保存并发布设备信息
     */
    fun publishDeviceInfo(deviceData: DeviceData) {
        // The database insert runs on the save thread, so the info map below is published
        // without waiting for it.
        deviceSaves.launch {
            // Null fields are saved as ""; the insert runs on deviceSaves, so saves keep call
            // order but the map below may be posted before the row exists.
            Device().run {
                snCode = deviceData.serialNo ?: ""
                name = deviceData.name ?: ""
                macAddress = deviceData.address ?: ""
                type = deviceData.type ?: ""
                color = deviceData.color ?: ""
                family = deviceData.family ?: ""
                ClariiDatabase.getInstance().getDeviceDao().insert(this)
            }
        }

        val infoMap = mutableMapOf<String, Any>()

        // Only BLE devices get fields; any other DeviceData posts an empty map.
        if (deviceData is BleDeviceData) {
            var deviceType: String

            // Type codes map 01 to r1 and 03 to pro; 02, any other code and null all map to mini.
            when (deviceData.type) {
                "01" -> {
                    deviceType = "r1"
                }

                "03" -> {
                    deviceType = "pro"
                }

                "02" -> {
                    deviceType = "mini"
                }

                else -> {
                    deviceType = "mini"
                }
            }

            infoMap["type"] = deviceType

            infoMap["name"] = deviceData.name ?: ""
            infoMap["uuid"] = deviceData.address

            val snCode = resolveSnCode(deviceData.address, deviceData.serialNo)
            infoMap["snCode"] = snCode

            // Color codes 1 to 4 become names; null or an unknown code keeps white.
            var color = "white"
            deviceData.color?.also {
                when (it) {
                    "1" -> color = "white"
                    "2" -> color = "black"
                    "3" -> color = "purple"
                    "4" -> color = "gold"
                }
            }

            infoMap["color"] = color

            infoMap["family"] = deviceData.family ?: ""

            // A device that reports a blank version shows the last version saved for its address.
            infoMap["osVersion"] = resolveOsVersion(deviceData.address, deviceData.osVersion)
            infoMap["blueToothVersion"] = resolveBluetoothVersion(deviceData.address, deviceData.bluetoothVersion)
            infoMap["releaseVersion"] = resolveReleaseVersion(deviceData.address, deviceData.releaseVersion)
            infoMap["batteryLevel"] = deviceData.battery

        }
        deviceInfoLiveData.postValue(infoMap)
    }

    /**
     * 开始定时扫描
     */
    @Synchronized
    fun startScan() {
        // The earlier timer is cancelled first, so repeated calls leave one running; @Synchronized
        // keeps two callers from each creating one.
        stopPeriodicScan()
        // The first tick comes after 2 s, then one every 4 s, observed on the main thread.
        scanDisposable = Observable
            .interval(2000, 4000, TimeUnit.MILLISECONDS) // 初始延迟2秒，每4秒执行一次
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onPeriodicScanTick(it) }
    }

    private fun onPeriodicScanTick(t: Long?) {
        val context = ClariiApplication.context
        // A tick starts a scan only when none is running and Bluetooth is on, so a stopped scan
        // restarts within about 4 s.
        if (!isBleScanning && BleUtils.isBluetoothEnabled(context)) {
            Log.e("xu", "--->周期性检查蓝牙扫描")
            startBleScan()
        }
    }

    /**
     * 停止定时扫描
     */
    fun stopPeriodicScan() {
        // An already disposed timer is skipped; the field keeps the disposed reference.
        if (scanDisposable?.isDisposed == false) {
            scanDisposable?.dispose()
        }
    }

    /** A cleared model stops its timers and leaves the client's listeners. */
    override fun onCleared() {
        // Safe to touch the lateinit field because init always assigns it.
        deviceListDisposable.dispose()
        stopPeriodicScan()
        MidiDeviceClient.instance.removeMidiActionListener(midiActionListener)
        MidiDeviceClient.instance.removeDeviceStatusListener(deviceStatusListener)
    }

    // Asked from the client on every read, not cached.
    private val isBleScanning: Boolean
        get() = MidiDeviceClient.instance.isBleScanning()

    /**
     * 为设备列表添加定时器
     */
    init {
        // Registered at construction, so events reach the page as soon as one is bound; removed in
        // onCleared.
        MidiDeviceClient.instance.addOnMidiActionListener(midiActionListener)
        val midiDeviceClient = MidiDeviceClient.instance
        val onDeviceConnectStateListener: OnDeviceConnectStateListener = object : OnDeviceConnectStateListener {
            // The report is built on a new thread after a 2 s sleep, so onSuccess returns at once
            // and currentData is read only after the delay.
            override fun onSuccess() {
                MidiDeviceClient.instance.isConnecting = true
                Thread {
                    Thread.sleep(2000)
                    val deviceData = MidiDeviceClient.instance.currentData
                    val messageResult = mutableMapOf<String, Any>("result" to 0)
                    val deviceResult = mutableMapOf<String, Any>()
                    // If currentData is not a BLE device, a disconnect result is posted, and the
                    // connect result still follows with result 0 and an empty device map.
                    if (deviceData is BleDeviceData) {
                        var deviceType: String

                        when (deviceData.type) {
                            "01" -> {
                                deviceType = "r1"
                            }

                            "03" -> {
                                deviceType = "pro"
                            }

                            "02" -> {
                                deviceType = "mini"
                            }

                            else -> {
                                deviceType = "mini"
                            }
                        }

                        // Fields match the map in publishDeviceInfo, without the database save.
                        deviceResult["type"] = deviceType

                        deviceResult["name"] = deviceData.name ?: ""
                        deviceResult["uuid"] = deviceData.address

                        val snCode = resolveSnCode(deviceData.address, deviceData.serialNo)
                        deviceResult["snCode"] = snCode

                        var color = "white"
                        deviceData.color?.also {
                            when (it) {
                                "1" -> color = "white"
                                "2" -> color = "black"
                                "3" -> color = "purple"
                                "4" -> color = "gold"
                            }
                        }

                        deviceResult["color"] = color
                        deviceResult["osVersion"] = resolveOsVersion(deviceData.address, deviceData.osVersion)
                        deviceResult["blueToothVersion"] = resolveBluetoothVersion(deviceData.address, deviceData.bluetoothVersion)
                        deviceResult["releaseVersion"] = resolveReleaseVersion(deviceData.address, deviceData.releaseVersion)

                        deviceResult["family"] = deviceData.family ?: ""
                        deviceResult["batteryLevel"] = deviceData.battery
                    } else {
                        disconnectResult.postValue(messageResult)
                    }
                    messageResult["device"] = deviceResult
                    // A successful connect turns auto-connect back on for the device-list timer.
                    autoConnectEnabled = true
                    connectResult.postValue(messageResult)
                }.start()
            }

            // A failed connect posts result 1 with no device map.
            override fun onFaliure() {
                val messageResult = mutableMapOf<String, Any>("result" to 1)
                connectResult.postValue(messageResult)
            }

            override fun onDisconnect() {
                // Acts only while a connect is marked in progress; any other drop is ignored here.
                if (MidiDeviceClient.instance.isConnecting) {
                    MidiDeviceClient.instance.isConnecting = false
                    BleUtils.otaUpgradeDelegate = null
                    MidiDeviceClient.instance.currentData?.connection = MidiDeviceStatus.NONE
                    MidiDeviceClient.instance.currentData = null
                    val disconnectMessageResult = mutableMapOf<String, Any>("result" to 0)
                    Logger.log("disconnect outside", 7)

                    MidiDeviceClient.instance.isUpdating = false
                    // Uses the live delegate's status, else the one from updateInstallStatus; with
                    // neither, updateType is null and no install result is posted. Unlike the
                    // detach handler, it does not check isUpdating. Errors are 10009 at stage 1
                    // and 10101 otherwise, and a missing stage is reported as 1.
                    installStatus = BleUtils.installDelegate?.status ?: installStatus
                    val errMsg = if (installStatus?.stage == 1) "10009" else "10101"
                    when (installStatus?.updateType) {
                        0 -> {
                            val map = mutableMapOf<String, Any>()
                            map["status"] = 2
                            map["installStatus"] = installStatus?.stage ?: 1
                            map["errMsg"] = errMsg
                            InstallResultHolder.resultLiveData.postValue(map)
                        }
                        1, 2 -> {
                            val soundStatus = SoundStatus()
                            soundStatus.state = 2
                            soundStatus.errMsg = errMsg
                            soundStatus.stage = installStatus?.stage ?: 1
                            InstallStatusHolder.statusLiveData.postValue(soundStatus)
                        }
                    }

                    BleUtils.installDelegate = null
                    installStatus = null
                    Logger.log("install - disconnect", 7)

                    disconnectResult.postValue(disconnectMessageResult)

                }
            }
        }
        midiDeviceClient.addOnDeviceConnectStateListener(onDeviceConnectStateListener)
        // The first tick comes after 5 s, then one every 5 s, observed on the main thread.
        deviceListDisposable = Observable.interval(5000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onDeviceListTick(it) }
    }

    private fun onDeviceListTick(l: Long?) {
        // The client's cache is pruned before each listing.
        MidiDeviceClient.instance.removeAllCacheDeviceIfNotConnection()
        val listTmp = MidiDeviceClient.instance.getAllDevices()
        Log.e("xu send to h5 list", listTmp.toString())

        val lastConnectAddress = AppPreferences.lastConnectAddress
        // If the last connected address is listed and that device is unconnected, auto-connect is
        // on and no connect is running, the tick connects to it and skips publishing the list this
        // round.
        if (lastConnectAddress.isNotEmpty()) {
            val targetDevice =
                listTmp.firstOrNull { it.address == lastConnectAddress }
            if (targetDevice != null && autoConnectEnabled && !MidiDeviceClient.instance.isConnecting && targetDevice.connection == MidiDeviceStatus.NONE) {
                MidiDeviceClient.instance.connectDevice(targetDevice)
                return
            }
        }

        // The list is fetched again after the reconnect check. Non-BLE devices become empty maps,
        // and unlike publishDeviceInfo, name, snCode and family are passed raw, so they may be
        // null and snCode is not filled from preferences.
        val msgList = MidiDeviceClient.instance.getAllDevices().map {
            val map = mutableMapOf<String, Any?>()
            if (it is BleDeviceData) {
                var deviceType: String

                when (it.type) {
                    "01" -> {
                        deviceType = "r1"
                    }

                    "03" -> {
                        deviceType = "pro"
                    }

                    "02" -> {
                        deviceType = "mini"
                    }

                    else -> {
                        deviceType = "mini"
                    }
                }

                map["type"] = deviceType

                map["name"] = it.name
                map["uuid"] = it.address
                map["snCode"] = it.serialNo

                var color = "white"
                it.color?.also { value ->
                    when (value) {
                        "1" -> color = "white"
                        "2" -> color = "black"
                        "3" -> color = "purple"
                        "4" -> color = "gold"
                    }
                }

                map["color"] = color

                map["family"] = it.family
            }
            map
        }
        val infoMap = mutableMapOf<String, Any>()
        infoMap["deviceList"] = msgList
        deviceListLiveData.postValue(infoMap)
    }
}
