/*
 * Runs one sound install from a JSON message to the device. handleMessage records a SoundStatus
 * under the sound code in downloads and starts the download. Progress callbacks scale the download
 * to 0–30 and post the status to InstallStatusHolder. When the download finishes, installInner
 * reads the file on the IO dispatcher and hands it to BleUtils.startInstall with a StatusDelegate.
 * Every callback looks its entry up by code and does nothing if the entry is gone.
 */
package app.sound

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import com.quabeno.clarii.bluetooth.midi.device.BleDeviceData
import com.quabeno.clarii.bluetooth.midi.util.BleUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.main.Sound
import com.quabeno.clarii.utils.FileUtils
import download.AliyunDownloadUtil
import download.DownloadListener
import download.DownloadingData
import download.DownloadingFailed
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class InstallSoundViewModel : ViewModel() {

    val downloads = ConcurrentHashMap<String, SoundStatus>()

    fun startDownload(sound: Sound) {
        Logger.log("aliDownload start sound: ${sound.code}", 3)
        var lastProgress = 0f
        AliyunDownloadUtil
            .download(sound.downurl, object : DownloadListener {
                override fun onFailed(data: DownloadingFailed) {
                    Logger.log("aliDownload error${data.errorMsg} sound: ${sound.code}", 3)
                    downloads[sound.code]?.let {
                        // On this failure path the entry gets state 2 and the error code, and is
                        // posted so observers see it.
                        it.state = 2
                        it.errMsg = "10006"
                        InstallStatusHolder.statusLiveData.postValue(it)
                    }
                }

                override fun onProgress(data: DownloadingData) {
                    downloads[sound.code]?.let {
                        // 下载阶段占总进度的 30%
                        val p = data.progress * 0.3f
                        // Posts only when p has grown by at least 3 since the last post or has
                        // reached 30. For example, progress 50 gives p 15, which is skipped if the
                        // last post was 13. Progress 100 gives 30 and always passes. The finish
                        // handling below runs only when this gate passes.
                        if (!(p - lastProgress < 3) || !(p < 30f)) {
                            lastProgress = p
                            it.progress = p
                            InstallStatusHolder.statusLiveData.postValue(it)
                            if (data.isFinished) {
                                Logger.log("aliDownload finish sound: ${sound.code}", 3)
                                it.localPath = data.localPath
                                it.updateType = if (sound.update) 2 else 1
                                installInner(sound)
                            }
                        }
                    }
                }

            }, sound)
    }

    fun installInner(sound: Sound) {
        CoroutineScope(Dispatchers.IO).launch {
            downloads[sound.code]?.let {
                val data = FileUtils.readBytes(it.localPath)

                // Stage 2 is the install stage that StatusDelegate throttles. If the file cannot
                // be read, no install is started.
                it.stage = 2
                if (data != null) {
                    downloads[sound.code]?.data = data
                    val gatt =
                        (MidiDeviceClient.instance.currentData as? BleDeviceData)?.gatt
                    BleUtils.startInstall(StatusDelegate(it, this@InstallSoundViewModel, sound), gatt)
                }
            }
        }
    }


    fun handleWebMessage(msg: JSONObject) = handleMessage(msg)

    fun handleMessage(msg: JSONObject) {
        // This is posted before parsing, so messages that are later rejected still post it.
        InstallStartHolder.installStarted
            .postValue(true)
        val sound = Sound.fromJson(msg) ?: return
        if (sound.code.isEmpty()) return
        val key = sound.code
        val status = SoundStatus().also {
            it.soundCode = sound.code
            it.updateType = if (sound.update) 2 else 1
            it.extra = sound
        }
        // A repeated code replaces the earlier entry, and the earlier download's callbacks then
        // update the new one.
        downloads[key] = status
        startDownload(sound)
    }
}

typealias SoundInstallViewModel = InstallSoundViewModel
