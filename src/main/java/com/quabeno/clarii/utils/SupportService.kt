/*
 * Counts started activities once start registers this with the application, and notifies the held
 * main activity whenever that count falls back to zero. It registers only while no main activity
 * is held.
 */
package com.quabeno.clarii.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.quabeno.clarii.main.MainActivity

/**
 * Watches the app's activities and tells the page (through the main screen) when the app goes to
 * the background: when the last started activity stops.
 */
object SupportService : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private var main: MainActivity? = null

    fun start(activity: MainActivity) {
        if (main == null) activity.application.registerActivityLifecycleCallbacks(this)
        main = activity
        // Reset so that only starts seen from here on are counted.
        started = 0
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        // With two started activities, the first stop leaves 1; only the second stop reaches 0 and
        // notifies.
        if (--started == 0) main?.notifyAppEnterBackground()
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check: only the held activity's own destruction clears it, and later stops then
        // notify nobody.
        if (activity === main) main = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
