/*
 * Writes each message twice: to logcat at debug level under a fixed tag, and to the log library
 * with the caller's type.
 */
package logging

import android.util.Log
import com.dianping.logan.Logan

/**
 * The app's logger: each line goes to logcat and, through the log library, to the day's log file
 * that the feedback upload sends.
 */
object Logger {
    fun log(msg: String, type: Int) {
        Log.d("Clarii", msg)
        Logan.w(msg, type)
    }
}
