/*
 * Runs the whole app headless and replays a file of page calls against it, printing what comes
 * back. Each call is followed by a fixed wait and a report of whatever output has not been printed
 * yet. Counters remember how many handler calls and dialogs were already printed, while started
 * activities are drained from the application's queue, so each report shows only what is new.
 */
package com.quabeno.clarii.start

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quabeno.clarii.R
import com.quabeno.clarii.main.Page
import com.quabeno.clarii.main.RecordingWebView
import com.quabeno.clarii.utils.DWebView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The app's start here (README): Robolectric hosts the app, whose launcher activity is built from
 * the manifest through its lifecycle; this class then stands in for the web page. It reads the
 * page's calls from the file named by -Dclarii.page (one JSON a line: {"method": "namespace.method",
 * "arg": ...}), passes each through the DWebView's `_dsbridge.call` as dsbridge.js would, and prints
 * each answer, every handler call the app makes to the page, the dialogs shown and the activities
 * started. Not a test: surefire runs it only when asked for by name (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * How many shown dialogs were already printed; report prints only those after this count.
     */
    private var dialogsSeen = 0
    /**
     * Despite its name, this counts handler calls already printed, not every recorded script.
     */
    private var scriptsSeen = 0

    @Test
    fun run() {
        // Fails at once with this message when the property is missing; the whole file is read
        // before the app starts.
        val lines = File(System.getProperty("clarii.page") ?: error("name the page's calls with -Dclarii.page=FILE")).readLines()
        // The launcher class comes from the manifest rather than being fixed here, and its layout
        // must contain a d_webview view.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher.className) as Class<Activity>).setup().get()
        println("started ${launcher.className}")
        val page = Page(activity.findViewById<DWebView>(R.id.d_webview)!!)
        // The readiness call a loaded page makes first, followed by a report of what the app did
        // in response.
        page.call("_dsb.dsinit")
        report(page)
        // Blank lines are skipped; a line that is not JSON, or that lacks method, throws and ends
        // the run.
        for (line in lines.filter { it.isNotBlank() }) {
            val call = JSONObject(line)
            println("page -> ${call.getString("method")} ${call.opt("arg") ?: ""}")
            // When arg is missing, opt gives null and the call is sent with null data.
            val cb = page.call(call.getString("method"), call.opt("arg"))
            settle()
            page.answer(cb)?.let { println("  answer: $it") }
            report(page)
        }
    }

    /** Lets the app's background work and the main looper run, its clock moving on as it idles. */
    private fun settle() {
        // About one second in all: ten rounds of 100 ms real sleep for background threads, each
        // followed by 100 ms of looper time, so delayed posts up to that length come due.
        repeat(10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun report(page: Page) {
        settle()
        val calls = page.handlerCalls()
        // handlerCalls returns every call since the list was last cleared, so dropping the count
        // printed before leaves only the new ones.
        calls.drop(scriptsSeen).forEach { println("  app -> page handler ${it.first}${it.second}") }
        scriptsSeen = calls.size
        val dialogs = ShadowDialog.getShownDialogs()
        dialogs.drop(dialogsSeen).forEach { println("  dialog: " + texts(it).joinToString(" | ")) }
        dialogsSeen = dialogs.size
        while (true) {
            // Each intent is removed from the application shadow's queue as it is read, and the
            // loop stops at the first null.
            val started = shadowOf(app).nextStartedActivity ?: break
            // Prints the class, action and data where present, then the extras as a map.
            println("  activity started: ${listOfNotNull(started.component?.className, started.action, started.data).joinToString(" ")} ${started.extras?.keySet()?.associateWith { started.extras!!.get(it) } ?: ""}")
        }
    }

    private fun texts(dialog: Dialog): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            // Collects only non-empty, visible texts, so hidden labels and empty fields are left
            // out.
            if (view is TextView && view.text.isNotEmpty() && view.visibility == View.VISIBLE) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // A dialog without a window gives an empty list.
        dialog.window?.decorView?.let { walk(it) }
        return found
    }
}
