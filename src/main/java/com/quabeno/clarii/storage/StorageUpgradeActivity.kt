/*
 * Downloads an upgrade file from a URL passed in the intent, asks the connected MIDI instrument
 * through a system-exclusive command to enter upgrade mode, then copies the file onto the
 * instrument once it appears as a USB mass storage device. upgradeStep holds the current stage,
 * and setUpgradeStep both records it and redraws the screen; entering UpgradeTransfer also starts
 * the copy. The download listener, the UsbStorageUtils callbacks and the main button all meet at
 * two shared fields, transferFile and currentDevice, so whichever of "download finished" and
 * "device granted" happens second starts the transfer. USB handling is set up only when the phone
 * supports USB host mode; otherwise a dialog is shown instead.
 */
package com.quabeno.clarii.storage

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.R
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiActionListener
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.NetStatusUtil
import com.quabeno.clarii.utils.SystemExclusiveData
import com.quabeno.clarii.utils.ToastUtils
import com.quabeno.clarii.utils.UsbHostChecker
import com.quabeno.clarii.utils.UsbStorageUtils
import com.quabeno.clarii.utils.UsbStorageUtils.UsbErrorCode
import com.quabeno.clarii.utils.UsbStorageUtils.UsbMassStorageData
import databinding.ActivityStorageUpgradeBinding
import databinding.DialogProtocolBinding
import download.AliyunDownloadUtil
import download.DownloadListener
import download.DownloadingData
import download.DownloadingFailed
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.Serializable
import java.util.concurrent.TimeUnit

class StorageUpgradeActivity : ComponentActivity(), UsbStorageUtils.UsbStorageCallback {

    /**
     * Answers to the command sent by sendDfuModeCommand arrive here. Only packets whose header hex
     * is "0235" are considered. A decoded payload of "0101" sets dfuModeOpened to true, any other
     * non-empty payload sets it to false, and an empty payload leaves it unchanged. The listener
     * is registered in onCreate and removed in onDestroy.
     */
    private val midiListener = object : OnMidiActionListener {
        override fun onMidiSystemExclusive(address: String?, value: ByteArray?) {
            super.onMidiSystemExclusive(address, value)
            val data = SystemExclusiveData(value)
            if (data.headerHex == "0235") {
                val cmdHex = HexUtils.bytesToHex(data.decode())
                Log.d(TAG, String.format("type:%s,cmd:%s", data.headerHex, cmdHex))
                if (cmdHex.isNotEmpty()) {
                    dfuModeOpened = cmdHex == "0101"
                    Log.d(TAG, String.format("openClariiDfuModeRsp:%b", dfuModeOpened))
                }
            }
        }
    }

    /**
     * Pending one-shot wait started by startStatusPolling; cancelled by disposeTimer before a new
     * wait starts and in onDestroy.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Mass storage device that the copy targets. It is set in onPermissionGranted and cleared in
     * onDeviceDetached when the same device is unplugged. While it is non-null, requestDfuMode
     * sends nothing.
     */
    private var currentDevice: UsbMassStorageData? = null

    private lateinit var usbStorageUtils: UsbStorageUtils

    /**
     * Pins fontScale to 1.0 so the layout ignores the system font size setting. For example, with
     * a system scale of 1.3 the configuration is copied, set to 1.0 and written back into the
     * shared Resources on that call.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config: Configuration = res.configuration
        if (config.fontScale != 1.0f) {
            val newConfig = Configuration(config)
            newConfig.fontScale = 1.0f
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
        return res
    }

    /**
     * Reset to false before each upgrade-mode request and set again by midiListener when the reply
     * arrives.
     */
    private var dfuModeOpened = false
    private lateinit var binding: ActivityStorageUpgradeBinding
    /**
     * Non-null only once a download has finished; its localPath is the source file for the USB
     * copy, and the button handler uses it to choose between downloading and transferring.
     */
    private var transferFile: DownloadingData? = null
    /**
     * Read from the intent extra; supplies the download URL and the version lines, which show "-"
     * when it or a field is null.
     */
    private var storageStatus: StorageStatusData? = null
    private var upgradeStep: UpgradeStep = UpgradeStep.UpgradeIde

