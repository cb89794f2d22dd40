/*
 * Reports a missing asset with device data, logs it, and then ends the copy by clearing copying.
 */
package com.quabeno.clarii.utils

import android.util.Log

/** 资源文件未找到处理：携带设备上下文上报 ASSET_NOT_FOUND，输出日志，设置 copying=false。 */
class AssetNotFoundHandler(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.ASSET_NOT_FOUND, data)
        Log.e("UsbDeviceManager", "copyFileToMassStorageDevice: 请检查assert目录是否存在文件")
        // Cleared last, so the callback still sees the earlier value of copying.
        utils.copying = false
    }
}
