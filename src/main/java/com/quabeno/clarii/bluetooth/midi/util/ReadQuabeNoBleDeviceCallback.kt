/*
 * Drives one BLE device's connection for reading. The connected flag, set by connection events,
 * decides how a drop is reported. Service discovery starts a background read of three services,
 * and each finished read merges its characteristic into dataList before BleUtils.releaseReadDevice
 * runs. Notifications, writes and MTU changes are passed straight on to the listeners or BleUtils.
 */
package com.quabeno.clarii.bluetooth.midi.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.BleDeviceData
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.listener.OnCharacteristicChangedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceConnectStateListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceScanListener
import logging.Logger

/**
 * GATT callback of BleUtils.readQuabeNoBleDevice. Once connected it tells stateListener, reads the
 * device information, Quabeno and battery characteristics one by one (off the callback thread)
 * into the device's entry in dataList and then tells scanListener. Characteristic changes go to
 * charaChangeListener, write confirmations to BleUtils.checkWrite. A lost connection is reported
 * as a failure before it was ever up, as a disconnect after, and not at all when the user asked
 * for it.
 */
class ReadQuabeNoBleDeviceCallback(
    private val stateListener: OnDeviceConnectStateListener?,
    private val dataList: List<DeviceData>,
    private val charaChangeListener: OnCharacteristicChangedListener?,
    private val scanListener: OnDeviceScanListener?,
    private val bleDeviceData: BleDeviceData,
    private val name: String
) : BluetoothGattCallback() {
    /**
     * True from STATE_CONNECTED until the next disconnect; it separates a connection that never
     * came up (onFaliure) from one that dropped.
     */
    private var connected = false

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Logger.log("read device $name state $newState status $status", 7)
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true
            stateListener?.onSuccess()
            // stateListener has already heard of success before any service is known; the work
            // continues in onServicesDiscovered.
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Called on every disconnect, before any listener is told.
            BleUtils.releaseReadDevice()
            if (!connected) {
                stateListener?.onFaliure()
            } else if (!bleDeviceData.detachDeviceByUser()) {
                stateListener?.onDisconnect()
            }
            // Reset after reporting, so a later connection on this callback starts again from the
            // not-yet-connected case.
            connected = false
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // A failed discovery ends here: no characteristics are stored, nothing is read and no
        // listener is told.
        if (status != BluetoothGatt.GATT_SUCCESS) return
        bleDeviceData.setSupportCharacteristics(BleUtils.getMidiDeviceSupportCharacteristic(gatt))
        // The three reads run in this order on BleUtils' thread pool, not on the GATT callback
        // thread. scanListener sees dataList only after all three calls have returned.
        BleUtils.mThreadService.execute {
            BleUtils.readGattCharacter(gatt, DeviceConstant.BLE_UUID_DEVICE_INFORMATION_SERVICE, name)
            BleUtils.readGattCharacter(gatt, DeviceConstant.UUID_QUABENO_SERVICE, name)
            BleUtils.readGattCharacter(gatt, DeviceConstant.BLE_UUID_DEVICE_BATTERY_SERVICE, name)
            scanListener?.onDeviceChange(dataList)
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only a successful read reaches updateQuabeNoBleDevice.
            BleUtils.updateQuabeNoBleDevice(gatt.device, characteristic, dataList)
        }
        // Called after failed reads as well as successful ones.
        BleUtils.releaseReadDevice()
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Notifications reach the listener on the GATT callback thread; with no listener they are
        // dropped.
        charaChangeListener?.onCharacteristicChanged(gatt, characteristic)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        BleUtils.checkWrite(gatt, characteristic)
    }

    /**
     * BleUtils.beginOta asks for the larger MTU; once it is granted, control 0 starts the OTA.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // An MTU change starts the OTA only while the delegate is in toUpdate; at any other time
        // it is ignored.
        if (BleUtils.otaUpgradeDelegate?.otaState == BleUtils.State.toUpdate) {
            BleUtils.writeOtaControl(0, gatt)
        }
    }
}
