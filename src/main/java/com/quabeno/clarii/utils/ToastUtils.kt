/*
 * Shows short toasts through the application context, posting each one to the main looper so that
 * callers on any thread can use it. Every method ends in show(String).
 */
package com.quabeno.clarii.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.quabeno.clarii.ClariiApplication

/**
 * Short toasts from any thread: each is shown on the main thread.
 */
object ToastUtils {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The string is looked up on the calling thread, before posting.
     */
    fun show(resId: Int) = show(ClariiApplication.context.getString(resId))

    fun show(text: String?) {
        // A null text shows an empty toast instead of failing.
        handler.post { Toast.makeText(ClariiApplication.context, text ?: "", Toast.LENGTH_SHORT).show() }
    }

    fun showToast(text: String?) = show(text)

    fun showMessage(text: String?) = show(text)

    fun showMessageRes(resId: Int) = show(resId)
}
