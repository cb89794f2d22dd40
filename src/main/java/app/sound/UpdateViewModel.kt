package app.sound

import androidx.lifecycle.ViewModel
import app.network.ApiCallback
import app.network.ClariiRepository
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.net.body.checkfrontendpackage.CheckFrontendPackageResponseBody
import com.quabeno.clarii.utils.AppPreferences
import com.wellaria.huolala.offline.webview.utils.OfflinePackageFiles
import com.wellaria.huolala.offline.webview.utils.OfflinePackages
import download.DownloadListener
import download.DownloadManager
import download.DownloadingData
import download.DownloadingFailed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Keeps the page's offline package up to date: asks the server for a newer one, downloads it and
 * installs it where the offline cache reads it (files/offweb/NAME, its version in the "version" file).
 */
class UpdateViewModel : ViewModel() {
    fun checkUpdate() {
        val name = OfflinePackages.NAMES[0]
        ClariiRepository.checkFrontendPackage(name, AppPreferences.offlineVersion,
            object : ApiCallback<CheckFrontendPackageResponseBody> {
                override fun onSuccess(data: CheckFrontendPackageResponseBody?) {
                    // result 1: a newer package is offered at url
                    if (data?.result == 1) download(name, data)
                }
            })
    }

    private fun download(name: String, data: CheckFrontendPackageResponseBody) {
        val file = File(ClariiApplication.context.cacheDir, "offweb-$name")
        // The download manager skips a path that already exists.
        file.delete()
        DownloadManager.instance.download(data.url, file.path, object : DownloadListener {
            override fun onProgress(downloadingData: DownloadingData) {}

            override fun onFailed(downloadingFailed: DownloadingFailed) {
                Logger.log("offline package download failed: " + downloadingFailed.errorMsg, 7)
            }

            // Also called after a failed response; the file is there only when the whole body came.
            override fun onFinished() {
                if (file.exists()) CoroutineScope(Dispatchers.IO).launch { install(name, file, data.version) }
            }
        })
    }

    /** Unzips the package into the install folder (a file that is no zip is the page itself) and records its version. */
    private fun install(name: String, file: File, version: String) {
        val dir = OfflinePackageFiles.installDir(name)
        dir.deleteRecursively()
        dir.mkdirs()
        ZipInputStream(file.inputStream()).use { zip ->
            var entry = zip.nextEntry
            if (entry == null) file.copyTo(File(dir, "index.html"))
            while (entry != null) {
                val out = File(dir, entry.name)
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
        File(dir, "version").writeText(version)
        file.delete()
    }
}
