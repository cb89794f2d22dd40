/*
 * Hosts the main web page in a bridged DWebView and relays native events into it as named JS
 * handler calls, mostly through callJsHandler. These events include Bluetooth adapter and
 * permission state, MIDI device connection, firmware OTA and sound-install progress, user changes
 * and payment results. onCreate binds the layout, then either shows the non-cancelable agreement
 * dialog or runs initAfterAgreement directly. In the same onCreate it installs the JS objects,
 * back handling, LiveData observers and debug controls, while the home page itself is loaded from
 * initAfterAgreement. Requests that start in the page arrive as WebBridgeViewModel events (scan,
 * open URL, open settings, enable Bluetooth) and are answered natively, such as camera results
 * returned through sendScanResult. Full-screen web video swaps the activity's content between
 * binding.container and a temporary FrameLayout, tracked by the customView fields.
 */
package com.quabeno.clarii.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.text.Spanned
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.MediaController
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import cn.jpush.android.api.JPushInterface
import com.iflytek.sparkchain.core.SparkChain
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.R
import com.quabeno.clarii.WebViewActivity
import com.quabeno.clarii.bluetooth.midi.BLEMidiService
import com.quabeno.clarii.bluetooth.midi.util.BleUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.camera.CameraActivity
import com.quabeno.clarii.main.jsapi.AliAiFunAsrActionApi
import com.quabeno.clarii.main.jsapi.FirmwareApi
import com.quabeno.clarii.main.jsapi.MIDIApi
import com.quabeno.clarii.main.jsapi.SystemApi
import com.quabeno.clarii.main.jsapi.UserApi
import com.quabeno.clarii.main.jsapi.alivoice.auth.AliAuth
import com.quabeno.clarii.module.login.LoginActivity
import com.quabeno.clarii.storage.StorageUpgradeActivity
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.BluetoothBroadcastReceiver
import com.quabeno.clarii.utils.Constants
import com.quabeno.clarii.utils.DWebView
import com.quabeno.clarii.utils.LoganUploader
import com.quabeno.clarii.utils.ResultCallback
import com.quabeno.clarii.utils.PayEvents
import com.quabeno.clarii.utils.BlePermissions
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.SupportService
import com.quabeno.clarii.utils.SystemUtils
import com.quabeno.clarii.utils.ToastUtils
import com.quabeno.clarii.utils.VideoNameUtils
import com.quabeno.clarii.utils.UserManager
import config.AppConfig
import databinding.ActivityMainBinding
import databinding.DialogConfirmBinding
import databinding.DialogTipBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import org.json.JSONObject
import permission.BluetoothPermission
import viewmodel.FirmwareEvents
import app.sound.MidiViewModel
import viewmodel.SoundInstallEvents
import app.sound.SoundInstallViewModel
import app.sound.SoundStatus
import app.sound.StorageViewModel
import app.sound.UpdateViewModel
import app.sound.WebBridgeViewModel
import permission.OnPermissionCallback
import permission.PermissionRequest

/**
 * Single activity that owns the WebView bridge; every observer below is bound to this activity's
 * lifecycle, so events are only delivered while it is at least started.
 */
class MainActivity : ComponentActivity() {
    // 视图绑定
    private lateinit var binding: ActivityMainBinding
    /**
     * Replaced by a new ProgressDialog each time storageViewModel.loading() emits true, and
     * cancelled when it emits false.
     */
    private var loadingDialog: ProgressDialog? = null

    // ViewModel实例 - 使用lazy延迟创建
    private val midiViewModel: MidiViewModel by lazy {
        // ViewModelProvider(this) scopes each ViewModel to this activity, so the same instance is
        // returned across configuration changes; lazy delays creation until first use, which
        // happens inside onCreate.
        ViewModelProvider(this)[MidiViewModel::class.java]
    }
    private val updateViewModel: UpdateViewModel by lazy {
        ViewModelProvider(this)[UpdateViewModel::class.java]
    }
    private val deviceViewModel: SoundInstallViewModel by lazy {
        ViewModelProvider(this)[SoundInstallViewModel::class.java]
    }
    private val playgroundViewModel: WebBridgeViewModel by lazy {
        ViewModelProvider(this)[WebBridgeViewModel::class.java]
    }
    private val storageViewModel: StorageViewModel by lazy {
        ViewModelProvider(this)[StorageViewModel::class.java]
    }

    // 功能实例 - 使用lazy延迟创建
    private val mediaController: MediaController by lazy {
        MediaController(this)
    }
    /**
     * Created on first access, which is registerBluetoothReceiver. Both callbacks send {"isOpen":
     * Boolean} to the page's bluetoothEnableState handler, posted to the WebView's queue so the JS
     * call runs on the UI thread.
     */
    private val bluetoothReceiver: BluetoothBroadcastReceiver by lazy {
        BluetoothBroadcastReceiver(object :
            BluetoothBroadcastReceiver.BluetoothStateListener {
            override fun onBluetoothEnabled() {
                val data = mutableMapOf<String, Any?>()
                // Any running BLE scan is stopped before startScan, so turning the adapter back on
                // restarts a single fresh scan.
                MidiDeviceClient.getInstance().stopScanBleDevice()
                midiViewModel.startScan()
                data["isOpen"] = true
                binding.dWebview.post {
                    postBluetoothEnableState(data)
                }
            }

            override fun onBluetoothDisabled() {
                val data = mutableMapOf<String, Any?>()
                data["isOpen"] = false
                binding.dWebview.post {
                    postBluetoothEnableState(data)
                }
            }

            private fun postBluetoothEnableState(data: MutableMap<String, Any?>) {
                callJsHandler("bluetoothEnableState", data)
            }
        })
    }

