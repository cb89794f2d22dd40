/*
 * Lets the page start firmware upgrades, either from a download URL through an activity-scoped
 * view model or over a cable through the OTG manager. If msg is not a JSONObject, the call does
 * nothing, and the handler is never answered.
 */
package com.quabeno.clarii.main.jsapi

import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import upgrade.OtgUpdateManager
import app.sound.StorageViewModel
import com.quabeno.clarii.utils.CompletionHandler
import org.json.JSONObject

class FirmwareApi(private val main: ComponentActivity) {


    /**
     * Created on first use and scoped to the activity, so every call shares one instance.
     */
    private val upgradeViewModel: StorageViewModel by lazy { ViewModelProvider(main)[StorageViewModel::class.java] }

    @JavascriptInterface
    fun versionUpdate(msg: Any, handler: CompletionHandler<String?>) {
        if(msg is JSONObject){
            // The upgrade starts only when downloadUrl is a String. This method passes false as
            // the second argument, while OTAForceUpdate passes true.
            if (msg["downloadUrl"] is String) {
                val downloadUrl =  msg["downloadUrl"] as String
                upgradeViewModel.startUpgrade(downloadUrl, false)
            }
        }
    }
    @JavascriptInterface
    fun OTAForceUpdate(msg: Any, handler: CompletionHandler<String?>) {
        if(msg is JSONObject){
            if (msg["downloadUrl"] is String) {
                val downloadUrl =  msg["downloadUrl"] as String
                upgradeViewModel.startUpgrade(downloadUrl, true)
            }
        }
    }

    /**
     * 通过数据线更新
     */
    @JavascriptInterface
    fun versionUpdateByOtg(msg: Any, handler: CompletionHandler<String?>) {
        if(msg is JSONObject){
            // The whole JSON message is handed over unchanged.
            OtgUpdateManager.getInstance().update(msg)
        }
    }


}
