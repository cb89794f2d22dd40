package com.quabeno.clarii

import android.app.Activity
import android.app.Application
import android.content.Context
import com.quabeno.clarii.utils.LoganUploader

/**
 * The manifest's application class: it keeps the application context for the app's singletons
 * and sets up the log library at start.
 */
class ClariiApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        LoganUploader.initLogan()
    }

    companion object {
        lateinit var context: Context

        /** The activity that hosts the page, set by attachActivity. */
        var mainActivity: Activity? = null

        val appContext: Context get() = context

        fun appContext(): Context = context

        fun getApplication(): Context = context

        fun getApplicationInstance(): Context = context

        fun attachActivity(activity: Activity) {
            mainActivity = activity
        }
    }
}
