/*
 * Checks version ordering: parts compare as numbers, a missing part equals 0, and non-numeric
 * parts compare equal.
 */
package com.quabeno.clarii.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class VersionUtilsTest {
    @Test
    fun comparesNumericPartsWithPadding() {
        assertEquals(0, VersionUtils.compareVersions("1.2", "1.2.0"))
        // 2 < 10 as numbers, though "1.10" sorts first as text.
        assertEquals(-1, VersionUtils.compareVersions("1.2", "1.10"))
        assertEquals(1, VersionUtils.compareVersions("2.0.1", "2.0"))
    }

    @Test
    fun emptyAndNonNumericParts() {
        assertEquals(-1, VersionUtils.compareVersions("", "1"))
        assertEquals(1, VersionUtils.compareVersions("1", ""))
        assertEquals(0, VersionUtils.compareVersions("1.a", "1.b"))
    }
}