    // 状态变量 
    private var bluetoothPermissionChecked = false
    /**
     * Guards unregisterReceiver in onDestroy and registerBluetoothReceiver, because unregistering
     * a receiver that was never registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false
    /**
     * customView is non-null only while web full-screen video is shown; it is the flag both
     * onShowCustomView and onHideCustomView test.
     */
    private var customView: View? = null
    /**
     * Holds binding.container while the video wrapper replaces it, so onHideCustomView can put it
     * back.
     */
    private var originalContentView: FrameLayout? = null
    private var customViewLayout: FrameLayout? = null
    /**
     * Callback handed over by the WebView in onShowCustomView; it must be told when the
     * full-screen view goes away.
     */
    private var customViewCallback:  WebChromeClient.CustomViewCallback? =  null
    /**
     * MATCH_PARENT in both directions, shared by the full-screen wrapper layout and the video view
     * placed inside it.
     */
    val 
        fullscreenLayoutParams = FrameLayout.
            LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
    /**
     * Stays null until onCreate assigns it; the ?. calls that use it quietly skip the request, and
     * never call back, if it is still null.
     */
    private var permissionRequester:  PermissionRequest?=  null

    /**
     * binding must be set before anything touches a view, and setupWebView must run here because
     * the chrome client registers an activity-result launcher, which is only allowed before the
     * activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化视图绑定和权限请求器
        binding =  DataBindingUtil.setContentView(this,  R.layout.activity_main)
        permissionRequester =  PermissionRequest.with(this)

        ClariiApplication.attachActivity(this)

        // 检查用户协议
        if (! AppPreferences.hasAgreedProtocol()) {
            // On first launch the login check, Bluetooth flow and home-page load all wait for the
            // agree button, while the rest of onCreate still runs at once.
            showUserProtocolDialog()
        } else {
            initAfterAgreement()
        }

        // 初始化各个功能模块
        setupWebView()
        // The remaining setup runs on every creation, whether or not the agreement has been
        // accepted yet.
        showVersionAndStartDelay()
        setupMediaController()
        handleIntentUrl()
        initSupportService()
        registerBackPressCallback()
        observeViewModels()
        observePlaygroundEvents()
        observeSoundInstall()
        observePayFinish()
        setupClickListeners()
        observeOpenUrl()
        initAliAuth()
    }

    /**
     * The receiver is only unregistered when the flag says it was registered, and the flag is
     * reset so a repeated destroy path does not unregister twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理资源
        if (this.receiverRegistered) {
            unregisterReceiver(bluetoothReceiver)
            this.receiverRegistered =  false
        }
        SparkChain.getInst().unInit()
    }

    /**
     * Only stores the new intent; handleIntentUrl reads the intent in onCreate alone, so a URL in
     * a later intent is not parsed here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.setIntent(intent)
        Log.d("UsbDeviceManager",  "onNewIntent")
    }

    /**
     * The first resume after creation only arms bluetoothPermissionChecked; later resumes, such as
     * returning from system settings, re-check the permission and restart scanning.
     */
    override fun onResume() {
        super.onResume()
        handleBluetoothAuthorizeState()
        Log.d("UsbDeviceManager",  "onResume")
    }

    /**
     * Request code 1001 matches openCameraForResult. A returned "result" string is sent with code
     * 1, while a missing string, a cancel or any other result code sends code 3. The debug scan
     * button uses startActivity, so its camera results never reach here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // 处理相机Activity的返回结果
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK && data != null) {
                // 获取返回结果
                val result = data.getStringExtra("result")
                if (result != null) {
                    playgroundViewModel.sendScanResult(1,result)
                } else {
                    playgroundViewModel.sendScanResult(3)
                }
            } else {
                // 用户取消或其他原因导致返回
                playgroundViewModel.sendScanResult(3)
            }
        }
    }

    /**
     * Page JS reaches native code through the namespaces registered here: MIDI, System, User,
     * Firmware and UniversalAction. Remote debugging of web contents is switched off.
     */
    fun setupWebView() {
        DWebView.setWebContentsDebuggingEnabled(false)
        binding.dWebview.addJavascriptObject(MIDIApi(this@MainActivity),  "MIDI")
        binding.dWebview.addJavascriptObject(SystemApi(this@MainActivity),  "System")
        binding.dWebview.addJavascriptObject(UserApi(this@MainActivity),  "User")
        binding.dWebview.addJavascriptObject(FirmwareApi(this@MainActivity),  "Firmware")
        // UniversalAction is exposed twice, through the plain WebView interface and through the
        // bridge namespace, each with its own AliAiFunAsrActionApi instance.
        binding.dWebview.addJavascriptInterface(AliAiFunAsrActionApi(binding.dWebview),  "UniversalAction")
        binding.dWebview.addJavascriptObject(AliAiFunAsrActionApi(binding.dWebview),  "UniversalAction")
        // Constructing the chrome client here registers its picker launcher during onCreate, as
        // registerForActivityResult requires.
        binding.dWebview.webChromeClient =  FileChooserChromeClient()
    }

    /**
     * The version label fills the resource's format placeholder with the fixed string "2.2.15". A
     * plain thread sleeps 3000 ms and then hides the mask on the main dispatcher, although
     * midiViewModel.hideMask() may hide it earlier.
     */
    fun showVersionAndStartDelay() {
        binding.versionText.text =
            String.format(getText(2131624214).toString(),  "2.2.15")
        Thread {
            // 3秒后隐藏遮罩
            Thread.sleep(3000)
            CoroutineScope(Dispatchers.Main).launch {
                binding.mask.visibility = View.GONE
            }
        }.start()
    }

