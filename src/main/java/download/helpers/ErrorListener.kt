/*
 * Callback for reporting download errors; the exception may be null.
 */
package download.helpers

import com.velvivel.mdm.download_manager.helpers.DownloadException

interface ErrorListener {
    fun onError(e: DownloadException?)
}