    /**
     * Stages of the upgrade; setUpgradeStep maps each one to the screen state. Within
     * setUpgradeStep, only UpgradeTransferFailed and UpgradeDone enable the main button; a failed
     * download enables it separately in startUpgrade.
     */
    enum class UpgradeStep {
        UpgradeIde,
        UpgradeDown,
        UpgradeWaitConnect,
        UpgradeWaitTransfer,
        UpgradeTransfer,
        UpgradeTransferFailed,
        UpgradeDone
    }

    /**
     * Moves to UpgradeTransferFailed, which enables a retry button. The error code is shown both
     * in a toast and in the error line. Pressing retry with a file and a device present re-enters
     * UpgradeTransfer.
     */
    override fun onCopyError(
        errorCode: UsbErrorCode,
        usbMassStorageData: UsbMassStorageData?
    ) {
        Log.d(TAG, "onDeviceCopyError ${errorCode.message}")
        setUpgradeStep(UpgradeStep.UpgradeTransferFailed)
        val failedMsg = getString(R.string.mii_transfer_failed_content_tx, errorCode.code.toString())
        ToastUtils.showToast(failedMsg)
        binding.tvErrorTips.text = failedMsg
    }

    override fun onFileCopied(message: String, usbMassStorageData: UsbMassStorageData) {
        Log.d(TAG, "onDeviceCopySuccess $message")
    }

    override fun onPermissionDenied(device: UsbDevice?) {
        Log.d(TAG, "onDevicePermissionDenied ${device?.deviceName}")
    }

    /**
     * Maps the granted UsbDevice to its mass storage entry, reloading the device list once if it
     * is not found. It stops if the device matches currentDevice or a copy is running. Otherwise
     * it stores the device and either shows the download screen, when no file is ready yet, or
     * starts the transfer.
     */
    override fun onPermissionGranted(device: UsbDevice?) {
        Log.d(TAG, "onDevicePermissionGranted ${device?.deviceName}")
        var dvc = usbStorageUtils.findUsbMassStorageDevice(device)
        if (dvc == null) {
            Log.w(TAG, "onDevicePermissionGranted 尝试刷新下所有设备")
            usbStorageUtils.loadUsbDevices()
            dvc = usbStorageUtils.findUsbMassStorageDevice(device)
            if (dvc == null) {
                Log.w(TAG, "onDevicePermissionGranted 当前设备未在设备列表中出现,流程终止")
                return
            }
        }
        // Devices are treated as the same when deviceId, productId and vendorId all match
        // currentDevice, so a repeated grant for the same device does not restart the flow.
        if (currentDevice != null && device?.deviceId == currentDevice?.device?.usbDevice?.deviceId && device?.productId == currentDevice?.device?.usbDevice?.productId && device?.vendorId == currentDevice?.device?.usbDevice?.vendorId) {
            Log.d(TAG, "onDevicePermissionGranted 同设备，直接返回")
            return
        }
        // A new device is not adopted while a copy is running, so the running transfer keeps its
        // target.
        if (upgradeStep == UpgradeStep.UpgradeTransfer) {
            Log.d(TAG, "onDevicePermissionGranted 同设备，直接返回")
            return
        }
        currentDevice = dvc
        // UpgradeDown only changes the screen; the download started by startUpgrade keeps running,
        // and when it finishes it sees currentDevice set and moves to UpgradeTransfer.
        if (transferFile == null) {
            //download
            setUpgradeStep(UpgradeStep.UpgradeDown)
        } else {
            //开始拷贝
            setUpgradeStep(UpgradeStep.UpgradeTransfer)
        }
    }

    /**
     * A newly plugged device triggers a reload followed by a permission request; the answer comes
     * back through onPermissionGranted or onPermissionDenied.
     */
    override fun onDeviceAttached(device: UsbDevice?) {
        Log.d(TAG, "onDeviceAttached ${device?.deviceName}")
        if (device != null) {
            usbStorageUtils.loadUsbDevices()
            usbStorageUtils.requestUsbPermission(device)
        } else {
            Log.d(TAG, "onDeviceAttached 设备错误或者为空")
        }
    }

