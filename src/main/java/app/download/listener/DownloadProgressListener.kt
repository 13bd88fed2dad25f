/*
 * Defines the events a downloader reports to an observer identified by downloadId: lost network,
 * completion with its file, failure with its exception, and progress, which may be null.
 */
package app.download.listener

import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import com.velvivel.mdm.download_manager.helpers.DownloadException

interface DownloadProgressListener {
    val downloadId: String
    fun onNetworkLost()
    fun onDownloadComplete(downloadFile: DownloadFile, isSuccess: Boolean)
    fun onDownloadFailed(downloadException: DownloadException, isSuccess: Boolean)
    fun onProgressChange(downloadProgress: DownloadProgress?)
}
