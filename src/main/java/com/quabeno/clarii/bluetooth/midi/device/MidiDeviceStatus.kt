package com.quabeno.clarii.bluetooth.midi.device

/**
 * Connection states; BleDeviceData reports NONE when the status is unset.
 */
enum class MidiDeviceStatus : java.io.Serializable {
    NONE,
    LOADING,
    CONNECTION
}
