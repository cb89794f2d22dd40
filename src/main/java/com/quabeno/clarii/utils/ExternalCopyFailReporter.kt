/*
 * Reports an external-file copy failure as COPY_FAIL with device data, and leaves the copying flag
 * as it is.
 */
package com.quabeno.clarii.utils

/** 外部文件复制失败回报：携带 USB 设备上下文上报 COPY_FAIL。 */
class ExternalCopyFailReporter(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.COPY_FAIL, data)
    }
}
