/*
 * Typed get and put over the "clarii_settings" preferences. Puts use apply, so they are written to
 * disk in the background while reads see the new value at once.
 */
package com.quabeno.clarii.utils

import android.content.Context
import android.content.SharedPreferences
import com.quabeno.clarii.ClariiApplication

/**
 * The app's key-value settings, kept in one SharedPreferences file.
 */
class KeyValueStore private constructor(private val prefs: SharedPreferences) {

    /**
     * The default also covers a stored null.
     */
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * Reading a key that was stored with another type throws ClassCastException.
     */
    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        /** A view of the settings file of the current application context. */
        @JvmStatic
        fun getInstance(): KeyValueStore =
            KeyValueStore(ClariiApplication.context.getSharedPreferences("clarii_settings", Context.MODE_PRIVATE))
    }
}
