/*
 * Exercises app-wide services in the Robolectric application: preferences and the device id, the
 * log writer and its upload, the user manager's login, reload and logout, and the device table.
 * The log test writes a line and flushes it to the day's file. It then points the upload address
 * at a local HTTP server through the clarii.log.url system property and checks the request that
 * arrives. Database work in the coroutine tests runs on Dispatchers.IO.
 */
package com.quabeno.clarii.core

import com.dianping.logan.Logan
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.database.ClariiDatabase
import com.quabeno.clarii.database.entity.Device
import com.quabeno.clarii.database.entity.User
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.DateUtils
import com.quabeno.clarii.utils.LoganUploader
import com.quabeno.clarii.utils.PhoneUtils
import com.quabeno.clarii.utils.UserManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreServicesTest {
    @Test
    fun settingsAreStoredAndReadBack() {
        AppPreferences.lastConnectAddress = "AA:BB"
        AppPreferences.setAgreedProtocol(true)
        assertEquals("AA:BB", AppPreferences.lastConnectAddress)
        assertTrue(AppPreferences.hasAgreedProtocol())
        // offline use is on until switched off; without a package the default version is reported
        assertEquals("2.6.95", AppPreferences.offlineVersion)
        AppPreferences.setOfflineEnabled(false)
        assertFalse(AppPreferences.isOfflineEnabled())
        // With offline use switched off, no version is reported.
        assertEquals("", AppPreferences.offlineVersion)
        // the device id is generated once and kept
        assertEquals(32, PhoneUtils.deviceId.length)
        assertEquals(PhoneUtils.deviceId, PhoneUtils.deviceId)
    }

    @Test
    fun logLineLandsInTheDaysFileAndIsUploaded() {
        Logger.log("hello log", 3)
        // Flushes buffered log lines to the file before it is read.
        Logan.f()
        // The day's file is named by the millisecond value of today's start, got by formatting now
        // as a date and parsing it back.
        val day = DateUtils.parseToMillis(DateUtils.formatNow("yyyy-MM-dd"), "yyyy-MM-dd")
        val file = File(ClariiApplication.context.getExternalFilesDir(null), "logan_v1/$day")
        assertTrue(file.readText().contains("[3] hello log"))

        val received = ArrayBlockingQueue<String>(1)
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logan/upload.json") { ex ->
            received.add(ex.requestHeaders.getFirst("fileDate") + ":" + String(ex.requestBody.readBytes()))
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        try {
            // Cleared in finally, so later tests use the default upload address again.
            System.setProperty("clarii.log.url", "http://127.0.0.1:${server.address.port}/logan/upload.json")
            val today = DateUtils.formatNow("yyyy-MM-dd")
            LoganUploader.uploadLogsForDateRange(today, today)
            // Waits up to 10 s for the upload; the !! fails the test on timeout.
            val body = received.poll(10, TimeUnit.SECONDS)!!
            assertTrue(body.startsWith("$today:") && body.contains("hello log"))
        } finally {
            System.clearProperty("clarii.log.url")
            server.stop(0)
        }
    }

    @Test
    fun userSurvivesReloadUntilLogout() = runBlocking {
        val user = User().apply { usercode = "u1"; accessToken = "a"; refreshtoken = "r"; nickname = "n" }
        UserManager.login(user).join()
        // The saved login token is the user's usercode.
        assertEquals("u1", AppPreferences.getLoginToken())
        // loadUser reads the saved user back, on IO since it reaches the database.
        withContext(Dispatchers.IO) { UserManager.loadUser() }
        assertEquals("u1", UserManager.currentUser()?.usercode)
        assertEquals("r", UserManager.currentUser?.refreshtoken)

        UserManager.logout().join()
        withContext(Dispatchers.IO) { UserManager.loadUser() }
        assertNull(UserManager.currentUser)
        assertFalse(UserManager.isLoggedIn)
        assertEquals("", AppPreferences.getLoginToken())
        // deliver the login-state posts before the looper is reset, or they would block later posts
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun deviceRowIsReplacedAndFoundByMacAddress() = runBlocking(Dispatchers.IO) {
        val dao = ClariiDatabase.getInstance().getDeviceDao()
        dao.insert(Device().apply { macAddress = "11:22"; snCode = "SN1"; name = "old" })
        dao.insert(Device().apply { macAddress = "11:22"; snCode = "SN1"; name = "new" })
        // Two inserts with the same MAC address leave only the second row's name.
        assertEquals("new", dao.getDeviceByAddress("11:22")?.name)
        // Looked up by serial number, nothing is found: the lookup matches the MAC address.
        assertNull(dao.getDeviceByAddress("SN1"))
    }
}
