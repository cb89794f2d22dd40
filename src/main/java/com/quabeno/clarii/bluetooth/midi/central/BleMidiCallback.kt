package com.quabeno.clarii.bluetooth.midi.central

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.midi.MidiReceiver
import android.util.Log

import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice
import com.quabeno.clarii.bluetooth.midi.device.MidiOutputDevice
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiDeviceAttachedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiDeviceDetachedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiInputEventListener
import com.quabeno.clarii.bluetooth.midi.util.BleUuidUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiFramer

import logging.Logger

/**
 * GATT callback of BleMidiManager's connections. Once connected it discovers the services; a
 * device with the BLE MIDI service gets a MidiInputDevice (notifications on) and a
 * MidiOutputDevice over its MIDI I/O characteristic, reported to the attached listener. A lost
 * connection or a disconnect call reports both to the detached listener.
 */
class BleMidiCallback(context: Context) : BluetoothGattCallback() {
    private val gatts = HashMap<String, BluetoothGatt>()
    private val inputDevices = HashMap<String, GattMidiInputDevice>()
    private val outputDevices = HashMap<String, GattMidiOutputDevice>()
    private var onMidiDeviceAttachedListener: OnMidiDeviceAttachedListener? = null
    private var onMidiDeviceDetachedListener: OnMidiDeviceDetachedListener? = null