    /**
     * Clears currentDevice only when the unplugged device matches it by deviceId, productId and
     * vendorId. The step is not changed here, so the next attach runs the permission flow again.
     */
    override fun onDeviceDetached(device: UsbDevice?) {
        Log.d(TAG, "onDeviceDetached ${device?.deviceName}")
        //从设备拔出，判别是否为自己正在用的设备，是的话自己的设备清空
        currentDevice?.let {
            device?.let {
                if (device.deviceId == currentDevice?.device?.usbDevice?.deviceId && device.productId == currentDevice?.device?.usbDevice?.productId && device.vendorId == currentDevice?.device?.usbDevice?.vendorId) {
                    //当前设备被拔出，清空
                    Log.d(TAG, "clear ${device.deviceName}")
                    currentDevice = null
                }
            }
        }
    }

    /**
     * Only the first listed device is considered. It is skipped if it matches currentDevice, and
     * no permission is requested while a copy is running. The `!!` at the request cannot fail,
     * because the first check already returned when that usbDevice was null.
     */
    override fun onDevicesLoaded(devices: List<UsbMassStorageData>) {
        if (devices.isEmpty() || devices[0].device?.usbDevice == null) {
            Log.d(TAG, "onDeviceListUpdated 设备错误或者为空")
            return
        }
        //check and request permission
        val dvc = devices[0]
        Log.d(TAG, "onDeviceListUpdated 默认对第一个设备【" + dvc.deviceName + "】发起权限申请")
        val usbDevice = dvc.device?.usbDevice
        //检查直接返回
        if (currentDevice != null && usbDevice?.deviceId == currentDevice?.device?.usbDevice?.deviceId && usbDevice?.productId == currentDevice?.device?.usbDevice?.productId && usbDevice?.vendorId == currentDevice?.device?.usbDevice?.vendorId) {
            Log.d(TAG, "onDevicePermissionGranted 同设备，直接返回")
            return
        }
        if (upgradeStep == UpgradeStep.UpgradeTransfer) {
            Log.d(TAG, "onDevicePermissionGranted 同设备，直接返回")
        } else {
            val dev = devices[0].device?.usbDevice
            //USB设备
            usbStorageUtils.requestUsbPermission(dev!!)
        }
    }

    /**
     * A progress value of 100 switches to UpgradeDone and returns, so the final text comes from
     * that step. Otherwise the four-line text is rebuilt; for example, progress 42 with remaining
     * "05:10" shows both versions, 42 and 05:10.
     */
    override fun onProgressUpdate(
        progress: Int,
        speed: String,
        costTime: String,
        remainingTime: String,
        usbMassStorageData: UsbMassStorageData
    ) {
        Log.d(
            TAG, "onDeviceProgressUpdate progress:" + progress + ",speed:" + speed
                    + ",costTime:" + costTime + ",remainingTime:" + remainingTime
        )
        if (progress == 100) {
            setUpgradeStep(UpgradeStep.UpgradeDone)
            return
        }
        binding.tvUpgradeContent.text =
            getString(R.string.mii_current_version_tx, storageStatus?.deviceVersion ?: "-") + '\n' +
                    getString(R.string.mii_target_version_tx, storageStatus?.releaseVersion ?: "-") + '\n' +
                    getString(R.string.mii_transmit_progress_tx, progress) + '\n' +
                    getString(R.string.mii_transmit_left_time_tx, remainingTime)
    }

    /**
     * Reports the error code in a toast and the error line but leaves upgradeStep and the button
     * unchanged.
     */
    override fun onErrorCode(errorCode: UsbErrorCode) {
        Log.d(TAG, "onDeviceConnectionError ${errorCode.message}")
        val failedMsg = getString(R.string.mii_transfer_failed_content_tx, errorCode.code.toString())
        ToastUtils.showToast(failedMsg)
        binding.tvErrorTips.text = failedMsg
    }

    override fun onMessage(message: String) {
        Log.d(TAG, "onDevicePermissionError $message")
    }

