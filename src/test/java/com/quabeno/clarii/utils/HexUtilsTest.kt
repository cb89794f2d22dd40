/*
 * Checks the hex helpers on worked values: parsing and printing, bad input, XOR checksums,
 * seven-bit decoding and padding.
 */
package com.quabeno.clarii.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HexUtilsTest {
    @Test
    fun hexAndBytesRoundTripUppercase() {
        // Lowercase input parses, but bytesToHex prints uppercase.
        val bytes = HexUtils.hexToBytes("f0017fff")!!
        assertArrayEquals(byteArrayOf(0xF0.toByte(), 0x01, 0x7F, 0xFF.toByte()), bytes)
        assertEquals("F0017FFF", HexUtils.bytesToHex(bytes))
    }

    @Test
    fun badHexGivesNullAndEmptyChecksum() {
        // An odd length or non-hex digits give null, and a bad checksum input gives an empty
        // string.
        assertNull(HexUtils.hexToBytes("abc"))
        assertNull(HexUtils.hexToBytes("zz"))
        assertEquals("", HexUtils.xorChecksum("0g"))
    }

    @Test
    fun checksumIsXorOfAllBytes() {
        assertEquals("03", HexUtils.xorChecksum("0102"))
        // 0xF0 xor 0x8E = 0x7E.
        assertEquals("7E", HexUtils.xorChecksum("F08E"))
        assertEquals("81", HexUtils.xorChecksum("0180"))
    }

    @Test
    fun sysExWithTheSameBytesIsEqual() {
        assertEquals(SystemExclusiveData(HexUtils.hexToBytes("F0002159F7")), SystemExclusiveData(HexUtils.hexToBytes("F0002159F7")))
    }

    @Test
    fun decodeIntReadsSevenBitGroups() {
        // The two bytes 0x01 0x01 are read as seven-bit groups, high group first: 1 * 128 + 1 =
        // 129.
        assertEquals(129, HexUtils.decodeInt("0101"))
        assertEquals(129L, HexUtils.decodeLong("0101"))
    }

    @Test
    fun paddingCountsBytes() {
        // The width counts bytes, so 2 gives four digits.
        assertEquals("000A", HexUtils.toHexPadded(10, 2))
        assertEquals("414243", HexUtils.stringToHex("ABC"))
    }
}
