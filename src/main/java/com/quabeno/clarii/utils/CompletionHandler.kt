/*
 * Being a fun interface, it can be given as a lambda, as DWebView's Bridge does.
 */
package com.quabeno.clarii.utils

/**
 * The handler that DWebView passes to a bridge method: onResult answers the page's call.
 */
fun interface CompletionHandler<T> {
    fun onResult(value: T)
}
