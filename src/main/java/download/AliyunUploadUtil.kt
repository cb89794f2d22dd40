/*
 * Uploads local files to an OSS bucket under a given remote path and forwards progress, success
 * and failure to an OssPutListener. The lazy, synchronized instance builds the OSSClient in its
 * init block and stores it in the companion's lateinit field, which upload then uses, so the
 * instance must exist before an upload. Listener calls arrive on whatever thread the SDK calls
 * back on, because this code does not switch threads.
 */
package download

import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.quabeno.clarii.ClariiApplication

class AliyunUploadUtil {
    private var endpoint = System.getProperty("clarii.oss.endpoint", "https://oss.example/")!!
    private var stsUrl: String = System.getProperty("clarii.oss.sts.url", "https://api.example/getsts?secret=YOUR_STS_SECRET")!!
    private var bucketName = "example-bucket"

    companion object {
        /**
         * Set only by initClient; reading it before instance has been created throws.
         */
        private lateinit var oSSClient: OSSClient
        private val lazyClient = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AliyunUploadUtil() }
        val instance: AliyunUploadUtil by lazyClient
    }

    private val TAG = "AliyunUploadUtil"
    private fun initClient(): OSSClient {
        val credentialProvider: OSSAuthCredentialsProvider = OSSAuthCredentialsProvider(stsUrl)

        // 15 s connect and socket timeouts, at most 5 parallel requests, and 2 retries after a
        // failure.
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000 // 连接超时
        conf.socketTimeout = 15 * 1000 // socket超时
        conf.maxConcurrentRequest = 5 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数
        oSSClient = OSSClient(ClariiApplication.context, endpoint, credentialProvider, conf)
        return oSSClient
    }

    interface OssPutListener {
        fun onOssSuccess(request: PutObjectRequest?, result: PutObjectResult?, remotePath: String)
        fun onOssFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?)
        fun onOssProgress(request: PutObjectRequest, currentSize: Long, totalSize: Long)
    }

    /**
     * Adds remotePath to the success call; failures are passed on unchanged.
     */
    class UploadCallback(val ossPutListener: OssPutListener, val remotePath: String) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
            ossPutListener.onOssSuccess(request, result, remotePath)
        }

        override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
            ossPutListener.onOssFailure(request, clientException, serviceException)
        }
    }

    fun upload(remotePath: String, localPath: String, ossPutListener: OssPutListener) {
        val put = PutObjectRequest(bucketName, remotePath, localPath)
        // Each progress update is logged, then passed on with the SDK's byte counts.
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
            Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")
            ossPutListener.onOssProgress(request, currentSize, totalSize)
        }
        val callback = UploadCallback(ossPutListener, remotePath)
        // Returns at once; the outcome reaches the listener only through callback.
        oSSClient.asyncPutObject(put, callback)
    }

    /**
     * Runs after the fields above, so endpoint and stsUrl are set before the client is built.
     */
    init {
        initClient()
    }
}
