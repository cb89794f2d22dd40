/*
 * Receives install status from BleUtils and throttles updates in the install stage. Once state
 * leaves 0 it clears the device's updating flag. It then copies state and progress into the view
 * model's entry and posts to InstallStatusHolder.
 */
package app.sound

import com.quabeno.clarii.bluetooth.midi.util.BleUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.main.Sound

class StatusDelegate(
    override val status: SoundStatus,
    private val viewModel: InstallSoundViewModel,
    private val sound: Sound,
) : BleUtils.InstallDelegate {


    private var lastProgress = 0f
    override fun updateStatus(status: SoundStatus) {
        if (status.state == 0) {
            // 安装阶段进度变化不足 0.1 时不刷新
            if (status.progress - lastProgress < 0.1 && status.stage == 2) {
                return
            }
            lastProgress = status.progress
        } else {
            MidiDeviceClient.instance.setUpdating(false)
        }
        viewModel.downloads[sound.code]?.state = status.state
        viewModel.downloads[sound.code]?.progress = status.progress
        InstallStatusHolder.statusLiveData.postValue(status)
    }
}
