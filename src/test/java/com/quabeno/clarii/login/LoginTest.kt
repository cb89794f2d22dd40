/*
 * Tests verification-code login against a local ApiServer that the app reaches through the
 * clarii.api.url system property. Each test gets a new server from the property initializer, and
 * stop shuts it down, clears the property and logs out. ViewModel tests call LoginViewModel
 * directly, while activity tests click through LoginActivity. Results arrive on OkHttp threads and
 * are posted to the main looper, so await polls while idling the looper, and call turns a
 * repository callback into a blocking result. The issued code is read back from the server with
 * lastCode and entered as a user would.
 */
package com.quabeno.clarii.login

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.network.ApiCallback
import app.network.ClariiRepository
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.R
import com.quabeno.clarii.WebViewActivity
import com.quabeno.clarii.database.ClariiDatabase
import com.quabeno.clarii.database.entity.User
import com.quabeno.clarii.net.body.ClariiResponseData
import com.quabeno.clarii.module.login.LoginActivity
import com.quabeno.clarii.net.body.getUserInfo.GetUserInfoResponseBody
import com.quabeno.clarii.utils.AgreementUrls
import com.quabeno.clarii.utils.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import login.LoginViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ApiServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val account = "13800001234"
    /**
     * JUnit builds a new test instance per test, so every test starts with its own server.
     */
    private var server = start(7_200_000)

    private fun start(ttl: Long) = ApiServer(0, ttl, null, "1.0.0").start().also {
        // The server URL plus a trailing slash becomes the API base the app uses.
        System.setProperty("clarii.api.url", it.url() + "/")
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("clarii.api.url")
        // Logging out after each test lets the next one start logged out.
        runBlocking { UserManager.logout().join() }
        // deliver the login-state post before the looper is reset, or it would block later posts
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until check holds (callbacks arrive on OkHttp's threads). */
    private fun await(seconds: Int = 10, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!check()) {
            // The timeout fails the test through assertTrue; the looper is idled after each sleep
            // so posted callbacks run.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Compares against the latest toast only, so a test that expects the same toast twice resets
     * it in between.
     */
    private fun toast(id: Int) = ClariiApplication.context.getString(id) == ShadowToast.getTextOfLatestToast()

    private fun savedUser() = runBlocking(Dispatchers.IO) { ClariiDatabase.getInstance().getUserDao().getUser() }

    private fun logIn(): LoginViewModel {
        val vm = LoginViewModel()
        vm.phone = account
        vm.sendVerifyCode()
        await { vm.verifySession != null }
        // Read only after verifySession shows the send went through.
        vm.verifyCode = server.lastCode(account)
        vm.agreed = true
        vm.loginByVerifyCode()
        await { vm.loginSuccess.value == true }
        return vm
    }

    private fun clickLink(text: TextView, index: Int) =
        (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)[index].onClick(text)

    private fun <T> call(request: (ApiCallback<T>) -> Unit): Any? {
        val result = LinkedBlockingQueue<Any>()
        request(object : ApiCallback<T> {
            // A blocking queue rejects null, so a successful call with no data is recorded as the
            // string "null".
            override fun onSuccess(data: T?) { result.add(data ?: "null") }
            override fun onFail() { result.add("fail") }
        })
        // Null if no callback arrived within 10 s.
        return result.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun codeIsSentAndLoginSavesTheUser() {
        val vm = logIn()
        assertTrue(toast(R.string.login_success))
        assertTrue(vm.countingDown)
        // The user row is saved asynchronously, so the test waits until the stored usercode
        // matches.
        await { savedUser()?.usercode == UserManager.userCode }
        assertEquals("user1234", savedUser()!!.nickname)
    }

    @Test
    fun wrongCodeFailsAndBadInputIsRefusedBeforeAnyRequest() {
        val vm = LoginViewModel()
        vm.phone = "1380000"
        // Seven digits, too short: refused with a toast, and lastCode returning null confirms that
        // no code was requested.
        vm.sendVerifyCode()
        await { toast(R.string.login_input_default_phone) }
        assertNull(server.lastCode("1380000"))

        vm.phone = account
        vm.sendVerifyCode()
        await { vm.verifySession != null }
        // A code containing a letter is refused with the warning toast.
        vm.verifyCode = "12a4"
        vm.loginByVerifyCode(true)
        await { toast(R.string.verify_code_warn) }

        ShadowToast.reset()
        // Picks a code sure to differ from the one issued.
        vm.verifyCode = if (server.lastCode(account) == "000000") "000001" else "000000"
        vm.loginByVerifyCode(true)
        await { toast(R.string.verify_code_warn) }
        assertFalse(UserManager.isLoggedIn)
    }

    @Test
    fun expiredTokenIsRefreshedAndUnknownSessionLogsOut() {
        server.stop()
        // A ttl of 1000 with the 1100 ms sleep below lets the access token lapse before the next
        // call.
        server = start(1000)
        logIn()
        val token = UserManager.currentUser!!.accessToken
        Thread.sleep(1100)
        // The call still succeeds after the token is refreshed, and the user now holds a new
        // access token.
        val info = call<GetUserInfoResponseBody> { ClariiRepository.getUserInfo(it) } as GetUserInfoResponseBody
        assertEquals(UserManager.userCode, info.usercode)
        assertNotEquals(token, UserManager.currentUser!!.accessToken)
        // The refreshed token is then saved to the database too.
        await { savedUser()?.accessToken == UserManager.currentUser!!.accessToken }

        // A user the server does not know: the request fails and the client logs out.
        UserManager.login(User().apply { usercode = "u0"; accessToken = "gone"; refreshtoken = "gone" })
        assertEquals("fail", call<GetUserInfoResponseBody> { ClariiRepository.getUserInfo(it) })
        assertFalse(UserManager.isLoggedIn)
    }

    @Test
    fun logoutClearsTheUser() {
        logIn()
        // The server-side logout; the local logout follows as a separate step.
        val done = call<ClariiResponseData> { ClariiRepository.logout(it) }
        assertTrue(done is ClariiResponseData)
        runBlocking { UserManager.logout().join() }
        assertNull(savedUser())
        assertFalse(UserManager.isLoggedIn)
        // the session is already over: logout still reaches onSuccess, so the local logout goes on
        assertEquals("null", call<ClariiResponseData> { ClariiRepository.logout(it) })
    }

    @Test
    fun loginScreenAsksForTheAgreementWhoseAgreeButtonLogsIn() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = screen.get()
        // The first clickable span in the contact line opens a dialog whose tv_phone shows
        // user_service_privacy.
        clickLink(activity.requireViewById<TextView>(R.id.tv_login_contact_second), 0)
        val phone = ClariiApplication.context.getString(R.string.user_service_privacy)
        assertEquals(phone, ShadowDialog.getLatestDialog().requireViewById<TextView>(R.id.tv_phone).text.toString())

        activity.requireViewById<EditText>(R.id.et_number).setText(account)
        activity.requireViewById<View>(R.id.tv_get_verify).performClick()
        await { activity.requireViewById<View>(R.id.tv_verify_countdown).visibility == View.VISIBLE }
        activity.requireViewById<EditText>(R.id.et_verify).setText(server.lastCode(account))
        // The agreement box was left unchecked, so login shows the agreement dialog instead of
        // logging in.
        activity.requireViewById<View>(R.id.bt_login).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(UserManager.isLoggedIn)

        clickLink(dialog.requireViewById<TextView>(R.id.tv_content), 0)
        // The started intent is built by hand into a WebViewActivity to check the URL it loads.
        val webScreen = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val web = webScreen.get()
        assertEquals(AgreementUrls.serviceAgreementUrl, shadowOf(web.requireViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // Agreeing in the dialog goes on with the login, which finishes the screen.
        dialog.requireViewById<View>(R.id.tv_agree).performClick()
        await { activity.isFinishing }
        assertTrue(UserManager.isLoggedIn)
        // the code's countdown ticks on for a minute: a screen left showing would lay out its text between later tests
        listOf(webScreen, screen).forEach { it.pause().stop().destroy() }
    }

    @Test
    fun afterTheCountdownANewCodeIsSentCountedDownAndLogsIn() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = screen.get()
        val getCode = activity.requireViewById<View>(R.id.tv_get_verify)
        val countdown = activity.requireViewById<TextView>(R.id.tv_verify_countdown)
        activity.requireViewById<EditText>(R.id.et_number).setText(account)
        // Checked in advance, so login goes through without the agreement dialog.
        activity.requireViewById<CheckBox>(R.id.cb_agree).isChecked = true
        getCode.performClick()
        await { countdown.visibility == View.VISIBLE }
        // 70 s leaves room for the one-minute countdown, after which the get-code button shows
        // again.
        await(70) { getCode.visibility == View.VISIBLE }
        // asked again at once, within the second after the countdown reached 0
        ShadowToast.reset()
        getCode.performClick()
        await { toast(R.string.send_verify_code_success) }
        // "58" shows that the new countdown has started and ticked.
        await { countdown.text.contains("58") }
        activity.requireViewById<EditText>(R.id.et_verify).setText(server.lastCode(account))
        activity.requireViewById<View>(R.id.bt_login).performClick()
        await { activity.isFinishing }
        assertTrue(UserManager.isLoggedIn)
        screen.pause().stop().destroy()
    }
}
