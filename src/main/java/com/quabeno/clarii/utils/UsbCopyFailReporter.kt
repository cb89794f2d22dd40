/*
 * Reports a failed copy onto the USB device as COPY_FAIL, the same code that
 * ExternalCopyFailReporter sends.
 */
package com.quabeno.clarii.utils

/** 复制文件到 USB 设备失败回报：携带设备上下文上报 COPY_FAIL。 */
class UsbCopyFailReporter(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.COPY_FAIL, data)
    }
}
