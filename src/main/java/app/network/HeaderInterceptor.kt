/*
 * Adds a fixed set of client, device and session headers to every outgoing request, logs the URL
 * and request id, then passes the request on down the chain. buildHeaders runs once per request,
 * so the access token, the connected device's serial, the locale and the offline version reflect
 * the state at send time.
 */
package app.network

import android.os.Build

import com.quabeno.clarii.bluetooth.midi.constant.DeviceTypeConstant
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.PhoneUtils
import com.quabeno.clarii.utils.RandomHexGenerator
import com.quabeno.clarii.utils.UserManager

import logging.Logger

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        val headers = buildHeaders()
        // addHeader appends rather than replaces, so a header already on the original request
        // would be sent twice.
        headers.keys.forEach {
            headers[it]?.let { value ->
                builder.addHeader(it, value)
            }
        }

        val request = builder.build()
        // The URL and id are logged at level 3 so the id can be matched to a single request.
        Logger.log("request ${chain.request().url}", 3)
        Logger.log("request header id ${headers["x-request-id"]}", 3)
        return chain.proceed(request)
    }

    fun buildHeaders(): Map<String, String> {
        // The product type comes from the currently connected MIDI device data, which may be null.
        val deviceType = DeviceTypeConstant.getQuabenoDeviceType(MidiDeviceClient.getInstance().currentData)

        val headers = mutableMapOf<String, String>()
        headers["platform"] = "Android"
        headers["deviceId"] = PhoneUtils.deviceId
        headers["appId"] = "com.example.app"
        // With no logged-in user the header is still sent, with an empty value.
        headers["accessToken"] = UserManager.currentUser?.accessToken ?: ""
        headers["appVersion"] = "2.2.15"
        headers["appVersionBuild"] = "135"
        headers["deviceName"] = Build.MODEL
        headers["systemVersion"] = Build.VERSION.SDK_INT.toString()
        headers["Content-Type"] = "application/json;charset=UTF-8"
        // A fresh random hex id is generated for each request.
        headers["x-request-id"] = RandomHexGenerator.generateHex(16)
        headers["language"] = PhoneUtils.localeTag
        // An empty serial is sent when no device data is present.
        headers["clariiSN"] = MidiDeviceClient.getInstance().currentData?.serialNo ?: ""
        headers["offlineVersion"] = AppPreferences.offlineVersion
        headers["productType"] = deviceType.productType.toString()
        return headers
    }

}
