/*
 * Reports a write failure as COPY_FAIL with device data, and leaves the copying flag unchanged.
 */
package com.quabeno.clarii.utils

/** 写入失败回报：上报 COPY_FAIL。 */
class WriteFailReporter(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.COPY_FAIL, data)
    }
}
