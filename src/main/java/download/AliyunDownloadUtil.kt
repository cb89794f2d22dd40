/*
 * Downloads objects from an OSS bucket to local files and reports progress and failures to
 * listeners on the main thread. Callers go through the companion, which registers a listener under
 * a bind tag and then calls the instance's download. The OSS callback writes the stream to disk
 * and passes DownloadingData or DownloadingFailed through downloadListener into handler, which
 * looks up the listener by bindTag. A URL list shared across threads stops a second request for a
 * URL still in flight, and started tasks are queued so cancelAll can cancel them.
 */
package download

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.utils.FileStorage
import com.quabeno.clarii.utils.UrlHasher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class AliyunDownloadUtil {
    private val TAG = "AliyunDownloadUtil"
    /**
     * Counter appended to the class name to build a tag when none is given; only nextTag reads or
     * changes it.
     */
    @Volatile
    private var tagSeed = 1000
    private var client: OSS? = null
    private var listeners: ConcurrentHashMap<String, DownloadListener>? = null
    /**
     * Endpoint and STS URL come from JVM system properties and fall back to the defaults shown.
     */
    private var endpoint = System.getProperty("clarii.oss.endpoint", "https://oss.example/")!!
    private var bucketName = "example-bucket"
    private var stsUrl: String = System.getProperty("clarii.oss.sts.url", "https://api.example/getsts?secret=YOUR_STS_SECRET")!!
    /**
     * URLs being downloaded; an entry leaves when progress reaches 100 or the download fails.
     */
    private val cacheDownloadUrl = CopyOnWriteArrayList<String?>()
    /**
     * Each started task stays here until cancelAll drains the queue.
     */
    private val cacheRequestTask =
        ConcurrentLinkedQueue<OSSAsyncTask<GetObjectResult?>?>()

    /**
     * Wraps each event in a Message and posts it to handler, so listeners are called on the main
     * looper rather than on the thread running the OSS callback.
     */
    private val downloadListener: DownloadListener = object : DownloadListener {
        override fun onProgress(downloadingData: DownloadingData) {
            val msg = Message.obtain()
            msg.obj = downloadingData
            handler.sendMessage(msg)
        }

        override fun onFailed(downloadingFailed: DownloadingFailed) {
            val msg = Message.obtain()
            msg.obj = downloadingFailed
            handler.sendMessage(msg)
        }
    }
    private val handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // A message with no obj is ignored; returning true marks every message as handled.
            val msgBody: Any = msg.obj ?: return true
            if (msgBody is DownloadingData) {
                // The listener is read before it is removed, so the finishing event still reaches
                // it.
                val listener: DownloadListener? = if (listeners != null) listeners!![msgBody.bindTag] else null
                if (msgBody.isFinished) {
                    // nextTag returns a non-null tag unchanged, so this removes the entry stored
                    // under bindTag.
                    removeListener(nextTag(msgBody.bindTag))
                }
                if (listener != null) {
                    listener.onProgress(msgBody)
                }
            } else if (msgBody is DownloadingFailed) {
                // The partly written file is deleted first, then the listener is dropped and
                // notified, and finally the URL is freed so it can be downloaded again.
                deleteFile(msgBody.localPath)
                val listener: DownloadListener? = if (listeners != null) listeners!![msgBody.bindTag] else null
                removeListener(nextTag(msgBody.bindTag))
                if (listener != null) {
                    listener.onFailed(msgBody)
                }
                removeCacheUrl(msgBody.identification)
            }
            return true
        }

        private fun deleteFile(localPath: String?) {
            //删除下载失败的文件
            try {
                File(localPath).delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    })
    /**
     * Plain equality scan, so URLs that differ only in spaces count as different here even though
     * they map to the same object name.
     */
    private fun isCached(url: String): Boolean {
        for (cacheUrl in cacheDownloadUrl) {
            if (cacheUrl == url) {
                return true
            }
        }
        return false
    }

    fun addCacheUrl(url: String?) {
        cacheDownloadUrl.add(url)
    }

    private fun removeCacheUrl(url: String?) {
        cacheDownloadUrl.remove(url)
    }


    fun addListener(tag: String, listener: DownloadListener?) {
        if (listener == null) return
        // The key is the tag itself, because nextTag returns a non-null argument unchanged; adding
        // again with the same tag replaces the earlier listener.
        listeners?.put(nextTag(tag), listener)
    }

    fun removeListener(tag: String) {
        listeners?.remove(nextTag(tag))
        OSSLog.logDebug("移除绑定监听器:" + tag + ",剩余绑定监听器数目:" + (listeners?.size ?: 0))
    }

    /**
     * Returns tag when it is non-null; otherwise returns the class name plus the incremented seed,
     * e.g. seed 1000 becomes 1001 and the tag ends in 1001. The seed is bumped on every call,
     * including calls that return tag.
     */
    fun nextTag(tag: String?): String {
        tagSeed++
        return tag ?: (AliyunDownloadUtil::class.java.name + tagSeed)
    }

    fun download(url: String, bindTag: String, path: String?) {
        // A URL already in flight returns at once, without a new request.
        if (isCached(url)) {
            return
        }
        addCacheUrl(url)
        // The object key is the URL with all spaces removed; with no path given, the local file
        // name comes from a hash of that key through FileStorage.
        val objName = url.replace(" ", "")
        val hashKey = UrlHasher.hashKey(objName)
        var localPath: String? = path
        if (localPath != null) {
            FileStorage.ensureFile(localPath, true)
        } else {
            localPath = FileStorage.getSoundFontPath(hashKey)
        }
        val finalLocalPath = localPath
        val get = GetObjectRequest(bucketName, objName)
        // The callback copies the object to finalLocalPath in 64 KB chunks and reports progress
        // after each chunk.
        val task = getClient()?.asyncGetObject(get, object : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
            override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult?) {
                if (result == null) {
                    downloadListener.onFailed(DownloadingFailed("stream body is null", url, finalLocalPath, url, bindTag))
                    return
                }
                val inputStream = result.objectContent
                if (inputStream == null) {
                    downloadListener.onFailed(DownloadingFailed("stream body is null", url, finalLocalPath, url, bindTag))
                    return
                }
                var outputStream: FileOutputStream? = null
                try {
                    val output = File(finalLocalPath)
                    outputStream = FileOutputStream(output)
                    val buffer = ByteArray(1024 * 64)
                    var len: Int
                    var curLen = 0L
                    while ((inputStream.read(buffer).also { len = it }) != -1) {
                        outputStream.write(buffer, 0, len)
                        curLen += len.toLong()
                        // Percent of contentLength read so far, e.g. 65536 of 200000 bytes gives
                        // 32.768, sent as 32.
                        val progress = curLen * 1.0f / result.contentLength * 100
                        // The URL is freed on the chunk that reaches 100, before that chunk's
                        // event is posted.
                        if (progress >= 100f) {
                            removeCacheUrl(url)
                        }
                        downloadListener.onProgress(
                            DownloadingData(progress.toInt(), url, finalLocalPath, url, bindTag)
                        )
                    }
                    // An empty object ends at the first read, so its 100 is sent here.
                    if (curLen == 0L) {
                        removeCacheUrl(url)
                        downloadListener.onProgress(DownloadingData(100, url, finalLocalPath, url, bindTag))
                    }
                    outputStream.flush()
                    outputStream.close()
                } catch (e: Exception) {
                    downloadListener.onFailed(
                        DownloadingFailed(
                            e.localizedMessage ?: e.message ?: "error", url, finalLocalPath, url, bindTag
                        )
                    )
                } finally {
                    // Both streams are closed again here; a failure while closing is reported as a
                    // separate failure event.
                    try {
                        outputStream?.close()
                        inputStream.close()
                    } catch (e: IOException) {
                        downloadListener.onFailed(
                            DownloadingFailed(
                                e.localizedMessage ?: e.message ?: "error", url, finalLocalPath, url, bindTag
                            )
                        )
                    }
                }
            }

            override fun onFailure(
                request: GetObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // The client error message is preferred, then the service message, then its raw
                // message.
                downloadListener.onFailed(
                    DownloadingFailed(
                        clientException?.message ?: serviceException?.message ?: serviceException?.rawMessage ?: "error",
                        url, finalLocalPath, url, bindTag
                    )
                )
            }
        })
        if (task != null) {
            cacheRequestTask.add(task)
        }
    }

    private fun initClient() {
        OSSLog.disableLog()
        // An existing client is kept, but the listener map is replaced on every call.
        client = client ?: OSSClient(ClariiApplication.context, endpoint, OSSAuthCredentialsProvider(stsUrl))
        listeners = ConcurrentHashMap()
    }

    fun getClient(): OSS? {
        return client
    }

    /**
     * Clears the in-flight URLs, then cancels and removes each queued task, and reports whether
     * the queue ended up empty.
     */
    fun cancelAll(): Boolean {
        cacheDownloadUrl.clear()
        val iterator = cacheRequestTask.iterator()
        while (iterator.hasNext()) {
            iterator.next()!!.cancel()
            iterator.remove()
        }
        return cacheRequestTask.size <= 0
    }

    companion object {
        /**
         * Created when the companion is first used; the setter is private, so every caller shares
         * this object.
         */
        var instance = AliyunDownloadUtil()
            private set

        /**
         * The listener is registered before the download starts, so the first posted event can
         * find it.
         */
        fun download(url: String, listener: DownloadListener?, tag: Any?) {
            val bindTag = nextTag(tag?.toString())
            instance.addListener(bindTag, listener)
            instance.download(url, bindTag, null)
        }

        /**
         * Same as download, but writes to localPath, which FileStorage prepares first, instead of
         * the hash-named default.
         */
        fun downloadWithTag(url: String, listener: DownloadListener?, tag: Any?, localPath: String?) {
            val bindTag = nextTag(tag?.toString())
            instance.addListener(bindTag, listener)
            instance.download(url, bindTag, localPath)
        }

        fun nextTag(tag: String?): String {
            return instance.nextTag(tag)
        }

        fun cancelAll(): Boolean {
            return instance.cancelAll()
        }

        /** Cancels every download and drops the listeners, so no event reaches a closed screen. */
        fun release() {
            cancelAll()
            instance.listeners?.clear()
        }
    }

    /**
     * Declared after the property initializers, so endpoint, stsUrl and the other fields are
     * already set when initClient runs.
     */
    init {
        initClient()
    }
}
