/*
 * Sets up the Logan logging library and uploads its stored logs one day at a time. initLogan must
 * run before any upload: it puts the cache under internal files and the log files in a logan_v1
 * folder in app-specific external storage. uploadLogsForDateRange walks each calendar day from the
 * begin date to the end date, inclusive, and flushes and then sends that day's file.
 * onUploadResult only logs each upload's HTTP status and body.
 */
package com.quabeno.clarii.utils

import android.annotation.SuppressLint
import android.util.Log
import com.dianping.logan.Logan
import com.dianping.logan.LoganConfig
import com.quabeno.clarii.ClariiApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

object LoganUploader {
    fun onUploadResult(code: Int, body: ByteArray?) {
        // A null body is logged as an empty string.
        val result = body?.toString(Charsets.UTF_8) ?: ""
        Log.d("Logan", "upload result, httpCode: $code, details: $result")
    }
    fun initLogan() {
        val config = LoganConfig.Builder()
            .setCachePath(ClariiApplication.context.filesDir.absolutePath)
            .setPath(ClariiApplication.context.getExternalFilesDir(null)?.absolutePath + File.separator + "logan_v1")
            .setEncryptKey16("".toByteArray(Charsets.UTF_8))
            .setEncryptIV16("".toByteArray(Charsets.UTF_8))
            .build()
        Logan.init(config)

    }

    @SuppressLint("SimpleDateFormat")
    fun uploadLogsForDateRange(beginData: String, endDate: String) {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        try {
            val beginDate = sdf.parse(beginData) ?: return
            val endDateParsed = sdf.parse(endDate) ?: return

            var currentDate = beginDate
            while (currentDate <= endDateParsed) {
                // The flush comes before each send, so entries still buffered are written to the
                // file before it is uploaded.
                Logan.f()
                // The upload URL can be overridden with the clarii.log.url system property. The
                // day is formatted back with the same pattern.
                Logan.s(
                    System.getProperty("clarii.log.url", "https://logs.example/logan/upload.json")!!,
                    sdf.format(currentDate),
                    "",
                    UserManager.userCode,
                    PhoneUtils.deviceId,
                    "135",
                    "2.2.15"
                 ) { code, body ->
                    onUploadResult(code, body)
                 }
                calendar.time = currentDate
                calendar.add(Calendar.DAY_OF_MONTH, 1)  // 递增到下一天
                currentDate = calendar.time
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
