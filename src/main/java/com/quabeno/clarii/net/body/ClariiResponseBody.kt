/*
 * Reply envelope whose status TokenInterceptor reads; data may be null.
 */
package com.quabeno.clarii.net.body

data class ClariiResponseBody<T>(
    val status: Int,
    val message: String,
    val data: T?,
)
