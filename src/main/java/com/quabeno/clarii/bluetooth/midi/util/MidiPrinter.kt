/*
 * Turns raw MIDI bytes into short log text: hex dumps, message names with channel numbers, and a
 * test for BLE MIDI packets that carry System Exclusive data. All methods keep no state and read
 * bytes as unsigned 0 to 255.
 */
package com.quabeno.clarii.bluetooth.midi.util

import java.util.Locale

/**
 * Text forms of MIDI bytes for the logs.
 */
object MidiPrinter {
    private val channelMessages = arrayOf(
        "NoteOff", "NoteOn", "PolyTouch", "Control", "Program", "Pressure", "PitchBend"
    )

    /**
     * The bytes as upper-case hex pairs separated by spaces, e.g. "90 3C 40".
     */
    @JvmStatic
    fun formatBytes(data: ByteArray, offset: Int, count: Int): String {
        return (offset until offset + count).joinToString(" ") {
            // Masking with 0xFF keeps a negative byte from sign-extending, so byte -112 prints as
            // 90 and not FFFFFF90.
            String.format(Locale.ROOT, "%02X", data[it].toInt() and 0xFF)
        }
    }

    /**
     * The message's name, with the channel (1 to 16) for channel messages, e.g. "NoteOn(1)".
     */
    @JvmStatic
    fun formatMessage(data: ByteArray, offset: Int, count: Int): String {
        if (count <= 0) return ""
        val status = data[offset].toInt() and 0xFF
        return when {
            status < 0x80 -> "Data"
            // For status 0x80 to 0xEF the high nibble minus 8 picks the name and the low nibble
            // plus 1 gives the channel, so 0x93 gives NoteOn(4).
            status < 0xF0 -> channelMessages[(status shr 4) - 8] + "(" + ((status and 0x0F) + 1) + ")"
            status == 0xF0 -> "SysEx"
            status == 0xF7 -> "EndSysEx"
            else -> "System(" + formatBytes(data, offset, 1) + ")"
        }
    }

    /**
     * The BLE MIDI packet when it carries System Exclusive bytes: its first MIDI byte, after the
     * header and timestamp bytes, is a system status (F0 and above) or data going on from an
     * earlier packet. Null for a packet of channel messages, or when there is no data.
     */
    @JvmStatic
    fun seekMidiSysMsg(data: ByteArray?): ByteArray? {
        // A null or one-byte array comes back as given, not as null.
        if (data == null || data.size < 2) return data
        // Bytes 80 80 F0 give F0 and the packet is returned; bytes 80 80 90 3C 40 give 90 and
        // null.
        val first = if (data[1] < 0 && data.size > 2) data[2] else data[1]
        val b = first.toInt() and 0xFF
        return if (b >= 0xF0 || b < 0x80) data else null
    }
}
