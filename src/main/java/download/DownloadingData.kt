/*
 * Progress event carrying a percent, the URL, the local path and the caller's identification.
 */
package download

data class DownloadingData(
    var progress: Int,
    var url: String,
    var localPath: String,
    val identification: String,
    val bindTag: String? = null
) {
    val isFinished: Boolean get() = progress >= 100
}
