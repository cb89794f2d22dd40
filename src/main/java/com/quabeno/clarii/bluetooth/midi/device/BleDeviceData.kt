/*
 * Holds the state of one BLE MIDI device: the system BluetoothDevice, its open GATT link, MIDI
 * ports, device-info strings, supported characteristic kinds and connection status. It implements
 * DeviceData by resolving the name from a nickname, then the system name, then the address. It
 * also measures two age checks from addTime. writeGattCharacter uses the stored gatt to write a
 * value to a chosen service characteristic.
 */
package com.quabeno.clarii.bluetooth.midi.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.media.midi.MidiDevice
import android.media.midi.MidiInputPort
import android.media.midi.MidiOutputPort
import android.text.format.DateUtils
import android.util.Log

import java.util.UUID

class BleDeviceData(var bluetoothDevice: BluetoothDevice?) : DeviceData {

    private var mDetachDeviceByUser = false
    var nickName: String? = null
    /**
     * Creation time in milliseconds, the reference for both age checks; nothing here resets it.
     */
    var  addTime: Long = System.currentTimeMillis()
    var connectionStatus: MidiDeviceStatus? = null
    var gatt: BluetoothGatt? = null
    var midiDevice: MidiDevice? = null
    var midiInputDevice: MidiInputDevice? = null
    var midiOutputDevice: MidiOutputDevice? = null
    var midiInputPort: MidiInputPort? = null
    var midiOutputPort: MidiOutputPort? = null
    var supportCharacteristic = ArrayList<MidiDeviceSupportCharacteristicType>()
    override var battery: Int = 0

    override var serialNo: String? = null
    override var hardwareVersion: String? = null
    override var releaseVersion: String? = null
    override var bluetoothVersion: String? = null
    override var osVersion: String? = null
    override var model: String? = null
    override var type: String? = null
    override var manufacturerName: String? = null
    override var color: String? = null
    override var family: String? = null
    override var isDeviceUpdateFirmware = false

    fun addSupportCharacteristic(type: MidiDeviceSupportCharacteristicType) {
        supportCharacteristic.add(type)
    }

    /**
     * Null status reads as NONE, so the getter never returns null even though the setter accepts
     * null.
     */
    override var connection: MidiDeviceStatus?
        get() = connectionStatus ?: MidiDeviceStatus.NONE
        set(value) {
            connectionStatus = value
        }


    /**
     * Returns an empty string when no BluetoothDevice is attached.
     */
    override val address: String
        get() = bluetoothDevice?.address ?: ""

    /**
     * An empty nickname is skipped. For example, if the nickname is "" and the system name is
     * null, the address is returned, and with no device at all the result is DEFAULT_DEVICE_NAME.
     * The setter changes only the nickname.
     */
    override var name: String?
        @SuppressLint("MissingPermission")
        get() {
            if (!nickName.isNullOrEmpty()) return nickName
            bluetoothDevice?.name?.let { return it }
            return bluetoothDevice?.address ?: DeviceData.DEFAULT_DEVICE_NAME
        }
        set(value) {
            nickName = value
        }

    /**
     * Returns the backing list itself, so a caller's edits change this object's list.
     */
    override val supportCharacteristics: ArrayList<MidiDeviceSupportCharacteristicType>
        get() {
            return supportCharacteristic
        }

    @SuppressLint("MissingPermission")
    fun isCheckDeviceTimeOut(): Boolean{
        // The limit is 1500 ms and the check has a side effect. For example, a check 2000 ms after
        // addTime disconnects and drops gatt, then returns true.
        if(System.currentTimeMillis() - addTime > 1.5 * DateUtils.SECOND_IN_MILLIS) {
            gatt?.disconnect()
            gatt = null;
            return true
        }
        return false
    }

    fun isNeedRefreshInfoDevice(): Boolean{
        // The limit is 5000 ms and nothing else is changed, so a check 4000 ms after addTime
        // returns false.
        if(System.currentTimeMillis() - addTime > 5 * DateUtils.SECOND_IN_MILLIS) {
            return true
        }
        return false
    }

    override fun setSupportCharacteristics(list: ArrayList<MidiDeviceSupportCharacteristicType>?) {
        // Clearing first means a null list leaves the device with no supported characteristics.
        supportCharacteristic.clear()
        if(list != null) supportCharacteristic.addAll(list)
    }

    override fun toString(): String{
        return "${name} ${battery} ${serialNo}"
    }

    @SuppressLint("MissingPermission")
    fun writeGattCharacter(serviceUUID: String?, characteristicUUID: String?, value:ByteArray?): Boolean {
        // Returns false without writing when there is no open link or no value.
        if(gatt == null) return false
        if(value == null) return false

        // Returns false if the service or characteristic is not present in gatt's discovered
        // services.
        val infoService = gatt!!.getService(UUID.fromString(serviceUUID)) ?: return false
        val characteristic = infoService.getCharacteristic(UUID.fromString(characteristicUUID)) ?: return false
        characteristic.setValue(value)
        // True only means Android accepted the write request; the outcome arrives later through
        // the GATT callback.
        val res = gatt!!.writeCharacteristic(characteristic)
        Log.d("BleDeviceData", "\u5f53\u524d\u8bbe\u5907\u201c%s\u201d\u7684\u8bbe\u5907\u4fe1\u606f\u5199\u5165\u5b8c\u6bd5\uff0c\u5199\u5165\u72b6\u6001::$res".format(name))

        return res
    }

    override fun detachDeviceByUser(mDetachDeviceByUser: Boolean) {
        this.mDetachDeviceByUser = mDetachDeviceByUser
    }

    override fun detachDeviceByUser():Boolean {
        return mDetachDeviceByUser
    }
}