    fun isConnected(device: BluetoothDevice): Boolean {
        synchronized(gatts) {
            return gatts.containsKey(device.address)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val address = gatt.device.address
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            synchronized(gatts) { gatts[address] = gatt }
            if (!gatt.discoverServices()) {
                Logger.log("ble midi discover services failed $address", 7)
                disconnectByAddress(address)
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            disconnectByAddress(address)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return
        val characteristic = gatt.getService(BleUuidUtils.fromString(DeviceConstant.UUID_MIDI_SERVICE))
            ?.getCharacteristic(BleUuidUtils.fromString(DeviceConstant.UUID_MIDIIO_CHAR))
        if (characteristic == null) {
            Logger.log("no ble midi service on ${gatt.device.address}", 7)
            disconnectByAddress(gatt.device.address)
            return
        }
        val input = GattMidiInputDevice(gatt, characteristic)
        val output = GattMidiOutputDevice(gatt, characteristic)
        synchronized(gatts) {
            inputDevices[input.deviceAddress] = input
            outputDevices[output.deviceAddress] = output
        }
        input.enableNotification()
        onMidiDeviceAttachedListener?.onMidiInputDeviceAttached(input)
        onMidiDeviceAttachedListener?.onMidiOutputDeviceAttached(output)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value ?: return
        val input = synchronized(gatts) { inputDevices[gatt.device.address] } ?: return
        if (input.characteristic.uuid == characteristic.uuid) input.incomingData(value)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        synchronized(gatts) { outputDevices[gatt.device.address] }?.writeFinished()
    }

    fun disconnectDevice(midiInputDevice: MidiInputDevice) {
        disconnectByAddress(midiInputDevice.deviceAddress)
    }

    fun disconnectDevice(midiOutputDevice: MidiOutputDevice) {
        disconnectByAddress(midiOutputDevice.deviceAddress)
    }

    fun setOnMidiDeviceAttachedListener(listener: OnMidiDeviceAttachedListener?) {
        onMidiDeviceAttachedListener = listener
    }

    fun setOnMidiDeviceDetachedListener(listener: OnMidiDeviceDetachedListener?) {
        onMidiDeviceDetachedListener = listener
    }

    /**
     * Disconnects every device.
     */
    fun terminate() {
        synchronized(gatts) { gatts.keys.toList() }.forEach { disconnectByAddress(it) }
    }

    /**
     * The entries are dropped before the GATT is disconnected, so the disconnect callback that
     * follows finds nothing left to report.
     */
    @SuppressLint("MissingPermission")
    private fun disconnectByAddress(address: String) {
        val gatt: BluetoothGatt?
        val input: GattMidiInputDevice?
        val output: GattMidiOutputDevice?
        synchronized(gatts) {
            gatt = gatts.remove(address)
            input = inputDevices.remove(address)
            output = outputDevices.remove(address)
        }
        gatt?.disconnect()
        gatt?.close()
        input?.let {
            it.setOnMidiInputEventListener(null)
            onMidiDeviceDetachedListener?.onMidiInputDeviceDetached(it)
        }
        output?.let { onMidiDeviceDetachedListener?.onMidiOutputDeviceDetached(it) }
    }

    /**
     * Turns the MIDI characteristic's notifications into listener calls: each packet is framed
     * into messages, and System Exclusive parts are joined up to F7.
     */
    @SuppressLint("MissingPermission")
    private class GattMidiInputDevice(
        private val gatt: BluetoothGatt,
        val characteristic: BluetoothGattCharacteristic
    ) : MidiInputDevice() {
        override val deviceName: String = gatt.device.name ?: ""
        override val deviceAddress: String = gatt.device.address

        @Volatile
        private var listener: OnMidiInputEventListener? = null
        private var systemExclusive: ByteArray? = null
        private val framer = MidiFramer(object : MidiReceiver() {
            override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                dispatch(msg)
            }
        })

        override fun setOnMidiInputEventListener(listener: OnMidiInputEventListener?) {
            this.listener = listener
        }

        fun enableNotification() {
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        @Synchronized
        fun incomingData(packet: ByteArray) {
            framer.onSendExtra(packet, 0, packet.size, System.nanoTime())
        }

        private fun dispatch(msg: ByteArray) {
            val status = msg[0].toInt() and 0xFF
            if (status == 0xF0 || status < 0x80) {
                val joined = if (status == 0xF0) msg else (systemExclusive ?: return) + msg
                systemExclusive = joined
                if (joined.last() == 0xF7.toByte()) {
                    systemExclusive = null
                    listener?.onMidiOriginData(this, joined)
                    listener?.onMidiSystemExclusive(this, joined)
                }
                return
            }
            val l = listener ?: return
            l.onMidiOriginData(this, msg)
            val channel = status and 0x0F
            val data1 = if (msg.size > 1) msg[1].toInt() else 0
            val data2 = if (msg.size > 2) msg[2].toInt() else 0
            when (status and 0xF0) {
                0x80 -> l.onMidiNoteOff(this, channel, data1, data2)
                0x90 -> if (data2 == 0) l.onMidiNoteOff(this, channel, data1, data2) else l.onMidiNoteOn(this, channel, data1, data2)
                0xA0 -> l.onMidiPolyphonicAftertouch(this, channel, data1, data2)
                0xB0 -> l.onMidiControlChange(this, channel, data1, data2)
                0xC0 -> l.onMidiProgramChange(this, channel, data1)
                0xD0 -> l.onMidiChannelAftertouch(this, channel, data1)
                0xE0 -> l.onMidiPitchWheel(this, channel, data1 or (data2 shl 7))
                else -> when (status) {
                    0xF1 -> l.onMidiTimeCodeQuarterFrame(this, data1)
                    0xF2 -> l.onMidiSongPositionPointer(this, data1 or (data2 shl 7))
                    0xF3 -> l.onMidiSongSelect(this, data1)
                    0xF6 -> l.onMidiTuneRequest(this)
                    0xF8 -> l.onMidiTimingClock(this)
                    0xFA -> l.onMidiStart(this)
                    0xFB -> l.onMidiContinue(this)
                    0xFC -> l.onMidiStop(this)
                    0xFE -> l.onMidiActiveSensing(this)
                    0xFF -> l.onMidiReset(this)
                }
            }
        }
    }

    /**
     * Writes packets to the MIDI characteristic without response, one at a time: the next waits
     * (up to WRITE_TIMEOUT ms) for the callback of the one before.
     */
    @SuppressLint("MissingPermission")
    private class GattMidiOutputDevice(
        private val gatt: BluetoothGatt,
        private val characteristic: BluetoothGattCharacteristic
    ) : MidiOutputDevice() {
        override val deviceName: String = gatt.device.name ?: ""
        override val deviceAddress: String = gatt.device.address
        private val lock = Object()
        private var writing = false

        override fun transferData(packet: ByteArray): Boolean {
            synchronized(lock) {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristic.value = packet
                writing = true
                if (!gatt.writeCharacteristic(characteristic)) {
                    writing = false
                    Log.w("BleMidiCallback", "midi write refused")
                    return false
                }
                val end = System.currentTimeMillis() + WRITE_TIMEOUT
                while (writing && System.currentTimeMillis() < end) {
                    lock.wait(WRITE_TIMEOUT)
                }
                writing = false
                return true
            }
        }

        fun writeFinished() {
            synchronized(lock) {
                writing = false
                lock.notifyAll()
            }
        }
    }

    companion object {
        private const val WRITE_TIMEOUT = 100L
        private val CLIENT_CHARACTERISTIC_CONFIG = BleUuidUtils.fromString("2902")
    }
}
