/*
 * Callbacks fired when a MIDI device is attached. Input and output devices each have their own
 * method, so each direction is handled apart.
 */
package com.quabeno.clarii.bluetooth.midi.listener

import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice
import com.quabeno.clarii.bluetooth.midi.device.MidiOutputDevice

interface OnMidiDeviceAttachedListener {
    fun onMidiInputDeviceAttached(midiInputDevice: MidiInputDevice)

    fun onMidiOutputDeviceAttached(midiOutputDevice: MidiOutputDevice)
}
