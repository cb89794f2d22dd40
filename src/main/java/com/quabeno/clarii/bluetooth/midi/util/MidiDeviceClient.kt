/*
 * Acts as a single shared hub for MIDI devices. It owns the list of devices found by Bluetooth
 * advertising and, when the phone reports BLE support, a BleDeviceClient that is given that same
 * list and a main-thread Handler. Callers register status, scan and MIDI listeners here. The hub
 * registers its own relay listeners on each underlying client and fans every callback out to the
 * callers. Connect, disconnect, scan and send requests travel the other way, from callers through
 * the hub to the clients. After close(), the client list is empty and bleDeviceClient is null, so
 * later scan and connect calls reach no BLE client.
 */
package com.quabeno.clarii.bluetooth.midi.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.BleDeviceData
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceStatus
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceConnectStateListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceScanListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceStatusListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiActionListener
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.ToastUtils
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque

class MidiDeviceClient : MidiDeviceFactory {
    companion object {
        private const val TAG: String = "MidiDeviceClient"
        /**
         * Built eagerly when the companion is first used, which runs init and its BLE feature
         * check. It is a var, so reassigning it changes what getInstance returns and whose
         * isConnecting flag connectDevice checks.
         */
        @JvmField var instance: MidiDeviceClient = MidiDeviceClient()
        fun getInstance() = instance
    }

    /**
     * Read by connectDevice through the shared instance; while it is true, new connection requests
     * are dropped. Nothing in this class sets it.
     */
    var isConnecting: Boolean = false
    @JvmField var isUpdating: Boolean = false
    fun setUpdating(updating: Boolean) { isUpdating = updating }

    private val deviceClient = arrayListOf<MidiDeviceFactory>()
    /**
     * Iteration over this deque is weakly consistent, so a listener can be added or removed while
     * an event is being dispatched without a ConcurrentModificationException. The status and scan
     * lists below are plain ArrayLists and have no such guarantee.
     */
    private val onMidiActionListeners =
        ConcurrentLinkedDeque<OnMidiActionListener>()
    private val onDeviceStatusListeners = arrayListOf<OnDeviceStatusListener>()
    private val onOnDeviceScanListeners = arrayListOf<OnDeviceScanListener>()
    /**
     * Relay listener that init registers on bleDeviceClient. Each callback forwards the same
     * DeviceData to every caller in onDeviceStatusListeners, in the order they registered, on
     * whatever thread the client calls it.
     */
    var onDeviceStatusListener: OnDeviceStatusListener = object : OnDeviceStatusListener {
        override fun onDeviceChange(data: DeviceData?) {
            for (listenerObj in onDeviceStatusListeners) {
                listenerObj.onDeviceChange(data)
            }
        }

        override fun onMidiInputDeviceAttached(data: DeviceData?) {
            for (listenerObj in onDeviceStatusListeners) {
                listenerObj.onMidiInputDeviceAttached(data)
            }
        }

        override fun onMidiInputDeviceDetached(data: DeviceData?) {
            for (listenerObj in onDeviceStatusListeners) {
                listenerObj.onMidiInputDeviceDetached(data)
            }
        }
    }
    /**
     * Bound to the main looper and also handed to BleDeviceClient, so both post work onto the UI
     * thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Relay handed to every underlying client in addScanDeviceListener. Unlike the status relay,
     * it posts to the main thread before forwarding, so scan listeners always run on the UI
     * thread.
     */
    val deviceScanListener: OnDeviceScanListener = object : OnDeviceScanListener {
        override fun onDeviceChange(list: List<DeviceData>) {
            mHandler.post { // 调回主线程
                for (listenerObj in onOnDeviceScanListeners) {
                    listenerObj.onDeviceChange(list)
                }
            }
        }
    }
    /**
     * The same list object is handed to BleDeviceClient in init. getAllDevices returns it directly
     * rather than a copy, so callers see, and can change, the live contents.
     */
    private val mScanResult = arrayListOf<DeviceData>() //蓝牙广播的设备集合

    /**
     * Set by connectDevice before the BLE connection starts. Neither disConnectDevice nor close
     * clears it.
     */
    @JvmField var currentData: DeviceData? = null //当前连接的设备
    fun getCurrentData() = currentData

    /**
     * Relay registered on bleDeviceClient. Each override runs the interface's default body first,
     * then forwards the unchanged arguments to every listener in onMidiActionListeners.
     */
    var onMidiActionListener: OnMidiActionListener = object : OnMidiActionListener {
        override fun onMidiNoteOn(address: String?, channel: Int, note: Int, velocity: Int) {
            super.onMidiNoteOn(address, channel, note, velocity)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiNoteOn(address, channel, note, velocity)
            }
        }

