package download.ui.tabs

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import download.state.TaskPhase
import download.state.TaskPhase.Active
import download.state.TaskPhase.Completed
import download.state.TaskPhase.Failed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList

/**
 * Holds the three download tabs: Active, Failed and Completed, each a DownloadsFragment told apart
 * only by its "fragKey" argument.
 */
class DownloadsPagerAdapter(fragmentManager : FragmentManager) :
    FragmentPagerAdapter(fragmentManager) {


    private var activeFragment : DownloadsFragment      = DownloadsFragment()
    private var failedFragment : DownloadsFragment      = DownloadsFragment()
    private var completedFragment : DownloadsFragment   = DownloadsFragment()

    init {
        // Arguments must be set before the onCreate calls below, because onCreate reads "fragKey"
        // to pick the tab and its status filter.
        failedFragment.arguments = Bundle().apply { putInt("fragKey", Failed.code) }
        completedFragment.arguments = Bundle().apply { putInt("fragKey", Completed.code) }
        activeFragment.arguments = Bundle().apply { putInt("fragKey", Active.code) }

        // Loads the lists and filter now, before any page is shown, so filterDownloads or
        // syncTabs can be called at once.
        activeFragment.readArguments()
        failedFragment.readArguments()
        completedFragment.readArguments()
    }



    override fun getCount(): Int {
        return 3
    }

    /**
     * Positions map 0 to Active, 1 to Failed, and any other to Completed.
     */
    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> activeFragment
            1 -> failedFragment
            else -> completedFragment
        }
    }

    /**
     * Keeps the tab fields pointing at the fragments actually shown, including ones the
     * fragment manager restored itself.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as DownloadsFragment
        when(position){
            0 -> activeFragment = fragment
            1 -> failedFragment = fragment
            else -> completedFragment = fragment
        }
        return fragment
    }

    /**
     * Filters downloads in the given tab
     * @param query Search Query
     * @param tabType The tab to filter
     */
    fun filterDownloads(query: String, tabType: TaskPhase){
        // The fragment compares this against names lowercased with Locale.ROOT, so the search is
        // case-insensitive.
        val filter = query.lowercase()
        when(tabType){
            Active -> activeFragment.filterDownloads(filter)
            Failed -> failedFragment.filterDownloads(filter)
            Completed -> completedFragment.filterDownloads(filter)
        }
    }


    /**
     *  Synchronizes all download tabs
     *  @param tabs Tabs to sync
     */
    suspend fun syncTabs(tabs: ArrayList<TaskPhase>){

        for(tab in tabs){
            // syncDownloads may redraw the list, so each tab syncs on the main thread.
            withContext(Dispatchers.Main){
                when(tab){
                    Active -> activeFragment.syncDownloads()
                    Failed -> failedFragment.syncDownloads()
                    Completed -> completedFragment.syncDownloads()
                }
            }

        }
    }

}
