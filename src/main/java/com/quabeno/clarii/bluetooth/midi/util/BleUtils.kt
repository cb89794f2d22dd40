/*
 * Collects the Bluetooth LE helpers for the device: adapter checks, filtering scan results into a
 * shared device list, Device Information reads, notification switching, and two file transfers,
 * firmware OTA and sound install. Both transfers share state held in this object:
 * otaUpgradeDelegate or installDelegate supplies the bytes and receives progress, mtuReliable sets
 * the packet size, and one timeout mechanism fails the transfer if no answer arrives in time. A
 * sound install is a message exchange: startInstall writes a start command, checkSoundContorl
 * parses the device's reply and sends a second command, and a control value 0 starts
 * otaUploadReliable. Each confirmed packet write comes back through checkWrite to
 * handleReliableUploadResponse, which sends the next packet or the final control value 3. OTA uses
 * the same packet loop, started when checkWrite sees 0 confirmed on the OTA control characteristic
 * while otaState is toUpdate.
 */
package com.quabeno.clarii.bluetooth.midi.util

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.sound.SoundStatus
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.BleDeviceData
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceSupportCharacteristicType
import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice
import com.quabeno.clarii.bluetooth.midi.listener.OnCharacteristicChangedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceConnectStateListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceScanListener
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.VersionUtils
import logging.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32

object BleUtils {
    /**
     * Request code that enableBluetooth passes to startActivityForResult, so the activity can tell
     * the result of the enable prompt apart from its other results.
     */
    const val REQUEST_CODE_BLUETOOTH_ENABLE = 2846

    /**
     * Minimum pause, in milliseconds, that writeSoundData keeps after each packet accepted on the
     * first try.
     */
    const val delayNoResponse = 1
    /**
     * Number of extra attempts otaUploadReliable makes for a refused packet write before it fails
     * the transfer; totalRetry counts them.
     */
    const val MAX_RETRY = 3
    /**
     * ATT MTU assumed for packet sizing.
     */
    var MTU = 512
    /**
     * Largest payload for one write: the MTU less the 3-byte ATT header, which gives 509 here. It
     * is computed once from MTU's initial value, so a later assignment to MTU does not change it;
     * set both together.
     */
    var mtuReliable = MTU - 3
    /**
     * Pause between consecutive characteristic reads in readGattCharacter, in milliseconds.
     */
    private const val mReadBleDataDelay = 10L
    /**
     * While true, isSupportMidiService returns false without checking the system feature.
     */
    private var forceBleCompatibleMethod: Boolean = true

    /**
     * Paces otaUploadReliable by the number of bytes sent. start() is called each time a reliable
     * upload begins: from checkWrite for OTA and from checkSoundContorl for sound.
     */
    private val rateLimiter = BleTransferRateLimiter()

    /**
     * Monitor that serializes characteristic reads. readGattCharacter holds it while readBleGatt
     * waits on it, and releaseReadDevice notifies it to end that wait early.
     */
    internal val gattReadLock = Object()
    /**
     * Runs submitted tasks one at a time, in submission order, on a single background thread.
     */
    internal val mThreadService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Progress flag kept on the OTA delegate. beginOta moves it from idle to toUpdate, and
     * checkWrite starts sending packets only in toUpdate.
     */
    enum class State {
        idle,
        toUpdate,
    }
    /**
     * Source and sink of a firmware transfer. otaFile holds the image, pack is the byte offset of
     * the next packet and advances by mtuReliable after each confirmed write, and otaState gates
     * the start.
     */
    interface OtaUpgradeDelegate {
        var otaState: State
        val otaFile: ByteArray?
        var pack: Int
        /**
         * Receives the percent done. otaUploadReliable also passes speed in KiB per second and
         * remaining time in seconds; writeSoundData passes only the percent.
         */
        fun otaProgress(progress: Int, speed: Int = 0, time: Int = 0)
        /**
         * Called on success when the final control write is confirmed, and also by the timeout
         * thread on failure, so a call does not by itself mean success.
         */
        fun otaFinish()
    }

    /**
     * The current firmware transfer. It is set to null when the transfer finishes or times out,
     * which stops further progress calls.
     */
    var otaUpgradeDelegate: OtaUpgradeDelegate? = null


    /**
     * Source and sink of a sound install. The code here changes status in place and then passes it
     * to updateStatus.
     */
    interface InstallDelegate {
        /**
         * status.data is the file to send, and resumeOffset and uploadOffset are byte offsets into
         * it. state is set to 1 on success, and to 2 with an errMsg code on failure.
         */
        val status: SoundStatus
        fun updateStatus(status: SoundStatus)
    }

    /**
     * The current sound install. Every success and failure path reports through it and then sets
     * it to null, so a late reply finds nothing to update.
     */
    var installDelegate: InstallDelegate? = null


    /**
     * Wall-clock start of the current reliable upload in ms, used to compute speed and remaining
     * time.
     */
    var begintime = 0L
    /**
     * Count of refused writes in a row for the current packet. It is reset to 0 when a write is
     * confirmed or when the limit is reached.
     */
    var totalRetry = 0

    /**
     * Latest thread started by startTimeout, kept so that stopTimeout can interrupt it.
     */
    var timeOutThread: Thread? = null


