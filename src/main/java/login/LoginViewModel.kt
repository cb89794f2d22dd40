/*
 * Runs login by one-time code. sendVerifyCode checks the account: it must be 11 characters in the
 * domestic build and contain "@" in the overseas build. It then asks the repository for a code,
 * and on success starts a 60-second countdown and keeps the session id. loginByVerifyCode needs
 * the account, a numeric code and agreement (or skip), and sends type 2 overseas or 1 otherwise.
 * On success it builds a User, passes it to UserManager and posts loginSuccess, which the UI
 * observes along with countdown and agreementRequired.
 */
package login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiCallback
import app.network.ClariiRepository
import com.quabeno.clarii.R
import com.quabeno.clarii.database.entity.User
import com.quabeno.clarii.net.body.getverify.SendVerifyCodeResponseBody
import com.quabeno.clarii.net.body.loginverify.LoginByVerifyCodeResponseBody
import com.quabeno.clarii.utils.ToastUtils
import com.quabeno.clarii.utils.UserManager
import config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    var phone: String? = null

    var verifyCode: String? = null

    /**
     * Set only by a successful send that also started a countdown; until then login sends an empty
     * session id.
     */
    var verifySession: String? = null

    var agreed: Boolean = false

    var countingDown: Boolean = false

    val countdown = MutableLiveData<Int>()

    val loginSuccess = MutableLiveData<Boolean>()

    val agreementRequired = MutableLiveData<Boolean>()

    /**
     * Chosen once, on first use, from the build flag; every account check in sendVerifyCode shows
     * this same hint.
     */
    private val errorMessageRes by lazy {
        if (AppConfig.IS_OVERSEA) {
            R.string.login_input_default_mail
        } else {
            R.string.login_input_default_phone
        }
    }

    fun sendVerifyCode() {
        if (phone.isNullOrEmpty()) {
            ToastUtils.show(errorMessageRes)
            return
        }
        // Only the length is checked, so a 10-character number fails but any 11 characters pass.
        if (!AppConfig.IS_OVERSEA && phone?.length != 11) {
            ToastUtils.show(errorMessageRes)
            return
        }
        if (AppConfig.IS_OVERSEA && phone?.contains("@") != true) {
            ToastUtils.show(errorMessageRes)
            return
        }
        ClariiRepository.sendVerifyCode(phone ?: "", object : ApiCallback<SendVerifyCodeResponseBody> {
            override fun onSuccess(body: SendVerifyCodeResponseBody?) {
                body ?: return
                // While a countdown is running, the response is dropped: no toast, and the earlier
                // session id stays.
                if (startCountdown()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        ToastUtils.show(R.string.send_verify_code_success)
                    }
                    verifySession = body.verify_session_id
                }
            }
        })
    }

    fun loginByVerifyCode(skip: Boolean = false) {
        if (phone.isNullOrEmpty()) {
            ToastUtils.show(R.string.verify_code_warn)
            return
        }
        // toIntOrNull rejects empty text, "12a4" and values beyond Int range, while "0123" passes.
        if (verifyCode?.toIntOrNull() == null) {
            ToastUtils.show(R.string.verify_code_warn)
            return
        }
        // Without skip, a missing agreement only signals the UI and sends nothing.
        if (!agreed && !skip) {
            agreementRequired.postValue(true)
            return
        }
        ClariiRepository.loginByVerifyCode(
            type = if (AppConfig.IS_OVERSEA) 2 else 1,
            account = phone ?: "",
            verifyCode = verifyCode ?: "",
            verifySessionId = verifySession ?: "",
            callback = object : ApiCallback<LoginByVerifyCodeResponseBody> {
                override fun onSuccess(body: LoginByVerifyCodeResponseBody?) {
                    body?.let {
                        // The toast is launched on the main dispatcher; the user data below is
                        // saved without waiting for it.
                        CoroutineScope(Dispatchers.Main).launch {
                            ToastUtils.show(R.string.login_success)
                        }
                        val user = User()
                        user.nickname = it.nickname
                        user.accessToken = it.accesstoken
                        user.refreshtoken = it.refreshtoken
                        user.usercode = it.usercode
                        user.avatar = it.avatar
                        UserManager.login(user)
                        loginSuccess.postValue(true)
                    }
                }

                // A failed request shows the same hint as an invalid code.
                override fun onFail() {
                    ToastUtils.show(R.string.verify_code_warn)
                }
            }
        )
    }

    fun startCountdown(): Boolean {
        // Returning false here is what makes sendVerifyCode skip its toast and session update.
        if (countingDown) return false
        countingDown = true
        countdown.postValue(60)
        // Counts down once per second on a background thread, by its own count, until zero; the
        // flag is cleared before 0 is posted, so a code can be asked for as soon as 0 shows.
        Thread {
            var left = 60
            while (left > 0) {
                Thread.sleep(1000L)
                left--
                if (left == 0) countingDown = false
                countdown.postValue(left)
            }
        }.start()
        return true
    }
}
