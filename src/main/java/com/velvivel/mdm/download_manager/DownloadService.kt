package com.velvivel.mdm.download_manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.download.DownloadCoroutine
import app.download.Downloader
import app.download.listener.DownloadLifecycle
import app.log.AppLogger
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.helpers.DownloadException
import com.velvivel.mdm.download_manager.ui.DownloadsActivity
import download.helpers.DownloadDatabase
import download.state.DownloadState
import download.state.TaskPhase
import java.io.File
import java.net.URL
import java.util.Collections
import java.util.LinkedList

/**
 * Runs the app's downloads. Each download gets a row in the Downloads table and runs in its own
 * DownloadCoroutine; a download that lost the network waits in queuedDownloads and is started
 * again when a network comes back.
 */
class DownloadService private constructor() {

    private val context: Context = VelvivelApplication.getContext()

    /** The running downloads, one coroutine each. */
    internal val activeTasks: MutableList<DownloadCoroutine> = Collections.synchronizedList(ArrayList())

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "downloadNotificationChannel", "Downloads", NotificationManager.IMPORTANCE_LOW
            )
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    resumeQueuedDownloads()
                }
            })
        }
    }

    /**
     * Starts [downloader]. An unusable url throws MalformedUrl; a download of the same file that is
     * still going on throws Duplicate. A finished or running download of the same file or checksum
     * is reused (see Downloader.adoptFrom).
     */
    @JvmOverloads
    @Throws(DownloadException::class)
    fun startDownload(downloader: Downloader, verifyChecksum: Boolean = downloader.hasChecksum()) {
        try {
            URL(downloader.url).toURI()
        } catch (e: Exception) {
            throw DownloadException.MalformedUrl()
        }
        if (!verifyChecksum) downloader.checksum = null
        synchronized(downloads) {
            // downloads that waited on another one finish without a coroutine of their own
            downloads.removeAll { it.status.isComplete || it.status == DownloadState.Failed || it.status == DownloadState.Cancelled }
            for (d in downloads) {
                if (d.getFilePath() == downloader.getFilePath()) throw DownloadException.Duplicate()
            }
            val existing = DownloadDatabase.findExisting(downloader)
            if (existing != null) downloader.adoptFrom(existing)
            if (existing == null || existing.id != downloader.id) {
                DownloadDatabase.insert(downloader)
            }
            downloads.add(downloader)
        }
        AppLogger.debug("DownloadService", "startDownload: $downloader")
        // A download waiting on another one that is running here is started by that one's
        // coroutine once it is done.
        if (downloader.status == DownloadState.WaitingForAnotherDownload && getDownloader(downloader.dependingId) != null) {
            DownloadsActivity.updateStates(TaskPhase.Active)
            return
        }
        run(downloader)
    }

    @Throws(DownloadException::class)
    fun enqueue(downloader: Downloader) {
        startDownload(downloader, downloader.hasChecksum())
    }

    fun getDownloader(id: String?): Downloader? {
        if (id == null) return null
        synchronized(downloads) {
            return downloads.firstOrNull { it.id == id }
        }
    }

    fun isDownloading(id: String): Boolean {
        synchronized(activeTasks) {
            return activeTasks.any { it.task.id == id || it.currentTask?.id == id }
        }
    }

    private fun run(downloader: Downloader) {
        val coroutine = DownloadCoroutine(downloader)
        coroutine.callback = object : DownloadLifecycle {
            // lost the network: the coroutine has put the download back in the queue
            override fun onCancel() {
                activeTasks.remove(coroutine)
            }

            override fun onPause(reason: String?) {
                activeTasks.remove(coroutine)
                downloads.remove(coroutine.task)
            }

            override fun onComplete() {
                activeTasks.remove(coroutine)
                downloads.remove(coroutine.task)
            }
        }
        activeTasks.add(coroutine)
        coroutine.run()
    }

    private fun resumeQueuedDownloads() {
        val waiting = ArrayList<Downloader>()
        synchronized(queuedDownloads) {
            waiting.addAll(queuedDownloads)
            queuedDownloads.clear()
        }
        for (d in waiting) {
            AppLogger.debug("DownloadService", "resumeQueuedDownloads: ${d.id}")
            d.updateStatus(DownloadState.Pending)
            run(d)
        }
    }

    /** Posts and cancels the download notifications. */
    class DownloadFileHelper private constructor() {

        private val manager = NotificationManagerCompat.from(VelvivelApplication.getContext())

        /** type: 0 progress, 1 failed, 2 complete. */
        @JvmOverloads
        fun notify(id: Int, builder: NotificationCompat.Builder, type: Int = 0) {
            try {
                manager.notify(id, builder.build())
            } catch (e: SecurityException) {
                AppLogger.error("DownloadService", "notify: $type", e)
            }
        }

        fun cancelNotification(id: Int) {
            manager.cancel(id)
        }

        companion object {
            private var helper: DownloadFileHelper? = null

            @JvmStatic
            @Synchronized
            fun getInstance(): DownloadFileHelper {
                if (helper == null) helper = DownloadFileHelper()
                return helper!!
            }

            /** The next download that waits on the download [id], or null when none is left. */
            @JvmStatic
            fun nextTask(id: String): Downloader? {
                val cursor = DownloadDatabase.database.query(
                    "Downloads", null, "dependingId=? AND status IN (?,?)",
                    arrayOf(id, DownloadState.WaitingForAnotherDownload.name, DownloadState.CopyExisting.name),
                    null, null, null
                )
                var next: Downloader? = null
                if (cursor.moveToFirst()) next = DownloadDatabase.fromCursor(cursor)
                cursor.close()
                if (next == null) return null
                // the waiting instance keeps its callbacks
                return getDownloaderOf(next)
            }

            private fun getDownloaderOf(d: Downloader): Downloader {
                val waiting = DownloadService.getInstance().getDownloader(d.id) ?: return d
                waiting.status = d.status
                return waiting
            }
        }
    }

    companion object {
        private var instance: DownloadService? = null

        /** Every download given to the service that has not finished yet. */
        @JvmField
        val downloads: MutableList<Downloader> = Collections.synchronizedList(ArrayList())

        /** Downloads waiting for the network. */
        @JvmField
        val queuedDownloads: LinkedList<Downloader> = LinkedList()

        @JvmStatic
        @Synchronized
        fun getInstance(): DownloadService {
            if (instance == null) instance = DownloadService()
            return instance!!
        }

        /** The id of the download that writes [filePath], or null. */
        @JvmStatic
        fun getDownloadId(filePath: String): String? {
            synchronized(downloads) {
                return downloads.firstOrNull { it.getFilePath() == filePath }?.id
            }
        }

        /** Stops any download of [filePath] and forgets it. */
        @JvmStatic
        fun removeDownload(filePath: String) {
            val service = getInstance()
            val running = ArrayList<DownloadCoroutine>()
            synchronized(service.activeTasks) {
                running.addAll(service.activeTasks.filter { it.task.getFilePath() == filePath })
            }
            for (c in running) c.destroy("Download removed")
            synchronized(queuedDownloads) {
                queuedDownloads.removeAll { it.getFilePath() == filePath }
            }
            synchronized(downloads) {
                downloads.removeAll { it.getFilePath() == filePath }
            }
            val cursor = DownloadDatabase.database.query("Downloads", null, null, null, null, null, null)
            val ids = ArrayList<String>()
            while (cursor.moveToNext()) {
                val d = DownloadDatabase.fromCursor(cursor)
                if (d.getFilePath() == filePath) ids.add(d.id)
            }
            cursor.close()
            for (id in ids) DownloadDatabase.deleteById(id)
            DownloadsActivity.updateStates(TaskPhase.Active, TaskPhase.Failed, TaskPhase.Completed)
        }

        /** Stops any download of [filePath], forgets it and deletes the file. */
        @JvmStatic
        fun deleteDownloadedFile(filePath: String) {
            removeDownload(filePath)
            val file = File(filePath)
            if (file.exists() && file.delete()) {
                AppLogger.debug("DownloadService", "deleteDownloadedFile: $filePath")
            }
        }
    }
}
