/*
 * Passes a download failure to the downloader's failure callback, if one is set.
 */
package app.download

import com.velvivel.mdm.download_manager.helpers.DownloadException

private suspend fun Downloader.publishDownloadFailed(e: DownloadException){
    failureCallback?.onError(e)
}
