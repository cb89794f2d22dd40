/*
 * Caches one speech-engine token together with its expiry. getTicket fetches it in the background,
 * and refreshTokenIfNeed fetches again when it is missing or near expiry, then copies it into the
 * caller's JSON. Both paths hold the object's lock, so only one fetch runs at a time. setAuthType
 * picks the engine address that the next fetch uses.
 */
package com.quabeno.clarii.main.jsapi.alivoice.auth

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONObject
import com.quabeno.clarii.utils.AgreementUrls
import com.quabeno.clarii.utils.Constants
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/**
 * The speech engine's access token, fetched from the app's server at the address of the engine set by
 * setAuthType (AgreementUrls.AsrEngine), which answers {status, data: {token, expireTime}} with
 * expireTime in epoch seconds. The token is kept until it comes near its expiry.
 */
object AliAuth {
    enum class GetTicketMethod { GET_TOKEN_FROM_SERVER_FOR_ONLINE_FEATURES }

    private val client = OkHttpClient()
    private var authType = Constants.AuthType.NLS
    private var token: String? = null
    private var expireTime = 0L

    fun setAuthType(type: Constants.AuthType) {
        authType = type
    }

    /** Fetches the token in the background (MainActivity calls this from onCreate). */
    fun getTicket(method: GetTicketMethod) {
        thread(name = "ali-auth") { fetchToken() }
    }

    /**
     * Puts the token into json, fetching a new one first when none is held or it expires within
     * distanceExpireTime seconds; json is left without a token when the server gives none.
     */
    fun refreshTokenIfNeed(json: JSONObject, distanceExpireTime: Long): JSONObject {
        synchronized(this) {
            // Example: expireTime 1000, now 900 s and distanceExpireTime 120 leave 100 < 120, so a
            // new token is fetched on the caller's thread.
            if (token == null || expireTime - System.currentTimeMillis() / 1000 < distanceExpireTime) fetchToken()
            token?.let { json["token"] = it }
        }
        return json
    }

    @Synchronized
    private fun fetchToken() {
        val url = AgreementUrls.AsrEngine.valueOf(authType.name).url.let { if ("://" in it) it else "https://$it" }
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val data = JSON.parseObject(response.body?.string())?.getJSONObject("data")
                // A missing body, data or token keeps the old token and expiry.
                if (data?.getString("token").isNullOrEmpty()) {
                    Logger.log("asr token not given: ${response.code}", 8)
                    return
                }
                token = data!!.getString("token")
                // fastjson2's getLongValue gives 0 for a missing expireTime, so the next refresh
                // fetches again.
                expireTime = data.getLongValue("expireTime")
            }
        } catch (e: Exception) {
            Logger.log("asr token fetch failed: ${e.message}", 8)
        }
    }
}
