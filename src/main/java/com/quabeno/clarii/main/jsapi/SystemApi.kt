/*
 * Exposes native phone features to the web page through @JavascriptInterface methods. Each method
 * takes a message, which it usually acts on only when it is a JSONObject, and a CompletionHandler
 * for replies. Most methods read fields from the message and pass them to a helper singleton, or
 * to one of three ViewModels fetched lazily from the hosting activity, so their effects reach
 * whatever observes those ViewModels. Only a few methods reply through the handler; the rest act
 * silently and catch any JSON or runtime exception by printing its stack trace.
 */
package com.quabeno.clarii.main.jsapi

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.constant.DeviceTypeConstant
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.main.MainActivity
import com.quabeno.clarii.utils.AlipayHelper
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.DateUtils
import com.quabeno.clarii.utils.EventTracker
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.LoganUploader
import com.quabeno.clarii.utils.PhoneUtils
import com.quabeno.clarii.utils.CompletionHandler
import com.quabeno.clarii.utils.UserManager
import com.quabeno.clarii.utils.VideoNameUtils
import com.quabeno.clarii.utils.WeChatPayManager
import app.sound.MidiViewModel
import app.sound.StorageViewModel
import app.sound.WebBridgeViewModel
import download.AliyunUploadUtil
import download.DownloadManager
import config.AppConfig
import logging.Logger
import permission.PermissionRequest
import java.io.File
import org.json.JSONObject

class SystemApi(private val main: ComponentActivity) {

    /**
     * App是否需要升级
     */
    companion object {
        /**
         * Values of updateStatus in appVersionUpgrade; any value other than 0 starts a download,
         * so 1 and 2 take the same path here.
         */
        const val UPGRADE_TYPE_NO_UPGRADE = 0
        const val UPGRADE_TYPE_UPGRADE = 1
        const val UPGRADE_TYPE_FORCE_UPGRADE = 2
        /**
         * Values of the channel field in jumpToPay; any other number matches no branch and nothing
         * happens.
         */
        const val CHANNEL_WEIXIN = 1
        const val CHANNEL_ALIPAY = 2
    }

    /**
     * Taken from the activity's ViewModelProvider, so it is the same instance the activity itself
     * sees; lazy creation defers the lookup until a bridge call first needs it.
     */
    private val midiViewModel: MidiViewModel by lazy {
        ViewModelProvider(main).get(MidiViewModel::class.java)
    }
    private val upgradeViewModel: StorageViewModel by lazy {
        ViewModelProvider(main).get(StorageViewModel::class.java)
    }
    private val systemViewModel: WebBridgeViewModel by lazy {
        ViewModelProvider(main).get(WebBridgeViewModel::class.java)
    }
    
