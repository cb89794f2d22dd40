/*
 * Exposes user-account actions to JavaScript in a WebView, each method taking a message and a
 * CompletionHandler for the reply. Calls either open the login screen, set the shared login flag,
 * or go through ClariiRepository and UserManager to log out or refresh the token. Replies are
 * JSONObject values passed to the handler; toLogin, getUserInfo and logOffAccount never call it.
 * Login state lives in UserManager and is shared by every method.
 */
package com.quabeno.clarii.main.jsapi

import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import app.network.ApiCallback
import app.network.ClariiRepository
import com.quabeno.clarii.database.entity.User
import com.quabeno.clarii.module.login.LoginActivity
import com.quabeno.clarii.net.body.ClariiResponseData
import com.quabeno.clarii.net.body.refreshtoken.RefreshTokenResponseBody
import com.quabeno.clarii.utils.CompletionHandler
import com.quabeno.clarii.utils.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 负责与web有关的用户功能函数的实现
 */
class UserApi(private val main: ComponentActivity) {

    @JavascriptInterface
    fun toLogin(msg: Any, handler: CompletionHandler<String>) {
        main.startActivity(Intent(main, LoginActivity::class.java))
    }

    @JavascriptInterface
    fun getUserInfo(msg: Any, handler: CompletionHandler<String>) {
        // postValue is used because JavaScript-interface calls arrive on a WebView background
        // thread, where setting LiveData directly would throw.
        UserManager.loginState.postValue(true)
    }

    @JavascriptInterface
    fun logOut(msg: Any, handler: CompletionHandler<Any>) {

        ClariiRepository.logout(object : ApiCallback<ClariiResponseData>{
            override fun onSuccess(data: ClariiResponseData?) {
                // Local logout runs on the IO dispatcher after the server confirms.
                CoroutineScope(Dispatchers.IO).launch {
                    UserManager.logout()
                    // 跳转至登录页面
                    CoroutineScope(Dispatchers.Main).launch {
                        main.startActivity(Intent(main, LoginActivity::class.java))
                    }

                    val json = JSONObject()
                    json.put("result", 0)
                    handler.onResult(json)
                }
            }
        })
    }

    @JavascriptInterface
    fun refreshToken(msg: Any, handler: CompletionHandler<Any>) {

        // A logged-out caller gets code -1 with empty strings, the same shape as the failure
        // reply.
        if (!UserManager.isLoggedIn) {
            val json2 = JSONObject()
            json2.put("code", -1)
            json2.put("usercode", "")
            json2.put("accesstoken", "")
            handler.onResult(json2)
            return
        }

        // Logged in but with no stored user, the call returns without replying.
        val user = UserManager.currentUser ?: return

        ClariiRepository.refreshToken(
            UserManager.userCode,
            user.refreshtoken,
            object : ApiCallback<RefreshTokenResponseBody> {
                override fun onSuccess(body: RefreshTokenResponseBody?) {
                    if (body == null) return
                    val userOld = UserManager.currentUser
                    if (userOld != null) {
                        // Keeps the old nickname, avatar and refresh token; only access token and
                        // usercode come from the response.
                        val userNew = User()
                        userNew.nickname = userOld.nickname
                        userNew.avatar = userOld.avatar
                        userNew.refreshtoken = userOld.refreshtoken
                        userNew.accessToken = body.accesstoken
                        userNew.usercode = body.usercode

                        UserManager.login(userNew)
                    }

                    val json = JSONObject()
                    json.put("code", 0)
                    // Values are read back from UserManager, falling back to empty strings if no
                    // user is stored.
                    json.put("usercode", UserManager.currentUser?.usercode ?: "")
                    json.put("accesstoken", UserManager.currentUser?.accessToken ?: "")
                    handler.onResult(json)

                }

                override fun onFail() {
                    val json2 = JSONObject()
                    json2.put("code", -1)
                    json2.put("usercode", "")
                    json2.put("accesstoken", "")
                    handler.onResult(json2)
                }

            }
        )
    }

    @JavascriptInterface
    fun logOffAccount(msg: Any, handler: CompletionHandler<String>) {
        // Clears local state only, with no server call, unlike logOut.
        UserManager.logout()
    }
}
