/*
 * Reports an unclassified copy error with device data, then marks the copy as finished by setting
 * copying to false.
 */
package com.quabeno.clarii.utils

/** 未知复制错误处理：携带设备上下文上报 UNKNOWN_COPY_ERROR，设置 copying=false。 */
class UnknownCopyErrorHandler(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.UNKNOWN_COPY_ERROR, data)
        utils.copying = false
    }
}