    /**
     * The button's action depends on the state. In UpgradeDone it closes the page. With no
     * downloaded file it restarts the download from storageStatus. With a file but no device it
     * asks the instrument for upgrade mode and waits. With both it starts the transfer.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MidiDeviceClient.getInstance().addOnMidiActionListener(midiListener)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_storage_upgrade)
        binding.ivBack.setOnClickListener { finish() }
        binding.btnUpgrade.setOnClickListener {
            if (upgradeStep == UpgradeStep.UpgradeDone) {
                finish()
                return@setOnClickListener
            }
            if (transferFile == null) {
                val url = storageStatus?.downloadUrl ?: ""
                if (url.isEmpty()) {
                    //no intent
                    binding.tvErrorTips.text =
                        "Error: " + UsbErrorCode.PAGE_INTENT_EMPTY.code
                    return@setOnClickListener
                }
                setUpgradeStep(UpgradeStep.UpgradeIde)
                startUpgrade(url)
            } else {
                // Without a USB device the instrument has to be switched into upgrade mode over
                // MIDI before it will appear as storage.
                if (currentDevice == null) {
                    //唤醒设备
                    requestDfuMode()
                    setUpgradeStep(UpgradeStep.UpgradeWaitConnect)
                } else {
                    setUpgradeStep(UpgradeStep.UpgradeTransfer)
                }
            }
        }

        //check usb device support
        if (UsbHostChecker.hasUsbHostSupport(this)) {
            // do usb host logic
            startUpgradeFromIntent()
        } else {
            // Without USB host support no UsbStorageUtils is created and no download starts; the
            // dialog only offers a way to leave.
            showUpgradeDialog()
        }

    }

    /**
     * Reuses the protocol dialog layout. The right button and divider line are hidden, and the top
     * button dismisses the dialog and finishes the activity. Cancelling by back or by an outside
     * touch only dismisses it, leaving the page open.
     */
    private fun showUpgradeDialog() {
        val dialog = Dialog(this)

        // 使用 ViewBinding 代替 findViewById
        val dialogBinding = DialogProtocolBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)

        // set dialog content
        dialogBinding.tvContent.setText(R.string.upgrade_dialog_content_tx)
        // The view three parents above the inflated root gets the rounded background; the `as?`
        // cast means a missing or non-View ancestor simply skips this.
        val parent = (dialogBinding.root.parent?.parent?.parent as? View)
        parent?.setBackgroundResource(R.drawable.middle_rounded_corners_white_36px)

        dialogBinding.btnLeft.text = getString(R.string.upgrade_dialog_left_bt_tx)
        dialogBinding.btnRight.setText(R.string.upgrade_dialog_right_bt_tx)
        dialogBinding.btnRight.visibility = View.GONE
        dialogBinding.btnRight.setOnClickListener {
            dialog.dismiss()
        }
        dialogBinding.viewLine.visibility = View.GONE
        dialogBinding.btnTop.setText(R.string.upgrade_dialog_top_bt_tx)
        dialogBinding.btnTop.setOnClickListener {
            dialog.dismiss()
            finish()
        }

