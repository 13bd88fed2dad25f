package com.velvivel.mdm.download_manager.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.ui.handlers.VelvivelBaseActivity
import com.google.android.material.tabs.TabLayout
import com.velvivel.hexnodemdm.R
import download.state.TaskPhase
import download.ui.tabs.DownloadsPagerAdapter
import downloads.clear.ClearDownloadsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The downloads screen: Active, Failed and Completed tabs, a search box filtering the shown tab,
 * and a menu item that clears the finished downloads.
 */
class DownloadsActivity : VelvivelBaseActivity() {

    private lateinit var pagerAdapter: DownloadsPagerAdapter
    private lateinit var tabs: TabLayout
    private lateinit var viewPager: ViewPager

    // tab titles ("Active (3)") from the counts each tab broadcasts when it loads
    private val headerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val page = intent.getIntExtra("tabPage", -1)
            val name = intent.getStringExtra("tabTypeName")
            val size = intent.getIntExtra("size", 0)
            if (page >= 0) tabs.getTabAt(page)?.text = "$name ($size)"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        val toolbar = findViewById<Toolbar>(R.id.downloads_toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tabs = findViewById<TabLayout>(R.id.downloads_tabs)!!
        viewPager = findViewById<ViewPager>(R.id.downloads_view_pager)!!
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(headerReceiver, IntentFilter("com.velvivel.DownloadsActivity.updateDownloadHeader"))
        pagerAdapter = DownloadsPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        tabs.setupWithViewPager(viewPager)
        val search = findViewById<EditText>(R.id.downloads_search)!!
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                pagerAdapter.filterDownloads(s.toString(), TaskPhase.values()[viewPager.currentItem])
            }
        })
        current = this
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "Clear downloads")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            MENU_CLEAR -> ClearDownloadsDialog(this).show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(headerReceiver)
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        private const val MENU_CLEAR = 1

        @Volatile
        private var current: DownloadsActivity? = null

        /** Reloads the given tabs of the open downloads screen, if there is one. */
        @JvmStatic
        fun updateStates(vararg phases: TaskPhase) {
            val activity = current ?: return
            GlobalScope.launch(Dispatchers.Main) {
                activity.pagerAdapter.syncTabs(ArrayList(phases.toList()))
            }
        }
    }
}
