/*
 * Sets out the Serializable view of a MIDI device: its address, name and connection status, its
 * info strings and battery, the kinds of characteristic it supports, and a flag that records
 * whether the user detached it.
 */
package com.quabeno.clarii.bluetooth.midi.device

import java.io.Serializable

interface DeviceData : Serializable {
    val address: String?
    var connection: MidiDeviceStatus?
    var name: String?
    val serialNo: String?
    val hardwareVersion: String?
    val releaseVersion: String?
    val bluetoothVersion: String?
    val osVersion: String?
    val battery: Int
    val model: String?
    val type: String?
    val manufacturerName: String?
    val family: String?
    val color: String?
    var isDeviceUpdateFirmware: Boolean

    val supportCharacteristics: java.util.ArrayList<MidiDeviceSupportCharacteristicType>
    fun setSupportCharacteristics(list: java.util.ArrayList<MidiDeviceSupportCharacteristicType>?)
    fun detachDeviceByUser(mDetachDeviceByUser: Boolean)
    fun detachDeviceByUser(): Boolean

    companion object {
        /**
         * BleDeviceData returns this name when it has no nickname, no system name and no
         * BluetoothDevice.
         */
        const val DEFAULT_DEVICE_NAME = "MIDI-DEVICE"
    }
}
