package com.quabeno.clarii.bluetooth.midi.device

/**
 * Sends MIDI to a device as BLE MIDI packets: a header byte with the high 6 bits of a 13-bit
 * millisecond timestamp, then the timestamp's low 7 bits before each message.
 */
abstract class MidiOutputDevice {
    abstract val deviceName: String

    abstract val deviceAddress: String

    /**
     * Largest packet one write carries: the default ATT MTU of 23 less its 3-byte header.
     */
    protected open val packetSize = 20

    /**
     * Writes one packet; false when it was not accepted.
     */
    protected abstract fun transferData(packet: ByteArray): Boolean

    fun sendMidiMessage(byte1: Byte): Boolean = sendMessage(byteArrayOf(byte1))

    fun sendMidiMessage(byte1: Byte, byte2: Byte): Boolean = sendMessage(byteArrayOf(byte1, byte2))

    fun sendMidiMessage(byte1: Byte, byte2: Byte, byte3: Byte): Boolean =
        sendMessage(byteArrayOf(byte1, byte2, byte3))

    /**
     * Sends the message at once, split over as many packets as it needs: each later packet starts
     * with the header only, and a closing F7 keeps its own timestamp byte in the same packet.
     */
    fun sendMidiSystemExclusiveImmediately(systemExclusive: ByteArray): Boolean {
        val time = System.currentTimeMillis()
        val header = header(time)
        val timestamp = timestamp(time)
        val closed = systemExclusive.isNotEmpty() && systemExclusive.last() == 0xF7.toByte()
        val body = byteArrayOf(timestamp) + systemExclusive.copyOfRange(0, systemExclusive.size - if (closed) 1 else 0)
        val packets = body.toList().chunked(packetSize - 1).map { byteArrayOf(header) + it.toByteArray() }.toMutableList()
        if (closed) {
            if (packets.last().size + 2 <= packetSize) {
                packets[packets.size - 1] = packets.last() + byteArrayOf(timestamp, 0xF7.toByte())
            } else {
                packets.add(byteArrayOf(header, timestamp, 0xF7.toByte()))
            }
        }
        return packets.all { transferData(it) }
    }

    private fun sendMessage(message: ByteArray): Boolean {
        val time = System.currentTimeMillis()
        return transferData(byteArrayOf(header(time), timestamp(time)) + message)
    }

    private fun header(time: Long): Byte = (0x80 or ((time shr 7) and 0x3F).toInt()).toByte()

    private fun timestamp(time: Long): Byte = (0x80 or (time and 0x7F).toInt()).toByte()
}