    fun setupMediaController() {
        binding.videoView.setMediaController(mediaController)
    }

    /**
     * For an ACTION_VIEW launch, the "url" query parameter is stored as the scheme URL, with a
     * missing parameter becoming "" through orEmpty; a query of url=abc stores "abc". The URL is
     * handed to the page's URLSchema handler only after webReady() emits true and hasSchemeUrl()
     * agrees, and the handler's return value is ignored.
     */
    fun handleIntentUrl() {
        intent?.let { intent ->
            if (Intent.ACTION_VIEW ==  intent.action) {
                val data =  intent.data
                if (data !=  null) {
                    val url =  data.getQueryParameter("url").orEmpty()
                    playgroundViewModel.setSchemeUrl(url)
                }
            }
        }
        playgroundViewModel.webReady().observe(this@MainActivity) { isUrlReceived ->
            if (isUrlReceived &&  playgroundViewModel.hasSchemeUrl() ) {
                binding.dWebview.post {
                    binding.dWebview.callHandler("URLSchema",  arrayOf<Any?>(playgroundViewModel.getSchemeUrl()), object 
                        :  ResultCallback<Int?> {
                        override fun onValue(value: Int?) {

                        }
                    })
                }
            }
        }
    }

    /**
     * The enabled callback means system back never closes the activity by itself. The page decides
     * through its onBackPressed handler, and only an explicit false shows the exit dialog, while
     * true or a null answer does nothing natively.
     */
    fun registerBackPressCallback() {
        onBackPressedDispatcher.addCallback(this,  object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                binding.dWebview.callHandler("onBackPressed",  arrayOf<Any>(), object : 
                    ResultCallback<Boolean?> {
                    override fun onValue(value: Boolean?) {
                        if (value ==  false) {
                            showBackExitDialog()
                        }
                    }
                })
            }
        })
    }

    /**
     * The MIDI ViewModel gets the WebView before any observer is attached, so it can reach the
     * page as soon as events flow.
     */
    fun observeViewModels() {
        midiViewModel.bindWebView(binding.dWebview)

        // 观察蓝牙开关状态
        midiViewModel.bluetoothState().observe(this@MainActivity) {
            // The emitted value is ignored; the adapter state is re-read so the page always
            // receives the current on/off state.
            val isOpen = SystemUtils.isBluetoothOpen(this@MainActivity)
            val data = mutableMapOf<String, Any?>()
            data["isOpen"] = isOpen
            binding.dWebview.post {
                callJsHandler("bluetoothEnableState", data)
            }
        }

        // 观察MIDI设备状态
        midiViewModel.deviceConnected().observe(this@MainActivity) { data ->
            val deviceData = MidiDeviceClient.getInstance().currentData
            Logger.log("onconnect "  +  deviceData?.address, 7)
            // A connect event is forwarded as onDeviceConnect only while the client reports
            // isConnecting; otherwise it is only logged.
            if (MidiDeviceClient.getInstance().isConnecting) {
                callJsHandler("onDeviceConnect",  data)
            }
        }

        midiViewModel.deviceDisconnected().observe(this@MainActivity) { data ->
            Logger.log("ondisconnect", 7)
            callJsHandler("onDeviceDisconnect", data)
        }

        midiViewModel.midiDeviceFound().observe(this@MainActivity) { data ->
            callJsHandler("onMIDIDeviceFound", data)
        }

        midiViewModel.deviceInfoUpdated().observe(this@MainActivity) { data ->
            Logger.log("onconnect $data", 7)
            callJsHandler("onDeviceInfoUpdate", data)
        }

        midiViewModel.hideMask().observe(this@MainActivity) { hide ->
            if (hide) {
                binding.mask.visibility = View.GONE
            }
        }

        midiViewModel.showBluetoothSettings().observe(this@MainActivity) {
            showBluetoothPermissionDialog()
        }

        // 观察固件升级进度
        FirmwareEvents.otaProgress().observe(this@MainActivity) { data ->
            if (data["status"] == 2 || data["status"] == 1) {
                FirmwareEvents.keepScreenOn().postValue(false)
            }
            // installStatus and status must be present as Int, because an as Int cast on a missing
            // or differently typed value throws.
            val installStatus = data["installStatus"] as Int
            val status = data["status"] as Int
            // The OTA progress is repackaged as a SoundStatus with type 0, while
            // observeSoundInstall passes its own SoundStatus to updateInstallStatus unchanged.
            val soundStatus = SoundStatus()
            soundStatus.type = 0
            soundStatus.installStatus = installStatus
            soundStatus.status = status
            midiViewModel.updateInstallStatus(soundStatus)
            callJsHandler("OTAUpdateProgress", data)
            // The raw progress value is shown through toString, so a missing key displays "null".
            binding.otaProgress.text = data["progress"].toString()
        }

        // 升级过程中保持屏幕常亮
        FirmwareEvents.keepScreenOn().observe(this@MainActivity) { keepOn ->
            if (keepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // 观察加载状态
        storageViewModel.loading().observe(this@MainActivity) { isShowing ->
            if (isShowing) {
                loadingDialog = ProgressDialog(this@MainActivity)
                loadingDialog?.setMessage(getString(2131624142))
                loadingDialog?.show()
            } else {
                loadingDialog?.cancel()
            }
        }

        // Only JSONObject values are acted on, and optString yields "" for any missing key.
        // Resetting the value to null re-notifies this observer with null, which fails the
        // JSONObject check and is ignored.
        FirmwareEvents.storageUpgrade().observe(this@MainActivity) {
            if (it is JSONObject) {
                val downloadUrl = it.optString("downloadUrl")
                val releaseVersion = it.optString("releaseVersion")
                val osVersion = it.optString("osVersion")
                val bluetoothVersion = it.optString("bluetoothVersion")
                val deviceVersion = it.optString("deviceVersion")
                val intent = Intent(this@MainActivity, StorageUpgradeActivity::class.java)
                val upgradeInfo = StorageUpgradeActivity.StorageStatusData(
                    downloadUrl,
                    releaseVersion,
                    osVersion,
                    bluetoothVersion,
                    deviceVersion
                )
                intent.putExtra(StorageUpgradeActivity.getExtraKey(), upgradeInfo)
                startActivity(intent)
                // Handed on once: a main screen created later must not open it again.
                FirmwareEvents.storageUpgrade().value = null
            }
        }
    }

    /**
     * Returns early when the permission is already granted. The left button opens the permission
     * screen through PermissionRequest.startPermissionActivity, and the dialog can be dismissed by
     * back or an outside tap.
     */
    private fun showBluetoothPermissionDialog() {
        if (hasBluetoothPermission()) {
            return
        }
        val dialog = Dialog(this)
        val dialogBinding = DialogConfirmBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialogBinding.title.setText(2131624208)
        setCardBackground(dialogBinding.root)
        dialogBinding.content.setText(2131624206)
        dialogBinding.leftButton.setText(2131624207)
        dialogBinding.leftButton.setOnClickListener {
            dialog.dismiss()
            PermissionRequest.startPermissionActivity(this@MainActivity)
        }
        dialogBinding.rightButton.setText(2131624110)
        dialogBinding.rightButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Runs once per activity instance, either straight from onCreate or from the agree button. The
     * order is session, Bluetooth receiver, page event observers, permission prompt, notification
     * request, and finally the home page.
     */
    fun initAfterAgreement() {
        initUserSession()
        registerBluetoothReceiver()
        playgroundViewModel.openSettingsEvent().observe(this@MainActivity) {
            PermissionRequest.startPermissionActivity(this@MainActivity)
        }
        playgroundViewModel.openBluetoothEvent().observe(this@MainActivity) {
            isBluetoothReady()
        }
        checkBluetoothPermissionState()
        Log.d("registrationID", JPushInterface.getRegistrationID(this@MainActivity))
        requestNotificationPermission()
        loadHomePage()
    }

    /**
     * With no stored token, the login screen opens after a 300 ms background sleep. With a token,
     * the user is loaded and the update check runs after it in the same IO coroutine. The
     * userChanged observer always sends updateUserInfo, with hasUser false and no other fields
     * when there is no current user.
     */
    fun initUserSession() {
        if (AppPreferences.getLoginToken().isEmpty()) {
            Thread {
                openLoginAfterDelay()
            }.start()
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                UserManager.loadUser()
                updateViewModel.checkUpdate()
            }
        }

        UserManager.userChanged().observe(this@MainActivity) {
            val user = UserManager.currentUser()
            val data = mutableMapOf<String, Any?>()

            if (user !=  null) {
                data["hasUser"] = true
                data["usercode"] = user.usercode
                data["accesstoken"] = user.accessToken
                data["refreshtoken"] = user.refreshtoken
                data["nickname"] = user.nickname
                data["avatar"] = user.avatar
                // accountType is 2 for the oversea configuration and 1 otherwise.
                data["accountType"] = if (AppConfig.IS_OVERSEA) 2 else 1
            } else {
                data["hasUser"] = false
            }
            callJsHandler("updateUserInfo",  data)
        }
    }

    /**
     * Blocks its thread for 300 ms, so it is only called from the background thread in
     * initUserSession; the activity start is then sent back to the main dispatcher.
     */
    private fun openLoginAfterDelay() {
        Thread.sleep(300)
        CoroutineScope(Dispatchers.Main).launch {
            startActivity(Intent(this@MainActivity,  LoginActivity::class.java))
        }
    }

    fun initSupportService() {
        SupportService.start(this@MainActivity)
    }

    /**
     * There are three paths. When the permission is granted, the page gets isAuthorize true, the
     * adapter is checked and scanning starts. When it is missing and no denial is stored, a
     * non-cancelable explanation dialog leads to the system request. When it is missing and a
     * denial is stored, nothing is shown here, although handleBluetoothAuthorizeState still
     * reports the state on resume.
     */
    fun checkBluetoothPermissionState() {
        if (!hasBluetoothPermission()) {
            if (!AppPreferences.isBluetoothDenied()) {
                val dialog = Dialog(this)
                val dialogBinding = 
                    DialogTipBinding.inflate(layoutInflater)
                dialog.setContentView(dialogBinding.root)
                dialogBinding.title.setText(2131624208)

                setCardBackground(dialogBinding.root)
                dialogBinding.content.setText(2131624206)
                dialogBinding.button.setText(2131624207)
                dialogBinding.button.setOnClickListener {
                    dialog.dismiss()
                    requestBluetoothPermission(object : OnPermissionCallback {
                        // This override and the failed branch of onGranted both store the denial
                        // and report isAuthorize false to the page.
                        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            AppPreferences.setBluetoothDenied(true)
                            val data = mutableMapOf<String, Any?>()
                            data["isAuthorize"] = false
                            callJsHandler("bluetoothAuthorizeState", data)
                            Logger.log("bluetooth denied $permissions", 7)
                        }

                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            // allGranted is false when only part of the Bluetooth permission set
                            // was granted, which is handled like a full denial.
                            if (!allGranted) {
                                ToastUtils.show(2131624091)
                                AppPreferences.setBluetoothDenied(true)
                                val data = mutableMapOf<String, Any?>()
                                data["isAuthorize"] = false
                                callJsHandler("bluetoothAuthorizeState", data)
                                Logger.log("bluetooth denied $permissions", 7)
                                return
                            }
                            Logger.log("bluetooth permission granted $permissions", 7)
                            // Clearing the stored denial lets the explanation dialog appear again
                            // on a later launch if the permission is revoked.
                            AppPreferences.setBluetoothDenied(false)
                            val data = mutableMapOf<String, Any?>()
                            data["isAuthorize"] = true
                            callJsHandler("bluetoothAuthorizeState", data)
                            // The result of isBluetoothReady is not checked, so scanning is
                            // started even when the adapter is off or the request failed.
                            isBluetoothReady()
                            midiViewModel.startScan()
                        }
                    })
                }
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        } else {
            Logger.log("bluetooth permission granted before", 7)
            val data = mutableMapOf<String,Any?>()
            data["isAuthorize"] = true
            callJsHandler("bluetoothAuthorizeState",data)
            isBluetoothReady()
            midiViewModel.startScan()
        }
    }

    fun hasBluetoothPermission(): 
            Boolean {
        return  BluetoothPermission.isGranted(this@MainActivity)
    }

    fun requestBluetoothPermission(callback: OnPermissionCallback) {
        // The Bluetooth permission list is spread into the vararg permission call, and the
        // callback fires only if the requester exists.
        permissionRequester?.permission(*BlePermissions.getPermissions())?.request(callback)
    }

    fun hasCameraPermission(): Boolean {
        return PermissionRequest.isGranted(this,Manifest.permission.CAMERA)
    }

    fun requestCameraPermission(callback: OnPermissionCallback) {
        permissionRequester?.permission(Manifest.permission.CAMERA)?.request(callback)
    }

    /**
     * The auth type is set before the ticket request so getTicket runs under FUN_ASR.
     */
    fun initAliAuth() {
        AliAuth.setAuthType(Constants.AuthType.FUN_ASR)
        AliAuth.getTicket(AliAuth.GetTicketMethod.GET_TOKEN_FROM_SERVER_FOR_ONLINE_FEATURES)
    }

    /**
     * Listens for the adapter state-change broadcast. An existing registration is removed before
     * registering again, so the receiver is registered at most once, and the flag is true
     * afterwards in both branches.
     */
    fun registerBluetoothReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
        if (this.receiverRegistered) {
            unregisterReceiver(bluetoothReceiver)
            registerReceiver(bluetoothReceiver, intentFilter)
        } else {
            registerReceiver(bluetoothReceiver, intentFilter)
        }
        this.receiverRegistered = true
    }

    /**
     * The body text is built from three strings, and only the middle one opens the privacy page.
     * Reject finishes the activity, while Agree records consent and continues setup.
     */
    fun showUserProtocolDialog() {

        val dialog = Dialog(this)
        val dialogBinding = DialogConfirmBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)

        // 设置Dialog标题
        dialogBinding.title.setText(2131624227)

        val beforeLink = getString(R.string.user_protocol_dialog_content_1)
        val linkText = getString(R.string.user_protocol_dialog_content_2)
        val afterLink = getString(R.string.user_protocol_dialog_content_3)
        val spannableString = SpannableString.valueOf(beforeLink + linkText + afterLink)


        val clickableSpan: ClickableSpan =
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val privacyServiceUrl =
                        AppPreferences.getPrivacyUrl().let{
                            if(it.isEmpty()){Constants.defaultPrivacyUrl()}else{it}
                    }
                    WebViewActivity.start(
                        this@MainActivity,
                        privacyServiceUrl
                    )
                }

                // Drops the default link underline and colours the link from a colour resource.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = resources.getColor(2131099759, null)
                }
            }
        // Only the middle string linkText is clickable: the span runs from the end of beforeLink to
        // the end of linkText. For example, if beforeLink is 10 characters and linkText is 4, the
        // span covers indices 10 to 13 of the joined text. The spans depend on the three strings
        // being joined in this order.
        spannableString.setSpan(
            clickableSpan,
            beforeLink.length,
            beforeLink.length + linkText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // A TextView only passes taps to a ClickableSpan when LinkMovementMethod is its movement
        // method.
        dialogBinding.content.setLinksClickable(true)
        dialogBinding.content.movementMethod =
            LinkMovementMethod.getInstance()
        dialogBinding.content.text = spannableString

        // 设置按钮文字
        dialogBinding.leftButton.setText(2131624138)
        dialogBinding.rightButton.setText(2131624086)

        // Reject按钮 - 关闭页面
        dialogBinding.leftButton.setOnClickListener {
            // Finishing does not store a refusal, so the dialog appears again on the next launch.
            this@MainActivity.finish()
        }

        // Agree按钮 - 关闭dialog并执行操作
        dialogBinding.rightButton.setOnClickListener {
            dialog.dismiss()
            // Consent is stored before setup continues, so later launches go straight to
            // initAfterAgreement from onCreate.
            AppPreferences.setAgreedProtocol(true)
            initAfterAgreement()
        }

        // 设置背景
        setCardBackground(dialogBinding.root)

        // 设置dialog属性 - 协议界面不可取消
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 显示dialog
        dialog.show()
    }

    /**
     * Confirmation shown when the page answers false to onBackPressed. Cancel only closes the
     * dialog, and confirm finishes the activity and ends the process.
     */
    private fun showBackExitDialog() {


        val dialog = Dialog(this)
        val dialogBinding = DialogConfirmBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)

        // 设置Dialog标题
        dialogBinding.title.setText(2131624148)

        // 设置背景
        setCardBackground(dialogBinding.root)

        // 设置按钮文字
        dialogBinding.content.setText(2131624147)
        dialogBinding.leftButton.setText(2131624110)

        // 取消按钮 - 仅关闭dialog
        dialogBinding.leftButton.setOnClickListener {
            dialog.dismiss()
        }

        dialogBinding.rightButton.setText(2131624111)

        // 确定按钮 - 关闭dialog并退出app
        dialogBinding.rightButton.setOnClickListener {
            dialog.dismiss()
            finish()
            exitApp()
        }

        // 设置dialog属性
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // 显示dialog
        dialog.show()
    }

    /**
     * The MIDI client and BLE MIDI service are shut down first, then the process is killed, so
     * cleanup must happen before the kill calls.
     */
    private fun exitApp() {
        MidiDeviceClient.getInstance().close()
        BLEMidiService.stopService()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * An inner class, so it reads and writes the activity's full-screen fields and can call
     * setContentView and requestedOrientation directly.
     */
    private inner class FileChooserChromeClient() : WebChromeClient() {
        /**
         * Holds the page's pending file callback from launch until the picker returns. It can be
         * read from outside but is written only inside this class.
         */
        var filePathCallback: ValueCallback<Array<Uri>>? = null
            private set

        /**
         * Registered while the client is constructed during onCreate. PickVisualMedia returns one
         * Uri, or null when nothing is chosen.
         */
        private val fileChooserLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                // A cancelled pick answers null, so the page's file input can open a chooser again.
                filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
                filePathCallback = null
            }

        /**
         * Does nothing unless a full-screen view is showing. Otherwise it forces portrait,
         * detaches and hides the video view and its wrapper, tells the WebView through the saved
         * callback, and restores the original container as content.
         */
        @SuppressLint("SourceLockedOrientationActivity")
        override fun  onHideCustomView() {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (customView != null) {
                customView!!.visibility = View.GONE

                if (customViewLayout != null) {
                    customViewLayout!!.removeView(customView)
                }

                customView = null

                if (customViewLayout != null) {
                    customViewLayout!!.visibility = View.GONE
                }

                if (customViewCallback != null) {
                    customViewCallback!!.onCustomViewHidden()
                }

                if (originalContentView != null) {
                    originalContentView!!.visibility = View.VISIBLE
                }
                setContentView(originalContentView)
            }
        }
        override fun onShowCustomView(view: View?,  customViewCallback: 
        WebChromeClient.CustomViewCallback?) {
            if (customView !=  null) {
                customViewCallback?.onCustomViewHidden()
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                originalContentView = binding.container
                originalContentView?.visibility = View.GONE
                val layout = FrameLayout(this@MainActivity)
                layout.layoutParams = fullscreenLayoutParams
                layout.setBackgroundResource(2131099682)
                view?.layoutParams = fullscreenLayoutParams
                layout.addView(view)
                customView = view
                this@MainActivity.customViewCallback = customViewCallback
                layout.visibility = View.VISIBLE
                customViewLayout = layout
                setContentView(customViewLayout)
            }
        }
        /**
         * The requested orientation is ignored; this overload delegates to the two-argument
         * version, which always switches to landscape.
         */
        override fun onShowCustomView(view: View?,  requestedOrientation: Int, customViewCallback: 
        WebChromeClient.CustomViewCallback?) {
            onShowCustomView(view, customViewCallback)
        }
        /**
         * The picker is always launched in ImageOnly mode, whatever the page's accept types. A
         * launch exception is logged and returns false, telling the WebView this client will not
         * answer the callback. When fileChooserParams is null, nothing is launched and true is
         * returned.
         */
        override fun  onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            var canHandle = true

            fileChooserParams?.let {
                try {
                    this@FileChooserChromeClient.filePathCallback = filePathCallback
                    fileChooserLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )

                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.log("h5 open file error "+e.stackTraceToString()
                    , 1)
                    canHandle = false
                }
            }
            return canHandle
        }
    }

    /**
     * Each scan request from the page opens the camera flow, and its result comes back through
     * onActivityResult.
     */
    fun observePlaygroundEvents() {
        playgroundViewModel.scanEvent().observe(this) {
            openCameraForResult()
        }
    }

    /**
     * Without camera permission, a cancelable explanation dialog comes first. The request lambda
     * ignores both of its arguments, so CameraActivity starts whenever the callback is invoked.
     * With permission already granted, the camera starts straight away with request code 1001.
     */
    private fun openCameraForResult() {
        if (!hasCameraPermission()) {
            // 显示自定义权限说明dialog
            val dialog = Dialog(this@MainActivity)
            val dialogBinding = DialogTipBinding.inflate(layoutInflater)
            dialog.setContentView(dialogBinding.root)

            // 设置Dialog标题
            dialogBinding.title.setText(2131624104)

            setCardBackground(dialogBinding.root)

            // 设置按钮文字
            dialogBinding.content.setText(2131624103)
            dialogBinding.button.setText(2131624207)

            dialogBinding.button.setOnClickListener {
                dialog.dismiss()
                // 用户确认后请求系统权限
                requestCameraPermission { _, _ ->
                    val intent = Intent(this@MainActivity, CameraActivity::class.java)
                    startActivityForResult(intent, 1001)
                }
            }

            // 设置dialog属性 - 可取消
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            // 显示dialog
            dialog.show()
        } else {
            // 已有权限，直接启动相机
            val intent = Intent(this@MainActivity, CameraActivity::class.java)
            startActivityForResult(intent, 1001)
        }
    }

    /**
     * The debug toggle is hidden here, so the panel's controls are reachable only if the toggle is
     * shown elsewhere. The panel covers log export, an offline switch, a camera scan and a server
     * switcher.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    fun setupClickListeners() {
        binding.debugToggle.visibility = View.GONE
        binding.debugToggle.setOnClickListener {
            if (binding.debugPanel.visibility == View.GONE) {
                binding.debugPanel.visibility = View.VISIBLE
            } else {
                binding.debugPanel.visibility = View.GONE
            }
        }
        binding.debugClose.setOnClickListener {
            binding.debugPanel.visibility = View.GONE
        }
        binding.exportLog.setOnClickListener {
            // 获取当前日期，格式为 yyyy-MM-dd
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            // Both bounds are today's local date in yyyy-MM-dd form, so exactly one day of logs is
            // uploaded.
            val currentDate = dateFormat.format(Date(System.currentTimeMillis()))
            
            // 导出当天的日志（开始与结束日期相同）
            LoganUploader.uploadLogsForDateRange(currentDate,  currentDate)
        }
        binding.offlineSwitch.text =
            "offline"+": "+(if (AppPreferences.isOfflineEnabled()) "on" else "off")
        binding.offlineSwitch.setOnClickListener{
            // The preference is flipped and then read back, so the label shows the stored state as
            // "offline: on" or "offline: off".
            AppPreferences.setOfflineEnabled(! AppPreferences.isOfflineEnabled())
            binding.offlineSwitch.text ="offline"+": "+( if (AppPreferences.isOfflineEnabled()) "on" else "off")
        }
        binding.scan.setOnClickListener {
            // Launched with startActivity rather than request code 1001, so this scan's result is
            // not passed to the page.
            permissionRequester?.permission(Manifest.permission.CAMERA)?.request { _, _ ->
                startActivity(Intent(this@MainActivity, CameraActivity::class.java))
            }
        }

        binding.serverEnv.setOnClickListener {
            showServerEnvDialog(it)
        }
    }

    private fun showServerEnvDialog(anchor: View) {
        val prefs = this@MainActivity.getSharedPreferences("test_env", MODE_PRIVATE)
        // Built from OfflinePackages.NAMES[0], which must hold at least one entry or indexing
        // throws.
        val defaultUrl = "http://127.0.0.1:1220/?offweb=${com.wellaria.huolala.offline.webview.utils.OfflinePackages.NAMES[0]}#/homepage"
        val current = prefs.getString("last_server_url", null) ?: defaultUrl

        val input = EditText(this@MainActivity).apply {
            hint = defaultUrl
            setText(current)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }

        AlertDialog.Builder(this@MainActivity)
            .setTitle("切换 Server 环境")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("加载") { _, _ ->
                var url = input.text.toString().trim()
                if (url.isEmpty()) {
                    return@setPositiveButton
                }
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                prefs.edit().putString("last_server_url", url).apply()
                binding.dWebview.loadUrl(url)
            }
            .show()
    }

    /**
     * POST_NOTIFICATIONS is only requested on API 33 and above, where it is a runtime permission;
     * the result is ignored.
     */
    fun requestNotificationPermission() {
        //申请通知权限
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (!PermissionRequest.isGranted(this@MainActivity,Manifest.permission.POST_NOTIFICATIONS)) {
                permissionRequester?.permission(Manifest.permission.POST_NOTIFICATIONS)?.request { _, _ ->
                }
            }
        }
    }

    fun loadHomePage() {
        // A "clarii.home.url" system property overrides the built-in URL. getProperty with a
        // default cannot return null here, so !! does not throw.
        binding.dWebview.loadUrl(System.getProperty("clarii.home.url", "https://webstatic.example/?offweb=${com.wellaria.huolala.offline.webview.utils.OfflinePackages.NAMES[0]}#/homepage")!!)
    }

    /**
     * Looks for a local copy at video/<fileNameOf(video)> under FileStorage. If it exists, its
     * file URI is opened; otherwise the original address is passed. Both cases ask WebViewActivity
     * to sync native cookies.
     */
    fun playVideo(video:  String){
        val newPath =
            FileStorage.resolvePath("video"+File.separator+ VideoNameUtils.fileNameOf(video))
        val file =  File(newPath)
        if (file.exists()) {
            WebViewActivity.start(
                this@MainActivity,
                Uri.fromFile(file).toString(),
                syncNativeCookie = true
            )
        } else {
            WebViewActivity.start(
                this@MainActivity,
                video,
                syncNativeCookie = true
            )
        }
    }

    /**
     * Must run after dialog.setContentView, because before that the view has no parents and the
     * safe calls do nothing. The background goes to the third ancestor of the inflated root.
     */
    fun setCardBackground(view: View) {
        // 给对话框根布局外第三层父容器设置背景
        val container = view.parent?.parent?.parent
        if (container is View) {
            container.setBackgroundResource(2131230807)
        }
    }

    /**
     * Checks run in order: BLUETOOTH_CONNECT on Android 12+, adapter enabled, and BLE support. The
     * method returns true, and starts the BLE MIDI service, only when all pass. A disabled adapter
     * triggers an enable request and returns false, and an exception from that step is caught and
     * also returns false.
     */
    fun isBluetoothReady(): Boolean {
        if (!PermissionRequest.isGranted(this@MainActivity,Manifest.permission.BLUETOOTH_CONNECT) &&  SystemUtils.isAndroid12OrAbove()) {

            Logger.log("bluetooth open permission denied", 7)
            ToastUtils.show(2131624091)
            return false
        }
        try {
            if (! BleUtils.isBluetoothEnabled(this)) {
                Logger.log("goto enable bluetooth", 7)
                BleUtils.enableBluetooth(this)
                return false
            }
        } catch (e: Exception) {
            Logger.log("bluetooth open fail", 7)
            e.printStackTrace()
            ToastUtils.show(2131624091)
            return false
        }
        if (! BleUtils.isBleSupported(this)) {

            Logger.log("blue tooth not supported", 7
                )
            ToastUtils.show(2131624090)
            return false
        }
        BLEMidiService.startMidiService()
        return true
    }

    /**
     * Turns each SoundStatus into the page's onSoundInstallProgress payload. The sound map always
     * carries code, and carries the descriptive fields only when sound is a Sound.
     */
    fun observeSoundInstall(){
        SoundInstallEvents.progress()
            .observe(this){ installStatus->
                val data = mutableMapOf<String, Any?>(
                    "status" to installStatus.status,
                    "progress" to installStatus.progress,
                    "errMsg" to installStatus.errMsg
                )
                val sound = mutableMapOf<String, Any?>(
                    "code" to installStatus.code,
                )
                (installStatus.sound as? Sound)?.let {
                    sound["name"] = it.name
                    sound["category"] = it.category
                    sound["author"] = it.author
                    sound["desc"] = it.desc
                    sound["icon"] = it.icon
                    sound["downurl"] = it.downurl
                    sound["musicurl"] = it.musicurl
                }
                data["sound"] = sound
                data["installStatus"] = installStatus.installStatus
                // transmitSpeed and restTime are cut to whole numbers with toInt; a fractional
                // 12.9 becomes 12.
                data["transmitSpeed"] = installStatus.transmitSpeed.toInt()
                data["restTime"] = installStatus.restTime.toInt()
                midiViewModel.updateInstallStatus(installStatus)
                Logger.log("install: ${installStatus.code}, ${installStatus.progress}", 7)
                // Status 2 is logged as failure and 1 as success, and either one ends
                // keep-screen-on.
                if (installStatus.status == 2 || installStatus.status == 1){
                    if (installStatus.status == 2) {
                        Logger.log("install fail", 7)
                    }
                    if (installStatus.status == 1) {
                        Logger.log("install success", 7)
                    }
                    FirmwareEvents.keepScreenOn().postValue(false)
                }

                callJsHandler("onSoundInstallProgress", data)

        }
    }

    /**
     * URLs requested by the page are opened natively through SystemUtils.openUrl.
     */
    fun observeOpenUrl() {
        playgroundViewModel.openUrlEvent().observe(this) { url ->
            SystemUtils.openUrl(this@MainActivity,url)
        }
    }

    /**
     * The first call, from the first onResume, only sets the flag. Each later call restarts
     * scanning when the permission is granted and tells the page appEnterPlayground. Every call
     * ends by reporting isAuthorize. On first launch the page gets only the state; returning from
     * settings triggers scan restart, appEnterPlayground and the state.
     */
    fun handleBluetoothAuthorizeState() {
        if (this.bluetoothPermissionChecked) {
            if (hasBluetoothPermission()) {
                isBluetoothReady()
                MidiDeviceClient.getInstance().stopScanBleDevice()
                midiViewModel.startScan()
            }
            binding.dWebview.post {
                binding.dWebview.callHandler(
                    "appEnterPlayground",
                    arrayOf<Any>(),
                    object :  ResultCallback<Int?> {
                        override fun onValue(value: Int?) {
                            Log.d("jsbridge", "call succeed,return value is $value")
                        }
                    })
            }
        } else {
            this.bluetoothPermissionChecked =  true
        }

        val data = mutableMapOf<String,Any?>(
            "isAuthorize" to hasBluetoothPermission()
        )
        callJsHandler("bluetoothAuthorizeState",data)
    }
    /**
     * A null value is skipped, and PayEvents.handedOn() is called before the result is posted to
     * the page's onPayFinish handler.
     */
    fun observePayFinish(){
        PayEvents.payFinish().observe(this){
            it ?: return@observe
            PayEvents.handedOn()
            binding.dWebview.post{
                binding.dWebview.callHandler("onPayFinish",
                    arrayOf<Any?>(it),object :  ResultCallback<Int?> {
                        override fun onValue(value: Int?) {}
                    })
            }
        }
    }
    /**
     * A non-null param is wrapped as the single argument and null sends no arguments; for example,
     * a map becomes arrayOf(map). The JS return value is discarded. This method does not post
     * itself, so callers off the main thread wrap it in dWebview.post.
     */
    private  fun callJsHandler(
        handlerName: String,
        param: Any? = null,
    ) {
        binding.dWebview.callHandler(
            handlerName,
            param?.let {
                arrayOf<Any?>(it)
            }?: arrayOf<Any?>(),
            object :  ResultCallback<Int?> {
                override fun onValue(value: Int?) {
                }
            })
    }

    /**
     * Posting to the WebView queue lets this be called from any thread; the page receives
     * appEnterBackground with no arguments.
     */
    fun notifyAppEnterBackground() {
        binding.dWebview.post {
            callJsHandler("appEnterBackground")
        }
    }
}
