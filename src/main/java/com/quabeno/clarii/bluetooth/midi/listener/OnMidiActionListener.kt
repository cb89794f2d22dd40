/*
 * Receiver for MIDI messages keyed by a nullable device ID string, plus raw data and preset
 * stepping. Each method has an empty default body, so implementers override only the events they
 * need and ignore the rest.
 */
package com.quabeno.clarii.bluetooth.midi.listener

interface OnMidiActionListener {
    fun onMidiNoteOn(deviceId: String?, channel: Int, note: Int, velocity: Int) {}
    fun onMidiNoteOff(deviceId: String?, channel: Int, note: Int, velocity: Int) {}
    fun onMidiControlChange(deviceId: String?, channel: Int, controller: Int, value: Int) {}
    fun onMidiPolyphonicAfterTouch(deviceId: String?, channel: Int, note: Int, pressure: Int) {}
    fun onMidiProgramChange(deviceId: String?, channel: Int, program: Int) {}
    fun onMidiReset(deviceId: String?) {}
    fun onMidiSystemExclusive(deviceId: String?, data: ByteArray?) {}
    fun onMidiPitchWheel(deviceId: String?, channel: Int, value: Int) {}
    /**
     * Raw bytes come with an offset, a length and a timestamp alongside the parsed callbacks
     * above. Both the array and the device ID may be null.
     */
    fun onMidiOriginData(
        deviceId: String?,
        data: ByteArray?,
        offset: Int,
        length: Int,
        timestamp: Long
    ) {
    }
    /**
     * Preset stepping carries only the device ID, with no channel or value.
     */
    fun nextPreset(deviceId: String?) {}
    fun previousPreset(deviceId: String?) {}
}
