/*
 * Drives the main screen under Robolectric, with Page acting as the web page. Each test launches
 * MainActivity through its full lifecycle and calls the bridge as the page would. It then checks
 * the scripts the app runs back on the page, the dialogs shown and the activities started. Every
 * launched controller is kept in `launched`, and `activity` always means the newest one, so a test
 * that launches twice inspects its second screen. Setup routes RxJava's computation scheduler to a
 * TestScheduler and empties the recorded scripts; teardown destroys every screen, logs out and
 * drains the main looper before the RxJava hooks are reset.
 */
package com.quabeno.clarii.main

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.widget.TextView
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.R
import com.quabeno.clarii.WebViewActivity
import com.quabeno.clarii.bluetooth.midi.Instrument
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.camera.CameraActivity
import com.quabeno.clarii.database.entity.User
import com.quabeno.clarii.module.login.LoginActivity
import com.quabeno.clarii.storage.StorageUpgradeActivity
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.BlePermissions
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.PhoneUtils
import com.quabeno.clarii.utils.UserManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import kotlinx.coroutines.runBlocking
import logging.Logger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.SharedOss
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    /**
     * Every screen this test built, in launch order; loggedOut tears all of them down.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Evaluated on each read, so after a second launch() it refers to the newer activity; it
     * throws if nothing has been launched yet.
     */
    private val activity get() = launched.last().get()
    /** The main screen's scan and device-list timers, kept from firing into later tests. */
    private val time = TestScheduler()
    private val app get() = ClariiApplication.context

    @Before
    fun agreed() {
        // Any timer the app puts on the computation scheduler now fires only when
        // time.advanceTimeBy is called, as the scan test does.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        // The list is static and shared by all tests, so without this an earlier test's scripts
        // could satisfy this test's handlerArgs and answer lookups.
        RecordingWebView.scripts.clear()
        // Read for its effect alone, before any screen is launched; the value is not kept.
        standin.SharedApi.server
        // Most tests need the page loaded at once, which requires the protocol to be agreed;
        // firstLaunchAsksForTheProtocol turns it off again for itself.
        AppPreferences.setAgreedProtocol(true)
    }

    @After
    fun loggedOut() {
        // a screen left running would go on observing the app's shared events in later tests
        launched.forEach { it.pause().stop().destroy() }
        // join waits for the logout to finish, so the next test starts with no stored user; the
        // login-screen test relies on that.
        runBlocking { UserManager.logout().join() }
        // deliver the post now: a post still pending when the test's looper is reset would block the next ones
        shadowOf(Looper.getMainLooper()).idle()
        // Undoes the scheduler handler set in agreed, only after the looper has drained.
        RxJavaPlugins.reset()
    }

    /**
     * Builds a new MainActivity through setup, adds it to launched and wraps its DWebView in a
     * Page. It then sends the _dsb.dsinit call that a loaded page sends first, before the test
     * makes its own calls.
     */
    private fun launch(): Page {
        launched += Robolectric.buildActivity(MainActivity::class.java).setup()
        return Page(activity.findViewById<DWebView>(R.id.d_webview)!!).also { it.call("_dsb.dsinit") }
    }

    private fun settle(check: () -> Boolean) {
        // Polls check every 50 ms for at most 10 s, idling the main looper each round so work
        // posted from other threads is delivered. The check runs first, so a condition that
        // already holds returns without idling.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The activities started since the last look. */
    private fun started() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /**
     * The title of the most recently shown dialog; this throws if no dialog was shown or the
     * dialog has no R.id.title view.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title)!!.text.toString()

    @Test
    fun firstLaunchAsksForTheProtocol() {
        // Overrides agreed(), so the protocol dialog appears and the web view loads nothing until
        // the user chooses.
        AppPreferences.setAgreedProtocol(false)
        launch()
        assertEquals(app.getString(R.string.user_protocol_title), dialogTexts())
        assertEquals(null, shadowOf(activity.findViewById<DWebView>(R.id.d_webview)!!).lastLoadedUrl)
        // The right button accepts: the agreement is stored and the page is loaded with
        // offweb=clarii in its address.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.right_button_text)!!.performClick()
        assertTrue(AppPreferences.hasAgreedProtocol())
        assertTrue(shadowOf(activity.findViewById<DWebView>(R.id.d_webview)!!).lastLoadedUrl.contains("offweb=clarii"))
        assertEquals("Version 2.2.15", activity.findViewById<TextView>(R.id.tv_version)!!.text)

        // On a second screen the left button declines, and the activity finishes.
        AppPreferences.setAgreedProtocol(false)
        launch()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.left_button_text)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutATokenTheLoginScreenOpensAndWithOneTheUserReachesThePage() {
        launch()
        // With no stored token the launch ends in LoginActivity, possibly after background work,
        // hence the polling.
        settle { started().any { it.component?.className == LoginActivity::class.java.name } }

        // A user with a token is stored before the second launch; the page then receives
        // updateUserInfo carrying that usercode.
        runBlocking { UserManager.login(User().apply { usercode = "u7"; accessToken = "t" }).join() }
        val page = launch()
        settle { page.handlerArgs("updateUserInfo")?.getJSONObject(0)?.optString("usercode") == "u7" }
        // The app answers System.getCommonHeaders through a callback script, which answer() parses
        // back into the JSON the page would get.
        val headers = page.answer(page.call("System.getCommonHeaders", JSONObject())) as JSONObject
        assertEquals(PhoneUtils.deviceId, headers.getString("deviceId"))
        assertEquals("t", headers.getString("accessToken"))
    }

    @Test
    fun backAsksThePageAndOnlyFalseShowsTheExitDialog() {
        val page = launch()
        // Dialogs counted so far, so the check below concerns new dialogs only.
        val shown = ShadowDialog.getShownDialogs().size
        activity.onBackPressedDispatcher.onBackPressed()
        // Back is first passed to the page as an onBackPressed handler call; returnValue answers
        // it under that call's id. Answering true means the page handled back, so no dialog is
        // added.
        page.returnValue(page.handlerCalls().last { it.first == "onBackPressed" }.third, true)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        activity.onBackPressedDispatcher.onBackPressed()
        // Answering false leaves back to the app, which shows the exit dialog once the looper
        // runs.
        page.returnValue(page.handlerCalls().last { it.first == "onBackPressed" }.third, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.exit_title), dialogTexts())
    }

    @Test
    fun scannedCodeOrCancelReachesThePage() {
        // Granted up front; the test expects scanRedeemCode to start CameraActivity straight away.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val page = launch()
        // Two rounds: a result carrying R-1 is answered with code 1 and that text, and a cancel
        // with no data is answered with code 3 and an empty result.
        for ((result, expected) in listOf(Intent().putExtra("result", "R-1") to "{\"code\":1,\"result\":\"R-1\"}", null to "{\"code\":3,\"result\":\"\"}")) {
            val cb = page.call("System.scanRedeemCode", JSONObject())
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(CameraActivity::class.java.name, started.intent.component?.className)
            // The camera screen is started for a result under request code 1001; receiveResult
            // delivers the answer back through that same request.
            assertEquals(1001, started.requestCode)
            shadowOf(activity).receiveResult(started.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
            assertEquals(expected, page.answer(cb).toString())
        }
    }

    @Test
    fun aCancelledImagePickAnswersTheFileInput() {
        launch()
        val view = activity.findViewById<DWebView>(R.id.d_webview)!!
        val answers = mutableListOf<Array<Uri>?>()
        // Calls the web view's chrome client directly, as an image file input on the page would;
        // the callback records what the app hands back.
        shadowOf(view).webChromeClient!!.onShowFileChooser(view, { answers += it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // Cancelling the picker started for the input must still answer the callback, with null,
        // exactly once.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers)
    }

    @Test
    fun upgradeRequestAndUnpaidAlipayResultReachTheirScreenOnly() {
        val page = launch()
        // Two requests in a row: a firmware update by OTG, which should start
        // StorageUpgradeActivity, then a payment on channel 2 with an order string.
        page.call("Firmware.versionUpdateByOtg", JSONObject().put("downloadUrl", "fw/clarii.bin"))
        page.call("System.jumpToPay", JSONObject("""{"channel":2,"orderData":{"zfborderString":"order-1"}}"""))
        // Here the payment ends unpaid, and its result reaches the page as onPayFinish with code
        // 6001 and the channel echoed back.
        settle { page.handlerArgs("onPayFinish") != null }
        val result = page.handlerArgs("onPayFinish")!!.getJSONObject(0)
        assertEquals("6001", result.getString("code"))
        assertEquals(2, result.getInt("channel"))
        val upgrade = StorageUpgradeActivity::class.java.name
        assertEquals(1, started().count { it.component?.className == upgrade })

        // a main screen created later, as a rotation does, is handed neither of them again
        RecordingWebView.scripts.clear()
        // The recorded scripts were just cleared, so a non-null onPayFinish below could only come
        // from this new screen.
        val again = launch()
        assertEquals(0, started().count { it.component?.className == upgrade })
        assertNull(again.handlerArgs("onPayFinish"))
    }

    @Test
    fun comingBackTellsThePageAndWithThePermissionRestartsTheScan() {
        // Constructed only for the effect of construction; the object itself is not used here.
        Instrument()
        // a client of this test's Bluetooth adapter: an earlier test's one holds an adapter that is off
        MidiDeviceClient.instance = MidiDeviceClient()
        val page = launch()
        // Before the Bluetooth permissions are granted, the page is told it is not authorised.
        assertFalse(page.handlerArgs("bluetoothAuthorizeState")!!.getJSONObject(0).getBoolean("isAuthorize"))
        shadowOf(app as android.app.Application).grantPermissions(*BlePermissions.getPermissions())
        // Pausing and resuming the same screen is the return to the app that makes it check the
        // permissions again and report them to the page.
        launched.last().pause().resume()
        assertTrue(page.handlerArgs("bluetoothAuthorizeState")!!.getJSONObject(0).getBoolean("isAuthorize"))
        assertTrue(page.handlerCalls().any { it.first == "appEnterPlayground" })
        // The restarted scan waits on a computation-scheduler timer, which moves only by this
        // virtual advance.
        time.advanceTimeBy(2, TimeUnit.SECONDS)
        settle { MidiDeviceClient.instance.isBleScanning() }
    }

    @Test
    fun loganFileNameIsAnsweredAndTheDaysLinesUploaded() {
        SharedOss.server
        val page = launch()
        // Logged before the page asks, so the day's uploaded file must contain this line, written
        // with its level as [3].
        Logger.log("line before the upload", 3)
        val day = (page.answer(page.call("System.getLoganFileName", JSONObject())) as JSONObject).getString("fileName")
        // The upload is expected under the bucket's feedback folder, then the current user, then
        // the file name the app answered.
        val stored = SharedOss.dir.resolve("example-bucket/feedback/${AppPreferences.user}/$day").toFile()
        settle { stored.exists() && stored.readText().contains("[3] line before the upload") }
    }

    @Test
    fun playVideoOpensTheCachedCopyOrTheAddress() {
        val page = launch()
        val url = "https://video.example/v/intro.mp4"
        // With no cached copy, playVideo passes the address itself as the url extra.
        page.call("System.playVideo", JSONObject().put("videoURL", url))
        assertEquals(url, shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        val cached = File(FileStorage.resolvePath("video/intro.mp4")).apply { parentFile!!.mkdirs(); writeText("v") }
        page.call("System.playVideo", JSONObject().put("videoURL", url))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        assertEquals(android.net.Uri.fromFile(cached).toString(), started.getStringExtra("url"))
    }

    @Test
    fun debugPanelSwitchesOfflineUse() {
        launch()
        val switch = activity.findViewById<TextView>(R.id.offline)!!
        // The switch flips whatever the stored setting was, so the test works from either starting
        // state, and the label then shows the new state.
        val before = AppPreferences.isOfflineEnabled()
        switch.performClick()
        assertEquals(!before, AppPreferences.isOfflineEnabled())
        assertEquals("offline: " + if (before) "off" else "on", switch.text)
    }

    @Test
    fun bluetoothSwitchedOffIsToldToThePage() {
        val page = launch()
        // A state broadcast of the kind the platform sends when Bluetooth turns off; the screen
        // forwards it to the page as bluetoothEnableState.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // optBoolean defaults to true, so a call without the field does not count as off.
        settle { page.handlerArgs("bluetoothEnableState")?.getJSONObject(0)?.optBoolean("isOpen", true) == false }
        assertFalse(page.handlerArgs("bluetoothEnableState")!!.getJSONObject(0).getBoolean("isOpen"))
    }
}
