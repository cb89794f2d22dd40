/*
 * Reports write completion as a final progress update, followed by a message.
 */
package com.quabeno.clarii.utils

/** 写入完成信息广播：通知 100% 进度与剩余时间 00:00:00，并显示"文件数据已同步到磁盘"。 */
class WriteCompleteNotifier(
    private val utils: UsbStorageUtils,
    private val duration: Long,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        // Only the duration varies here, going through formatDuration, while speed is formatted
        // from 0 and the remaining time is fixed.
        utils.callback.onProgressUpdate(
            100,
            utils.formatSpeed(0),
            utils.formatDuration(duration),
            "00:00:00",
            data,
        )
        utils.callback.onMessage("文件数据已同步到磁盘")
    }
}
