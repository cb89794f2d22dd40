/*
 * Turns each ClariiApi endpoint into a callback-style function. Each function builds the request
 * body from plain arguments, creates a service through NetworkClient, and enqueues the Call with
 * CallbackAdapter, so the outcome reaches the given ApiCallback. refreshTokenSync instead runs the
 * call on the current thread and returns the payload. logout is the only call that passes an extra
 * true to the adapter.
 */
package app.network

import com.quabeno.clarii.net.body.ClariiResponseData
import com.quabeno.clarii.net.body.checkfrontendpackage.CheckFrontendPackageRequestBody
import com.quabeno.clarii.net.body.checkfrontendpackage.CheckFrontendPackageResponseBody
import com.quabeno.clarii.net.body.getUserInfo.GetUserInfoResponseBody
import com.quabeno.clarii.net.body.getverify.SendVerifyCodeRequestBody
import com.quabeno.clarii.net.body.getverify.SendVerifyCodeResponseBody
import com.quabeno.clarii.net.body.loginverify.LoginByVerifyCodeRequestBody
import com.quabeno.clarii.net.body.loginverify.LoginByVerifyCodeResponseBody
import com.quabeno.clarii.net.body.refreshtoken.RefreshTokenRequestBody
import com.quabeno.clarii.net.body.refreshtoken.RefreshTokenResponseBody
import com.quabeno.clarii.net.body.settings.SettingsResponseBody

import config.AppConfig

import java.io.IOException

object ClariiRepository {

    /**
     * A new Retrofit and service proxy are built on every call, but they share NetworkClient's
     * single OkHttpClient, so every request goes through the same interceptors.
     */
    fun getApi(): ClariiApi {
        return NetworkClient.createRetrofit().create(ClariiApi::class.java)
    }

    /**
     * 检查前端包版本
     */
    fun checkFrontendPackage(bisName: String, version: String, callback: ApiCallback<CheckFrontendPackageResponseBody>) {
        // The backend compares the given business name and version.
        val requestBody = CheckFrontendPackageRequestBody(bisName, version)
        getApi().checkFrontendPackage(requestBody).enqueue(CallbackAdapter(callback))
    }

    fun getSettings(callback: ApiCallback<SettingsResponseBody>) {
        getApi().getSettings().enqueue(CallbackAdapter(callback))
    }

    /**
     * 发送验证码
     */
    fun sendVerifyCode(number: String, callback: ApiCallback<SendVerifyCodeResponseBody>) {
        // The code type depends on the build: for example, an overseas build sends
        // SendVerifyCodeRequestBody(2, number) and any other build sends (1, number).
        val type = if (AppConfig.IS_OVERSEA) 2 else 1
        val requestBody = SendVerifyCodeRequestBody(type, number)
        getApi().sendVerifyCode(requestBody).enqueue(CallbackAdapter(callback))
    }

    /**
     * 验证码登录
     */
    fun loginByVerifyCode(type: Int, account: String, verifyCode: String, verifySessionId: String, callback: ApiCallback<LoginByVerifyCodeResponseBody>) {
        // verifySessionId is passed through unchanged from the caller.
        val requestBody = LoginByVerifyCodeRequestBody(type, account, verifyCode, verifySessionId)
        getApi().loginByVerifyCode(requestBody).enqueue(CallbackAdapter(callback))
    }

    fun logout(callback: ApiCallback<ClariiResponseData>) {
        // The true argument is given to CallbackAdapter only for logout.
        getApi().logout().enqueue(CallbackAdapter(callback,true))
    }

    fun refreshToken(usercode: String, refreshToken: String, callback: ApiCallback<RefreshTokenResponseBody>) {
        val requestBody = RefreshTokenRequestBody(usercode, refreshToken)
        getApi().refreshToken(requestBody).enqueue(CallbackAdapter(callback))
    }

    /**
     * 同步刷新 Token，会阻塞当前线程
     */
    @Throws(IOException::class)
    fun refreshTokenSync(usercode: String, refreshToken: String): RefreshTokenResponseBody? {
        val requestBody = RefreshTokenRequestBody(usercode, refreshToken)
        // execute blocks until the response arrives and throws IOException on network failure; on
        // Android it must not run on the main thread.
        val response = getApi().refreshToken(requestBody).execute()
        // Retrofit leaves body() null for unsuccessful HTTP responses, so this returns null both
        // then and when the body has no data.
        return response.body()?.data
    }

    fun getUserInfo(callback: ApiCallback<GetUserInfoResponseBody>) {
        getApi().getUserInfo().enqueue(CallbackAdapter(callback))
    }

}