    /**
     * Returns false when the device has no Bluetooth adapter, as well as when the adapter is
     * turned off.
     */
    fun isBluetoothEnabled(context: Context): Boolean {
        var flag = false
        val bluetoothManager = context
            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null)  {
            flag = bluetoothAdapter.isEnabled
        }
        Logger.log("bluetooth status, $flag", 7)
        return flag
    }

    /**
     * Reports whether the platform MIDI service can be used. It checks the system MIDI feature
     * only when forceBleCompatibleMethod is false.
     */
    fun isSupportMidiService(): Boolean {
        return if (forceBleCompatibleMethod) {
            false
        } else {
            ClariiApplication.appContext().packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)
        }
    }

    /**
     * Makes isSupportMidiService return false from this point on.
     */
    fun enableBleCompatibleMethod() {
        forceBleCompatibleMethod = true
    }

    /**
     * Shows the system prompt that asks to turn Bluetooth on. The outcome arrives in the
     * activity's result callback under REQUEST_CODE_BLUETOOTH_ENABLE.
     */
    @SuppressLint("MissingPermission")
    fun enableBluetooth(activity: Activity) {
        activity.startActivityForResult(
            Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE
            ),
            REQUEST_CODE_BLUETOOTH_ENABLE
        )
    }

    /**
     * True only if the LE feature is declared and an adapter exists. Any exception, for example
     * from the system service lookup, is logged and treated as unsupported.
     */
    fun isBleSupported(context: Context): Boolean {
        try {
            if (!context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE
                )
            ) {
                return false
            }
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            if (bluetoothManager.adapter == null) {
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.log("isBleSupported:${e.stackTraceToString()}", 1)
            return false
        }
        return true
    }

    /**
     * Uses the application context, so it works without an activity. Returns null when there is no
     * Bluetooth manager or no adapter.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? {
        val bluetoothManager = ClariiApplication.appContext()
            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return bluetoothManager?.adapter
    }

    /**
     * Reads the property bits of the MIDI I/O characteristic and returns one enum entry per
     * supported property; properties READ|NOTIFY, for example, give [PROPERTY_READ,
     * PROPERTY_NOTIFY]. The list is empty when the MIDI service or characteristic is missing, or
     * when an exception occurs.
     */
    internal fun getMidiDeviceSupportCharacteristic(bluetoothGatt: BluetoothGatt): ArrayList<MidiDeviceSupportCharacteristicType> {
        val resultList = arrayListOf<MidiDeviceSupportCharacteristicType>()
        try {
            val midiDeviceService = bluetoothGatt.getService(BleUuidUtils.fromString(DeviceConstant.UUID_MIDI_SERVICE))
            midiDeviceService?.let {
                val midiDeviceInputOutputCharacteristic = it.getCharacteristic(BleUuidUtils.fromString(
                    DeviceConstant.UUID_MIDIIO_CHAR
                ))
                midiDeviceInputOutputCharacteristic?.let { characteristic ->
                    val characteristicProperties = characteristic.properties

                    // The named infix function 'and' binds tighter than '>', so each test reads as
                    // (properties and FLAG) > 0.
                    if (characteristicProperties and BluetoothGattCharacteristic.PROPERTY_READ > 0) {
                        resultList.add(MidiDeviceSupportCharacteristicType.PROPERTY_READ)
                    }

                    if (characteristicProperties and BluetoothGattCharacteristic.PROPERTY_WRITE > 0) {
                        resultList.add(MidiDeviceSupportCharacteristicType.PROPERTY_WRITE)
                    }

                    if (characteristicProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0) {
                        resultList.add(MidiDeviceSupportCharacteristicType.PROPERTY_WRITE_NO_RESPONSE)
                    }

                    if (characteristicProperties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
                        resultList.add(MidiDeviceSupportCharacteristicType.PROPERTY_NOTIFY)
                    }

                    if (characteristicProperties and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0) {
                        resultList.add(MidiDeviceSupportCharacteristicType.PROPERTY_INDICATE)
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("SupportCharact:${e.stackTraceToString()}", 1)
        }
        return resultList
    }



    /**
     * Appends deviceData only if it is a BleDeviceData with an address and no BLE entry in
     * dataList already has the same address, ignoring case. Entries without a BLE address are
     * compared as an empty string.
     */
    private fun addMidiDevice(deviceData: DeviceData, dataList: MutableList<DeviceData>) {
        if (deviceData is BleDeviceData) {
            val bleDevice = deviceData.bluetoothDevice
            bleDevice?.address?.let { address ->
                var needAdd = true
                dataList.map {
                    if (it is BleDeviceData) {
                        it.bluetoothDevice?.address ?: ""
                    } else {
                        ""
                    }
                }.forEach {
                    if (VersionUtils.isEqualIgnoreCase(address, it)) {
                        needAdd = false
                        return@forEach
                    }
                }
                if (needAdd) {
                    dataList.add(deviceData)
                }
            }
        }
    }

    /**
     * Returns true if the scanned address is already listed, ignoring case. If that entry asks for
     * a refresh, it first re-reads type and colour from the advertisement and updates the time,
     * device and name.
     */
    private fun bleDeviceIsAdd(dataList: List<DeviceData>, result: ScanResult): Boolean {
        val bleDevice = result.device
        val scanRecord = result.scanRecord
        val name = scanRecord?.deviceName
        dataList.forEach {
            if (it is BleDeviceData) {
                if (VersionUtils.isEqualIgnoreCase(
                        it.bluetoothDevice?.address,
                        bleDevice.address
                    )
                ) {
                    if (it.isNeedRefreshInfoDevice()) {
                        this.checkDeviceType(result, it)
                        it.addTime = System.currentTimeMillis()
                        it.bluetoothDevice = bleDevice
                        it.name = name
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reads the manufacturer-specific data. Returns true when the first entry uses
     * DeviceConstant.QUABENO_DEVICE_IDENTIFIER and its payload is not 8 bytes, and then fills
     * type, color and family on bleDevice. With a 5-byte payload, bytes 2-3 equal to 0x30,0x33
     * give type "03", and byte 4 equal to 0x32 gives color "2"; an unmatched byte 4 gives "1".
     * Other payload lengths leave type and color empty but still return true.
     */
    private fun checkDeviceType(result: ScanResult, bleDevice: BleDeviceData): Boolean {
        val scanRecord = result.scanRecord
        val manufacturerSpecificData = scanRecord?.manufacturerSpecificData
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0 &&
            manufacturerSpecificData.keyAt(0) == DeviceConstant.QUABENO_DEVICE_IDENTIFIER) {
            val data2 = manufacturerSpecificData.get(DeviceConstant.QUABENO_DEVICE_IDENTIFIER)
            var type = ""
            var color = ""
            if (data2.size == 5) {
                if (data2[2] ==  0x30.toByte() && data2[3] == 0x32.toByte()) {
                    type = "02"
                } else if (data2[2] ==  0x30.toByte() && data2[3] == 0x33.toByte()) {
                    type = "03"
                }
                if (data2[4] == 0x31.toByte()) {
                    color = "1"
                } else if (data2[4] == 0x32.toByte()) {
                    color = "2"
                } else if (data2[4] == 0x33.toByte()) {
                    color = "3"
                } else if (data2[4] == 0x34.toByte()) {
                    color = "4"
                } else {
                    color = "1"
                }
            } else if (data2.size == 8) {
                // An 8-byte payload rejects the device and leaves bleDevice unchanged.
                return false
            }
            bleDevice.type = type
            bleDevice.color = color
            bleDevice.family = "01"
            return true
        }
        return false
    }

    /**
     * Handles one scan result. An address already in devices is only refreshed, and the listener
     * is not called. A new device is kept when it has no scan record or checkDeviceType accepts
     * it; it is then named from the record, added, and reported to the listener together with the
     * whole list.
     */
    @Synchronized
    fun isQuabeNoBleDeviceWidthOutDetail(devices: MutableList<DeviceData>, result: ScanResult, listener: OnDeviceScanListener?) {
        val device = result.device
        if (bleDeviceIsAdd(devices, result)) {
            return
        }
        val data = BleDeviceData(device)
        // A result without a scan record skips the type check, so the device is added with no type
        // or color.
        if (result.scanRecord != null && !checkDeviceType(result, data)) {
            return
        }
        result.scanRecord?.let {
            data.name = it.deviceName
        }
        addMidiDevice(data, devices)
        listener?.onDeviceChange(devices)
    }

    /**
     * Copies one Device Information or battery value into the list entry with the same address,
     * choosing the field by the characteristic's UUID. Every entry is cast to BleDeviceData and
     * its device is dereferenced, so the list must hold only BLE entries that have a device, or
     * this throws.
     */
    @SuppressLint("MissingPermission")
    internal fun updateQuabeNoBleDevice(bDevice: BluetoothDevice,
                              chara: BluetoothGattCharacteristic,
                              dataList: List<DeviceData>) {
        dataList.forEach {
            it as BleDeviceData
            if (VersionUtils.isEqualIgnoreCase(it.bluetoothDevice!!.address, bDevice.address)) {
                val uuid = chara.uuid
                if (uuid != null) {
                    // String values are decoded from the raw bytes with the platform default
                    // charset. A null value leaves the field as an empty string.
                    val value = chara.value
                    var data: String = ""
                    if (value != null) {
                        try {
                            data = String(value)
                        } catch (e: Exception) {
                            Logger.log("read characteristic error" + chara.uuid.toString(), 1)
                        }
                    }
                    when (BleUuidUtils.getUuid(uuid.toString(), false)) {
                        DeviceConstant.BLE_UUID_MANUFACTURER_NAME_STRING_CHAR -> {
                            it.manufacturerName = data
                        }
                        DeviceConstant.BLE_UUID_MODEL_NUMBER_STRING_CHAR -> {
                            it.model = data
                        }
                        DeviceConstant.BLE_UUID_SERIAL_NUMBER_STRING_CHAR -> {
                            it.serialNo = data
                        }
                        DeviceConstant.BLE_UUID_SOFTWARE_REVISION_STRING_CHAR -> {
                            it.bluetoothVersion = data
                        }
                        DeviceConstant.BLE_UUID_FIRMWARE_REVISION_STRING_CHAR -> {
                            it.osVersion = data
                        }
                        DeviceConstant.BLE_UUID_HARDWARE_REVISION_STRING_CHAR -> {
                            it.hardwareVersion = data
                        }
                        DeviceConstant.BLE_UUID_RELEASE_REVISION_STRING_CHAR -> {
                            it.releaseVersion = data
                        }
                        DeviceConstant.BLE_UUID_DEVICE_BATTERY_STRING_CHAR -> {
                            // Battery is the first byte taken as a signed value, so -128..127, or
                            // -1 when no value was read.
                            it.battery = -1
                            val value = chara.value
                            if (value != null && value.size > 0) {
                                it.battery = value[0].toInt()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a read and, if the stack accepted it, waits up to 1000 ms on gattReadLock for
     * releaseReadDevice. The caller must hold gattReadLock, because wait() throws
     * IllegalMonitorStateException otherwise. The result tells only whether the read was started.
     */
    @SuppressLint("MissingPermission")
    private fun readBleGatt(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        val result = gatt.readCharacteristic(characteristic)
        if (result) {
            try {
                gattReadLock.wait(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
                Logger.log("readBleGatt:${e.stackTraceToString()}", 1)
            }
        }
        return result
    }

    /**
     * Reads every characteristic of one service, one at a time. Each read runs inside
     * synchronized(gattReadLock), waits there, then pauses 10 ms, so the next read starts only
     * after the previous one was released or timed out. Does nothing when the gatt or the service
     * is missing.
     */
    internal fun readGattCharacter(gatt: BluetoothGatt?, serviceUuid: String, devId: String) {
        if (gatt == null) {
            return
        }
        val service = gatt.getService(BleUuidUtils.fromString(serviceUuid)) ?: return
        service.characteristics?.let {
            for (characteristic in it) {
                synchronized(gattReadLock) {
                    readBleGatt(gatt, characteristic)
                    try {
                        Thread.sleep(mReadBleDataDelay)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        Logger.log("readGattCharacter:$serviceUuid $devId ${e.stackTraceToString()}", 1)
                    }
                }
            }
        }
    }
    /**
     * Wakes every thread waiting in readBleGatt, so the next characteristic read can start before
     * the 1000 ms limit.
     */
    fun releaseReadDevice() {
        try {
            synchronized(gattReadLock) {
                gattReadLock.notifyAll()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("releaseReadDevice:${e.stackTraceToString()}", 1)
        }
    }

    /**
     * Opens a direct LE connection to the device and returns the new BluetoothGatt, or null when
     * bleDeviceData has no device. ReadQuabeNoBleDeviceCallback receives the listeners, the list
     * and the display name; the name is the device name or, if that is null, its address.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun readQuabeNoBleDevice(
        dataList: List<DeviceData>,
        bleDeviceData: BleDeviceData,
        scanListener: OnDeviceScanListener?,
        stateListener: OnDeviceConnectStateListener?,
        charaChangeListener: OnCharacteristicChangedListener?): BluetoothGatt? {
        val tmpDevice = bleDeviceData.bluetoothDevice
        if (tmpDevice != null) {
            var name = tmpDevice.name
            if (name == null) {
                name = tmpDevice.address
            }
            // When an adapter is available, the device is looked up again by address through it;
            // otherwise the stored object is used.
            val bluetoothAdapter = getBluetoothAdapter()
            var bDevice: BluetoothDevice = tmpDevice
            bluetoothAdapter?.let {
                bDevice = it.getRemoteDevice(tmpDevice.address)
            }
            val callback = ReadQuabeNoBleDeviceCallback(
                stateListener,
                dataList,
                charaChangeListener,
                scanListener,
                bleDeviceData,
                name)
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            val gatt = bDevice.connectGatt(ClariiApplication.appContext(), false, callback, BluetoothDevice.TRANSPORT_LE)
            Log.e("xu connect gatt", gatt.toString())
            return gatt
        }
        return null
    }

    /**
     * Turns notifications or indications for one characteristic on or off: it sets the local flag,
     * then writes the client configuration descriptor. Returns without writing when the gatt,
     * service or characteristic is missing, or when the characteristic supports neither notify nor
     * indicate. Exceptions are logged and not rethrown.
     */
    @SuppressLint("MissingPermission")
    fun enableNotification(deviceData: BleDeviceData, serviceUUID: String, characterUUID: String, enable: Boolean) {
        try {
            deviceData.gatt ?: return
            val service = deviceData.gatt?.getService(BleUuidUtils.fromString(serviceUUID))
            if (service == null) {
                return
            }
            val characteristic = service.getCharacteristic(BleUuidUtils.fromString(characterUUID))
            if (characteristic == null) {
                return
            }

            val descriptors = characteristic.descriptors
            var descriptorRead: BluetoothGattDescriptor? = null
            // Only the client configuration descriptor (2902) is written: enabling stops after it,
            // disabling writes each one in turn.
            for (descriptor in descriptors.filter { it?.uuid == BleUuidUtils.fromString("2902") }) {
                descriptorRead = descriptor ?: return
                if ((((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) ||
                            ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0))) {
                    // The descriptor is written only after the local registration succeeded.
                    if (deviceData.gatt?.setCharacteristicNotification(characteristic, enable) == true) {
                        if (enable) {
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptorRead.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                deviceData.gatt!!.writeDescriptor(descriptorRead)
                            }
                            // When both properties are present, two descriptor writes are issued
                            // back to back, with the indication value written last.
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                descriptorRead.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                deviceData.gatt!!.writeDescriptor(descriptorRead)
                            }
                            break
                        } else {
                            // Disabling writes only the notification-off value, and only when the
                            // notify property is set.
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptorRead.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                                deviceData.gatt!!.writeDescriptor(descriptorRead)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("enableNotification:${deviceData.name ?: ""}" +
                    " \n$serviceUUID" +
                    " \n$characterUUID" +
                    " \n${e.stackTraceToString()}", 1)
        }
    }

    /**
     * Returns the first entry whose device address matches, ignoring case, or null for a null list
     * or no match. Each entry is cast to BleDeviceData, so a non-BLE entry ahead of the match
     * throws ClassCastException.
     */
    @Synchronized
    fun getBleDeviceByAddress(list: List<DeviceData>?, address: String): BleDeviceData? {
        if (list != null) {
            list.forEach {
                it as BleDeviceData
                if (VersionUtils.isEqualIgnoreCase(it.bluetoothDevice?.address, address)) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Looks the device up by the MIDI input device's address.
     */
    @Synchronized
    fun getBleDevice(list: List<DeviceData>?, midiInputDevice: MidiInputDevice): BleDeviceData? {
        return getBleDeviceByAddress(list, midiInputDevice.deviceAddress)
    }

    /**
     * Switches notifications on the MIDI I/O characteristic. Null and non-BLE data are ignored.
     */
    fun switchMidiNotification(data: DeviceData?, enableNotification: Boolean) {
        if (data == null) {
            return
        }
        if (data is BleDeviceData) {
            enableNotification(data, DeviceConstant.UUID_MIDI_SERVICE, DeviceConstant.UUID_MIDIIO_CHAR, enableNotification)
        }
    }

    /**
     * Switches notifications on the battery characteristic. Null and non-BLE data are ignored.
     */
    @Synchronized
    fun switchBatteryNotification(data: DeviceData?, enableNotification: Boolean) {
        if (data == null) {
            return
        }
        if (data is BleDeviceData) {
            enableNotification(data, DeviceConstant.BLE_UUID_DEVICE_BATTERY_SERVICE, DeviceConstant.BLE_UUID_DEVICE_BATTERY_STRING_CHAR, enableNotification)
        }
    }

    /**
     * Switches the sound control, sound message and YMODEM characteristics at 50, 100 and 150 ms
     * on the main thread, so their descriptor writes go out one after another rather than at once.
     * The method returns before any of them runs.
     */
    fun switchSoundNotification(data: DeviceData?, enableNotification: Boolean) {
        if (data == null) {
            return
        }
        if (data is BleDeviceData) {
            val handler = Handler(Looper.getMainLooper())
            var time = 50L
            handler.postDelayed({
                enableNotification(
                    data,
                    DeviceConstant.SOUND_SERVICE_UUID.toString(),
                    DeviceConstant.SOUND_CONTROL_UUID.toString(),
                    enableNotification
                ) }, time)
            time += 50L
            handler.postDelayed({
                enableNotification(
                    data,
                    DeviceConstant.SOUND_SERVICE_UUID.toString(),
                    DeviceConstant.SOUND_MESSAGE_UUID.toString(),
                    enableNotification
                ) }, time)
            time += 50L
            handler.postDelayed({
                enableNotification(
                    data,
                    DeviceConstant.SOUND_SERVICE_UUID.toString(),
                    DeviceConstant.YMODEM_UUID.toString(),
                    enableNotification
                )
            }, time)

        }
    }
    /**
     * A sound install counts as running while MidiDeviceClient's isUpdating is set; startInstall
     * sets it.
     */
    private fun isInstalling(): Boolean {
        return MidiDeviceClient.getInstance().isUpdating
    }

    /**
     * Returns null when the gatt or the OTA service is missing, or when the OTA control
     * characteristic is absent.
     */
    private fun getOtaControlCharacteristic(gatt: BluetoothGatt?): BluetoothGattCharacteristic? {
        gatt?.let {
            val ota_service = it.getService(DeviceConstant.OTA_SERVICE_UUID) ?: return null
            return ota_service.getCharacteristic(DeviceConstant.OTA_CONTROL_UUID)
        }
        return null
    }

    /**
     * Writes one control byte with response: after 200 ms for 0, after 500 ms for 3, and with no
     * delay otherwise. The value is set now and the write is posted to the main thread. checkWrite
     * reacts to the confirmed values 0 and 3. Nothing is written when the characteristic is
     * missing.
     */
    @SuppressLint("MissingPermission")
    internal fun writeOtaControl(ctrl: Byte, gatt: BluetoothGatt?) {
        var interval = 0L
        when (ctrl) {
            0.toByte() -> {
                interval = 200L
            }
            3.toByte() -> {
                interval = 500L
            }
        }
        val characteristic = getOtaControlCharacteristic(gatt)
        val data = byteArrayOf(ctrl)
        characteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic?.value = data
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            characteristic?.let {
                gatt?.writeCharacteristic(it)
            }
        }, interval)
    }

    /**
     * Arms a failure timer. A new thread sleeps for delay ms and, if timeOutFlag is still set,
     * fails the current transfer. For OTA it calls otaFinish and drops the delegate; for sound it
     * sets state 2 and errMsg 10102 and drops installDelegate. The upload loops pass a delay of 0
     * to fail a transfer at once.
     */
    fun startTimeout(delay: Long, isOta: Boolean) {
        // timeOutFlag is shared by every timer thread, so clearing it disarms all pending timers,
        // not only the one held in timeOutThread.
        timeOutFlag = true
        timeOutThread = Thread {
            try {
                Thread.sleep(delay)
                if (timeOutFlag) {
                    if (isOta) {
                        otaUpgradeDelegate?.let { ota ->
                            ota.otaFinish()
                            Logger.log("ota install fail timeout", 7)
                            Log.e("ota install fail timeout", otaUpgradeDelegate.toString())
                            otaUpgradeDelegate = null
                        }
                    } else {
                        installDelegate?.let { install ->
                            install.status?.let { sound ->
                                Logger.log("install fail timeout ${sound.soundCode}", 7)
                                Log.e("install fail", "timeout ${sound.soundCode}")
                                installDelegate?.let { sound.state = 2;sound.errMsg = "10102";it.updateStatus(sound) }
                            }
                        }
                        installDelegate = null
                    }
                }
            } catch (e: InterruptedException) {
                // An interrupt from stopTimeout ends the sleep and the thread without failing the
                // transfer.
                Log.e("timeout","interrupt, continue")
                e.printStackTrace()
                Logger.log("startTimeout:[isOta:$isOta] ${e.stackTraceToString()}", 1)
            }
        }
        timeOutThread?.start()
    }
    /**
     * True while a timer is armed. Each timer thread checks it after its sleep.
     */
    var timeOutFlag = false
    /**
     * Cancels the timer. The cleared flag stops any sleeping thread from failing the transfer, and
     * the interrupt wakes the latest one.
     */
    fun stopTimeout() {
        timeOutFlag = false
        timeOutThread?.interrupt()
        timeOutThread = null
    }
    /**
     * Prepares a firmware update. It acts only when a delegate is set, its state is idle, and the
     * gatt has both the OTA service and the OTA data characteristic. It then moves the state to
     * toUpdate and asks for an MTU of 500. If any of these is missing, the state stays unchanged.
     */
    @SuppressLint("MissingPermission")
    fun beginOta(gatt: BluetoothGatt?) {
        otaUpgradeDelegate?.let { ota ->
            gatt?.let { gatt2 ->
                if (ota.otaState == State.idle) {
                    val ota_service = gatt2.getService(DeviceConstant.OTA_SERVICE_UUID) ?: return
                    val ota_data_characteristic = ota_service.getCharacteristic(DeviceConstant.OTA_DATA_UUID) ?: return
                    otaUpgradeDelegate!!.otaState = BleUtils.State.toUpdate
                    // The resulting MTU arrives in the GATT callback. Packet size here comes from
                    // mtuReliable, which this call does not change.
                    gatt2.requestMtu(500)
                }
            }
        }
    }

    /**
     * Starts a sound install unless one is already running. isUpdating is set before the data
     * check, and installDelegate is stored only when status.data is present, because the start
     * command carries the file size.
     */
    fun startInstall(delegate: InstallDelegate, gatt: BluetoothGatt?) {
        if (isInstalling()) {
            return
        }
        MidiDeviceClient.getInstance().isUpdating = true
        val dt = delegate.status.data
        if (dt != null) {
            installDelegate = delegate
            sendFirstCommand(dt, delegate.status.soundCode, delegate.status.updateType, gatt)
        }
    }
    /**
     * Chooses the start command by comparing the connected device's release version with
     * AppPreferences.resumeVersion, or with 1.2.0 when that is empty. A positive comparison result
     * selects the 011E form; otherwise the 011C form is used. With no current device data, the
     * comparison gives 0.
     */
    private fun sendFirstCommand(bs: ByteArray, soundCode: String, flags: Int, gatt: BluetoothGatt?) {


        var flavor = AppPreferences.resumeVersion
        if(flavor.isEmpty()) {
            flavor = "1.2.0"
        }
        var type = MidiDeviceClient.getInstance().currentData?.releaseVersion?.let {
            VersionUtils.compareVersions(
                it,
                flavor
            )
        } ?: 0

        val address = gatt?.device?.address
        // The device type byte comes from the list entry for this gatt's address and defaults to
        // 02.
        val deviceType = MidiDeviceClient.getInstance().getDeviceByAddress(address)?.type ?: "02"
        val command = if(type > 0) getSoundStartCommandNew(bs, soundCode, flags, deviceType) else getSoundStartCommand(bs, soundCode, flags, deviceType)
        Log.e("xu install message send" , command)
        Logger.log("install message send: $command", 7)
        // A command that HexUtils cannot convert is not sent, and no timeout is started.
        val data = HexUtils.hexToBytes(command)
        if (data != null) {
            writeSoundMessage(data, gatt)
        }
    }


    /**
     * Sends the 011D command with the sound code. isCheckSuccess picks the flag byte: 00 for true,
     * 01 for false.
     */
    private fun sendSecondCommand(soundCode: String, gatt: BluetoothGatt?, isCheckSuccess: Boolean ) {

        val address = gatt?.device?.address
        val deviceType = MidiDeviceClient.getInstance().getDeviceByAddress(address)?.type ?: "02"
        val command = getSoundSecondCommand(soundCode, isCheckSuccess, deviceType)
        Logger.log("install message send: $command", 7)
        val data = HexUtils.hexToBytes(command)
        if (data != null) {
            writeSoundMessage(data, gatt)
        }
    }

    /**
     * Writes a command to the sound message characteristic with response, 200 ms later. It then
     * arms a 10 s timeout, which checkSoundContorl clears when a message reply arrives. Nothing
     * happens when the service or characteristic is missing.
     */
    @SuppressLint("MissingPermission")
    fun writeSoundMessage(ctrl: ByteArray, gatt: BluetoothGatt?) {
        val sound_service = gatt?.getService(DeviceConstant.SOUND_SERVICE_UUID) ?: return
        val sound_message_characteristic = sound_service.getCharacteristic(DeviceConstant.SOUND_MESSAGE_UUID) ?: return

        sound_message_characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        sound_message_characteristic.value = ctrl
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            gatt.writeCharacteristic(sound_message_characteristic)
            // The 10 s timer starts only when the write is issued, 200 ms after this call.
            startTimeout(10000L, false)
        }, 200L)

    }

    /**
     * Writes a control value to the sound control characteristic with response, 200 ms later. The
     * values used here are 0 to start the upload and 3 to finish it.
     */
    @SuppressLint("MissingPermission")
    fun writeSoundControl(ctrl: ByteArray, gatt: BluetoothGatt?) {
        val sound_service = gatt?.getService(DeviceConstant.SOUND_SERVICE_UUID)
        val sound_control_characteristic = sound_service?.getCharacteristic(DeviceConstant.SOUND_CONTROL_UUID)

        sound_control_characteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        sound_control_characteristic?.value = ctrl
        Logger.log("write sound control: $ctrl", 7)
        // Stopped now, and only when the characteristic exists (otherwise nothing is written and
        // the timeout is left running), so a timeout the caller starts next covers the write.
        sound_control_characteristic?.let { stopTimeout() }
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            sound_control_characteristic?.let {
                gatt?.writeCharacteristic(it)
            }
        }, 200L)

    }

    /**
     * Accepts the install when the device's free space, decoded from the reply, exceeds
     * AppPreferences.secureSize times 1024*1024 plus twice the file size. Example: secureSize 10
     * and a 1,000,000-byte file need more than 10,485,760 + 2,000,000 = 12,485,760 bytes free.
     */
    private fun checkSpace(file_size: String): Boolean {
        val reserve: Long = AppPreferences.secureSize * 1024L * 1024L
        val freeSpace = HexUtils.decodeLong(file_size)
        val status = installDelegate?.status
        var fileLength: Long = status?.data?.size?.toLong() ?: 0
        if (freeSpace > reserve +  (fileLength * 2)) {
            return true
        }
        return false
    }

    /**
     * Computes the CRC-32 of the first size bytes of the file being installed, to compare with the
     * device's checksum of what it already holds. Returns null when no install or file is set, or
     * when size is outside 0..file size.
     */
    private fun getCRC(size: Int): Long? {
        val crc32 = CRC32()
        val status = installDelegate?.status
        installDelegate?.let { inta ->
            status?.let { sta ->
                sta.data?.let { data ->
                    if (size < 0 || size > data.size) {
                        return null
                    }
                    crc32.update(data, 0, size)
                    return crc32.value
                }
            }
        }
        return null
    }

    /**
     * Builds the 011C start message as hex text. It holds the fixed header, device type, command,
     * code length, a 01 byte, flags, the number of size digits, the code's UTF-8 bytes, a 00 byte
     * and the size digits. An XOR checksum over all of that follows, and the whole is framed by F0
     * and F7 as a MIDI System Exclusive message.
     */
    private fun getSoundStartCommand(bs: ByteArray, soundCode: String, flags: Int, type: String): String {
        var command = "002159"
        command += "000100"
        command += type
        command += "011C"
        val data = soundCode.toByteArray(Charsets.UTF_8)
        var hexData = HexUtils.bytesToHex(data)

        if (hexData.length % 2 != 0) {
            hexData = "0$hexData"
        }
        // Length of the sound code in bytes; for example, "AB12" is 4 bytes.
        var length = HexUtils.toHexPadded(hexData.length / 2, 1)
        command += length
        command += "01"

        // flags is status.updateType, which parseFileMessageNew later compares with the type the
        // device reports.
        val update = HexUtils.toHexPadded(flags, 1)
        command += update

        // file size as base-128 digits, most significant first
        var fileSize = bs.size
        // Base-128 keeps every size digit below 0x80, as System Exclusive data bytes must be.
        // Example: 300 bytes gives 300 % 128 = 44 and 300 / 128 = 2, so the digits are [2, 44]
        // with a count of 2. An empty file gives no digits and a count of 0.
        val list1 = mutableListOf<Int>()
        while (fileSize > 0) {
            list1.add(0, fileSize % 128)
            fileSize /= 128
        }
        val list2 = list1.map { itt ->
            HexUtils.toHexPadded(itt, 1)
        }
        command += HexUtils.toHexPadded(list2.size, 1)
        command += hexData

        command += "00"
        list2.forEach {
            command += it
        }
        // The checksum covers the header through the last size digit, but not the F0 and F7
        // framing added next.
        command += HexUtils.xorChecksum(command)
        return "F0$command"+"F7"
    }

    /**
     * Builds the same message as getSoundStartCommand, but with command 011E, without the 01 byte
     * after the code length, and without the 00 byte before the size digits. The size digits use
     * the same base-128 form.
     */
    private fun getSoundStartCommandNew(bs: ByteArray, soundCode: String, flags: Int, type: String): String {
        var command = "002159"
        command += "000100"
        command += type
        command += "011E"
        val data = soundCode.toByteArray(Charsets.UTF_8)
        var hexData = HexUtils.bytesToHex(data)

        if (hexData.length % 2 != 0) {
            hexData = "0$hexData"
        }
        var length = HexUtils.toHexPadded(hexData.length / 2, 1)
        command += length

        val update = HexUtils.toHexPadded(flags, 1)
        command += update

        var fileSize = bs.size
        val list1 = mutableListOf<Int>()
        while (fileSize > 0) {
            list1.add(0, fileSize % 128)
            fileSize /= 128
        }
        val list2 = list1.map { itt ->
            HexUtils.toHexPadded(itt, 1)
        }
        command += HexUtils.toHexPadded(list2.size, 1)
        command += hexData

        list2.forEach {
            command += it
        }
        command += HexUtils.xorChecksum(command)
        return "F0$command" + "F7"
    }

    /**
     * Builds the 011D message: header, device type, command, code length, the success flag, the
     * code bytes and an XOR checksum, framed by F0 and F7.
     */
    private fun getSoundSecondCommand(soundCode: String, isCheckSuccess: Boolean, type: String): String {
        var command = "002159"
        command += "000100"
        command += type
        command += "011D"
        val data = soundCode.toByteArray(Charsets.UTF_8)

        var hexData = HexUtils.bytesToHex(data)
        if (hexData.length % 2 != 0) {
            hexData = "0$hexData"
        }
        var length = HexUtils.toHexPadded(hexData.length / 2, 1)
        command += length
        command += if(isCheckSuccess) "00" else "01"
        command += hexData
        command += HexUtils.xorChecksum(command)

        return "F0$command"+"F7"
    }




    /**
     * Streams a whole file on a new thread using write without response: from byte 0 for OTA, and
     * from status.resumeOffset for sound. Bytes collect in a buffer of mtuReliable bytes, which is
     * sent when full or at the last file byte, so the last packet may be shorter. After the loop,
     * control value 3 is written. The method returns at once; a missing file or offset ends the
     * thread without sending anything.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun writeSoundData (gatt: BluetoothGatt?, isOta:Boolean = false) {
        Thread {
            val data: ByteArray? =  if(isOta) otaUpgradeDelegate?.otaFile else installDelegate?.status?.data
            val index = if(isOta) 0 else installDelegate?.status?.resumeOffset
            val serviceUUID = if (isOta) DeviceConstant.OTA_SERVICE_UUID else DeviceConstant.SOUND_SERVICE_UUID
            val characteristicUUID = if (isOta) DeviceConstant.OTA_DATA_UUID else DeviceConstant.SOUND_DATA_UUID
            data ?: return@Thread
            index ?: return@Thread

            // Read once, so an MTU change during the transfer does not change the packet size.
            val packetSize = mtuReliable

            try {
                // The buffer is reused for every full packet. A short final packet is copied into
                // an array of its exact length.
                var buffer = ByteArray(packetSize)
                var bufferPos = 0
                var lastSendingTime = System.nanoTime()
                var timestart = System.nanoTime()
                // Bytes before index are skipped; for sound installs, index is the resume offset
                // in status.resumeOffset. Progress still counts from byte 0.
                data.forEachIndexed { i, byte_i ->
                    if (i >= index) {
                        buffer[bufferPos] = byte_i
                        bufferPos ++
                        if (bufferPos >= packetSize || i >= data.size -1) {
                            lastSendingTime = System.nanoTime()
                            val bs = gatt?.getService(serviceUUID)
                            val ch = bs?.getCharacteristic(characteristicUUID)?.apply {
                                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                            }
                            // Percent of the whole file sent; for example, after byte index 499 of
                            // a 1000-byte file it is 50.
                            val progress = (i + 1).toFloat() / data.size.toFloat() * 100
                            // Speed is the bits up to this byte, counted from byte 0, divided by
                            // the milliseconds since this thread began.
                            val b = 8.0 * (i + 1)
                            val ratio = (b / (((lastSendingTime - timestart) / 1000000.toFloat()))).toFloat()
                            if (bufferPos < packetSize) {
                                val temp = ByteArray(bufferPos)
                                buffer.copyInto(temp, 0, 0, bufferPos)
                                if(isOta) {
                                    Log.e("xuuu installProgress", progress.toString())
                                    Log.e("xuuu installProgress", otaUpgradeDelegate.toString())
                                    otaUpgradeDelegate?.otaProgress(progress.toInt())
                                } else {
                                    installDelegate?.status?.let { sta ->
                                        Log.e("xuuu sound", progress.toString())
                                        Log.e("xuuu sound", installDelegate.toString())
                                        installDelegate?.let {
                                            // Sound progress is scaled into 30..95, so 0 % shows
                                            // as 30 and 50 % as 62.5.
                                            sta.progress = (progress * 0.65 + 30).toFloat()
                                            sta.transmitSpeed = ratio
                                            installDelegate?.updateStatus(sta)
                                        }
                                    }
                                }
                                ch?.value = temp

                            } else {
                                if(isOta) {
                                    Log.e("xuuu installProgress", progress.toString())
                                    Log.e("xuuu installProgress", otaUpgradeDelegate.toString())
                                    otaUpgradeDelegate?.otaProgress(progress.toInt())
                                } else {
                                    installDelegate?.status?.let { sta ->
                                        Log.e("xuuu sound", progress.toString())
                                        Log.e("xuuu sound", otaUpgradeDelegate.toString())
                                        installDelegate?.let {
                                            sta.progress = (progress * 0.65 + 30).toFloat()
                                            sta.transmitSpeed = ratio
                                            installDelegate?.updateStatus(sta)
                                        }
                                    }
                                }
                                ch?.value = buffer
                                bufferPos = 0
                            }
                            // A missing characteristic makes ch!! throw NullPointerException,
                            // which the handler below turns into an install failure.
                            val firstWrite = gatt?.writeCharacteristic(ch!!) ?: false
                            var writeResult = firstWrite

                            // retry about every millisecond until the write is accepted; a device
                            // that refuses every write for 10 s fails the install as a timeout does
                            val refusedSince = System.nanoTime()
                            while (!writeResult) {
                                if (System.nanoTime() - refusedSince > 10_000_000_000L) { startTimeout(0L, isOta); return@Thread }
                                if ((System.nanoTime() - lastSendingTime) / 1000000 >= 1) {
                                    lastSendingTime = System.nanoTime()
                                    writeResult = gatt?.writeCharacteristic(ch!!) ?: false
                                }
                            }
                            // pause about a millisecond after a packet that went through at once
                            if (firstWrite) {
                                while ((System.nanoTime() - lastSendingTime) / 1000000 < 1 * delayNoResponse) {}
                            }
                        }
                    }
                }
                // Reached after every byte was handled, including when the offset is past the end
                // and nothing was sent.
                if (isOta) {
                    writeOtaControl(3.toByte(), gatt)
                } else {
                    writeSoundControl(byteArrayOf(3), gatt)
                }
            } catch (e: NullPointerException) {
                // Only an active sound install is failed here: the timer stops and errMsg becomes
                // 10105. The OTA delegate is not notified.
                installDelegate?.status?.let { sound ->
                    stopTimeout()
                    Logger.log("install fail at sending ${sound.soundCode}", 7)
                    installDelegate?.let { sound.state = 2;sound.errMsg = "10105";it.updateStatus(sound) }
                    installDelegate = null
                }
                e.printStackTrace() }
        }.start()
    }

    /**
     * Runs on a new thread and uses write with response, so checkWrite sees each packet confirmed.
     * Does nothing when the file or the offset is missing.
     */
    @SuppressLint("MissingPermission")
    internal fun otaUploadReliable(gatt: BluetoothGatt, isOtaUpgrade: Boolean) {

        // Sends exactly one packet per call, at offset pack (OTA) or uploadOffset (sound). The next
        // packet is sent only when checkWrite sees this write confirmed and
        // handleReliableUploadResponse advances the offset.
        Thread {
            Log.e("xu upload reliable", "")
            val file: ByteArray? =  if(isOtaUpgrade) otaUpgradeDelegate?.otaFile else installDelegate?.status?.data
            file?.let { f ->

                val i:Int? = if (isOtaUpgrade) otaUpgradeDelegate?.pack else installDelegate?.status?.uploadOffset
                // len is the offset this sound upload resumed from, and 0 for OTA. It turns the
                // absolute offset into the number of bytes sent in this session.
                val len = if(isOtaUpgrade) 0 else installDelegate?.status?.resumeOffset
                i?.let {
                    val mtuRel = mtuReliable
                    var packet: ByteArray
                    var progress: Float
                    // Example with a 1000-byte file and 509-byte packets: offset 0 sends bytes
                    // 0..508, and offset 509 takes this branch because 509 + 509 > 999.
                    if (it + mtuRel > f.size - 1) {
                        // last packet: grow it to a multiple of 4 bytes, padding with 0xFF
                        var pack_len = f.size - it
                        var step = 0
                        do {
                            pack_len += step
                            step++
                        } while (pack_len % 4 != 0)

                        packet = ByteArray(pack_len)
                        for (i10 in it..<it + pack_len) {

                            if (i10 > f.size - 1) {
                                packet[i10 - it] = 0xFF.toByte()
                            }
                            else packet[i10 - it] = f[i10]



                        }
                        progress = (it + pack_len).toFloat() / (f.size - 1) * 100
                    } else {
                        packet = ByteArray(mtuRel)
                        for (i10 in it..<it + mtuReliable) {
                            packet[i10 - it] = f[i10]
                        }
                        progress = (it + mtuReliable).toFloat() / (f.size - 1) * 100
                    }
                    val p = progress.toInt()

                    val data_characteristic = if(isOtaUpgrade) gatt.getService(DeviceConstant.OTA_SERVICE_UUID).getCharacteristic(DeviceConstant.OTA_DATA_UUID)
                    else gatt.getService(DeviceConstant.SOUND_SERVICE_UUID).getCharacteristic(DeviceConstant.SOUND_DATA_UUID)
                    data_characteristic?.value = packet

                    Log.e("xu writearray length", packet.size.toString())
                    // Gets the bytes sent since this upload started, which is the offset minus the
                    // resume point in status.resumeOffset (0 for OTA). rateLimiter.start() must have been called
                    // when the upload began.
                    rateLimiter.throttle(it - (len ?: 0))

                    val writeResult: Boolean = gatt.writeCharacteristic(data_characteristic)
                    Log.e("xu writearray finish", packet.size.toString())
                    if (!writeResult) {
                        Log.e("xu install ", "retry")
                        Logger.log("retry write characteristic", 7)

                        // A refused write re-sends the same packet on a new thread, up to
                        // MAX_RETRY times. After that, the counter resets and startTimeout(0)
                        // fails the transfer at once.
                        totalRetry++
                        if (totalRetry  <= MAX_RETRY) {
                            otaUploadReliable(gatt, isOtaUpgrade)
                        } else {
                            totalRetry = 0
                            Log.e("xu install ", "reach max retry, fail")
                            Logger.log("install reach max retry, fail", 7)
                            // Fails the upload at once, through the same path as its timeout.
                            startTimeout(0L, isOtaUpgrade)
                            return@Thread
                        }
                    }

                    // Speed and remaining time use the bytes sent since begintime. Example:
                    // 102,400 bytes in 10,000 ms is 10 KiB/s, and with 204,800 bytes left the
                    // estimate is 10,000 / 102,400 * 204,800 / 1000 = 20 s.
                    val delta = (System.currentTimeMillis() - begintime)
                    val ratio = ((it - (len ?: 0)).toFloat() * 1000 / delta.toFloat()) / 1024
                    val time = (delta / (it - (len ?: 0)).toFloat()) * (f.size - it) / 1000
                    // No progress is reported for the packet at offset 0.
                    if (it > 0) {
                        if (isOtaUpgrade) {
                            otaUpgradeDelegate?.otaProgress(p, ratio.toInt(), time.toInt())
                        }
                        else {
                                installDelegate?.status?.let { sta ->
                                    installDelegate?.let {
                                        // Scaled into 30..95, as in writeSoundData.
                                        sta.progress = (p * 0.65 + 30).toFloat()
                                        sta.transmitSpeed = ratio
                                        sta.restTime = time
                                        installDelegate?.updateStatus(sta)
                                    }
                                }

                        }

                    }
                }
            }
        }.start()
    }


    /**
     * Validates the device's 021E reply and decides where the upload resumes. Each failed check
     * stops the timer, marks the install failed with its errMsg, and drops installDelegate: wrong
     * type 10205, wrong code 10201, too short or wrong size 10204, not enough space 10202. When
     * all checks pass, the device's byte count is checked by CRC and the second command is sent.
     */
    private fun parseFileMessageNew(gatt: BluetoothGatt?, hex: String) {
        // bytes 10..15 of the reply hold the lengths of the fields that follow from offset 32 (hex chars)
        if (hex.length < 32) {
            installDelegate?.let { inta -> inta.status?.let {
                stopTimeout()
                Logger.log("install fail malformed reply ${it.soundCode}", 7)
                installDelegate?.let { inta -> it.state = 2;it.errMsg = "10204";inta.updateStatus(it) } } }
            installDelegate = null
            return
        }
        // Field layout in hex characters: 20-21 code length, 22-23 result length, 24-25 type,
        // 26-27 size length, 28-29 space length, 30-31 checksum length. The lengths are in bytes.
        val codeLength = hex.substring(20,22).toInt(16)
        val resultLength = hex.substring(22, 24).toInt(16)
        val paramType = hex.substring(24,26).toInt(16)

        val isTypeCorrect = installDelegate?.let { inta ->
            inta.status?.let { s ->
                (paramType == s.updateType)
            }
        } ?: false
        if (!isTypeCorrect) {
            installDelegate?.let { inta -> inta.status?.let {
                stopTimeout()
                Logger.log("install fail error type", 7)
                installDelegate?.let { inta -> it.state = 2;it.errMsg = "10205";inta.updateStatus(it) } } }
            installDelegate = null
            return
        }
        val sizeLength = hex.substring(26,28).toInt(16)
        val spaceLength = hex.substring(28,30).toInt(16)
        val checkLength = hex.substring(30,32).toInt(16)
        // Requires every field to be present. Example: with all five lengths 4, the reply needs 32
        // + 40 = 72 characters, with code at 32..39, result at 40..47, size at 48..55, space at
        // 56..63 and checksum at 64..71.
        if (hex.length < 32 + 2 * codeLength + 2 * resultLength + 2 * sizeLength + 2 * spaceLength + 2 * checkLength) {
            installDelegate?.let { inta -> inta.status?.let {
                stopTimeout()
                Logger.log("install fail malformed reply ${it.soundCode}", 7)
                installDelegate?.let { inta -> it.state = 2;it.errMsg = "10204";inta.updateStatus(it) } } }
            installDelegate = null
            return
        }
        // The code field is decoded as UTF-8 text and must equal status.soundCode.
        val codeRaw = hex.substring(32, (32 + 2 * codeLength))
        val codeResult = HexUtils.hexToBytes(codeRaw)?.let {
            it.decodeToString()
        } ?: ""
        val code = installDelegate?.status?.soundCode
        if (codeResult != code) {
            installDelegate?.let { inta -> inta.status?.let {
                stopTimeout()
                Logger.log("install fail wrong code$codeResult", 7)
                installDelegate?.let { inta -> it.state = 2;it.errMsg = "10201";inta.updateStatus(it) } } }
            installDelegate = null
            return
        }
        val resultRaw = hex.substring((32 + 2 * codeLength), (32 + 2 * codeLength + 2 * resultLength))
        val lengthRaw = hex.substring((32 + 2 * codeLength + 2 * resultLength), (32 + 2 * codeLength + 2 * resultLength + 2 * sizeLength))
        // The size field must equal the length of the file being sent.
        val dataLength = HexUtils.decodeInt(lengthRaw)
        var isLengthCorrect = installDelegate?.let { inta ->
            inta.status?.let {
                it.data?.let { d ->
                    dataLength == d.size
                } ?: (false)
            } ?: (false)
        } ?: (false)
        if (!isLengthCorrect) {
            installDelegate?.let { inta -> inta.status?.let {
                stopTimeout()
                Logger.log("install fail wrong length ${it.soundCode}", 7)
                installDelegate?.let { inta -> it.state = 2;it.errMsg = "10204";inta.updateStatus(it) } } }
            installDelegate = null
            return
        }
        val spaceRaw = hex.substring((32 + 2 * codeLength + 2 * resultLength + 2 * sizeLength), (32 + 2 * codeLength + 2 * resultLength + 2 * sizeLength + 2 * spaceLength))
        val checkRaw = hex.substring((32 + 2 * codeLength + 2 * resultLength + 2 * sizeLength + 2 * spaceLength), (32 + 2 * codeLength + 2 * resultLength + 2 * sizeLength + 2 * spaceLength + 2 * checkLength))
        val crc32Result = HexUtils.decodeLong(checkRaw)
        if (!checkSpace(spaceRaw)) {
            installDelegate?.let { inta -> inta.status?.let {
                stopTimeout()
                Logger.log("install fail not enough space${it.soundCode}", 7)
                installDelegate?.let { inta -> it.state = 2;it.errMsg = "10202";inta.updateStatus(it) } } }
            installDelegate = null
            return
        }
        // The result field is read as the number of bytes the device already holds, and checkRaw
        // as its checksum of those bytes.
        val length = HexUtils.decodeInt(resultRaw)
        // If the checksum disagrees, or the count lies outside the file, the upload restarts at 0.
        // The second command is still sent, with isCheckSuccess true.
        getCRC(length)?.let { crc32 ->
            if (crc32 != crc32Result) {
                installDelegate?.let { inta -> inta.status?.let {
                    Logger.log("check fail, from beginning ${it.soundCode}", 7)
                    it.resumeOffset = 0
                    sendSecondCommand(it.soundCode, gatt, true)
                } }
                return
            }
        } ?: run {
            installDelegate?.let { inta -> inta.status?.let {
                Logger.log("check fail, from beginning ${it.soundCode}", 7)
                it.resumeOffset = 0
                sendSecondCommand(it.soundCode, gatt, true)
            } }
            return
        }
        // Resumes at the device's count. resumeOffset is the skip offset for writeSoundData, and
        // uploadOffset is the next offset for otaUploadReliable.
        installDelegate?.let { inta -> inta.status?.let {
            it.resumeOffset = length
            it.uploadOffset = length
            // The flag becomes true once the device holds the whole file, for example a count of
            // 1000 for a 1000-byte file.
            sendSecondCommand(it.soundCode, gatt, length >= (it.data?.size ?: 0))

        } }
    }


    /**
     * Handles confirmed writes. On the OTA control characteristic, 0 starts the packet loop if the
     * state is toUpdate, and 3 ends the update. On the OTA or sound data characteristic, it moves
     * on to the next packet. Other UUIDs are ignored.
     */
    fun checkWrite (gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        characteristic.let {
            Log.e("xu check write begin", gatt.toString())
        if(DeviceConstant.OTA_CONTROL_UUID.equals(characteristic.uuid)) {
            // Only single-byte control values are acted on.
            if (characteristic.value.size == 1) {
                when (characteristic.value[0]) {
                    0x00.toByte() -> {
                        // Resets the offset, clock and rate limiter before the first packet, so
                        // speed and throttling count from here.
                        if(otaUpgradeDelegate?.otaState == State.toUpdate) {
                            otaUpgradeDelegate?.let {
                                it.pack = 0
                            }
                            begintime = System.currentTimeMillis()
                            rateLimiter.start()

                            otaUploadReliable(gatt, true)
                        }
                    }
                    // The final control write is confirmed, so this stops the 180 s timer armed by
                    // handleReliableUploadResponse and reports completion. writeOtaControl delays
                    // that write by 500 ms, so the timer is armed before the write goes out.
                    0x03.toByte() -> {
                        stopTimeout()
                        otaUpgradeDelegate?.let {
                            it.otaFinish()
                            Log.e("xuuu uiend", otaUpgradeDelegate.toString())
                            otaUpgradeDelegate = null
                        }

                    }
                }
            }
            return
        }
        if(DeviceConstant.OTA_DATA_UUID.equals(characteristic.uuid)) {
            handleReliableUploadResponse(gatt, true)
            return
        }
        if(DeviceConstant.SOUND_DATA_UUID.equals(characteristic.uuid)) {
            handleReliableUploadResponse(gatt, false)
            return
        }
        }
    }

    /**
     * Called for each confirmed data write. It clears the retry count and advances the offset by
     * mtuReliable. It then either sends the next packet or, once past the last byte, writes
     * control value 3 and arms a 180 s timer for the device's final answer.
     */
    private fun handleReliableUploadResponse (gatt: BluetoothGatt, isOta: Boolean) {

            totalRetry = 0

        if (isOta) {
            otaUpgradeDelegate?.let { upgrade ->
                upgrade.otaFile?.let {
                    upgrade.pack = upgrade.pack + (mtuReliable)
                    // Example with a 1000-byte image and 509-byte packets: pack goes 0, 509, 1018,
                    // and 1018 > 999 ends the loop after two packets, the second one padded.
                    if (upgrade.pack > it.size - 1) {
                        writeOtaControl(0x03.toByte(), gatt)
                        startTimeout(180000L, true)
                    }
                    else {
                        otaUploadReliable(gatt, true)
                    }
                }
            }
        }
        else {
            installDelegate?.let { upgrade ->
                upgrade.status?.data?.let { da ->
                    upgrade.status?.uploadOffset = (upgrade.status?.uploadOffset?.plus(mtuReliable) ?: 0)
                    if ((upgrade.status?.uploadOffset) ?: 0 > da.size - 1) {
                        val inta = upgrade.status
                        // Stage 3 is reported to the delegate before the final control write.
                        inta.stage = 3
                        upgrade.updateStatus(inta)
                        // writeSoundControl stops the current timer and posts its write 200 ms
                        // later, so the 180 s timer armed next covers the device's answer.
                        writeSoundControl(byteArrayOf(3), gatt)
                        startTimeout(180000L, false)

                    }
                    else {
                        otaUploadReliable(gatt, false)
                    }
                }
            }
        }



    }

    /**
     * Handles values from the sound service. A message reply clears the 10 s timer and, while an
     * install runs, is routed by its code in hex characters 16-19. A control value drives the
     * upload, and a YMODEM value is only logged as text.
     */
    fun checkSoundContorl(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        characteristic.let { chara2 ->
            if(DeviceConstant.SOUND_MESSAGE_UUID.equals(chara2.uuid)) {
                stopTimeout()
                // A reply that arrives when no install is running is ignored, but the timer is
                // still cleared.
                if (!isInstalling()) {
                    return
                }
                chara2.value.let {
                    val hex = HexUtils.bytesToHex(it)

                    Log.e("xu install message recieve" , hex)
                    Logger.log("install message recieve: $hex", 7)

                    // Replies shorter than 24 hex characters yield an empty code and match no
                    // branch. Unknown codes are ignored as well.
                    when(if (hex.length >= 24) hex.substring(16,20) else "") {
                        "021D" -> {
                            // Hex characters 22-23 hold the result. A result of 01 is answered by
                            // writing control value 0 to the device; anything else fails the
                            // install with errMsg 10301.
                            val isSuccess = hex.substring(22, 24)
                            when (isSuccess) {
                                "01" -> {
                                    writeSoundControl(byteArrayOf(0x00), gatt)
                                }
                                else -> {
                                    installDelegate?.let { inta -> inta.status?.let { sound ->
                                        stopTimeout()
                                        Logger.log("install fail on shake hands ${sound.soundCode}", 7)
                                        installDelegate?.let { sound.state = 2;sound.errMsg = "10301";installDelegate?.updateStatus(sound) }
                                    } }
                                    installDelegate = null
                                    return
                                }
                            }
                        }
                        "021E" -> {
                            // Validates the device's checks and resume point; see
                            // parseFileMessageNew.
                            parseFileMessageNew(gatt, hex)
                        }
                        "021C" -> {
                            // Layout: 20-21 mode length and 22-23 result length, with the result
                            // starting at 28 + 2 * modeLength. A reply too short to hold the
                            // result is ignored.
                            val modeLength = hex.substring(20, 22).toInt(16)
                            val checkResultLength  = hex.substring(22, 24).toInt(16)
                            val resultStart = 28 + 2 * modeLength
                            val resultEnd = resultStart + 2 * checkResultLength
                            val isSuccess = if (hex.length >= resultEnd) hex.substring(resultStart, resultEnd) else null
                            if (isSuccess != null && isSuccess.length == (2 * checkResultLength)) {
                                // received size comes as base-128 digits, most significant first
                                val digits : MutableList<String> = mutableListOf<String>()
                                var digit = ""
                                // Example: result 022C splits into 02 and 2C, which are stored
                                // reversed as [2C, 02], so index 0 is the least significant digit:
                                // 44 + 2 * 128 = 300.
                                for (i in 0..<isSuccess.length) {
                                    digit += isSuccess[i]
                                    if (i % 2 != 0) {
                                        digits.add(0, StringBuilder(digit).toString())
                                        digit = ""
                                    }
                                }
                                var result: Double = 0.0
                                digits.forEachIndexed {index, number ->
                                    result += number.toInt(16) * Math.pow(128.0, index.toDouble())
                                }

                                // The second command reports success once the device's count is at
                                // least the file size.
                                installDelegate?.status?.let { soundStatus ->
                                    sendSecondCommand(soundStatus.soundCode, gatt, result >= (soundStatus.data?.size ?: 0))

                                }
                            }

                        }
                    }
                }
            }
            // Control values: 0 starts the reliable upload at status.uploadOffset, 3 marks success
            // with state 1, and 2 marks failure with errMsg 10104. Every value clears the timer
            // first, so an empty or unknown value only clears it.
            if (DeviceConstant.SOUND_CONTROL_UUID.equals(chara2.uuid)) {
                stopTimeout()
                chara2.value?.takeIf { v -> v.isNotEmpty() }?.let {
                    Log.e("xu sound control" , it[0].toString())
                    Logger.log("control message recieve: ${it[0].toInt()}", 7)
                    when(it[0]) {
                        0x00.toByte() -> {
                            // Resets the clock and rate limiter so speed and throttling count from
                            // this point, as checkWrite does for OTA.
                            begintime = System.currentTimeMillis()
                            rateLimiter.start()
                            otaUploadReliable(gatt, false)
                        }
                        0x03.toByte() -> {
                            Logger.log("send file complete", 7)
                            installDelegate?.let { inta -> inta.status?.let { sound ->
                                Logger.log("install success ${sound.soundCode}", 7)
                                installDelegate?.let { sound.state = 1; it.updateStatus(sound) }
                            } }
                            // Dropping the delegate after the final answer turns later replies
                            // into no-ops.
                            installDelegate = null
                        }
                        0x02.toByte() -> {
                            Logger.log("send file failed", 7)

                            installDelegate?.let { inta -> inta.status?.let { sound ->
                                Logger.log("install fail at last check  ${sound.soundCode}", 7)
                                installDelegate?.let { sound.state = 2;sound.errMsg = "10104";it.updateStatus(sound) }
                            } }
                            installDelegate = null
                        }
                    }
                }
            }
            // The YMODEM value is decoded as a string from offset 0 and logged; it does not affect
            // the install.
            if (DeviceConstant.YMODEM_UUID.equals(chara2.uuid)) {
                val err = chara2.getStringValue(0)
                Logger.log("ymodem error: $err", 7)
                Log.e("xu ymodem", err)
            }
        }
    }
}
