/*
 * Wraps a frame that opens with 0xF0 and is expected to close with a checksum byte and 0xF7.
 * decode drops bytes above 0x7F between the markers, verifies the XOR checksum and copies out the
 * payload from index 10, replacing the held bytes as it goes. buildPacket assembles an outgoing
 * frame as hex. Equality and hashing follow the byte contents.
 */
package com.quabeno.clarii.utils

import java.io.Serializable
import kotlin.experimental.xor

class SystemExclusiveData(var bytes: ByteArray?) : Serializable {

    /**
     * Set on the first failed payload check so that decode retries only once per instance; it is
     * never reset.
     */
    private var repaired = false

    // System Exclusive: 0XF0 ... 0XF7
    val typeName: String = "SystemExclusiveData"

    private val rangeStart = 7
    private val rangeEnd = 7

    /**
     * The header sits at indices 8 and 9 and the payload starts at 10, followed by a two-byte
     * trailer of checksum and end marker, so a frame needs at least 12 bytes.
     */
    val firstDataIndex: Int = 8
    val secondDataIndex: Int = 9
    private val payloadOffset: Int = 10
    val trailerSize: Int = 2
    private val minLength = payloadOffset + trailerSize

    val headerBytes: ByteArray
        get() = try {
            // Arrays shorter than 10 bytes throw on indexing and fall into the catch, giving an
            // empty header.
            val bytes = bytes ?: byteArrayOf()
            byteArrayOf(bytes[firstDataIndex], bytes[secondDataIndex])
        } catch ( e: Exception) {
            byteArrayOf()
        }

    val headerHex: String
        get() = HexUtils.bytesToHex(headerBytes)

    /**
     * rangeStart and rangeEnd are both 7, so this returns just the byte at index 7.
     */
    fun getPayload(): ByteArray = try {
        val bytes = bytes
        if (bytes != null) {
            bytes.sliceArray(rangeStart..rangeEnd)
        } else byteArrayOf()
    } catch ( e: Exception) {
        byteArrayOf()
    }

    val payloadHex: String
        get() = HexUtils.bytesToHex(getPayload())


    enum class ResultStatus {
        FAILED,
        SUCCESS;

    }

    fun getHex(): String {
        decode()
        return HexUtils.bytesToHex(bytes)
    }

    /**
     * 数据校验
     */
    fun isWellFormed(): Boolean {
        val bytes = bytes ?: return false
        // Only the length and the leading 0xF0 are checked here; the final byte is not.
        if (bytes.size < minLength) {
            return false
        }
        if (bytes[0] != 0xF0.toByte()) {
            return false
        }
        return true
    }

    private fun hasPayload(payloadSize: Int): Boolean {
        if (!isChecksumValid()) {
            return false
        }
        val bytes = bytes ?: return false
        return payloadOffset + payloadSize + trailerSize <= bytes.size
    }

    /**
     * 异或校验数据
     */
    fun isChecksumValid(): Boolean {
        if (!isWellFormed()) {
            return false
        }
        val bytes = bytes ?: return false
        val end = bytes.size - trailerSize
        // The XOR runs over indices 1 to size-3, leaving out the opening marker and the trailer,
        // and must equal the byte at size-2; for 12 bytes, indices 1 to 9 are checked against
        // index 10.
        var checksum = bytes[1]
        bytes.forEachIndexed { index, byte ->
            if (index >= 2) {
                if (index < end) {
                    checksum = checksum xor byte
                }
            }
        }
        return bytes[end] == checksum
    }

    /**
     * 去除 F0 .. F7 之间大于0x7f的数据
     */
    private fun unescape(source: ByteArray?): ByteArray {
        if (source == null) {
            return byteArrayOf()
        }
        // Without an 0xF0, or without a later 0xF7, the input comes back unchanged; otherwise
        // bytes before the 0xF0 and after the first 0xF7 are discarded.
        val start = source.indexOf(0xF0.toByte())
        if (start == -1) return source

        var end = -1
        for (i in (start + 1) until source.size) {
            if (source[i] == 0xF7.toByte()) {
                end = i
                break
            }
        }
        if (end == -1) return source

        val result = mutableListOf<Byte>().apply {
            add(source[start])
            for (i in (start + 1)..<end) {
                if ((source[i].toInt() and 0xFF) <= 0x7F) {
                    add(source[i])
                }
            }
            add(source[end])
        }
        return result.toByteArray()
    }

    /**
     * 解码,返回真实数据 注意这里数据已经被修改了
     */
    fun decode(): ByteArray {
        try {
            bytes ?: return byteArrayOf()
            if (bytes!!.isEmpty()) {
                return byteArrayOf()
            }
            val source = unescape(bytes)
            bytes = source

            val payloadSize = source.size - payloadOffset - trailerSize
            if (payloadSize <= 0) {
                return byteArrayOf()
            }

            val destination = ByteArray(payloadSize)
            if (!hasPayload(payloadSize)) {
                if (!repaired) {
                    // 首次校验失败时去掉倒数第二个字节后重试一次
                    repaired = true
                    val payloadBytes = source.toMutableList().also {
                        // Removing index size-2 drops the checksum byte, so the byte before it
                        // takes its place; a 15-byte frame becomes 14, and the retry expects a
                        // 2-byte payload instead of 3.
                        it.removeAt(source.size - trailerSize)
                    }
                    bytes = payloadBytes.toByteArray()
                    return decode()
                }
                return byteArrayOf()
            }
            source.copyInto(destination, 0, payloadOffset, payloadOffset + payloadSize)
            return destination
        } catch ( e: Exception) {
            return byteArrayOf()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SystemExclusiveData) return false

        if (!bytes.contentEquals(other.bytes)) return false

        return true
    }

    override fun hashCode(): Int {
        return bytes?.contentHashCode() ?: 0
    }

    override fun toString(): String {
        return "SystemExclusiveData(bytes=${bytes.contentToString()})"
    }

    companion object {

        /**
         * 打包数据：前缀 + 数据 + 异或校验 + F7
         */
        fun buildPacket(
            deviceType: String,
            keyCommand: String,
            result: String? = null,
        ): ByteArray? {
            val packet = StringBuffer()
                .append(ConstantsHolder.getPrefix())
            val realDataPkg = StringBuffer().apply {
                append(ConstantsHolder.getCode())
                append(deviceType)
                append(keyCommand)
                if (result != null) {
                    append(result)
                }
            }.toString()
            packet.append(realDataPkg)
                .append(HexUtils.xorChecksum(realDataPkg))
                .append("F7")
            return HexUtils.hexToBytes(packet.toString())
        }

    }

}
