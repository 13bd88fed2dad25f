/*
 * Binds one download row's widgets to a Downloader and keeps them in step with DownloadService.
 * Construction runs refreshView to draw the current status, icon and progress. Then, if the
 * service knows this id or is downloading it, the service's live downloader is swapped in and an
 * ActiveDownloadListener is registered so later events update the same widgets.
 * setProgressBarState switches between indeterminate and determinate bars and picks the enabled or
 * disabled drawable, and both refreshView and the listener call it. The paused flag and
 * pause/resume icon are shared with that listener.
 */
package app.download.model

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.download.Downloader
import download.state.DownloadState
import app.util.DeviceUtil
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import com.velvivel.mdm.views.CircularImageView
import androidx.core.content.ContextCompat

class DownloadItemView(val view: View, var downloader: Downloader) {

    /**
     * Uses the application context, not the view's, for strings, drawables and display density.
     */
    val context: Context = VelvivelApplication.context
    /**
     * Each lookup is asserted non-null, so a layout missing any of these ids throws at
     * construction.
     */
    val icon: CircularImageView = view.findViewById(R.id.adi_icon)!!
    val titleText: TextView = view.findViewById(R.id.adi_title)!!
    val percentText: TextView = view.findViewById(R.id.adi_progress_percent)!!
    val sizeText: TextView = view.findViewById(R.id.adi_progress_size)!!
    val progressBar: ProgressBar = view.findViewById(R.id.adi_progress_bar)!!
    val speedText: TextView = view.findViewById(R.id.adi_speed_state)!!
    val pauseResumeButton: FrameLayout = view.findViewById(R.id.adi_pause_resume_btn)!!
    val pauseResumeIcon: ImageView = view.findViewById(R.id.adi_pause_resume_icon)!!
    val cancelButton: FrameLayout = view.findViewById(R.id.adi_cancel_btn)!!

    /**
     * Toggled by the pause/resume button and forced to true by ActiveDownloadListener on progress;
     * in this class it only selects which icon is shown.
     */
    var paused: Boolean = false

    init {
        refreshView()
        val service = DownloadService.getInstance()
        // Either condition leads here; when only isDownloading is true, getDownloader returns null
        // and the passed-in downloader is kept, with the bar drawn disabled.
        if (service.getDownloader(downloader.id) != null || service.isDownloading(downloader.id)) {
            val currentDownloader = service.getDownloader(downloader.id)
            downloader = currentDownloader ?: downloader
            downloader.addListener(ActiveDownloadListener("ActiveDownloadItem-${downloader.id}", this))
            // The bar stays indeterminate until the downloader has progress, and is enabled only
            // when the service returned a live downloader.
            setProgressBarState(downloader.downloadProgress == null, currentDownloader != null)
        } else {
            // Not tracked by the service: no listener is attached and the bar shows indeterminate
            // and disabled.
            setProgressBarState(true, false)
        }
        pauseResumeButton.setOnClickListener { paused = !paused; pauseResumeIcon.background = if (paused) pauseIcon else resumeIcon }
        cancelButton.setOnClickListener { }
    }

    /**
     * Swaps the enabled or disabled drawable and replaces the layout params, dropping any earlier
     * ones. At density 2.75 an indeterminate bar is 24 × 2.75 = 66 px high and a determinate one is
     * 22 px.
     */
    fun setProgressBarState(isIndeterminate: Boolean, isEnabled: Boolean) {
        progressBar.isIndeterminate = isIndeterminate
        progressBar.progressDrawable = ContextCompat.getDrawable(context, if(isEnabled) R.drawable.download_progress_bar_enabled else R.drawable.download_progress_bar_disabled)
        // the bar height is scaled by density and then truncated to whole pixels
        progressBar.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ((if (isIndeterminate) 24 else 8) * context.resources.displayMetrics.density).toInt())
    }

    fun refreshView() {
        // Re-reads the live downloader so status and progress come from the service's instance
        // when one exists.
        downloader = DownloadService.getInstance().getDownloader(downloader.id) ?: downloader
        titleText.text = downloader.getName()
        // Status goes into speedText, which ActiveDownloadListener later overwrites with speed;
        // unlisted states clear it.
        val statusText = when (downloader.status) {
            DownloadState.Pending -> "Waiting to Download"
            DownloadState.Partial -> "Paused"
            DownloadState.Downloading -> "Downloading"
            DownloadState.WaitingForNetwork -> "Waiting For Network"
            DownloadState.WaitingForAnotherDownload -> {
                val activeDownload = DownloadService.getInstance().getDownloader(downloader.id)
                if (activeDownload === null) "Waiting on another download" else "Waiting for ${activeDownload.getName()}"
            }
            DownloadState.CopyExisting -> "Copying"
            else -> ""
        }
        speedText.text = statusText
        icon.setImageDrawable(ContextCompat.getDrawable(context, downloader.fileIcon))
        val progress = downloader.downloadProgress
        if (progress != null) {
            if (progress.totalSize.hasValue()) {
                progressBar.progress = progress.percent.toInt()
                // The bar's drawable follows current connectivity, so it switches to the disabled
                // drawable while the device is offline.
                setProgressBarState(false, DeviceUtil.isNetworkConnected(context))
                var percent = progress.percent.toInt()
                if (percent < 0 || percent > 100) {
                    percent = -1
                }
                val percentText = if (percent == -1) "--" else "$percent%"
                this.percentText.text = percentText
                val sizeText = "${progress.downloaded.format()}/${progress.totalSize.format()}"
                this.sizeText.text = sizeText
            } else {
                // With an unknown total the bar spins and both texts are cleared; when progress is
                // null, the texts keep their previous values.
                setProgressBarState(true, DeviceUtil.isNetworkConnected(context))
                percentText.text = ""
                sizeText.text = ""
            }
        }
    }

    companion object {
        /**
         * Loaded once from the application context when the class is first used, and shared by
         * every row.
         */
        @Deprecated("to be shifted to constructor initializer")
        val pauseIcon: Drawable? =
            ContextCompat.getDrawable(VelvivelApplication.context, R.drawable.ic_download_pause)

        @Deprecated("to be shifted to constructor initializer")
        val resumeIcon: Drawable? =
            ContextCompat.getDrawable(VelvivelApplication.context, R.drawable.ic_download_resume)
    }
}
