/*
 * Converts between hex strings, byte arrays and integers for packet handling. hexToBytes rejects
 * null, empty, non-hex or odd-length input by returning null, and xorChecksum turns that null into
 * an empty string; hex output is uppercase.
 */
package com.quabeno.clarii.utils

import java.util.Locale
import kotlin.experimental.xor
import kotlin.math.pow

object HexUtils {
    val instance: HexUtils get() = this

    // 使用 XOR（异或）校验码计算
    fun xorChecksum(hexStr: String): String {
        val byteArray = hexToBytes(hexStr)
        if (byteArray == null || byteArray.isEmpty()) {
            return ""
        }
        // Seeding with the first byte and skipping index 0 makes the result the XOR of every byte,
        // e.g. "0102" gives 01 xor 02 = "03".
        var xor = byteArray[0]
        var i = 0
        for (b in byteArray) {
            if (i > 0) {
                xor = xor xor b
            }
            i++
        }

        return toHex(xor, 1)
    }

    // 每两个十六进制字符为一组，末组为最低位，按 128 进制累加
    fun decodeInt(source: String): Int {
        val list: MutableList<String> = ArrayList()
        var temp = ""
        // Pairs are read from the start and pushed to the front, so an odd trailing character is
        // dropped; decodeInt("0102") gives 0x02 + 0x01*128 = 130.
        for (i in source.indices) {
            temp += source[i]
            if (i % 2 != 0) {
                list.add(0, temp)
                temp = ""
            }
        }
        var j = 0
        var k: Double = 0.0
        for (s in list) {
            // Each pair adds its full value from 0 to 255, with no masking to 7 bits.
            k += s.toInt(16) * 128.0.pow(j++)
        }

        return k.toInt()
    }
    // 每两个十六进制字符为一组，末组为最低位，按 128 进制累加
    fun decodeLong(source: String): Long {
        val list: MutableList<String> = ArrayList()
        var temp = ""
        for (i in source.indices) {
            temp += source[i]
            if (i % 2 != 0) {
                list.add(0, temp)
                temp = ""
            }
        }
        var j = 0
        var k: Double = 0.0
        for (s in list) {
            k += s.toInt(16) * 128.0.pow(j++)
        }

        return k.toLong()
    }
    // 将字节数组按 US-ASCII 编码转换为字符串
    fun bytesToString(bytes: ByteArray): String {
        // Bytes above 0x7F have no US-ASCII mapping and decode as replacement characters.
        return String(bytes, Charsets.US_ASCII)
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    fun bytesToHex(hex: ByteArray?): String {
        if (hex == null) {
            return ""
        }

        var strHexRet = ""
        for (byteHex in hex) {
            // Masking gives 0 to 255, so a negative byte still becomes two digits, e.g. -1 becomes
            // "ff" before the final uppercase.
            var strHex = Integer.toHexString(byteHex.toInt() and 0xFF)
            if (strHex.length == 1) {
                strHex = "0$strHex"
            }

            strHexRet += strHex
        }

        return strHexRet.uppercase(Locale.ROOT)
    }

    fun hexToBytes(hexStr: String?): ByteArray? {
        if (hexStr == null || hexStr.isEmpty()) {
            return null
        }

        val hexPattern = "[a-fA-F0-9]*"
        val cHexPattern = Regex(hexPattern)
        if (!cHexPattern.matches(hexStr)) {
            return null
        }

        if (hexStr.length % 2 != 0) {
            return null
        }

        val byteArray = ByteArray(hexStr.length / 2)
        for (i in byteArray.indices) {
            val subStr = hexStr.substring(i * 2, 2 + i * 2)
            val intVal = Integer.valueOf(subStr, 16)
            byteArray[i] = intVal.toByte()
        }
        return byteArray
    }

    // 将 Byte 转换为十六进制字符串
    fun toHex(b: Byte, fieldSize: Int): String {
        return toHexPadded(b.toInt() and 0xFF, fieldSize)
    }

    fun toHexPadded(forValue: Int, fieldSize: Int): String {
        val hexString: StringBuilder = StringBuilder(Integer.toHexString(forValue))

        // fieldSize counts bytes, so the value is left-padded to twice that many digits and never
        // truncated: toHexPadded(0xA, 2) gives "000A", and toHexPadded(0x1234, 1) gives "1234".
        val diff: Int = (fieldSize shl 1) - hexString.length
        if (diff > 0) {
            for (i in 0 until diff) {
                hexString.insert(0, "0")
            }
        }

        return hexString.toString().uppercase(Locale.ROOT)
    }

    fun stringToHex(data: String): String {
        val strHexRet = bytesToHex(data.toByteArray(Charsets.UTF_8))
        return if (strHexRet.length % 2 != 0) {
            "0$strHexRet"
        } else {
            strHexRet
        }
    }
}
