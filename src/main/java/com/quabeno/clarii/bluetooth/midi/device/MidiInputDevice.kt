/*
 * Base class for a MIDI input source: it exposes a name and an address, takes one event listener,
 * and prints as its name.
 */
package com.quabeno.clarii.bluetooth.midi.device

import com.quabeno.clarii.bluetooth.midi.listener.OnMidiInputEventListener

abstract class MidiInputDevice {
    abstract val deviceName: String

    abstract val deviceAddress: String

    abstract fun setOnMidiInputEventListener(listener: OnMidiInputEventListener?)
    override fun toString(): String {
        return deviceName
    }
}
