/*
 * Receiver for MIDI messages from a MidiInputDevice, with one method per message kind. It covers
 * channel voice messages, system exclusive, system common and real-time messages, raw data, and
 * RPN and NRPN parameters. No method has a default body, so an implementer must define all of
 * them, unlike OnMidiActionListener. Every callback gets the source device object rather than an
 * ID string, and none of the device or data parameters may be null.
 */
package com.quabeno.clarii.bluetooth.midi.listener

import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice

interface OnMidiInputEventListener {
    fun onMidiNoteOff(device: MidiInputDevice, channel: Int, note: Int, velocity: Int)

    fun onMidiNoteOn(device: MidiInputDevice, channel: Int, note: Int, velocity: Int)

    fun onMidiPolyphonicAftertouch(
        device: MidiInputDevice,
        channel: Int,
        note: Int,
        pressure: Int
    )

    fun onMidiControlChange(device: MidiInputDevice, channel: Int, controller: Int, value: Int)

    fun onMidiProgramChange(device: MidiInputDevice, channel: Int, program: Int)

    /**
     * Channel aftertouch has a pressure but no note, unlike the polyphonic form above.
     */
    fun onMidiChannelAftertouch(device: MidiInputDevice, channel: Int, pressure: Int)

    fun onMidiPitchWheel(device: MidiInputDevice, channel: Int, value: Int)

    /**
     * Here data is non-null, unlike the nullable array in
     * OnMidiActionListener.onMidiSystemExclusive.
     */
    fun onMidiSystemExclusive(device: MidiInputDevice, data: ByteArray)

    /**
     * From here to onMidiReset, the messages carry no channel and no data, only the source device.
     */
    fun onMidiTuneRequest(device: MidiInputDevice)

    fun onMidiTimingClock(device: MidiInputDevice)

    fun onMidiStart(device: MidiInputDevice)

    fun onMidiContinue(device: MidiInputDevice)

    fun onMidiStop(device: MidiInputDevice)

    fun onMidiActiveSensing(device: MidiInputDevice)

    fun onMidiReset(device: MidiInputDevice)

    fun onMidiTimeCodeQuarterFrame(device: MidiInputDevice, value: Int)

    fun onMidiSongSelect(device: MidiInputDevice, song: Int)

    fun onMidiSongPositionPointer(device: MidiInputDevice, position: Int)



    fun onMidiOriginData(device: MidiInputDevice, data: ByteArray)


    /**
     * RPN and NRPN each give one parameter number and one value per channel, with the same shape
     * for both.
     */
    fun onRPNMessage(device: MidiInputDevice, channel: Int, parameter: Int, value: Int)
    fun onNRPNMessage(device: MidiInputDevice, channel: Int, parameter: Int, value: Int)
}
