/*
 * Failure event pairing an error message with the download's URL, path and identification.
 */
package download

data class DownloadingFailed(
    var errorMsg: String,
    var url: String,
    var localPath: String,
    val identification: String,
    val bindTag: String? = null
)
