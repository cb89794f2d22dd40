package com.quabeno.clarii.bluetooth.midi.util

import android.media.midi.MidiReceiver

/**
 * Frames a MIDI byte stream into whole messages for its receiver, one message per send starting at
 * offset 0. Running status is filled in, real-time bytes pass on at once, and System Exclusive
 * bytes are passed on as they come: from F0 to the end of a send, the rest in later sends up to
 * and including F7.
 */
class MidiFramer(private val receiver: MidiReceiver) : MidiReceiver() {
    private val message = ByteArray(3)
    private var received = 0
    private var needed = 0
    private var runningStatus = 0
    private var inSysEx = false

    override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val end = offset + count
        var sysExStart = if (inSysEx) offset else -1
        for (i in offset until end) {
            val b = data[i].toInt() and 0xFF
            if (b >= 0xF8) {
                // real-time: may sit inside a System Exclusive message without ending it
                if (inSysEx) {
                    forward(data, sysExStart, i, timestamp)
                    sysExStart = i + 1
                }
                forward(data, i, i + 1, timestamp)
            } else if (b == 0xF0) {
                inSysEx = true
                sysExStart = i
                runningStatus = 0
                received = 0
            } else if (b == 0xF7) {
                if (inSysEx) forward(data, sysExStart, i + 1, timestamp)
                inSysEx = false
            } else if (b >= 0x80) {
                inSysEx = false
                message[0] = b.toByte()
                received = 1
                needed = lengthOf(b) - 1
                runningStatus = if (b < 0xF0) b else 0
                if (needed == 0) {
                    forward(message, 0, 1, timestamp)
                    received = 0
                }
            } else if (!inSysEx) {
                if (received == 0 && runningStatus != 0) {
                    message[0] = runningStatus.toByte()
                    received = 1
                    needed = lengthOf(runningStatus) - 1
                }
                if (received > 0) {
                    message[received++] = b.toByte()
                    if (--needed == 0) {
                        forward(message, 0, received, timestamp)
                        received = 0
                    }
                }
            }
        }
        if (inSysEx) forward(data, sysExStart, end, timestamp)
    }

    /**
     * Takes a BLE MIDI packet: drops its header byte and the timestamp byte before each message
     * (a byte with the top bit set that does not follow a timestamp byte), and frames the MIDI
     * bytes left.
     */
    fun onSendExtra(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val midi = ByteArray(count)
        var size = 0
        var afterTimestamp = false
        for (i in offset + 1 until offset + count) {
            if (data[i] < 0 && !afterTimestamp) {
                afterTimestamp = true
            } else {
                midi[size++] = data[i]
                afterTimestamp = false
            }
        }
        if (size > 0) onSend(midi, 0, size, timestamp)
    }

    private fun forward(data: ByteArray, from: Int, to: Int, timestamp: Long) {
        if (to > from) receiver.send(data.copyOfRange(from, to), 0, to - from, timestamp)
    }

    private fun lengthOf(status: Int): Int = when {
        status < 0xC0 -> 3
        status < 0xE0 -> 2
        status < 0xF0 -> 3
        status == 0xF1 || status == 0xF3 -> 2
        status == 0xF2 -> 3
        else -> 1
    }
}
