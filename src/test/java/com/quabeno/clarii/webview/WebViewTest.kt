/*
 * Exercises DWebView's JavaScript bridge by calling its registered _dsbridge object as page script
 * would, then reading back the script the view evaluates. It covers calls into an added object,
 * native calls that wait for the page to announce itself, home page rewriting to an installed
 * offline package, and a full update check against a local ApiServer.
 */
package com.quabeno.clarii.webview

import android.net.Uri
import android.os.Looper
import android.webkit.JavascriptInterface
import app.sound.UpdateViewModel
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.ResultCallback
import com.quabeno.clarii.utils.CompletionHandler
import com.wellaria.huolala.offline.webview.utils.OfflinePackageFiles
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * The bridge passes the call's "data" value as a JSONObject, and the answer goes back through
     * the handler.
     */
    class PageApi {
        @JavascriptInterface
        fun echo(msg: Any, handler: CompletionHandler<Any>) {
            handler.onResult("got " + (msg as JSONObject).getString("a"))
        }
    }

    private val view = DWebView(RuntimeEnvironment.getApplication())

    /** What the page's dsbridge.js does: _dsbridge.call(name, argument JSON). */
    private fun pageCall(name: String, args: String): String {
        // The shadow returns the object registered as _dsbridge; its call(String, String) is
        // invoked by reflection and answers in JSON text.
        val bridge = shadowOf(view).getJavascriptInterface("_dsbridge")
        return bridge.javaClass.getMethod("call", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, name, args) as String
    }

    @Test
    fun pageCallReachesTheObjectAndItsAnswerCallsThePageBack() {
        view.addJavascriptObject(PageApi(), "Test")
        // _dscbstub names the page callback. Code 0 means the call was made, and onResult then
        // evaluates that callback and deletes it from window.
        assertEquals(0, JSONObject(pageCall("Test.echo", """{"data":{"a":"x"},"_dscbstub":"dscb3"}""")).getInt("code"))
        assertEquals("""dscb3({"data":"got x"}.data);delete window.dscb3""", shadowOf(view).lastEvaluatedJavascript)
        // a method that the namespace's object lacks fails the call
        assertEquals(-1, JSONObject(pageCall("Test.missing", """{"data":null}""")).getInt("code"))
    }

    @Test
    fun callHandlerWaitsForThePageAndItsReturnValueReachesTheCallback() {
        view.loadUrl("https://webstatic.example/#/homepage")
        var back: Boolean? = true
        view.callHandler("onBackPressed", arrayOf<Any>(), object : ResultCallback<Boolean?> {
            override fun onValue(value: Boolean?) { back = value }
        })
        // Nothing is sent until the page calls _dsb.dsinit.
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        pageCall("_dsb.dsinit", """{"data":null}""")
        // Arguments go as a JSON string, and the page's returnValue must echo callbackId 0.
        assertEquals("""window._handleMessageFromNative({"method":"onBackPressed","callbackId":0,"data":"[]"})""",
            shadowOf(view).lastEvaluatedJavascript)
        pageCall("_dsb.returnValue", """{"data":{"id":0,"complete":true,"data":false}}""")
        // The value reaches the callback through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, back)
    }

    @Test
    fun homePageLoadsFromTheInstalledPackageOnlyWhileOfflineIsOn() {
        val index = File(OfflinePackageFiles.installDir("clarii").apply { mkdirs() }, "index.html").apply { writeText("<html></html>") }
        val home = "https://webstatic.example/?offweb=clarii#/homepage"
        view.loadUrl(home)
        // offweb=clarii picks the package: the address becomes the file URI of its index.html,
        // keeping the fragment and dropping the query.
        assertEquals(Uri.fromFile(index).toString() + "#/homepage", shadowOf(view).lastLoadedUrl)
        AppPreferences.setOfflineEnabled(false)
        view.loadUrl(home)
        assertEquals(home, shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun checkUpdateInstallsTheNewerPackageWhereTheCacheReadsIt() {
        val zip = File.createTempFile("page", ".zip").apply {
            // use closes the zip, so it is complete before the server reads it.
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("index.html")); it.write("new page".toByteArray()) }
        }
        // The server offers the zip only while 2.7.0 is newer than the offlineVersion the app
        // sends.
        val server = ApiServer(0, 7_200_000, zip, "2.7.0").start()
        System.setProperty("clarii.api.url", server.url() + "/")
        try {
            UpdateViewModel().checkUpdate()
            val deadline = System.currentTimeMillis() + 10_000
            // Polls until the new version is recorded, running posted main-looper work each round,
            // for at most 10 s.
            while (AppPreferences.offlineVersion != "2.7.0" && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
                Thread.sleep(50)
            }
            assertEquals("2.7.0", AppPreferences.offlineVersion)
            assertEquals("new page", File(OfflinePackageFiles.installDir("clarii"), "index.html").readText())
        } finally {
            server.stop()
            // Cleared so that later tests do not reach the stopped server.
            System.clearProperty("clarii.api.url")
        }
    }
}
