package standin

import app.network.ClariiApi
import com.quabeno.clarii.net.body.getverify.SendVerifyCodeRequestBody
import com.quabeno.clarii.net.body.loginverify.LoginByVerifyCodeRequestBody
import com.quabeno.clarii.net.body.refreshtoken.RefreshTokenRequestBody
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The API stand-in answers app.network.ClariiApi as declared: code, login, expiry, refresh, logout. */
class ApiServerRetrofitTest {
    private val server = ApiServer(0, 1500, null, "1.0.0").start()
    private var token = ""
    private val api = Retrofit.Builder().baseUrl(server.url() + "/")
        .client(OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("accessToken", token).build()) }.build())
        .addConverterFactory(GsonConverterFactory.create()).build().create(ClariiApi::class.java)

    @After
    fun stop() = server.stop()

    @Test
    fun codeLoginExpiryRefreshAndLogout() {
        val account = "13800001234"
        val session = api.sendVerifyCode(SendVerifyCodeRequestBody(1, account)).execute().body()!!.data!!.verify_session_id
        assertEquals(400001, api.loginByVerifyCode2(LoginByVerifyCodeRequestBody(1, account, "000000x", session)).execute().body()!!.status)
        val user = api.loginByVerifyCode2(LoginByVerifyCodeRequestBody(1, account, server.lastCode(account), session)).execute().body()!!.data!!
        token = user.accesstoken
        assertEquals(user.usercode, api.getUserInfo().execute().body()!!.data!!.usercode)

        Thread.sleep(1600)
        assertEquals(400008, api.getUserInfo().execute().body()!!.status)
        token = api.refreshToken(RefreshTokenRequestBody(user.usercode, user.refreshtoken)).execute().body()!!.data!!.accesstoken
        assertEquals(user.nickname, api.getUserInfo().execute().body()!!.data!!.nickname)

        assertEquals(200, api.logout().execute().body()!!.status)
        assertEquals(400002, api.getUserInfo().execute().body()!!.status)
    }
}
