/*
 * Checks the start of each JSON reply for server status codes. On 400008 for a URL without
 * refreshtoken and a logged-in user, it refreshes the token synchronously, stores the new token
 * through UserManager and replays the request. On 400002 it logs the user out. Other replies pass
 * through unchanged.
 */
package com.quabeno.clarii.net

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.database.entity.User
import com.quabeno.clarii.net.body.ClariiResponseBody
import com.quabeno.clarii.net.body.ClariiResponseData
import com.quabeno.clarii.utils.UserManager
import app.network.ClariiRepository
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class TokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // peekBody copies at most 2048 bytes without consuming the body, so the original response
        // stays readable; a longer reply is cut off and may fail to parse, ending in the catch.
        val responseBodyString = response.peekBody(2048).string() // 读取少量数据检查

        try {
            val jsonResponse: ClariiResponseBody<ClariiResponseData> = Gson().fromJson(
                responseBodyString,
                object : TypeToken<ClariiResponseBody<ClariiResponseData>>() {}
            )

            // 检查 accesstoken 已过期
            if (jsonResponse.status == 400008 && !request.url.toString().contains("refreshtoken")) {
                if (UserManager.isLoggedIn) {
                    val currentUserData = UserManager.currentUser
                    if (currentUserData != null) {
                        // The first response is closed before the chain proceeds again; the caller
                        // receives the retried response instead.
                        response.close() // 关闭原始响应

                        val refreshResponse = ClariiRepository.refreshTokenSync(
                            UserManager.userCode,
                            currentUserData.refreshtoken
                        )

                        refreshResponse?.let { newToken ->
                            val storedUser = UserManager.currentUser
                            storedUser?.let { currentUser ->
                                val userToUpdate = User().apply {
                                    nickname = currentUser.nickname // Keep existing data
                                    avatar = currentUser.avatar
                                    refreshtoken = currentUser.refreshtoken
                                    accessToken = newToken.accesstoken
                                    usercode = currentUser.usercode
                                }
                                UserManager.login(userToUpdate)
                            }
                        }
                        // The retry runs even when the refresh returned null, sending whatever
                        // accessToken UserManager still holds.
                        return chain.proceed(request.newBuilder().header("accessToken", UserManager.currentUser?.accessToken ?: "").build())
                    }
                }
            }
            if (jsonResponse.status == 400002) {
                // 在全局注销用户
                UserManager.logout()
                ClariiApplication.mainActivity
            }
        } catch (e: Exception) {
            // When parsing fails, the original response goes back unchanged. A network error of the
            // refresh or the retry, after that response was closed, goes to the caller.
            e.printStackTrace()
            if (e is IOException) throw e
            return response
        }

        return response
    }
}