        override fun onMidiNoteOff(address: String?, channel: Int, note: Int, velocity: Int) {
            super.onMidiNoteOff(address, channel, note, velocity)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiNoteOff(address, channel, note, velocity)
            }
        }

        override fun onMidiPolyphonicAfterTouch(
            address: String?,
            channel: Int,
            note: Int,
            pressure: Int
        ) {
            super.onMidiPolyphonicAfterTouch(address, channel, note, pressure)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiPolyphonicAfterTouch(address, channel, note, pressure)
            }
        }

        override fun onMidiControlChange(address: String?, channel: Int, function: Int, value: Int) {
            super.onMidiControlChange(address, channel, function, value)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiControlChange(address, channel, function, value)
            }
        }

        override fun onMidiProgramChange(address: String?, channel: Int, program: Int) {
            super.onMidiProgramChange(address, channel, program)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiProgramChange(address, channel, program)
            }
        }

        override fun onMidiPitchWheel(address: String?, channel: Int, pitchWheel: Int) {
            super.onMidiPitchWheel(address, channel, pitchWheel)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiPitchWheel(address, channel, pitchWheel)
            }
        }

        override fun onMidiSystemExclusive(address: String?, systemExclusive: ByteArray?) {
            super.onMidiSystemExclusive(address, systemExclusive)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiSystemExclusive(address, systemExclusive)
            }
        }

        override fun nextPreset(address: String?) {
            super.nextPreset(address)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.nextPreset(address)
            }
        }

        override fun previousPreset(address: String?) {
            super.previousPreset(address)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.previousPreset(address)
            }
        }

        override fun onMidiReset(address: String?) {
            super.onMidiReset(address)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiReset(address)
            }
        }

        override fun onMidiOriginData(
            address: String?,
            data: ByteArray?,
            offset: Int,
            count: Int,
            timestamp: Long
        ) {
            super.onMidiOriginData(address, data, offset, count, timestamp)
            for (midiActionListener in onMidiActionListeners) {
                midiActionListener?.onMidiOriginData(address, data, offset, count, timestamp)
            }
        }
    }

    private var bleDeviceClient: BleDeviceClient? = null

    /**
     * The feature check decides whether any client exists. Without BLE, deviceClient stays empty
     * and bleDeviceClient stays null, so every forwarding method becomes a no-op. The toast is
     * launched on Dispatchers.Main because init can run on any thread.
     */
    init {
        Log.d(TAG, "初始化")

        // check BLE available or not
        if (ClariiApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleDeviceClient = BleDeviceClient(
                mScanResult, mHandler
            )
            bleDeviceClient?.addOnMidiActionListener(onMidiActionListener)
            bleDeviceClient?.addDeviceStatusListener(onDeviceStatusListener)
            deviceClient.add(bleDeviceClient!!)
        } else {
            // device doesn't support BLE, show msg to tell user
            CoroutineScope(Dispatchers.Main).launch {
                ToastUtils.show("Bluetooth is not available on this device")
            }
        }
    }

    override fun addDeviceStatusListener(listener: OnDeviceStatusListener) {
        onDeviceStatusListeners.add(listener)
    }

    fun addOnDeviceConnectStateListener(listener: OnDeviceConnectStateListener?) {
        bleDeviceClient?.setOnDeviceConnectStateListener(listener)
    }

    /**
     * Removing first means a listener added twice is held once and receives each MIDI event only
     * once.
     */
    override fun addOnMidiActionListener(listener: OnMidiActionListener) {
        removeMidiActionListener(listener)
        onMidiActionListeners.add(listener)
    }

    /**
     * The caller goes into the local list, and the shared deviceScanListener relay is passed to
     * each client again on every call.
     */
    override fun addScanDeviceListener(listener: OnDeviceScanListener) {
        onOnDeviceScanListeners.add(listener)
        for (deviceClient in deviceClient) {
            deviceClient.addScanDeviceListener(deviceScanListener)
        }
    }

    /**
     * Order matters: scanned devices are disconnected while their clients still exist, then relays
     * are detached, scanning stops, and each client is closed before the lists are cleared.
     * onOnDeviceScanListeners is not cleared, so scan listeners survive close.
     */
    override fun close() {
        closeAllDeviceByType()
        for (deviceClient in deviceClient) {
            deviceClient.removeMidiActionListener(onMidiActionListener)
            deviceClient.removeDeviceStatusListener(null)
            deviceClient.removeScanDeviceListener(null)
            deviceClient.stopScanDevice()
            deviceClient.close()
        }
        onDeviceStatusListeners.clear()
        onMidiActionListeners.clear()
        deviceClient.clear()
        bleDeviceClient = null
    }

    /**
     * With no arguments, every scanned device is disconnected. Otherwise only devices whose
     * connection equals one of the given statuses are disconnected. For example,
     * closeAllDeviceByType(MidiDeviceStatus.LOADING) drops devices still connecting and leaves
     * CONNECTION ones alone.
     */
    fun closeAllDeviceByType(vararg status: MidiDeviceStatus) {
        var iterator = mScanResult.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (status.isEmpty()) {
                disConnectDevice(next)
            } else {
                for (midiDeviceStatus in status) {
                    if (next.connection == midiDeviceStatus) {
                        disConnectDevice(next)
                        // Stops checking further statuses so one device is disconnected at most
                        // once per pass.
                        break
                    }
                }
            }
        }
    }

    /**
     * Only devices already in the scan list can be connected this way; an unknown or null address
     * does nothing.
     */
    fun connectByAddress(address: String?) {
        val device = getDeviceByAddress(address)
        if (device != null) {
            connectDevice(device)
        }
    }

    override fun connectDevice(data: DeviceData?) {
        Log.d(TAG, "打开连接$data")
        Logger.log("打开连接$data", 7)
        if (data == null) return
        // Ignores the request while another connection is in progress or when the device is not
        // idle. For example, a device whose connection is CONNECTION or LOADING returns here
        // without changing currentData.
        if (instance.isConnecting || data.connection != MidiDeviceStatus.NONE) {
            Logger.log("reconnect, return", 7)
            return
        }
        // The BleUtils delegates are cleared and the user-detach flag is reset before connecting,
        // so the new connection starts without stale delegates or a user-disconnect mark.
        BleUtils.otaUpgradeDelegate = null
        BleUtils.installDelegate = null
        data.detachDeviceByUser(false)
        currentData = data
        // A non-BLE DeviceData is still recorded as currentData but is passed to no client.
        if (data is BleDeviceData) {
            bleDeviceClient?.connectDevice(data)
        }
    }

    /**
     * The device is marked as detached by the user before the request goes out. BLE devices go
     * only to bleDeviceClient; any other type is offered to every client.
     */
    override fun disConnectDevice(data: DeviceData?) {
        Log.d(TAG, "关闭连接$data")
        if (data == null) return
        data.detachDeviceByUser(true)
        if (data is BleDeviceData) {
            bleDeviceClient?.disConnectDevice(data)
        } else {
            for (deviceClient in deviceClient) {
                deviceClient.disConnectDevice(data)
            }
        }
    }

    fun getAllDevices(): ArrayList<DeviceData> {
        return mScanResult
    }

    /**
     * Linear search returning the first entry whose address matches exactly; returns null for a
     * null address or no match.
     */
    fun getDeviceByAddress(address: String?): DeviceData? {
        if (address == null) return null
        for (item in mScanResult) {
            if (item.address == address) {
                return item
            }
        }
        return null
    }

    fun hasConnectionDevice(): Boolean {
        for (deviceData in mScanResult) {
            if (deviceData.connection == MidiDeviceStatus.CONNECTION) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true as soon as any client reports scanning, and false when there are no clients.
     */
    override fun isBleScanning(): Boolean {
        var scanning = false
        for (deviceClient in deviceClient) {
            scanning = deviceClient.isBleScanning()
            if (scanning) {
                break
            }
        }
        return scanning
    }

    /**
     * Drops BLE entries that are flagged as needing an info refresh and are not connected, so they
     * can be rediscovered with fresh data. Connected and non-BLE entries stay.
     */
    fun removeAllCacheDeviceIfNotConnection() {
        mScanResult.removeIf {
            it is BleDeviceData &&
                    it.isNeedRefreshInfoDevice() &&
                    it.connection != MidiDeviceStatus.CONNECTION
        }
    }

    /**
     * Keeps connected BLE devices and every non-BLE entry. All other BLE entries go, including
     * ones still in LOADING.
     */
    fun removeAllDeviceIfNotConnection() {
        val iterator = mScanResult.iterator()
        while (iterator.hasNext()) {
            val deviceData = iterator.next()
            if (deviceData is BleDeviceData && deviceData.connection != MidiDeviceStatus.CONNECTION) {
                iterator.remove()
            }
        }
    }

    override fun removeDeviceStatusListener(listener: OnDeviceStatusListener?) {
        listener?.let { onDeviceStatusListeners.remove(it) }

    }

    override fun removeMidiActionListener(listener: OnMidiActionListener) {
        onMidiActionListeners.remove(listener)
    }

    /**
     * A null listener removes nothing locally but is still passed unchanged to each client.
     */
    override fun removeScanDeviceListener(listener: OnDeviceScanListener?) {
        listener?.let { onOnDeviceScanListeners.remove(it) }
        for (deviceClient in deviceClient) {
            deviceClient.removeScanDeviceListener(listener)
        }
    }

    /**
     * Sends the whole array with offset 0 and timestamp 0. A null device or null bytes returns
     * false without sending.
     */
    override fun sendMidiMsg(data: DeviceData?, bytes: ByteArray?): Boolean {
        if (data != null && bytes != null) {
            return sendMidiMsg(data, bytes, 0, bytes.size, 0)
        }
        return false
    }

    /**
     * Starts scanning on every client, whereas startScanBleDevice below touches only the BLE
     * client.
     */
    override fun startScanDevice() {
        for (deviceClient in deviceClient) {
            deviceClient.startScanDevice()
        }
    }

    fun startScanBleDevice() {
        bleDeviceClient?.startScanDevice()
    }

    /**
     * Devices left in LOADING are disconnected once scanning stops, so no half-open connection
     * outlives the scan.
     */
    fun stopScanBleDevice() {
        bleDeviceClient?.stopScanDevice()
        closeAllDeviceByType(MidiDeviceStatus.LOADING)
    }

    /**
     * Besides stopping every client, this disconnects LOADING devices and releases the device
     * BleUtils holds for reading.
     */
    override fun stopScanDevice() {
        for (deviceClient in deviceClient) {
            deviceClient.stopScanDevice()
        }
        closeAllDeviceByType(MidiDeviceStatus.LOADING)
        BleUtils.releaseReadDevice()
    }

    /**
     * Writes the raw bytes to the rename characteristic of the device's custom GATT service. It
     * returns false for a non-BLE device, a missing gatt, service or characteristic, null bytes,
     * or any exception. true only means the write was started, not that the device applied the
     * name.
     */
    @SuppressLint("MissingPermission")
    fun writeDeviceName(data: DeviceData?, value: ByteArray?): Boolean {
        try {
            var gatt: BluetoothGatt? = null
            if (data != null) {
                if (data is BleDeviceData) gatt = data.gatt
            }
            if (value == null || gatt == null) {
                return false
            }
            val service: BluetoothGattService = gatt.getService(
                UUID.fromString(
                    DeviceConstant.UUID_QUABENO_SERVICE
                )
            )
                ?: return false
            val characteristic: BluetoothGattCharacteristic = service
                .getCharacteristic(UUID.fromString(DeviceConstant.UUID_QUABENO_RENAME_CHAR))
                ?: return false
            characteristic.setValue(value)
            val result = gatt.writeCharacteristic(characteristic)
            Log.d(
                TAG,
                String.format(
                    "当前设备“%s”的设备信息写入完毕，写入状态::%s::写入内容::%s",
                    data?.name,
                    result,
                    HexUtils.bytesToHex(value)
                )
            )
            return result
        } catch (e: Exception) {
            Logger.log("writeDeviceName:" + e.stackTraceToString(), 1)
        }
        return false
    }

    /**
     * Uses one of two paths. When BleUtils reports MIDI service support, the slice goes to the
     * device's midiInputPort. Otherwise the request falls back to bleDeviceClient. Exceptions from
     * either path are logged and turned into false.
     */
    @Suppress("SameParameterValue")
    fun sendMidiMsg(
        data: DeviceData?,
        bytes: ByteArray?,
        offset: Int,
        count: Int,
        timestamp: Long
    ): Boolean {
        if (data == null || bytes == null) return false
        try {
            if (BleUtils.isSupportMidiService()) {
                val port = if (data is BleDeviceData) {
                    data.midiInputPort
                } else {
                    null
                }
                // A non-BLE device or a missing port skips the send, but the log below still
                // reports it as sent.
                port?.onSend(bytes, offset, count, timestamp)
                Log.d(
                    TAG,
                    String.format(
                        "%s\"%s\"%s:%s",
                        "设备",
                        data.name,
                        "发送数据完毕",
                        HexUtils.bytesToHex(bytes)
                    )
                )
                // true only means a port existed to take the bytes, not that the device received
                // them.
                return port != null
            } else {
                // The fallback receives the whole bytes array, so offset, count and timestamp have
                // no effect on this path. A null bleDeviceClient yields false.
                Logger.log(
                    "MidiClient system write, not supposed method, transfer to custom method",
                    1
                )
                Log.w(
                    TAG,
                    "MidiClient system write, not supposed method"
                )
                // The fallback's own result is passed back.
                return bleDeviceClient?.sendMidiMsg(data, bytes) == true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("sendMidiMsg:" + e.stackTraceToString(), 1)
        }

        return false
    }

}
