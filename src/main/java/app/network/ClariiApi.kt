/*
 * Declares the Retrofit service for the backend. Settings and user info are read with GET;
 * verification codes, login, token refresh, frontend package checks and logout go out as POST.
 * Every method returns an unstarted Call whose response the Retrofit converter parses into a
 * ClariiResponseBody wrapping an endpoint-specific payload.
 */
package app.network

import com.quabeno.clarii.net.body.ClariiResponseBody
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

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ClariiApi {

    @GET("/settings")
    fun getSettings(): Call<ClariiResponseBody<SettingsResponseBody>>

    @GET("/user/info")
    fun getUserInfo(): Call<ClariiResponseBody<GetUserInfoResponseBody>>

    @POST("/sendverifycode")
    fun sendVerifyCode(@Body requestBody: SendVerifyCodeRequestBody):
            Call<ClariiResponseBody<SendVerifyCodeResponseBody>>

    @POST("/need2fa/verification")
    fun loginByVerifyCode(@Body requestBody: LoginByVerifyCodeRequestBody):
            Call<ClariiResponseBody<LoginByVerifyCodeResponseBody>>

    /**
     * This Call is enqueued for asynchronous refresh and also executed on the caller's thread for
     * synchronous refresh.
     */
    @POST("/refreshtoken")
    fun refreshToken(@Body requestBody: RefreshTokenRequestBody):
            Call<ClariiResponseBody<RefreshTokenResponseBody>>

    @POST("/checkfrontendpackage")
    fun checkFrontendPackage(@Body requestBody: CheckFrontendPackageRequestBody):
            Call<ClariiResponseBody<CheckFrontendPackageResponseBody>>

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path rather
     * than the host root. The request is sent without a body.
     */
    @POST("logout")
    fun logout(): Call<ClariiResponseBody<ClariiResponseData>>
}
