package com.quabeno.clarii.utils

import android.annotation.SuppressLint
import android.util.Log
import com.quabeno.clarii.ClariiApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

object LoganUploader {
    fun onUploadResult(code: Int, body: ByteArray?) {
        val result = body?.toString(Charsets.UTF_8) ?: ""
        Log.d("Logan", "upload result, httpCode: $code, details: $result")
    }
    fun initLogan() {
        val builder = e6.b_2.b_3().b(ClariiApplication.context.filesDir.absolutePath)
        val withPath = builder.e(ClariiApplication.context.getExternalFilesDir(null)?.absolutePath + File.separator + "logan_v1")
        val withKey = withPath.d("".toByteArray(Charsets.UTF_8))
        val withIv = withKey.c("".toByteArray(Charsets.UTF_8))
        val config = withIv.a()
        e6.a_2.b(config)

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
                e6.a_2.a()
                e6.a_2.d(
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
