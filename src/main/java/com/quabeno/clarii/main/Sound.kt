/*
 * Sound holds one sound item parsed from a JSON response. fromJson takes the eight text fields
 * from the nested "sound" object and update from the outer object. It gathers them in a map and
 * round-trips that map through Gson to build the data class.
 */
package com.quabeno.clarii.main

import com.google.gson.Gson
import org.json.JSONObject

data class Sound(
    val code: String,
    val name: String,
    val category: String,
    val author: String,
    val desc: String,
    val icon: String,
    val downurl: String,
    val musicurl: String,
    val update: Boolean,
) {
    companion object {
        private val JSON_STRING_KEYS: List<String> =
            listOf("code", "name", "category", "author", "desc", "icon", "downurl", "musicurl")
        private val JSON_BOOLEAN_KEYS: List<String> = listOf("update")
        fun fromJson(obj: JSONObject): Sound {
            var map: MutableMap<String, Any> = mutableMapOf()
            var sound = obj.get("sound");
            if (sound is JSONObject) {
                for (key in JSON_STRING_KEYS) {
                    try {
                        // A missing key or a non-string value falls back to an empty string.
                        map[key] = sound.get(key) as String
                    } catch (e: Exception) {
                        map[key] = ""
                        e.printStackTrace()
                    }
                }
            }

            for (key in JSON_BOOLEAN_KEYS) {
                try {
                    // getBoolean also accepts the strings "true" and "false"; any other value, or
                    // a missing key, gives false.
                    map[key] = obj.getBoolean(key)
                } catch (e: Exception) {
                    map[key] = false
                    e.printStackTrace()
                }
            }
            return Gson().fromJson(Gson().toJson(map), Sound::class.java)
        }
    }
}
