/*
 * Payment results travel through one LiveData. postValue may be called from any thread, and
 * several posts before delivery leave only the last one.
 */
package com.quabeno.clarii.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The pay-result channel: each payment's answer (channel, code, message) goes to the main screen,
 * which hands it to the page.
 */
object PayEvents {
    private val finish = MutableLiveData<Any?>()

    fun payFinish(): LiveData<Any?> = finish

    /** Clears the result once the main screen has handed it on, so that no later screen gets it. */
    fun handedOn() {
        // Setting value directly must happen on the main thread.
        finish.value = null
    }

    fun postResult(result: Map<String, Any>) = finish.postValue(result)
}
