/*
 * Confirmation dialog for clearing the downloads list. Tapping proceed deletes from the Downloads
 * table every row whose status is none of six pending, waiting, verifying or downloading states,
 * then asks the downloads screen to refresh completed and failed entries. Either button closes the
 * dialog.
 */
package downloads.clear

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.download_manager.ui.DownloadsActivity
import download.helpers.DownloadDatabase
import download.state.DownloadState
import download.state.TaskPhase

class ClearDownloadsDialog(context: Context) : Dialog(context), View.OnClickListener {

    var proceed: Button? = null
    var cancel: Button? = null

    override fun onClick(view: View?) {
        if (view != null) {
            if (view.id == R.id.proceed_download_list_clear) {
                // The six placeholders must match the six array entries. Rows in any other status
                // are removed, and active or queued ones remain.
                DownloadDatabase.database
                    .delete(
                        "Downloads",
                        "status NOT IN (?,?,?,?,?,?)",
                        arrayOf(
                            DownloadState.Pending.name,
                            DownloadState.CopyExisting.name,
                            DownloadState.WaitingForAnotherDownload.name,
                            DownloadState.WaitingForNetwork.name,
                            DownloadState.Verifying.name,
                            DownloadState.Downloading.name
                        )
                    )
                // Called after the delete so the refreshed lists no longer show the removed rows.
                DownloadsActivity.updateStates(TaskPhase.Completed, TaskPhase.Failed)
            }
            // Runs for cancel as well as proceed.
            dismiss()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.clear_downloads_dialog)
        proceed = findViewById(R.id.proceed_download_list_clear)
        cancel = findViewById(R.id.cancel_download_list_clear)
        proceed?.setOnClickListener(this)
        cancel?.setOnClickListener(this)
        // Stretches the dialog to full screen width, with its height following the content.
        window?.decorView?.layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

}
