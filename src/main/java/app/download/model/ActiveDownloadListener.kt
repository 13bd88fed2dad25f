/*
 * Turns downloader callbacks into text and progress-bar updates on one DownloadItemView. Progress
 * is handled in three cases, checked in order. A Verifying status shows the checksum message, and
 * a null progress shows a restarting state. Otherwise the size, percent and speed are shown, with
 * a determinate bar only when the total size is known. Failure and completion both hide the item's
 * root view, and network loss hands off to refreshView, which re-reads the downloader from
 * DownloadService.
 */
package app.download.model

import android.view.View
import app.download.listener.DownloadProgressListener
import download.state.DownloadState
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.download_manager.helpers.DownloadException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Mirrors one downloader's events onto a DownloadItemView. Every view change except the pause flag
 * and icon is wrapped in GlobalScope.launch(Dispatchers.Main).
 */
class ActiveDownloadListener(override val downloadId: String, private val itemView: DownloadItemView) : DownloadProgressListener {

    override fun onNetworkLost() {
        GlobalScope.launch(Dispatchers.Main) {
            itemView.refreshView()
        }
    }

    override fun onProgressChange(downloadProgress: DownloadProgress?) {
        // The status check comes first, so a Verifying downloader shows the checksum message
        // whether or not progress is null.
        if (itemView.downloader.status == DownloadState.Verifying) {
            GlobalScope.launch(Dispatchers.Main) {
                itemView.sizeText.text = itemView.context.getString(R.string.verifying_checksum)
                itemView.percentText.text = "--"
            }
            return
        }
        // A null progress is treated as a restart: the bar goes indeterminate but stays enabled,
        // and the speed line is cleared.
        if (downloadProgress == null) {
            GlobalScope.launch(Dispatchers.Main) {
                itemView.setProgressBarState(true, true)
                itemView.sizeText.text = itemView.context.getString(R.string.restarting_download)
                itemView.percentText.text = "--"
                itemView.speedText.text = ""
            }
            return
        }
        // Any progress forces paused to true with pauseIcon, the same pair the click handler sets.
        // This runs outside GlobalScope.launch.
        if (!itemView.paused) {
            itemView.paused = true
            itemView.pauseResumeIcon.background = DownloadItemView.pauseIcon
        }
        GlobalScope.launch(Dispatchers.Main) {
            itemView.titleText.text = itemView.downloader.getName()
            val isTotalKnown = downloadProgress.totalSize.hasValue()
            if (isTotalKnown) {
                itemView.setProgressBarState(false, true)
                itemView.progressBar.progress = downloadProgress.percent.toInt()
                // Percent is limited to 0 to 100 for the text only; the bar above still gets the
                // raw value. When downloaded exceeds the total, e.g. 150, the text shows "--".
                var percent = downloadProgress.percent.toInt()
                if (percent < 0 || percent > 100) {
                    percent = -1
                }
                val progressText = if (percent == -1) "--" else "$percent%"
                itemView.percentText.text = progressText
                val sizeText = "${downloadProgress.downloaded.format()}/${downloadProgress.totalSize.format()}"
                itemView.sizeText.text = sizeText
            } else {
                itemView.setProgressBarState(true, true)
                itemView.percentText.text = ""
                itemView.sizeText.text = downloadProgress.downloaded.format()
            }
            val speed = downloadProgress.speed
            // Picks the largest unit above 1, e.g. 2048 bytes/s gives kilobytes 2.0 and "2.0
            // Kbps"; exactly 1024 gives kilobytes 1.0, which is not above 1, so "1024 bps". Zero
            // shows "0 bps" and a negative speed shows "---".
            val speedText = when {
                speed.gigabytes > 1 -> "${speed.gigabytes} Gbps"
                speed.megabytes > 1 -> "${speed.megabytes} Mbps"
                speed.kilobytes > 1 -> "${speed.kilobytes} Kbps"
                speed.bytes >= 0 -> "${speed.bytes} bps"
                else -> "---"
            }
            itemView.speedText.text = speedText
        }
    }

    /**
     * Failure and completion hide the row the same way; isSuccess and the exception or file are
     * not read.
     */
    override fun onDownloadFailed(e: DownloadException, isSuccess: Boolean) {
        GlobalScope.launch(Dispatchers.Main) { itemView.view.visibility = View.GONE }
    }

    override fun onDownloadComplete(file: DownloadFile, isSuccess: Boolean) {
        GlobalScope.launch(Dispatchers.Main) { itemView.view.visibility = View.GONE }
    }
}
