/*
 * Connects Bluetooth LE MIDI devices to the app's MidiDeviceFactory interface by one of two
 * routes. When BleUtils.isSupportMidiService() is true it uses Android's MidiManager; otherwise it
 * uses the custom BleMidiManager. Scan results pass an RSSI filter and go to BleUtils, which keeps
 * the shared mScanResult list up to date. Connecting opens ports or a custom link, then
 * requestDeviceInfoWithResponse reads the GATT and turns on notifications. Those notifications
 * come back through onCharacteristicChangedListener as battery updates or MIDI bytes for a
 * per-address framer. Listener callbacks are posted onto mHandler, so with a null handler the scan
 * and status listeners hear nothing.
 */
package com.quabeno.clarii.bluetooth.midi.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.os.Handler
import android.util.Log

import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.central.BleMidiManager
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.BleDeviceData
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceStatus
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceSupportCharacteristicType
import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice
import com.quabeno.clarii.bluetooth.midi.device.MidiOutputDevice
import com.quabeno.clarii.bluetooth.midi.listener.BleMidiListener
import com.quabeno.clarii.bluetooth.midi.listener.MediaMidiListener
import com.quabeno.clarii.bluetooth.midi.listener.OnCharacteristicChangedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceConnectStateListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceScanListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceStatusListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiActionListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiDeviceAttachedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiDeviceDetachedListener
import com.quabeno.clarii.utils.HexUtils

import logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.IOException

/**
 * mScanResult is the one device list that every address lookup searches and that scan listeners
 * always receive whole; handler is the thread that each posted callback and delayed notification
 * switch runs on.
 */
class BleDeviceClient(private var mScanResult:ArrayList<DeviceData>, handler: Handler?):MidiDeviceFactory {
    companion object{
        private val TAG = "BleDeviceClient"

        /**
         * A scan result is kept only if its RSSI is between -85 and -15 dBm inclusive; for example
         * -60 passes, while -90 (too weak) and -10 (too strong) are dropped.
         */
        private const val MAX_BLE_RSSI = -15
        private const val MIN_BLE_RSSI = -85
    }


    /**
     * Each of these holds at most one listener, so a later add replaces the earlier one.
     */
    private var onDeviceConnectStateListener: OnDeviceConnectStateListener? = null
    private var onDeviceScanListener: OnDeviceScanListener? = null
    private var onDeviceStatusListener: OnDeviceStatusListener? = null

    /**
     * Non-null only when the system MIDI service is supported; otherwise every mMidiManager?. call
     * does nothing.
     */
    private var mMidiManager: MidiManager? = null

    /**
     * Only device removal is handled; it reposts the whole mScanResult list rather than the
     * removed device.
     */
    private var deviceCallback: MidiManager.DeviceCallback

    /**
     * Holds the MIDI framers keyed by device address; connect, notification handling and
     * disconnect all look framers up by that address.
     */
    private var midiListener: MediaMidiListener? = null