    /**
     * 扫码获取兑换码
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun scanRedeemCode (msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            // The handler is handed to the ViewModel, so the scan result reaches the page later,
            // not as a reply from this call.
            systemViewModel.startRedeemScan(handler)
        }
    }

    /**
     * 跳转支付
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun jumpToPay(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                // getJSONObject and getInt throw when a key is missing or has the wrong type; the
                // catch below then ends the call before any payment starts.
                val orderData = msg.getJSONObject("orderData")
                when (msg.getInt("channel")) {
                    CHANNEL_WEIXIN -> {
                        // All five fields are read before the request is sent, so one missing
                        // field aborts the whole payment.
                        val wxpartnerId = orderData.getString("wxpartnerId")
                        val wxprepayid = orderData.getString("wxprepayid")
                        val wxtimeStamp = orderData.getString("wxtimeStamp")
                        val wxnonceStr = orderData.getString("wxnonceStr")
                        val wxsign = orderData.getString("wxsign")
                        WeChatPayManager.sendPayRequest(
                            wxpartnerId,
                            wxprepayid,
                            wxtimeStamp,
                            wxnonceStr,
                            wxsign
                        )
                    }

                    CHANNEL_ALIPAY -> {
                        // This channel needs only one prepared order string, passed on unchanged
                        // with the activity.
                        val orderData = orderData.getString("zfborderString")
                        AlipayHelper.startPay(main, orderData)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 重新录音权限检查
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun authorizeRecordCheck (msg: Any, handler: CompletionHandler<Any>) {
        // The reply is sent only after the permission flow finishes: code 1 with result true when
        // granted, code 2 with result false when refused.
        PermissionRequest.with(main).permission(Manifest.permission.RECORD_AUDIO).request { _, allGranted ->
            val result = JSONObject()
            result.put("code", if (allGranted) 1 else 2)
            result.put("result", allGranted)
            handler.onResult(result)
        }
    }

    /**
     * 播放video
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun playVideo(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val videoURL = msg.getString("videoURL")
                // Playback needs the MainActivity host; with any other ComponentActivity the URL
                // is read and then dropped.
                if (main is MainActivity) {
                    main.playVideo(videoURL)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 打开蓝牙
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun openBluetooth(msg: Any, handler: CompletionHandler<Any>) {
        // postValue instead of setValue, because JavascriptInterface methods run on a WebView
        // background thread and LiveData allows setValue only on the main thread.
        systemViewModel.visible.postValue(true)
    }

    /**
     * 蓝牙权限获取
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun authorizeBluetooth(msg: Any, handler: CompletionHandler<Any>) {
        // Posts the same signal as openBluetooth, so both requests lead to the same observer
        // reaction.
        systemViewModel.visible.postValue(true)
    }

    /**
     * 打开外部网页
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun openURL(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val url = msg.getString("url")
                // ACTION_VIEW lets the system choose an app for the URI; if none can handle it,
                // startActivity throws and the catch logs it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                main.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     *检验软件升级信息
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun appVersionUpgrade(msg: Any, handler: CompletionHandler<Any>) {

        // Returns before msg is read, so on this path no download starts and the handler is never
        // called.
        if (AppConfig.IS_OVERSEA) {
            //国外版，不进行后台升级操作
            return
        }

        if (msg is JSONObject) {
            try {
                //判断软件升级状态
                val updateStatus = msg.getInt("updateStatus")
                //后台升级
                if (updateStatus != UPGRADE_TYPE_NO_UPGRADE) {
                    val url = msg.getString("downloadUrl")
                    val releaseMemo = msg.getString("releaseMemo")
                    // Both 1 and 2 reach here; releaseMemo must be present because getString
                    // throws on a missing key, even though only the URL drives the download.
                    val data = AppUpgradeData(updateStatus, url, releaseMemo)
                    // Observers of upgradeLiveData are told an upgrade is under way; the download
                    // itself is run by StorageViewModel.
                    upgradeViewModel.upgradeLiveData.postValue(true)
                    upgradeViewModel.startDownload(data.url)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     *获取通用请求头信息
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun getCommonHeaders(msg: Any, handler: CompletionHandler<Any>) {
        midiViewModel.updatingLiveData.postValue(true)
        val midiData = MidiDeviceClient.instance.currentData
        val deviceType = DeviceTypeConstant.getQuabenoDeviceType(midiData).productType
        val result = JSONObject()
        result.put("platform", "Android")
        result.put("deviceId", PhoneUtils.deviceId)
        result.put("appId", "com.quabeno.clarii")
        // A missing user or token gives an empty string rather than leaving the key out, so the
        // page always receives every header.
        result.put("accessToken", UserManager.currentUser?.accessToken ?: "")
        result.put("appVersion", "2.2.15")
        result.put("appVersionBuild", "135")
        result.put("deviceName", Build.MODEL)
        // systemVersion is the integer API level, not the release name.
        result.put("systemVersion", Build.VERSION.SDK_INT)
        result.put("language", PhoneUtils.localeTag)
        // Without a connected device, clariiSN is an empty string.
        result.put("clariiSN", MidiDeviceClient.instance.currentData?.serialNo ?: "")
        result.put("offlineVersion", AppPreferences.offlineVersion)
        result.put("productType", deviceType.toString())
        handler.onResult(result)
    }

    /**
     * 向H5发送log文件名，上传log文件到OSS
     */
    @JavascriptInterface
    fun getLoganFileName(msg: Any, handler: CompletionHandler<Any>) {
        //当天0时0分0秒时间戳
        val currentTime = DateUtils.parseToMillis(DateUtils.formatNow("yyyy-MM-dd"), "yyyy-MM-dd")
        // Log files are named by the local-midnight timestamp in milliseconds, so today's file is
        // that number inside logan_v1 under the app's external files directory.
        val logDirPath =
            ClariiApplication.appContext.getExternalFilesDir(null)?.absolutePath + File.separator + "logan_v1"

        val result = JSONObject()
        // The name is returned before the upload begins, so the reply neither waits for nor
        // reports the upload outcome.
        result.put("fileName", currentTime.toString())
        handler.onResult(result)

        // The remote key combines the stored user value with the day's timestamp, so every call on
        // one day uploads to the same key.
        val backupPath = "feedback/${AppPreferences.user}/$currentTime"
        val logFilePath = "$logDirPath/$currentTime"
        AliyunUploadUtil.instance.upload(
            backupPath, logFilePath,
            object : AliyunUploadUtil.OssPutListener {
                // Success and failure are only logged, both to Logger and to Logcat; nothing is
                // sent back to the page.
                override fun onOssSuccess(
                    request: PutObjectRequest?,
                    result: PutObjectResult?,
                    fileName: String,
                ) {
                    Logger.log("OSS上传日志成功,$fileName !", 3)
                    Log.d("OSS", "上传日志成功,$fileName !")
                }

                // The failure message uses the day timestamp because no file name is passed to
                // this callback.
                override fun onOssFailure(
                    request: PutObjectRequest?,
                    e: ClientException?,
                    e1: ServiceException?,
                ) {
                    Log.d("OSS", "上传日志失败,$currentTime !")
                    Logger.log("OSS上传日志失败,$currentTime !", 3)
                }

                override fun onOssProgress(
                    request: PutObjectRequest,
                    currentSize: Long,
                    totalSize: Long,
                ) {
                }

            })


    }

