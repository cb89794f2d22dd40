/*
 * Callbacks for download progress and failure; onFinished defaults to doing nothing.
 */
package download

interface DownloadListener {
    fun onProgress(downloadingData: DownloadingData)
    fun onFailed(downloadingFailed: DownloadingFailed)
    fun onFinished() {}
}
