package standin

import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The OSS stand-in fits the real SDK as download/Aliyun*Util use it: STS credentials, PUT, GET, 404. */
@RunWith(RobolectricTestRunner::class)
class OssServerSdkTest {
    private val dir = Files.createTempDirectory("oss")
    private val server = OssServer(0, dir, 3_600_000).start()
    private val client = OSSClient(RuntimeEnvironment.getApplication(), server.url() + "/",
        OSSAuthCredentialsProvider(server.url() + "/getsts?secret=s"))

    @After
    fun stop() = server.stop()

    @Test
    fun putThenGetRoundTripsAndMissingObjectIs404() {
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        client.putObject(PutObjectRequest("bucket", "sounds/a b.sf2", bytes))
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("bucket/sounds/a b.sf2")))

        val result = client.getObject(GetObjectRequest("bucket", "sounds/a b.sf2"))
        assertEquals(bytes.size.toLong(), result.contentLength)
        assertArrayEquals(bytes, result.objectContent.readBytes())

        val e = runCatching { client.getObject(GetObjectRequest("bucket", "missing")) }.exceptionOrNull()
        assertEquals(404, (e as ServiceException).statusCode)
        assertEquals("NoSuchKey", e.errorCode)
    }
}