    /**
     * 写日志
     */
    @JavascriptInterface
    fun writeLoganLog(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val log = msg.getString("log")
                val type = msg.getInt("type")
                // type goes to Logger unchanged; the upload callbacks above write with type 3.
                Logger.log(log, type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 上传日志
     */
    @JavascriptInterface
    fun uploadLoganLog(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val beginDate = msg.getString("beginDate")
                val endDate = msg.getString("endDate")
                // Both dates go on as strings without parsing, so their format is whatever
                // LoganUploader accepts.
                LoganUploader.uploadLogsForDateRange(beginDate, endDate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     *拨打电话
     *@param msg JSONObject(包含电话号码phoneNumber)
     *@param handler 返回给H5的数据(空)
     */
    @JavascriptInterface
    fun makePhoneCall(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val phoneNumber = msg.getString("phoneNumber")
                // The number goes through the ViewModel, so dialing is done by its observer and
                // not here.
                systemViewModel.postPhone(phoneNumber)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 上报埋点事件
     */
    @JavascriptInterface
    fun trackEvent(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val eventId = msg.getString("eventId")
                // If params exists but is not an object, optJSONObject returns null and no event
                // is tracked; only a missing params key falls back to trackEvent.
                if (msg.has("params")) {
                    val params = msg.optJSONObject("params")
                    if (params != null) {
                        val paramMap = mutableMapOf<String, Any>()
                        val keys = params.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // get returns each value with its JSON type, such as String, Integer,
                            // nested JSONObject or JSONObject.NULL, and the map keeps that type.
                            val value = params.get(key)
                            paramMap[key] = value
                        }
                        EventTracker.trackEventWithMap(eventId, paramMap)
                    }
                } else {
                    EventTracker.trackEvent(eventId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 预下载视频
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun preDownloadVideo(msg: Any, handler: CompletionHandler<Any>) {
        if (msg is JSONObject) {
            try {
                val urls = msg.getJSONArray("videoURLs")
                for (i in 0 until urls.length()) {
                    // Entries that are not strings are skipped without stopping the loop, but an
                    // exception thrown by a download call ends the remaining URLs.
                    if (urls.get(i) is String) {
                        // Each file is stored under video in FileStorage with a name
                        // VideoNameUtils derives from its URL, so one URL always maps to the same
                        // local path.
                        DownloadManager.instance.download(
                            urls.get(i) as String,
                            FileStorage.resolvePath("video${File.separator}${
                            VideoNameUtils.fileNameOf(
                                urls.get(i) as String
                            )
                        }")
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 某软件是否支持扫一扫/扫码兑换
     * @param msg JSONObject
     * @param handler 返回给H5的数据
     */
    @JavascriptInterface
    fun isScanRedeemCodeSupport(msg: Any, handler: CompletionHandler<Any>) {
        // Always replies true when msg is a JSONObject; for any other msg the page gets no reply
        // at all.
        if (msg is JSONObject) {
            val result = JSONObject()
            result.put("result", true)
            handler.onResult(result)
        }
    }


}
