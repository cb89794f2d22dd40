package com.quabeno.clarii.utils

/** 空设备上报：上报 EMPTY_DEVICE 错误。 */
class EmptyDeviceReporter(private val utils: UsbStorageUtils) {
    fun execute() {
        // reportError carries only the code, with no device data, unlike reportFailure.
        utils.callback.reportError(UsbStorageUtils.UsbErrorCode.EMPTY_DEVICE)
    }
}
