/*
 * Shows download rows in one tab of the downloads screen, with one row per entry of a shared list.
 * onCreateViewHolder picks the row layout from the tab given to the constructor. It stores that
 * tab in each ViewHolder, so onBindViewHolder fills in the matching fields. Active rows are handed
 * whole to DownloadItemView. Failed and completed rows are filled here with name, icon and time,
 * and failed rows also get the failure message.
 */
package download.ui.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.download.Downloader
import app.download.model.DownloadItemView
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.views.CircularImageView
import download.state.TaskPhase
import download.state.TaskPhase.Active
import download.state.TaskPhase.Completed
import download.state.TaskPhase.Failed
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList

/**
 * downloads is held by reference and read by position. It must not shrink below the item count
 * between a layout pass and binding.
 */
class DownloadsAdapter( val downloads: ArrayList<Downloader>, private val tabType: TaskPhase):
        RecyclerView.Adapter<DownloadsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val downloader = downloads[position]

        with(holder) {

            // listType was set from tabType in onCreateViewHolder, so each branch looks up only
            // ids that exist in the layout it inflated.
            when (listType){
                Active ->{
                    DownloadItemView(holder.item ,downloader)
                }
                Failed -> {

                    val failListholder = holder.item

                    // The !! makes binding throw at once if the failed-row layout lacks one of
                    // these ids.
                    val fileIcon = failListholder.findViewById<CircularImageView>(R.id.fdi_icon)!!
                    val fileName = failListholder.findViewById<TextView>(R.id.fdi_title)!!
                    val fileCompletedTime = failListholder.findViewById<TextView>(R.id.fdi_completed_time)!!
                    val fileTotalSize = failListholder.findViewById<TextView>(R.id.fdi_failure_cause)!!
                    val fileActionBtn = failListholder.findViewById<FrameLayout>(R.id.fdi_action_btn)

                    fileName.text = downloader.getName()

                    val completeDate = downloader.completedDate

                    // A download with no completion date shows an empty time text.
                    fileCompletedTime.text = completeDate?.let {

                        var timeFormat = "MMM dd, yyyy - HH:mm"

                        val date = LocalDateTime.now()

                        // The pattern narrows by age: a completion earlier today shows only
                        // "HH:mm", and one from earlier in this year shows "MMM dd - HH:mm".
                        if (completeDate.dayOfMonth == date.dayOfMonth && completeDate.monthValue == date.monthValue
                            && completeDate.year == date.year) {
                            timeFormat = "HH:mm"
                        } else if (completeDate.year == date.year) {
                            timeFormat = "MMM dd - HH:mm"
                        } else if (date.minusDays(30).compareTo(completeDate) > 0) {
                            timeFormat = "MMM dd, yyyy"
                        }

                        completeDate.format(DateTimeFormatter.ofPattern(timeFormat))
                    } ?: ""

                    fileIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            VelvivelApplication.context,
                            downloader.fileIcon
                        )
                    )

                    // Shows the stored failure's message, or nothing when there is no cause or the
                    // cause has no message.
                    fileTotalSize.text = downloader.failureCause?.message

                }
                Completed -> {

                    val completedListViewHolder = holder.item

                    val fileName = completedListViewHolder.findViewById<TextView>(R.id.cdi_title)!!
                    val fileIcon = completedListViewHolder.findViewById<CircularImageView>(R.id.cdi_icon)!!
                    val time = completedListViewHolder.findViewById<TextView>(R.id.cdi_completed_time)!!


                    fileName.text = downloader.getName()

                    // Completed rows always use the full date-and-time pattern, and a missing date
                    // leaves the text null.
                    time.text = downloader.completedDate?.format(DateTimeFormatter.ofPattern("MMM dd, yyyy - HH:mm"))

                    fileIcon.setImageDrawable(ContextCompat.getDrawable(VelvivelApplication.context, downloader.fileIcon))
                }

            }
        }
    }

    /**
     * The layout depends only on tabType and ignores viewType, so every row of one adapter shares
     * a layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val itemView = when(tabType){
            Active ->inflater.inflate(R.layout.active_download_item, parent, false)
            Failed -> inflater.inflate(R.layout.failed_download_item, parent, false)
            Completed -> inflater.inflate(R.layout.completed_download_item, parent, false)
        }

        return ViewHolder(itemView, tabType)

    }

    override fun getItemCount() = downloads.size

    /**
     * listType travels with the holder so binding can choose the branch that matches the inflated
     * view.
     */
    class ViewHolder(val item: View, val listType: TaskPhase): RecyclerView.ViewHolder(item){

        companion object{
            val VIEW_HOLDER_SOURCE: ArrayList<ViewHolder?> = ArrayList()
        }

        init {
            val view = item.findViewById<LinearLayoutCompat>(R.id.more_options_download)
        }
    }

}
