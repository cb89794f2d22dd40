/*
 * Checks Sound.fromJson: fields come from the nested sound object, while update is read at the top
 * level. An icon given as a number and a missing author both come out as empty strings, and a JSON
 * without sound makes it throw JSONException.
 */
package com.quabeno.clarii.main

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @Test
    fun readsNestedSoundAndTopLevelUpdate() {
        val json = JSONObject("""{"update":true,"sound":{"code":"S1","name":"Flute","downurl":"u","icon":3}}""")
        val sound = Sound.fromJson(json)
        assertEquals("S1", sound.code)
        assertEquals("Flute", sound.name)
        assertEquals("u", sound.downurl)
        assertEquals("", sound.icon)
        assertEquals("", sound.author)
        assertTrue(sound.update)
    }

    @Test(expected = org.json.JSONException::class)
    fun missingSoundThrows() {
        Sound.fromJson(JSONObject("""{"update":true}"""))
    }
}
