/*
 * Reports whether the device has a network connection, and picks the platform API by version.
 * Below Android 10 it reads the active NetworkInfo type and its isConnected flag. From Android 10
 * on it inspects the transports in the active Network's capabilities. Both paths look only at the
 * active network, and only cellular or Wi-Fi count. An active network with neither, such as
 * Ethernet, gives false.
 */
package com.quabeno.clarii.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi

@SuppressLint("MissingPermission")
object NetStatusUtil {
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return isConnectedLegacy(connectivityManager)
        } else {
            return isConnectedApi29(connectivityManager)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    fun isConnectedApi29(connectivityManager: ConnectivityManager): Boolean {
        val activeNetwork =  connectivityManager.activeNetwork
        if(activeNetwork == null) {
            Log.i("NetStatusUtil","当前没有网络连接 isConnected = $activeNetwork")
            return false
        }
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            Log.i("NetStatusUtil","当前是手机网络连接 isConnected =  $activeNetwork")
            return true
        }
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            Log.i("NetStatusUtil","当前是WIFI网络连接 isConnected =  $activeNetwork")
            return true
        }
        return false
    }

    /**
     * When there is no active network, the type is null and the else branch returns false. For
     * Wi-Fi or mobile the result is isConnected, so a network that is still connecting counts as
     * unavailable.
     */
    fun isConnectedLegacy(connectivityManager: ConnectivityManager): Boolean {
        val networkInfo = connectivityManager.activeNetworkInfo
        val networkType = connectivityManager.activeNetworkInfo?.type


        if (networkType != null && networkType == ConnectivityManager.TYPE_WIFI) {
            Log.i("NetStatusUtil","${networkInfo?.isConnected}")
            return networkInfo?.isConnected ?: false
        } else if (networkType != null && networkType == ConnectivityManager.TYPE_MOBILE) {
            Log.i("NetStatusUtil","当前是手机网络连接 isConnected = ${networkInfo?.isConnected}")
            return networkInfo?.isConnected ?: false
        } else {
            Log.i("NetStatusUtil","当前没有网络连接 isConnected = ${networkInfo?.isConnected}")
            return false
        }
    }


}
