/*
 * Callbacks fired when a MIDI device is detached. Input and output devices each have their own
 * method, matching the attach listener.
 */
package com.quabeno.clarii.bluetooth.midi.listener

import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice
import com.quabeno.clarii.bluetooth.midi.device.MidiOutputDevice

interface OnMidiDeviceDetachedListener {
    fun onMidiInputDeviceDetached(midiInputDevice: MidiInputDevice)

    fun onMidiOutputDeviceDetached(midiOutputDevice: MidiOutputDevice)
}
