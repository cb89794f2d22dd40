package download

/**
 * Posted by DownloadManager after each response, successful or not; its handler calls onFinished.
 */
class DownloadingFinished
