/*
 * Sends the connection-conflict code alone, with no device data and no change to copying.
 */
package com.quabeno.clarii.utils

/** 连接冲突上报：上报 CONNECTION_CONFLICT 错误。 */
class ConnectionConflictReporter(private val utils: UsbStorageUtils) {
    fun execute() {
        utils.callback.onErrorCode(UsbStorageUtils.UsbErrorCode.CONNECTION_CONFLICT)
    }
}
