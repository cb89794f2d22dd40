/*
 * Declares a generic single-method callback that receives one value of type T.
 */
package com.quabeno.clarii.utils

interface ResultCallback<T> {
    fun onValue(value: T)
}