    private var bleMidiManager:BleMidiManager? = null
    private var bleMidiListener: BleMidiListener? = null
    private val mHandler = handler
    /**
     * Receives GATT notifications from connected devices. It returns early if the device, the
     * characteristic, its value or midiListener is missing. Battery notifications update the
     * matching BleDeviceData and report it. Every other characteristic is passed to
     * checkSoundContorl and then falls through to the MIDI framer path.
     */
    private var onCharacteristicChangedListener: OnCharacteristicChangedListener? =
        OnCharacteristicChangedListener { gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic? ->
            if (gatt.device == null) {
                return@OnCharacteristicChangedListener
            }
            if (characteristic == null) {
                return@OnCharacteristicChangedListener
            }
            if (characteristic.value == null || midiListener == null) {
                return@OnCharacteristicChangedListener
            }

            try {
                var framer: MidiFramer? = null
                if (characteristic.uuid != null) {
                    val characteristicUuid: String =
                        BleUuidUtils.getUuid(characteristic.uuid.toString(), false)

                    // 0x2A19 is the Battery Level characteristic
                    if (characteristicUuid == DeviceConstant.BLE_UUID_DEVICE_BATTERY_STRING_CHAR) {
                        val address = gatt.device.address
                        // A battery notification from an address not in mScanResult is dropped.
                        val deviceData = BleUtils.getBleDeviceByAddress(mScanResult, address) ?: return@OnCharacteristicChangedListener
                        // battery stays -1 when the value is empty; a first byte of 0x50 gives 80.
                        deviceData.battery = -1
                        if (characteristic.value != null && characteristic.value.isNotEmpty()) {
                            deviceData.battery = characteristic.value[0].toInt()
                        }
                        responseDeviceInfo(deviceData)
                        return@OnCharacteristicChangedListener
                    } else {
                        BleUtils.checkSoundContorl(gatt, characteristic)
                    }
                }
                // If no framer is registered for this address, framer is null and onSendExtra
                // below is skipped.
                framer = midiListener?.getMidiFramer(gatt.device.address)

                val byteArray = characteristic.value
                //同一段处理, 添加限制条件 sysMsg处理方式
                var sysArray = byteArray
                // Only on the system-MIDI route are the raw bytes run through
                // MidiPrinter.seekMidiSysMsg; the custom route forwards them unchanged.
                if (BleUtils.isSupportMidiService()) {
                    sysArray = MidiPrinter.seekMidiSysMsg(byteArray)
                }

                // A null or one-byte result is dropped and logged in hex, so a two-byte value is
                // the shortest that reaches the framer.
                if (sysArray == null || sysArray.size == 1) {
                    Log.w(TAG, "ignore msg:" + HexUtils.bytesToHex(byteArray))
                    return@OnCharacteristicChangedListener
                }

                // The whole array is handed over, stamped with System.nanoTime() at the time of
                // receipt.
                framer?.onSendExtra(sysArray, 0, sysArray.size, System.nanoTime())
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.log("onCharacteristicChanged = ${e.stackTraceToString()}", 1)
            }
        }


