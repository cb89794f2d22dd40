/*
 * Checks that resource ids used as plain integers resolve in the built app: a format string fills
 * in the version, and a colour id gives the same colour as R.color.text_link.
 */
package com.quabeno.clarii.build

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcePipelineTest {
    @Test
    fun pinnedIdsResolveThroughTheResourceApk() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Version 2.2.15", String.format(context.getText(2131624214).toString(), "2.2.15"))
        assertEquals(context.getColor(com.quabeno.clarii.R.color.text_link), context.getColor(2131099759))
    }
}
