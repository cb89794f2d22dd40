/*
 * Relays MIDI events from one OnMidiActionListener to many registered ones. Only program change
 * and system exclusive messages are passed on, to each listener in the order it was added. Every
 * other callback runs the interface's empty default body, so nothing happens. Listeners join with
 * addListener and leave with removeListener. The list is walked each time a relayed event arrives.
 */
package com.quabeno.clarii.bluetooth.midi.listener

import java.util.concurrent.ConcurrentLinkedQueue

class MidiEventPlayListener : OnMidiActionListener {
    /**
     * Order of this list is the order listeners receive relayed events. There is no duplicate
     * check, so a listener added twice gets each event twice.
     */
    private val midiEventListener = ArrayList<OnMidiActionListener>()

    private val noteDigital = ConcurrentLinkedQueue<Int>()
    fun addListener(listener: OnMidiActionListener) {
        midiEventListener.add(listener)
    }

    fun removeListener(listener: OnMidiActionListener) {
        // ArrayList.remove drops only the first matching entry. Removing a listener that was never
        // added changes nothing.
        midiEventListener.remove(listener)
    }

    /**
     * This and the other overrides that only call super do nothing, because every
     * OnMidiActionListener method has an empty default.
     */
    override fun nextPreset(deviceId: String?) {
        super.nextPreset(deviceId)
    }

    override fun onMidiControlChange(
        deviceId: String?,
        channel: Int,
        controller: Int,
        value: Int
    ) {
        super.onMidiControlChange(deviceId, channel, controller, value)
    }

    override fun onMidiNoteOff(deviceId: String?, channel: Int, note: Int, velocity: Int) {
        super.onMidiNoteOff(deviceId, channel, note, velocity)

    }

    override fun onMidiNoteOn(deviceId: String?, channel: Int, note: Int, velocity: Int) {
        super.onMidiNoteOn(deviceId, channel, note, velocity)

    }

    override fun onMidiOriginData(
        deviceId: String?,
        data: ByteArray?,
        offset: Int,
        length: Int,
        timestamp: Long
    ) {
        super.onMidiOriginData(deviceId, data, offset, length, timestamp)
    }

    override fun onMidiPitchWheel(deviceId: String?, channel: Int, value: Int) {
        super.onMidiPitchWheel(deviceId, channel, value)

    }

    override fun onMidiPolyphonicAfterTouch(
        deviceId: String?,
        channel: Int,
        note: Int,
        pressure: Int
    ) {
        super.onMidiPolyphonicAfterTouch(deviceId, channel, note, pressure)
    }

    override fun onMidiProgramChange(deviceId: String?, channel: Int, program: Int) {
        // The super call is a no-op, so the loop is the whole effect: each listener gets the same
        // device, channel and program.
        super.onMidiProgramChange(deviceId, channel, program)
        for (listener in midiEventListener) {
            listener.onMidiProgramChange(deviceId, channel, program)
        }

    }

    override fun onMidiReset(deviceId: String?) {
        super.onMidiReset(deviceId)
    }

    override fun onMidiSystemExclusive(deviceId: String?, data: ByteArray?) {
        super.onMidiSystemExclusive(deviceId, data)
        // A null payload is dropped here, so listeners reached through this class never get null
        // data, though the parameter allows it.
        if (data == null) return
        for (listener in midiEventListener) {
            listener.onMidiSystemExclusive(deviceId, data)
        }
    }

    override fun previousPreset(deviceId: String?) {
        super.previousPreset(deviceId)
    }
}
