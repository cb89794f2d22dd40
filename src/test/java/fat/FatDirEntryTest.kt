/*
 * Checks FAT directory entries over a 64-byte buffer: a deletion reaches the buffer only on flush,
 * and dot entries copy cluster, date and time from their target.
 */
package fat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class FatDirEntryTest {
    private val dir = FatDirectory()

    @Test
    fun markDeletedReachesImageOnFlush() {
        val image = ByteBuffer.allocate(64).put(32, 'A'.code.toByte())
        val entry = FatDirEntry(dir, FatSector(image, 32, 32), 1, 'A'.code)
        assertTrue(entry.isActive && !entry.isDeleted && !entry.isFree)
        entry.markDeleted()
        // markDeleted alone leaves the buffer untouched.
        assertEquals('A'.code.toByte(), image.get(32))
        entry.flush()
        // flush writes 0xE5 at the entry's first byte, and byte 0, outside the entry, stays 0.
        assertEquals(0xE5.toByte(), image.get(32))
        assertEquals(0.toByte(), image.get(0))
        // An entry read with 0xE5 is deleted, and one whose first byte is zero is free.
        assertTrue(FatDirEntry(dir, FatSector(image, 32, 32), 1, 0xE5).isDeleted)
        assertTrue(FatDirEntry(dir, FatSector(image, 0, 32), 0).isFree)
    }

    @Test
    fun dotEntriesTakeTheirTargetsClusterDateAndTime() {
        val target = object : FatAbstractDirEntry(dir) {}
        target.setCluster(7); target.setDate(0x5021); target.setTime(0x6000)
        val dot = FatDotDirEntry(dir, false, target, 0)
        val dotdot = FatDotDirEntry(dir, true, target, 1)
        assertEquals(".", dot.getName())
        assertEquals("..", dotdot.getName())
        assertEquals(7L, dotdot.cluster)
        assertEquals(0x5021, dotdot.date)
        assertEquals(0x6000, dotdot.time)
    }
}
