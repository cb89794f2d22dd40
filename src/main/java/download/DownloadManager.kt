/*
 * Downloads a URL to a file through OkHttp and reports progress, failure and completion on the
 * main thread. startDownload enqueues an asynchronous call and streams the response into a sibling
 * .tmp file, which is renamed to the target path after the stream ends. The callback threads never
 * call the listener directly. They post DownloadingData, DownloadingFailed or DownloadingFinished
 * messages with a 50 ms delay to mainHandler, which dispatches on the type. activeCalls holds each
 * call from enqueue until its callback completes.
 */
package download

import android.os.Handler
import android.os.Looper
import android.os.Message
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

class DownloadManager {
    private var client: OkHttpClient? = OkHttpClient()
    private val parallelism = 1

    companion object {
        /**
         * Shared instance, so the listener field and activeCalls are common to every download
         * started through it.
         */
        val instance = DownloadManager()
    }

    /**
     * Uses an empty identification, so events from this entry cannot be told apart by that field.
     */
    fun download(url: String, savePath: String, listener: DownloadListener? = null) {
        startDownload("", url, savePath, listener)
    }

    fun startDownload(identification: String, url: String, savePath: String, listener: DownloadListener?) {
        // A null client drops the request without notifying the listener.
        val client = client ?: return
        val saveFile = File(savePath)
        // An existing target is never overwritten, and no event is posted in that case.
        if (saveFile.exists()) return
        // Replaces the last extension with tmp: "video.mp4" becomes "video.tmp", "a.b.c" becomes
        // "a.b.tmp", and "data" becomes "data.tmp".
        val tempName = if (saveFile.name.contains('.')) {
            val strings = saveFile.name.split(".")
            var installName = ""
            for (i in 0 until strings.size - 1) installName += "${strings[i]}."
            "${installName}tmp"
        } else {
            "${saveFile.name}.tmp"
        }
        // A path with no parent directory, such as a bare file name, aborts before any request is
        // made.
        val tempPath = saveFile.parent?.let { "$it${File.separator}$tempName" } ?: return
        // Replaces the listener for every download still running, so all later messages go to the
        // most recent caller's listener.
        this.listener = listener

        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        // A copy-on-write list is used because calls are removed from OkHttp callback threads.
        activeCalls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val msg = Message.obtain().apply {
                    val errMsg = e.localizedMessage ?: e.message ?: "error"
                    obj = DownloadingFailed(errMsg, url, savePath, identification)
                }
                activeCalls.remove(call)
                // Only the failure event is posted here; no DownloadingFinished follows a
                // transport failure.
                mainHandler.sendMessageDelayed(msg, 50)
            }

            override fun onResponse(call: Call, response: Response) {
                val bytes = ByteArray(2048)
                //临时文件存放
                File(tempPath).deleteOnExit()
                val tempFile = File(tempPath)
                if (!tempFile.isDirectory) tempFile.parentFile?.mkdirs()
                var input: InputStream? = null
                var out: FileOutputStream? = null
                try {
                    val body = response.body
                    if (body == null) {
                        val msg = Message.obtain().apply {
                            obj = DownloadingFailed("stream body is null", url, savePath, identification)
                        }
                        mainHandler.sendMessageDelayed(msg, 50)
                    } else if (!response.isSuccessful) {
                        // An error status carries an error page, which is not the file.
                        body.close()
                        val msg = Message.obtain().apply {
                            obj = DownloadingFailed("${response.code} ${response.message}", url, savePath, identification)
                        }
                        mainHandler.sendMessageDelayed(msg, 50)
                    } else {
                        input = body.byteStream()
                        val length = body.contentLength()
                        out = FileOutputStream(tempFile)
                        var read: Int
                        var progress = 0
                        // Each chunk of up to 2048 bytes posts its own progress message.
                        while (input.read(bytes).also { read = it } != -1) {
                            out.write(bytes, 0, read)
                            progress += read
                            val msg = Message.obtain().apply {
                                // Percent of contentLength, e.g. 512 of 2048 bytes gives 25; 0 while the
                                // length is unknown.
                                obj = DownloadingData(if (length > 0) ((progress * 1.0f / length) * 100).toInt() else 0, url, savePath, identification)
                            }
                            mainHandler.sendMessageDelayed(msg, 50)
                        }
                        out.flush()
                        out.close()
                        // The file appears under savePath only after the whole stream has been
                        // written.
                        tempFile.renameTo(File(savePath))
                    }
                } catch (e: Exception) {
                    val msg = Message.obtain().apply {
                        obj =
                            DownloadingFailed(e.localizedMessage ?: e.message ?: "error", url, savePath, identification)
                    }
                    mainHandler.sendMessageDelayed(msg, 50)
                } finally {
                    try {
                        input?.close()
                        out?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    activeCalls.remove(call)
                    // Posted from finally, so onFinished follows every response, including the
                    // null-body, error-status and exception cases after their onFailed.
                    val msg = Message.obtain().apply { obj = DownloadingFinished() }
                    mainHandler.sendMessageDelayed(msg, 50)
                }
            }
        })
    }

    private var listener: DownloadListener? = null
    private val activeCalls = CopyOnWriteArrayList<Call>()
    /**
     * Runs on the main looper and ignores any message whose obj matches none of the three types.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) {
        when (it.obj) {
            is DownloadingData -> listener?.onProgress(it.obj as DownloadingData)
            is DownloadingFailed -> listener?.onFailed(it.obj as DownloadingFailed)
            is DownloadingFinished -> listener?.onFinished()
            else -> {}
        }
        true
    }
}
