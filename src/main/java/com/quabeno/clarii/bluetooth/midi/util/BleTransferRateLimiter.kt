package com.quabeno.clarii.bluetooth.midi.util

/**
 * Keeps an upload at or below maxBytesPerSecond: throttle(sent) sleeps until the time since
 * start() is at least what that many bytes may take.
 */
class BleTransferRateLimiter(private val maxBytesPerSecond: Int = 16 * 1024) {
    @Volatile
    private var startTime = 0L

    fun start() {
        startTime = System.currentTimeMillis()
    }

    fun throttle(bytesSent: Int) {
        val due = startTime + bytesSent * 1000L / maxBytesPerSecond
        val wait = due - System.currentTimeMillis()
        if (wait > 0) {
            Thread.sleep(wait)
        }
    }
}
