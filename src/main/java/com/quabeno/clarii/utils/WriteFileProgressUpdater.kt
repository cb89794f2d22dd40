package com.quabeno.clarii.utils

/** 写入文件进度更新：上报进度百分比、速度、耗时与剩余时间。 */
class WriteFileProgressUpdater(
    private val utils: UsbStorageUtils,
    private val percent: Int,
    private val bytesPerSecond: Double,
    private val elapsed: String,
    private val remaining: String,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        // bytesPerSecond is truncated to Long before formatting, so 1536.9 is formatted as 1536.
        utils.callback.onProgressUpdate(
            percent,
            utils.formatSpeed(bytesPerSecond.toLong()),
            elapsed,
            remaining,
            data,
        )
    }
}
