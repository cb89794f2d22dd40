/*
 * A Recorder listener gathers each call's reports, and await waits for a condition while running
 * posted main-looper work. Together they check where files land, that progress rises to 100 on the
 * main looper, that a pending address is fetched once, that existing files are skipped and that
 * failures leave no file.
 */
package download

import android.os.Looper
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.UrlHasher
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SharedOss

/** OSS downloads and the log upload against the OSS stand-in; plain HTTP downloads against a JDK server. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * dir is the store's root, which the upload test reads back.
     */
    companion object {
        // The OSS clients read their settings once, so the shared stand-in starts before any test.
        private val dir: Path = SharedOss.dir
    }

    /** Records what a listener is told, and whether it was told on the main looper. */
    private class Recorder : DownloadListener {
        /**
         * Every percentage, in order of arrival, so the test can check that it rises.
         */
        val progress = ArrayList<Int>()
        var data: DownloadingData? = null
        var failed: DownloadingFailed? = null
        var finished = false
        /**
         * Set once any progress or failure callback runs off the main looper; onFinished is not
         * checked.
         */
        var offMain = false
        override fun onProgress(downloadingData: DownloadingData) {
            offMain = offMain || Looper.myLooper() != Looper.getMainLooper()
            progress.add(downloadingData.progress)
            data = downloadingData
        }
        override fun onFailed(downloadingFailed: DownloadingFailed) {
            offMain = offMain || Looper.myLooper() != Looper.getMainLooper()
            failed = downloadingFailed
        }
        override fun onFinished() {
            finished = true
        }
    }

    /**
     * Fails the test after 10 s. Each round sleeps so worker threads can move, then runs the
     * main-looper tasks due within 60 ms, which is where listener callbacks arrive.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        }
    }

    private fun putObject(key: String, bytes: ByteArray) = SharedOss.put(key, bytes)

    @Test
    fun objectIsDownloadedIntoSoundFontPathWithRisingProgress() {
        // Enough bytes for more than one progress report.
        val bytes = ByteArray(300_000) { (it * 7).toByte() }
        putObject("sounds/flute1.sf2", bytes)
        val r = Recorder()
        // spaces are dropped from the address before it names the object and the local file
        AliyunDownloadUtil.download("sounds/flute 1.sf2", r, "flute")
        // Waits for the finished report or any failure, so a failure shows in the next assertion
        // instead of as a timeout.
        await { r.data?.isFinished == true || r.failed != null }

        assertEquals(null, r.failed)
        assertFalse(r.offMain)
        assertTrue(r.progress.size > 1)
        assertEquals(r.progress.sorted(), r.progress)
        assertEquals(100, r.progress.last())
        // The local name is the hash of the address without the space.
        val path = FileStorage.getSoundFontPath(UrlHasher.hashKey("sounds/flute1.sf2"))
        assertEquals(path, r.data!!.localPath)
        assertArrayEquals(bytes, File(path).readBytes())
    }

    @Test
    fun missingObjectFailsWithoutFileAndCanBeAskedAgain() {
        val r = Recorder()
        AliyunDownloadUtil.download("sounds/missing.sf2", r, "missing")
        await { r.failed != null }

        assertFalse(r.offMain)
        assertTrue(r.progress.isEmpty())
        // No partial file is left at the failed call's path.
        assertFalse(File(r.failed!!.localPath).exists())
        // a failure frees the address for a retry
        putObject("sounds/missing.sf2", byteArrayOf(1, 2, 3))
        val retry = Recorder()
        // The retry uses the same address and now succeeds.
        AliyunDownloadUtil.download("sounds/missing.sf2", retry, "missing-retry")
        await { retry.data?.isFinished == true }
        assertArrayEquals(byteArrayOf(1, 2, 3), File(retry.data!!.localPath).readBytes())
    }

    @Test
    fun sameAddressAskedTwiceWhilePendingIsFetchedOnce() {
        putObject("fw/os.bin", ByteArray(100_000) { it.toByte() })
        val first = Recorder()
        val second = Recorder()
        AliyunDownloadUtil.download("fw/os.bin", first, "first")
        // Asked while the first fetch is pending, this listener is never attached.
        AliyunDownloadUtil.download("fw/os.bin", second, "second")
        await { first.data?.isFinished == true }
        // An extra 200 ms of main-looper time, so any late report to second would show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(second.progress.isEmpty() && second.failed == null)

        // once finished, the address may be asked again
        val third = Recorder()
        AliyunDownloadUtil.download("fw/os.bin", third, "third")
        await { third.data?.isFinished == true }
    }

    @Test
    fun logFileIsUploadedToTheStore() {
        val log = Files.createTempFile("log", ".log")
        Files.write(log, "day log".toByteArray())
        // Holds the single outcome, success or failure, for poll to wait on for up to 10 s.
        val got = ArrayBlockingQueue<String>(1)
        AliyunUploadUtil.instance.upload("feedback/u1/123", log.toString(), object : AliyunUploadUtil.OssPutListener {
            override fun onOssSuccess(request: PutObjectRequest?, result: PutObjectResult?, remotePath: String) {
                got.add(remotePath)
            }
            override fun onOssFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                got.add("failed $clientException $serviceException")
            }
            override fun onOssProgress(request: PutObjectRequest, currentSize: Long, totalSize: Long) {}
        })
        assertEquals("feedback/u1/123", got.poll(10, TimeUnit.SECONDS))
        // The upload lands at the remote path under the bucket folder in the store directory.
        assertEquals("day log", String(Files.readAllBytes(dir.resolve("example-bucket/feedback/u1/123"))))
    }

    @Test
    fun plainDownloadSavesUnderItsNameSkipsExistingAndReportsFailure() {
        val body = ByteArray(10_000) { (it % 100).toByte() }
        val requests = AtomicInteger()
        // Port 0 picks a free port, and requests counts every fetch, including any repeated one.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            requests.incrementAndGet()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        http.start()
        val url = "http://127.0.0.1:${http.address.port}/v/clip.mp4"
        val save = File(FileStorage.resolvePath("video/clip.mp4"))
        try {
            val r = Recorder()
            DownloadManager.instance.download(url, save.path, r)
            await { r.finished }
            assertArrayEquals(body, save.readBytes())
            assertFalse(File(save.parent, "clip.tmp").exists())
            assertEquals(100, r.progress.last())

            // an existing file is kept and not asked for again
            save.writeText("kept")
            DownloadManager.instance.download(url, save.path, Recorder())
            // No callback is awaited when the file exists, so the sleep gives a fetch time to
            // happen before the count is checked.
            Thread.sleep(300)
            assertEquals(1, requests.get())
            assertEquals("kept", save.readText())
        } finally {
            http.stop(0)
        }

        // The server is stopped, so this download cannot connect and must fail.
        val failed = Recorder()
        DownloadManager.instance.download(url, FileStorage.resolvePath("video/other.mp4"), failed)
        await { failed.failed != null }
        assertFalse(failed.offMain)
        assertFalse(File(FileStorage.resolvePath("video/other.mp4")).exists())
    }

    @Test
    fun plainDownloadOfAnErrorStatusFailsAndSavesNothing() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val page = "no such file".toByteArray()
            ex.sendResponseHeaders(404, page.size.toLong())
            ex.responseBody.write(page)
            ex.close()
        }
        http.start()
        val save = File(FileStorage.resolvePath("video/gone.mp4"))
        try {
            val r = Recorder()
            DownloadManager.instance.download("http://127.0.0.1:${http.address.port}/v/gone.mp4", save.path, r)
            // finished is reported after a failure too, so waiting on it covers both outcomes.
            await { r.finished }
            // A 404 with a body still counts as a failure, and nothing is saved.
            assertTrue(r.failed != null)
            assertFalse(save.exists())
        } finally {
            http.stop(0)
        }
    }
}
