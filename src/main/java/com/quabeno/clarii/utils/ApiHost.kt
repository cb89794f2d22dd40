/*
 * Reads the API host once from a system property, with a default when it is unset.
 */
package com.quabeno.clarii.utils

object ApiHost {
    private val HOST = System.getProperty("clarii.api.host", "api.example")!!

    @JvmStatic
    fun getHost(): String {
        return HOST
    }
}
