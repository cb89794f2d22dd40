/*
 * Tests the byte codecs' order and sign handling, hex formatting, the closable queue's close and
 * interrupt behaviour, and the epoch arithmetic, with numbers worked by hand.
 */
package codec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CodecTest {
    /**
     * The bytes FF FE FF FF FF FF 00 00 80, shared by the decoding checks.
     */
    private val ff = byteArrayOf(-1, -2, -1, -1, -1, -1, 0, 0, 0x80.toByte())

    @Test
    fun byteOrderAndSignExtension() {
        // Big endian, FF FE is 0xFFFE, which is -2 signed.
        assertEquals(-2, BigEndianBytes.readShort(ff, 0))
        assertEquals(0xFFFE, BigEndianBytes.readUnsignedShort(ff, 0))
        assertEquals(0xFFFFFFFFL, BigEndianBytes.readUnsignedInt(ff, 2))
        // Little endian reads the same bytes as 0xFEFF, which is -257.
        assertEquals(-257, LittleEndianBytes.readShort(ff, 0))
        // 00 00 80 read little endian is 0x800000; the sign bit extends it to -8388608.
        assertEquals(-8388608, LittleEndianBytes.readMediumSigned(ff, 6))
        // The 48-bit read gives 0xFFFFFFFFFEFF sign-extended; setting 0xFF00 gives -1.
        assertEquals(-1L, LittleEndianBytes.readInt48(ff, 0) or 0xFF00L)
        assertEquals(0xFFFFFFFFFEFFL, LittleEndianBytes.readUnsignedInt48(ff, 0))
        val buf = ByteArray(4)
        BigEndianBytes.writeInt(buf, 0, 0x01020304)
        // Writing big endian and reading little endian reverses the four bytes.
        assertEquals(0x04030201, LittleEndianBytes.readInt(buf, 0))
    }

    @Test
    fun hexStringsPadTrimAndWrap() {
        assertEquals("001A", HexStrings.toPaddedHex(0x1A, 4))
        // Too wide a value keeps its lowest digits: 0x12345 at width 2 gives 45.
        assertEquals("45", HexStrings.toPaddedHex(0x12345, 2))
        assertEquals("FFFFFFFF", HexStrings.toPaddedHex(-1, 8))
        assertEquals("FFFFFFFFFFFFFFFF", HexStrings.toPaddedHex(-1L, 16))
        // Sixteen bytes per line, separated by spaces, then a newline.
        assertEquals(List(16) { "00" }.joinToString(" ") + "\n7F", HexStrings.toHexString(ByteArray(17).also { it[16] = 0x7F }))
    }

    @Test
    fun closedQueueDrainsThenGivesNull() {
        val queue = ClosableQueue<String>()
        // An empty queue polled with -1 returns null without waiting.
        assertNull(queue.pollItem(true, -1))
        queue.put("a")
        queue.closed = true
        // Once closed, put throws SecurityException, but items already queued still drain.
        assertThrows(SecurityException::class.java) { queue.put("b") }
        assertEquals("a", queue.take())
        // A closed and drained queue returns null instead of blocking.
        assertNull(queue.take())
        assertNull(ClosableQueue<String>().pollItem(true, 10))
    }

    @Test
    fun interruptingATakeEndsItsWait() {
        val taker = Thread { ClosableQueue<String>().take() }.apply { isDaemon = true; start() }
        Thread.sleep(100)
        taker.interrupt()
        taker.join(2000)
        // An interrupt ends a blocked take, so the thread finishes within the join.
        assertFalse(taker.isAlive)
    }

    @Test
    fun epochMillisAroundFebruary() {
        assertEquals(0L, DateMath.toEpochMillis(1970, 1, 1, 0, 0, 0))
        // 2024 is a leap year, so 29 February counts as a valid day.
        assertEquals(1709164800000L, DateMath.toEpochMillis(2024, 2, 29, 0, 0, 0))
        assertEquals(951868800000L + 3723000L, DateMath.toEpochMillis(2000, 3, 1, 1, 2, 3))
    }
}