    private var onBleDeviceScanListener = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            if (result.rssi > MAX_BLE_RSSI || result.rssi < MIN_BLE_RSSI) {
                return
            }
            // BleUtils decides whether the result is a matching device and updates mScanResult;
            // changes are reported through deviceScanListener.
            BleUtils.isQuabeNoBleDeviceWidthOutDetail(mScanResult, result, deviceScanListener)
        }
    }

    init {
        deviceCallback = object : MidiManager.DeviceCallback() {
            override fun onDeviceRemoved(device: MidiDeviceInfo?) {
                super.onDeviceRemoved(device)
                // The list is reposted as it is; this callback does not remove anything from
                // mScanResult.
                mHandler?.post {
                    onDeviceScanListener?.onDeviceChange(mScanResult)
                }
            }
        }

        if (BleUtils.isSupportMidiService()) {
            // Needs ClariiApplication.context to be set before the client is built.
            mMidiManager = ClariiApplication.context.getSystemService(Context.MIDI_SERVICE) as MidiManager
        }

        if (midiListener == null) {
            midiListener = MediaMidiListener()
        }

        if (bleMidiManager == null) {
            bleMidiManager = BleMidiManager(ClariiApplication.context)
        }

        if(bleMidiListener == null) {
            bleMidiListener = BleMidiListener()
        }
    }

    /**
     * Called from other threads, such as Dispatchers.Default in startScanDevice and from BleUtils.
     * It reposts to mHandler so the outside scan listener always runs on the handler's thread.
     */
    val deviceScanListener = object : OnDeviceScanListener {
        override fun onDeviceChange(data: List<DeviceData>) {
            mHandler?.post {
                onDeviceScanListener?.onDeviceChange(data)
            }
        }
    }


    /**
     * Reports the device at once, then has BleUtils read it and keeps the returned GATT in
     * data.gatt for disConnectDevice. When that read reports back, it turns on MIDI, battery and
     * sound notifications at 50, 100 and 150 ms, so the three switches go out one after another
     * rather than together. Then it reports again. Without mHandler no notification is ever
     * switched on.
     */
    internal fun requestDeviceInfoWithResponse(data: BleDeviceData) {
        responseDeviceInfo(data)
        data.gatt = BleUtils.readQuabeNoBleDevice(mScanResult, data, object : OnDeviceScanListener {
            override fun onDeviceChange(deviceData: List<DeviceData>) {
                mHandler?.postDelayed(
                    { BleUtils.switchMidiNotification(data, true) },
                    50
                )
                mHandler?.postDelayed(
                    { BleUtils.switchBatteryNotification(data, true) },
                    100
                )
                mHandler?.postDelayed(
                    { BleUtils.switchSoundNotification(data, true) },
                    150
                )
                responseDeviceInfo(data)
            }
        }, onDeviceConnectStateListener, onCharacteristicChangedListener)
    }

    /**
     * The list and the single device are posted in one handler task, so the scan listener always
     * hears before the status listener.
     */
    private fun responseDeviceInfo(data: BleDeviceData) {
        mHandler?.post {
            onDeviceScanListener?.onDeviceChange(mScanResult)
            onDeviceStatusListener?.onDeviceChange(data)
        }
    }


    override fun addDeviceStatusListener(listener: OnDeviceStatusListener) {
        onDeviceStatusListener = listener
    }

    /**
     * Registered with both listeners so that actions arrive whichever route, system or custom,
     * carried the MIDI.
     */
    override fun addOnMidiActionListener(listener: OnMidiActionListener) {
        bleMidiListener?.addOnMidiActionListener(listener)
        midiListener?.addOnMidiActionListener(listener)
    }

    override fun addScanDeviceListener(listener: OnDeviceScanListener) {
        onDeviceScanListener = listener
    }

    /**
     * Only the custom manager is terminated here; ports and GATT connections are released through
     * disConnectDevice.
     */
    override fun close() {
        bleMidiManager?.terminate()
    }

    /**
     * Null or non-BLE data is only logged and never connected.
     */
    override fun connectDevice(data: DeviceData?) {
        Logger.log("prepared connect device:${data?.name ?: ""}", 7)
        if (data != null) {
            Logger.log("before connect ble device:${data.name ?: ""}", 7)
            if (data is BleDeviceData) {
                connectDeviceInternal(data)
            }
        }
    }

    fun getOnDeviceConnectStateListener(): OnDeviceConnectStateListener? {
        return onDeviceConnectStateListener
    }

    fun setOnDeviceConnectStateListener(listener: OnDeviceConnectStateListener?) {
        onDeviceConnectStateListener = listener
    }

    /**
     * The status is LOADING before either route starts. It moves to CONNECTION only in the system
     * open callback or the custom attach handler in startScanDevice.
     */
    private fun connectDeviceInternal(data: BleDeviceData) {
        Logger.log("connect ble device:${data.name ?: ""}", 7)
        data.connection = MidiDeviceStatus.LOADING

        if (BleUtils.isSupportMidiService()) {
            Logger.log("start connect device by system:${data.name ?: ""}", 7)
            mMidiManager?.let { manager ->
                if(midiListener == null) {
                    // This returns from connectDeviceInternal itself, so the device stays LOADING.
                    return
                }
                // If no BluetoothDevice is cached, it is rebuilt from the stored address when an
                // adapter exists; if it is still null, nothing is opened and the status stays
                // LOADING.
                if (data.bluetoothDevice == null) {
                    val bluetoothAdapter = BleUtils.getBluetoothAdapter()
                    if (bluetoothAdapter != null) {
                        data.bluetoothDevice = bluetoothAdapter.getRemoteDevice(data.address)
                        Logger.log("get device from ble adapter:${data.name ?: ""}", 7)
                    }
                }

                Logger.log("connect device:${data.name ?: ""}", 7)
                data.bluetoothDevice?.run {
                    Logger.log("to open ble midi", 7)
                    // The open completes asynchronously, and its callback runs on mHandler.
                    manager.openBluetoothDevice(this, MidiManager.OnDeviceOpenedListener { device ->
                        Logger.log("create connect listener", 7)
                        if (device != null) {
                            Logger.log("ble midi open success", 7)
                            try {
                                // CONNECTION is set before the ports open; if any later step
                                // throws, the catch tears the device down through
                                // MidiDeviceClient.
                                data.connection = MidiDeviceStatus.CONNECTION
                                // Port 0 on each side; an input port means the app can write to
                                // the device, and an output port means it can read.
                                data.midiInputPort = device.openInputPort(0)
                                if (data.midiInputPort != null) {
                                    data.addSupportCharacteristic(MidiDeviceSupportCharacteristicType.PROPERTY_WRITE)
                                    Logger.log("open input port success", 7)
                                }
                                data.midiOutputPort = device.openOutputPort(0)
                                if (data.midiOutputPort != null) {
                                    // Connects the device's output to this address's framer so
                                    // that received bytes reach midiListener; disConnectDevice
                                    // later disconnects that same framer.
                                    data.midiOutputPort!!.onConnect(midiListener?.getMidiFramer(data.address))
                                    data.addSupportCharacteristic(MidiDeviceSupportCharacteristicType.PROPERTY_READ)
                                    Logger.log("open output port success", 7)
                                }
                                data.midiDevice = device

                                Logger.log("ble midi port open success", 7)

                                // The attach callback is dispatched on the main thread, while the
                                // info request goes on in the handler callback.
                                CoroutineScope(Dispatchers.Main).launch {
                                    onDeviceStatusListener?.onMidiInputDeviceAttached(data)
                                }
                                requestDeviceInfoWithResponse(data)
                            } catch (e: Exception) {
                                Logger.log(e.stackTraceToString(), 1)
                                e.printStackTrace()
                                MidiDeviceClient.getInstance().disConnectDevice(data)
                            }
                        }else{
                            MidiDeviceClient.getInstance().disConnectDevice(data)
                            Logger.log("device is null", 1)
                        }
                    }, mHandler)
                }

            }
        } else {
            //判断手机原来服务 确定使用哪方方式处理 系统 or 自定义
            Logger.log("start connect device by custom:${data.name ?: ""}", 7)
            // On the custom route the attach is reported later through the
            // OnMidiDeviceAttachedListener that startScanDevice installs.
            data.bluetoothDevice?.run {
                bleMidiManager?.connectBleDevice(this)
            }
        }
    }

    /**
     * Turns off all three notifications first. For BleDeviceData it closes things in order: the
     * framer is detached and removed, then the input port, the MIDI device and the GATT
     * (disconnect before close). Any other DeviceData only gets status NONE and the detach
     * callback. All closes share one try, so a throw skips the closes after it.
     */
    @SuppressLint("MissingPermission")
    override fun disConnectDevice(data: DeviceData?) {
        if (data == null){
            return
        }
        BleUtils.switchBatteryNotification(data, false)
        BleUtils.switchSoundNotification(data, false)
        BleUtils.switchMidiNotification(data, false)
        var device:MidiDevice? = null
        var outputPort:MidiOutputPort? = null
        var inputPort:MidiInputPort? = null
        var gatt:BluetoothGatt? = null
        var address:String = ""

        if(data is BleDeviceData) {
            device = data.midiDevice
            outputPort = data.midiOutputPort
            inputPort = data.midiInputPort
            gatt = data.gatt
            address = data.address
        }

        try {
            data.connection = MidiDeviceStatus.NONE
            CoroutineScope(Dispatchers.Main).launch {
                onDeviceStatusListener?.onMidiInputDeviceDetached(data)
            }
            outputPort?.disconnect(midiListener?.getMidiFramer(address))
            outputPort?.close()
            midiListener?.removeMidiFramer(address)
            inputPort?.close()
            device?.close()
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("disConnectDevice${e.stackTraceToString()}", 1)
        }
        // Custom-route devices are released even if the try above threw.
        if (data is BleDeviceData) {
            data.midiInputDevice?.let { bleMidiManager?.disconnectDevice(it) }
            data.midiOutputDevice?.let { bleMidiManager?.disconnectDevice(it) }
        }
    }

    override fun isBleScanning(): Boolean {
        // Reflects only the custom manager's scan state; false when it is absent.
        return bleMidiManager?.isScanning ?: false
    }

    override fun removeDeviceStatusListener(listener: OnDeviceStatusListener?) {
        // Clears the held listener whichever listener is passed.
        onDeviceStatusListener = null
    }

    override fun removeMidiActionListener(listener: OnMidiActionListener) {
        bleMidiListener?.removeMidiActionListener(listener)
        midiListener?.removeMidiActionListener(listener)
    }

    override fun removeScanDeviceListener(listener: OnDeviceScanListener?) {
        onDeviceScanListener = null
    }

    override fun sendMidiMsg(data: DeviceData?, msg: ByteArray?): Boolean {
        // A null device or message returns false without sending.
        return if (data != null && msg != null) sendMidiMsg(data, msg, 0, msg.size, 0) else false
    }

    /**
     * Runs on a background dispatcher; the scan listener is still called on mHandler.
     * Unregistering first keeps repeated calls from registering deviceCallback twice.
     */
    override fun startScanDevice() {
        CoroutineScope(Dispatchers.Default).launch {
            mMidiManager?.unregisterDeviceCallback(deviceCallback)
            // The read-device state in BleUtils is released before each new scan, as
            // stopScanDevice also does.
            BleUtils.releaseReadDevice()
            mMidiManager?.registerDeviceCallback(deviceCallback, mHandler)

            // The current list is reported before the Bluetooth check, so listeners get it even
            // when Bluetooth is off.
            deviceScanListener.onDeviceChange(mScanResult)

            if (!BleUtils.isBluetoothEnabled(ClariiApplication.context)) {
                return@launch
            }

            bleMidiManager?.addBleScanDeviceListener(onBleDeviceScanListener)

            // These handlers serve the custom route. The input-device attach looks up the matching
            // BleDeviceData, marks both status fields CONNECTION and reports it, even when the
            // lookup gives null. It then asks for device info only for a device that was found.
            bleMidiManager?.setOnMidiDeviceAttachedListener(object : OnMidiDeviceAttachedListener {

                @SuppressLint("MissingPermission")
                override fun onMidiInputDeviceAttached(midiInputDevice: MidiInputDevice) {
                    Logger.log("onMidiInputDeviceAttached", 7)
                    // Routes incoming MIDI from this device to bleMidiListener, which forwards it
                    // to the registered OnMidiActionListeners.
                    midiInputDevice.setOnMidiInputEventListener(bleMidiListener)
                    val deviceData = BleUtils.getBleDevice(mScanResult, midiInputDevice)
                    if(deviceData == null){
                        Logger.log("Input device attach not found ble device", 7)
                    }
                    deviceData?.midiInputDevice = midiInputDevice
                    deviceData?.connectionStatus = MidiDeviceStatus.CONNECTION
                    deviceData?.connection = MidiDeviceStatus.CONNECTION
                    Log.d(TAG, "新设备已连接成功" + midiInputDevice.deviceName)
                    Logger.log("Input device attach  success", 7)
                    CoroutineScope(Dispatchers.Main).launch {
                        onDeviceStatusListener?.onMidiInputDeviceAttached(deviceData)
                    }
                    deviceData?.also {
                        requestDeviceInfoWithResponse(deviceData)
                    }
                }

                // The output device is only stored on the matching entry; no listener is told.
                override fun onMidiOutputDeviceAttached(midiOutputDevice: MidiOutputDevice) {
                    try {
                        val device = BleUtils.getBleDeviceByAddress(mScanResult, midiOutputDevice.deviceAddress)
                        device?.also {
                            device.midiOutputDevice = midiOutputDevice
                        }
                        Log.d(TAG, "Output device attach success")
                        Logger.log("Output device attach success", 7)
                    } catch (e: Exception) {
                        Logger.log("Output device attach:${e.stackTraceToString()}", 1)
                    }
                }
            })

            bleMidiManager?.setOnMidiDeviceDetachedListener(object : OnMidiDeviceDetachedListener {
                // Mirrors the input attach: the event listener is cleared, both status fields
                // become NONE and the detach is reported, with null if no entry matched.
                override fun onMidiInputDeviceDetached(midiInputDevice: MidiInputDevice) {
                    Logger.log("onMidiInputDeviceDetached", 7)
                    midiInputDevice.setOnMidiInputEventListener(null)
                    val deviceData = BleUtils.getBleDevice(mScanResult, midiInputDevice)
                    if(deviceData == null){
                        Logger.log("Input device detach not found ble device", 7)
                    }
                    Logger.log("Input device detach  success", 7)
                    deviceData?.midiInputDevice = null
                    deviceData?.connectionStatus = MidiDeviceStatus.NONE
                    deviceData?.connection = MidiDeviceStatus.NONE
                    CoroutineScope(Dispatchers.Main).launch {
                        onDeviceStatusListener?.onMidiInputDeviceDetached(deviceData)
                    }
                }

                override fun onMidiOutputDeviceDetached(midiOutputDevice: MidiOutputDevice) {
                    Log.d(TAG, "Output device detach success")
                    Logger.log("Output device detach success", 7)
                }
            })
            // The scan starts only after both attach and detach listeners are installed.
            bleMidiManager?.startScanDevice()
        }
    }

    /**
     * Undoes startScanDevice: the scan stops, the removal callback is dropped and the read-device
     * state is released.
     */
    override fun stopScanDevice() {
        bleMidiManager?.stopScanDevice()
        mMidiManager?.unregisterDeviceCallback(deviceCallback)
        BleUtils.releaseReadDevice()
    }

    /**
     * On the system route the whole msg goes to MidiDeviceClient, and offset, count and timestamp
     * are not used. On the custom route count picks the send call, and bytes are read from index
     * 0. Any exception, or a device with no midiOutputDevice, gives false.
     */
    fun sendMidiMsg(data: DeviceData?, msg: ByteArray?, offset: Int, count: Int, timestamp: Long): Boolean {
        data?.apply {
            msg?.apply {
                try {
                    if (BleUtils.isSupportMidiService()) {
                        Logger.log("BleClient system write, not supposed method, transfer to custom method", 1)
                        Log.w(TAG, "BleClient system write, not supposed method")
                        return MidiDeviceClient.getInstance().sendMidiMsg(data, msg)
                    } else {
                        // The two-argument sendMidiMsg passes 0 as offset and msg.size as count, so
                        // a 3-byte message gives sendSize 3.
                        val sendSize = count
                        if (sendSize <= 0) {
                            Log.w(TAG, "BleClient system write 0 byte")
                            return false
                        }else{
                            if (data !is BleDeviceData) {
                                return false
                            }
                            // Counts 1 to 3 send that many leading bytes as a short message; a
                            // count of 5 sends the whole msg through
                            // sendMidiSystemExclusiveImmediately.
                            val sent = when (sendSize) {
                                1 -> data.midiOutputDevice?.sendMidiMessage(msg[0])
                                2 -> data.midiOutputDevice?.sendMidiMessage(msg[0], msg[1])
                                3 -> data.midiOutputDevice?.sendMidiMessage(msg[0], msg[1], msg[2])
                                else -> data.midiOutputDevice?.sendMidiSystemExclusiveImmediately(msg)
                            }
                            Log.d(TAG, String.format("设备\"%s\"发送数据完毕:%s", data.name, HexUtils.bytesToHex(msg)))
                            // A null result, from a missing midiOutputDevice, becomes false.
                            return sent == true
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.log("sendMidiMsg:${e.stackTraceToString()}", 1)
                }
            }
        }
        return false
    }


}
