/*
 * pack puts the int in the high 32 bits and leaves the low bits zero, so -1 gives
 * 0xFFFFFFFF00000000.
 */
package service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LongPackerTest {
    @Test
    fun packsIntoHighBitsAndServiceDefaultsToNone() {
        assertEquals(0x0000000300000000L, LongPacker.pack(3))
        assertEquals(-0x100000000L, LongPacker.pack(-1))
        assertNull(ServiceHolder.service.defaultFactory())
    }
}