        // config dialog
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // 显示对话框
        dialog.show()

    }

    /**
     * Releases the downloader, the reply timer and the MIDI listener. usbStorageUtils is destroyed
     * only if startUpgradeFromIntent created it, and the keep-screen-on flag is cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        AliyunDownloadUtil.release()
        disposeTimer()
        MidiDeviceClient.getInstance().removeMidiActionListener(midiListener)
        // only created when the device supports usb host
        if (::usbStorageUtils.isInitialized) {
            usbStorageUtils.destroyUsbStorageManager()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * 读取页面传入的存储升级信息，开始下载固件，并请求设备进入升级模式
     */
    private fun startUpgradeFromIntent() {
        // The USB manager has to be initialised before any device callbacks can arrive, so it is
        // created first here.
        usbStorageUtils = UsbStorageUtils(this, this)
        usbStorageUtils.initUsbStorageManager()
        if (intent.hasExtra(EXTRA_STORAGE_INFO)) {
            // The extra must be a StorageStatusData stored under the key returned by getExtraKey,
            // because the cast is unchecked.
            val data = intent.getSerializableExtra(EXTRA_STORAGE_INFO)
            storageStatus = data as StorageStatusData
        }
        Log.d(TAG, "storageStatusData:" + Gson().toJson(storageStatus))
        val downloadUrl = storageStatus?.downloadUrl ?: ""
        // With no URL, the screen keeps its error and neither the keep-screen-on flag nor the
        // upgrade-mode request is applied.
        if (downloadUrl.isEmpty()) {
            //no intent
            binding.tvErrorTips.text = "Error: " + UsbErrorCode.PAGE_INTENT_EMPTY.code
            return
        }
        setUpgradeStep(UpgradeStep.UpgradeIde)
        startUpgrade(downloadUrl)
        // Keeps the screen on during the download and transfer; onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //请求设备进入升级模式
        requestDfuMode()
    }

    /**
     * Starts a single five-second wait on the io scheduler and observes the result on the main
     * thread, cancelling any earlier wait first. When it fires, it only logs if the reply has
     * already set dfuModeOpened.
     */
    private fun startStatusPolling() {
        disposeTimer()
        timerDisposable =
            Observable.timer(5, TimeUnit.SECONDS) //Wait for the response
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (dfuModeOpened) {
                        Log.d(TAG, "openClariiDfuModeRsp:" + dfuModeOpened)
                    }
                }
    }

    /**
     * Cancels a pending wait; the field is cleared in the same step.
     */
    private fun disposeTimer() {
        timerDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                timerDisposable = null
            }
        }
    }

    /**
     * MIDI 让设备进入升级模式的请求指令(0135)
     * response:{"type":"0235","cmd":"0101"}  // cmd=0101 表示已开启升级模式
     */
    private fun sendDfuModeCommand() {
        // Nothing is sent, and no wait starts, when there is no current MIDI device address. The
        // packet combines the device's type name, the request code "0135" and payload "01".
        val currentData = MidiDeviceClient.getInstance().currentData
        val address = currentData?.address ?: ""
        if (address.isEmpty()) {
            return
        }
        val midiDevice = MidiDeviceClient.getInstance().getDeviceByAddress(address)
        val deviceTypeName = midiDevice?.type ?: ""
        val cmdInfo = SystemExclusiveData.buildPacket(deviceTypeName, "0135", "01")
        val sent = MidiDeviceClient.getInstance().sendMidiMsg(
            MidiDeviceClient.getInstance().currentData, cmdInfo
        )
        Log.d(TAG, String.format("send cmd(0135):%b", sent))
        //waite the midi response
        startStatusPolling()
    }

    /**
     * Asks for upgrade mode only while no USB storage device is known. The flag is reset first so
     * an earlier reply cannot count for this request.
     */
    private fun requestDfuMode() {
        if (currentDevice == null) {
            dfuModeOpened = false
            sendDfuModeCommand()
        }
    }

    /**
     * 切换升级步骤并刷新对应的 ui
     */
    private fun setUpgradeStep(status: UpgradeStep) {
        Log.d(TAG, "status:$status")
        upgradeStep = status
        when (status) {
            UpgradeStep.UpgradeIde, UpgradeStep.UpgradeDown -> {
                binding.tvUpgradeContent.text = getString(R.string.mii_upgrade_title_tx)
                binding.btnUpgrade.isEnabled = false
                binding.tvErrorTips.text = ""
            }

            UpgradeStep.UpgradeWaitConnect -> {
                binding.tvUpgradeContent.text = getString(R.string.mii_wait_connect_tx)
                binding.btnUpgrade.isEnabled = false
                //should connect the power wire
                binding.ivUpgradeStatus.setImageResource(R.drawable.ic_upgrade_power)
                binding.tvErrorTips.text = ""
            }

            UpgradeStep.UpgradeWaitTransfer -> {
                binding.btnUpgrade.isEnabled = false
                binding.tvUpgradeContent.text =
                    getString(R.string.mii_connected_desc_tx) + '\n' +
                            getString(
                                R.string.mii_current_version_tx,
                                storageStatus?.deviceVersion ?: "-"
                            ) + '\n' +
                            getString(
                                R.string.mii_target_version_tx,
                                storageStatus?.releaseVersion ?: "-"
                            )
                binding.tvErrorTips.text = ""
            }

            // The copy starts only when a device is present. If transferFile were null, the source
            // path would be an empty string.
            UpgradeStep.UpgradeTransfer -> {
                //自动触发传输
                val dvc = currentDevice
                if (dvc != null) {
                    val filePath = transferFile?.localPath ?: ""
                    val uri = Uri.fromFile(File(filePath))
                    usbStorageUtils.copyFileToMassStorageDevice(dvc, sourceUri = uri)
                }
                binding.btnUpgrade.isEnabled = false
                binding.btnUpgrade.text = getString(R.string.mii_transfer_btn_tx)
                binding.tvUpgradeContent.text =
                    getString(R.string.mii_current_version_tx, storageStatus?.deviceVersion ?: "-") + '\n' +
                            getString(R.string.mii_target_version_tx, storageStatus?.releaseVersion ?: "-") + '\n' +
                            getString(R.string.mii_transmit_progress_tx, 0) + '\n' +
                            getString(R.string.mii_transmit_left_time_tx, "30:00")
                binding.tvErrorTips.text = ""
            }

            UpgradeStep.UpgradeTransferFailed -> {
                binding.btnUpgrade.isEnabled = true
                binding.btnUpgrade.text = getString(R.string.mii_retransfer_content_btn_tx)
                binding.tvUpgradeContent.text =
                    getString(R.string.mii_current_version_tx, storageStatus?.deviceVersion ?: "-") + '\n' +
                            getString(R.string.mii_target_version_tx, storageStatus?.releaseVersion ?: "-") + '\n' +
                            getString(R.string.mii_transmit_progress_tx, 0) + '\n' +
                            getString(R.string.mii_transmit_left_time_tx, "30:00")
            }

            UpgradeStep.UpgradeDone -> {
                binding.btnUpgrade.isEnabled = true
                binding.btnUpgrade.text = getString(R.string.mii_done_btn_tx)
                binding.ivUpgradeStatus.setImageResource(R.drawable.ic_upgrade_done)
                binding.tvUpgradeContent.text =
                    getString(
                        R.string.mii_current_version_tx,
                        storageStatus?.deviceVersion ?: "-"
                    ) + '\n' +
                            getString(
                                R.string.mii_target_version_tx,
                                storageStatus?.releaseVersion ?: "-"
                            ) + '\n' +
                            getString(R.string.mii_transmit_complete_tx, "30:00")
            }
        }
    }

    /**
     * lastProgress is a local captured by this call's listener, so each call starts counting from
     * 0. Updates are applied only when progress rises by at least 1; for example, 3, 3, 4 redraws
     * at 3 and 4. On finish the file is stored and the step depends on whether a device is
     * connected. targetPath is passed on to the downloader.
     */
    fun startUpgrade(url: String, targetPath: String = "Storage") {
        //开始下载
        var lastProgress = 0
        AliyunDownloadUtil.download(url, object : DownloadListener {
            override fun onProgress(data: DownloadingData) {
                // only refresh when the progress advanced by at least 1
                if (data.progress - lastProgress < 1) return
                lastProgress = data.progress
                //UI change to downloading
                binding.btnUpgrade.text =
                    getString(R.string.mii_downloading_content_tx, data.progress)
                if (data.isFinished) {
                    transferFile = data
                    //if usb disconnect,should reconnect
                    if (currentDevice == null) {
                        setUpgradeStep(UpgradeStep.UpgradeWaitConnect)
                    } else {
                        setUpgradeStep(UpgradeStep.UpgradeTransfer)
                    }
                }
            }

            // The toast shows the downloader's message when a network is available, and a "no
            // network" text otherwise. Re-enabling the button lets the user retry, and the handler
            // restarts the download because transferFile is still null.
            override fun onFailed(data: DownloadingFailed) {
                if (NetStatusUtil.isNetworkAvailable(ClariiApplication.context)) {
                    ToastUtils.showMessage(data.errorMsg)
                } else {
                    ToastUtils.showMessageRes(R.string.tv_network_no_open_tips)
                }
                binding.btnUpgrade.text =
                    getString(R.string.mii_downloading_failed_retry_btn_tx)
                binding.btnUpgrade.isEnabled = true
            }
        }, targetPath)
    }

    /**
     * Serializable so that it can be passed as an intent extra. deviceVersion and releaseVersion
     * fill the version lines, and downloadUrl is the file source.
     */
    data class StorageStatusData(
        val downloadUrl: String?,
        val releaseVersion: String?,
        val osVersion: String?,
        val bluetoothVersion: String?,
        val deviceVersion: String?
    ) : Serializable

    /**
     * getExtraKey gives callers the extra key to use when they build the intent for this activity.
     */
    companion object {
        private const val TAG = "UsbDeviceManager"
        private const val EXTRA_STORAGE_INFO = "STORAGE_UPGRADE_INFO"
        fun getExtraKey(): String {
            return EXTRA_STORAGE_INFO
        }
    }
}
