/*
 * Starts one OssServer over a temporary directory and points clarii.oss.endpoint and
 * clarii.oss.sts.url at it, and put writes objects straight into that directory.
 */
package standin

import java.nio.file.Files
import java.nio.file.Path

/**
 * The OSS stand-in of a test run. The app's OSS clients are singletons that read the clarii.oss.*
 * settings once, and Robolectric keeps them from one test class to the next, so every test that
 * goes through them uses this one server, started when first named.
 */
object SharedOss {
    val dir: Path = Files.createTempDirectory("oss")
    val server: OssServer = OssServer(0, dir, 3_600_000).start().also {
        System.setProperty("clarii.oss.endpoint", it.url() + "/")
        System.setProperty("clarii.oss.sts.url", it.url() + "/getsts")
    }

    /** Stores an object in the app's bucket. */
    fun put(key: String, bytes: ByteArray) {
        val file = dir.resolve("example-bucket/$key")
        // Keys with slashes need parent folders, and an existing object is overwritten.
        Files.createDirectories(file.parent)
        Files.write(file, bytes)
    }
}
