/*
 * Callbacks for one device's state change and for a MIDI input attaching or detaching. Each gets a
 * device that may be null.
 */
package com.quabeno.clarii.bluetooth.midi.listener

import com.quabeno.clarii.bluetooth.midi.device.DeviceData

interface OnDeviceStatusListener {
    fun onDeviceChange(device: DeviceData?)
    fun onMidiInputDeviceAttached(device: DeviceData?)
    fun onMidiInputDeviceDetached(device: DeviceData?)
}
