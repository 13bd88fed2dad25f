/*
 * Shows one tab of downloads (active, failed or completed), chosen by an int argument.
 * readArguments fixes the tab and its status filter, then loads the list. The active tab is read
 * from the running service, and the other two are read from the database. Every load broadcasts
 * the tab's count for the header. filterDownloads narrows the shown list by name, syncDownloads
 * reloads it, and refreshList draws it whenever a view exists. allDownloads keeps the full set
 * while visibleDownloads holds the current filter result.
 */
package download.ui.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.Downloader
import app.download.ProgressComparator
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import download.helpers.DownloadDatabase
import download.state.DownloadState
import download.state.TaskPhase.Active
import download.state.TaskPhase.Completed
import download.state.TaskPhase.Failed
import kotlinx.coroutines.runBlocking
import java.util.Locale

class DownloadsFragment : Fragment() {


    // The Tab Code
    private var tabType             = Active
    /**
     * These status names are bound into the IN clause of loadDownloads for the failed and
     * completed tabs; the active tab does not use them.
     */
    private lateinit var statusFilter: Array<String>

    // Fragment View
    private var fragmentView : View?= null

    // Filtered and all downloads
    private var visibleDownloads    = ArrayList<Downloader>()
    private var allDownloads        = ArrayList<Downloader>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readArguments()
    }

    /**
     * Arguments must be set before this runs. The pager calls it right after creating the fragment
     * and onCreate calls it again, and each call reloads the lists.
     */
    fun readArguments() {
        //Getting Data from Arguments
        assert(arguments != null)

        val args = arguments!!
        // A missing key reads as 0 and so gives Active, and any value other than 0 or 1 gives
        // Completed.
        tabType =  when(args.getInt("fragKey")){
            0 -> Active
            1 -> Failed
            else -> Completed
        }


        // Active covers six in-progress states, and the failed tab also lists cancelled downloads.
        statusFilter =  when (tabType.code){
            0 -> arrayOf( DownloadState.Downloading.name, DownloadState.CopyExisting.name,
                DownloadState.WaitingForNetwork.name,  DownloadState.Partial.name, DownloadState.Pending.name, DownloadState.WaitingForAnotherDownload.name)
            1 -> arrayOf(DownloadState.Failed.name, DownloadState.Cancelled.name)


            else -> arrayOf(DownloadState.Complete.name)
        }

        loadDownloads()

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = when(tabType){
            Active -> R.layout.fragment_active_downloads
            Failed -> R.layout.fragment_failed_downloads
            Completed -> R.layout.fragment_completed_downloads
        }

        fragmentView = inflater.inflate(view, container, false)


        refreshList()

        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragmentView = null
    }


    /**
     * runBlocking holds the calling thread until loading ends; reached through syncTabs, that is
     * the main thread.
     */
    private fun loadDownloads(): Unit = runBlocking {

        visibleDownloads.clear()
        allDownloads.clear()

        val visibleDownloads  = when(tabType){

            Active -> {
                val downloadList = ArrayList<Downloader>()

                // Iterates activeTasks under its lock. Each entry adds its task plus its
                // currentTask when present, then queued downloads are appended after the loop.
                DownloadService.getInstance().activeTasks.let{synchronized(it){
                    for(i in it) {
                        downloadList.add(i.task)
                        i.currentTask?.let { task -> downloadList.add(task) }
                    }

                    downloadList.addAll(DownloadService.queuedDownloads)
                } }

                // The list is returned as a new sorted list ordered by ProgressComparator.
                ArrayList(downloadList.sortedWith(ProgressComparator()))
            }

            else ->{
                val statusString = statusFilter
                val downloadList  = ArrayList<Downloader>()
                // Builds one placeholder per status, so two names give "status IN (?,?)" and the
                // names are passed as selection arguments.
                val filterSQL = StringBuilder("status IN (").apply {
                    for(i in statusString.indices){
                        append ( if(i < statusString.size - 1) "?," else "?")
                    }
                    append(")")
                }.toString()

                // Rows come newest completion first.
                val cursor = DownloadDatabase.database.query(
                    "Downloads", null, filterSQL, statusString, null, null, "completedDate DESC"
                )

                cursor?.apply {

                    if (moveToFirst()) {

                        // The do/while reads the current row before advancing and stops when
                        // moveToNext finds no further row.
                        do{
                            downloadList.add(DownloadDatabase.fromCursor(this))

                        }while (moveToNext() && !isAfterLast)
                    }

                }

                cursor?.close()

                downloadList
            }

        }

        this@DownloadsFragment.visibleDownloads = visibleDownloads

        // Both fields now point at the same list. filterDownloads later replaces only
        // visibleDownloads, which leaves the full set in allDownloads.
        this@DownloadsFragment.allDownloads = this@DownloadsFragment.visibleDownloads

        val tabTypeCount = this@DownloadsFragment.allDownloads.size

        // Sends the tab's unfiltered count so the activity can update its header for this page.
        val broadCast = Intent("com.velvivel.DownloadsActivity.updateDownloadHeader")
                .putExtra("tabTypeName", tabType.name)
                .putExtra("tabPage", tabType.code)
                .putExtra("size", tabTypeCount)

        LocalBroadcastManager
                .getInstance(VelvivelApplication.context)
                .sendBroadcast(broadCast)

    }

    /**
     * Matching is case-sensitive against lowercased names, so query should already be lowercase,
     * as the pager supplies it. An empty query reloads everything rather than filtering.
     */
    fun filterDownloads(query : String){

        if(query.isEmpty()){
            loadDownloads()
            refreshList()
            return
        }

        // A download matches if either its display name or its file name contains the query.
        visibleDownloads = allDownloads.filter {
            (it.getName() ?: "").lowercase(Locale.ROOT).contains(query)  ||
                    it.fileDetails.name.lowercase(Locale.ROOT).contains(query)
        } as ArrayList<Downloader>

        refreshList()
    }

   /**
    * Loads data even before a view exists, so counts stay current for tabs not yet shown; drawing
    * waits for onCreateView.
    */
   fun syncDownloads() = runBlocking{

       loadDownloads()

       if(fragmentView != null)
            refreshList()
    }

    /**
    Refreshes/Updates the download list in the current view
     */
    private fun refreshList(){
        // Needs an inflated view. Without one it does nothing, and onCreateView redraws later.
        fragmentView?.apply {

           //Current list
           val list = when(this@DownloadsFragment.tabType){
               Active -> findViewById<RecyclerView>(R.id.fragment_active_download_recycler)
               Failed -> findViewById(R.id.fragment_failed_download_recycler)
               Completed -> findViewById(R.id.fragment_completed_download_recycler)
           }!!

           // No Downloads Textview
           val noDownloadTextView = findViewById<TextView>(R.id.empty_download_text)!!

            // The empty message depends on allDownloads, so a filter with no matches shows an
            // empty list instead of the message.
            if (allDownloads.isEmpty()) {
                list.visibility = View.GONE
                noDownloadTextView.visibility = View.VISIBLE

            } else {

                //Setting up the Recyclerview
                list.visibility = View.VISIBLE
                noDownloadTextView.visibility = View.GONE

                list.setHasFixedSize(true)
                list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                // Each refresh builds a new adapter over the current visibleDownloads rather than
                // notifying the old one.
                list.adapter = DownloadsAdapter(visibleDownloads, this@DownloadsFragment.tabType)
            }


       }
    }


}
