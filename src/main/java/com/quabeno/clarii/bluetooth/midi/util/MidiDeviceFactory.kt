package com.quabeno.clarii.bluetooth.midi.util

import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceScanListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceStatusListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiActionListener

/**
 * What a device client offers: scanning, connecting, sending MIDI and its listeners.
 */
interface MidiDeviceFactory {
    fun addDeviceStatusListener(listener: OnDeviceStatusListener)
    fun addOnMidiActionListener(listener: OnMidiActionListener)
    fun addScanDeviceListener(listener: OnDeviceScanListener)
    fun close()
    fun connectDevice(data: DeviceData?)
    fun disConnectDevice(data: DeviceData?)
    fun isBleScanning(): Boolean
    fun removeDeviceStatusListener(listener: OnDeviceStatusListener?)
    fun removeMidiActionListener(listener: OnMidiActionListener)
    fun removeScanDeviceListener(listener: OnDeviceScanListener?)
    fun sendMidiMsg(data: DeviceData?, bytes: ByteArray?): Boolean
    fun startScanDevice()
    fun stopScanDevice()
}
