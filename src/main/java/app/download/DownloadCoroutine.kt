/*
 * Runs one Downloader on its own IO coroutine scope and mirrors the download's lifecycle in
 * notifications and in the downloads screen state. run launches executeTask, which posts a first
 * progress notification, installs the private listener as the task's fallback listener and starts
 * the task inside the scope. The listener handles progress, completion, failure, network loss and
 * cancellation. On completion it runs the tasks chained to this one through
 * checkForDependencyTasks, then reports to callback. destroy closes the task's streams, deletes
 * its file, cancels the scope and forwards the cancel to the task's fallback listener.
 */
package app.download

import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.download.listener.DownloadLifecycle
import app.download.listener.IdentifiedProgressListener
import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import download.state.DownloadState
import download.state.TaskPhase
import download.helpers.DownloadDatabase
import app.log.AppLogger
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import com.velvivel.mdm.download_manager.helpers.DownloadException
import com.velvivel.mdm.download_manager.ui.DownloadsActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.CoroutineContext

internal class DownloadCoroutine(var task: Downloader) : CoroutineScope, Runnable{
    init {
        // Runs on construction, before notificationId and the other properties below are
        // initialised.
        DownloadsActivity.updateStates(TaskPhase.Active, TaskPhase.Completed)
    }

    /**
     * Random id for this instance's ongoing progress notification. Result notifications use
     * task.id.hashCode() instead, so a finished or failed message does not collide with the
     * progress one.
     */
    val notificationId = UUID.randomUUID().toString().hashCode()
    var callback: DownloadLifecycle? = null
    /**
     * Holds the dependent task that checkForDependencyTasks is currently running.
     */
    var currentTask: Downloader? = null;

    /**
     * Lets code inside the listener object reach this instance, where plain this would mean the
     * listener.
     */
    private val self = this

    private val service = DownloadService.DownloadFileHelper.getInstance()
    /**
     * Cancelling this scope from onCancel or destroy aborts the task.start call that executeTask
     * runs inside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    private val taskListener: IdentifiedProgressListener = object :
        IdentifiedProgressListener {
        override val downloadId: String = "downloadManager.DownloadCoroutine"

        override fun onCancel(reason: String) {
            // Clears the tasks chained to this one, stops the running download, then reports a
            // pause rather than a completion.
            DownloadDatabase.resetDependents(task.id);
            scope.cancel(CancellationException(reason));
            callback?.onPause(reason)
        }

        override fun onDownloadFailed(e: DownloadException, notify: Boolean) {
            // Swaps the progress notification for a failure message, but only for active tasks.
            if (task.active) {
                service.cancelNotification(notificationId)
                task.run{
                    service.notify(
                        task.id.hashCode(), buildNotification(
                            getName(),"Download failed. ${e.message}"
                        ), 1
                    )
                }
            }
            // A network failure fails every queued download and empties the queue, holding the
            // list's lock so the two steps stay together.
            if (e is DownloadException.NetworkFailure) {
                synchronized(DownloadService.queuedDownloads) {
                    for (d in DownloadService.queuedDownloads) d.fail(e)
                    DownloadService.queuedDownloads.clear()
                }
            }
            DownloadsActivity.updateStates(TaskPhase.Active, TaskPhase.Failed)
            DownloadDatabase.resetDependents(task.id)
            callback?.onPause(e.message)
        }

        override fun onDownloadComplete(file: DownloadFile, notify: Boolean) {
            // The completion notification needs both an active task and the notify flag. The UI
            // refresh and the dependency chain below run either way.
            if (task.active && notify) {
                service.cancelNotification(notificationId)
                task.run {
                    service.notify(
                        this.id.hashCode(), buildNotification(
                            this.getName(), "Download complete"
                        ), 2
                    )
                }
            }
            DownloadsActivity.updateStates(TaskPhase.Active, TaskPhase.Completed)
            // Runs the dependency chain on the thread that reported completion, blocking it until
            // the chain ends.
            checkForDependencyTasks()
        }

        // Puts the task back in the download queue.
        override fun onNetworkLost() {
            if (task.active) service.cancelNotification(notificationId)
            synchronized(DownloadService.queuedDownloads) {
                DownloadService.queuedDownloads.add(self.task)
            }
            DownloadsActivity.updateStates(TaskPhase.Active)
            // Reports onCancel rather than onPause, because the task is requeued instead of
            // stopped.
            callback?.onCancel()
        }

        override fun onProgressChange(progress: DownloadProgress?) {
            if (task.active) {
                // Shows a real bar only when the total size is known and above zero. For example,
                // a percent of 42.7 becomes 42 of 100. Otherwise an indeterminate bar is shown.
                val builder = if (progress != null && progress.totalSize!!.bytes > 0.toLong()) {
                    createProgressNotification(
                        progress.progressText,
                        progress.percent.toInt()
                    )
                } else {
                    createProgressNotification(null, 0, true)
                }
                service.notify(notificationId, builder)
            }
        }
    }
    suspend fun executeTask() {
        task.run{
            if(active) {
                service.cancelNotification(id.hashCode())
                var builder: NotificationCompat.Builder
                // A missing progress or size maps to -1, so a fresh task gets the indeterminate
                // bar.
                if ((downloadProgress?.totalSize?.bytes ?: -1L) <= 0.toLong()) {
                    builder = createProgressNotification(null, 0, true)
                } else {
                    builder = createProgressNotification(
                        "Downloading... (${downloadProgress?.progressText})",
                        downloadProgress?.percent?.toInt() ?: 0
                    )
                }
                // Posts under notificationId, which onProgressChange keeps replacing later.
                service.notify(this@DownloadCoroutine.notificationId, builder, 0)
            }
        }
        // Set before start so that callbacks fired during start reach taskListener.
        task.setFallbackListener(taskListener)
        try {
            withContext(coroutineContext) {
                task.start()
            }
        }catch(e : Exception){
            // Cancellation is expected after onCancel or destroy and is only logged. Neither kind
            // of exception is rethrown to the caller.
            if(e is CancellationException){
                AppLogger.debug("DownloadCoroutine","Download cancelled cause ${e.message}")
            }else{
                AppLogger.error("DownloadCoroutine","executeTask: ",e)
            }
        }
    }

    private fun checkForDependencyTasks() {
        // runBlocking holds the calling thread until every chained task has run.
        runBlocking {
            // Asks again after each task, so the loop ends only when nextTask returns null for
            // this task's id.
            currentTask = DownloadService.DownloadFileHelper.nextTask(task.id)
            while (currentTask != null) {
                currentTask?.run {
                    updateStatus(DownloadState.CopyExisting)
                    try{
                        start()
                    } catch (e: Exception) {
                        AppLogger.error("DownloadCoroutine", "checkForDependencyTasks: ", e)
                        currentTask!!.updateStatus(DownloadState.Pending);
                        currentTask!!.updateDependingId(null);
                        AppLogger.debug(
                            "DownloadCoroutine",
                            "checkForDependencyTasks: depending task failed.. added depending task to download queue"
                        )
                        synchronized(DownloadService.queuedDownloads) {
                            DownloadService.queuedDownloads.add(currentTask!!)
                        }
                    }
                    currentTask = DownloadService.DownloadFileHelper.nextTask(task.id)
                }
            }
            AppLogger.debug(
                "DownloadCoroutine",
                "checkForDependencyTasks: ____________________DEPENDENCY TASKS COMPLETE"
            )
            // Called once, after the whole chain has run, whether or not some dependents failed.
            callback?.onComplete()
        }
    }


    fun destroy(cancelReason: String) {
        task.run {
            try {
                try {
                    // fileOutputStream throws this exception if it was never assigned.
                    fileOutputStream.close()
                } catch (e: UninitializedPropertyAccessException) {
                    // the output stream was never opened
                }
                if (inputStream != null) inputStream!!.close()
                if (getFile().exists()) getFile().delete()
            } catch (e: Exception) {
                Log.d("Downloader", "destroy: ${e.message}")
            }
            try {
                // Also ends a start call still running inside the scope.
                scope.cancel(CancellationException(cancelReason))
            } catch (e: Exception) {
                AppLogger.debug("Downloader", "destroy: ${e.message}")
            }
            fallbackListener?.onCancel(cancelReason)
        }
    }

    /**
     * Builds a dismissible notification for a final result. It auto-cancels when tapped and alerts
     * only once.
     */
    private fun buildNotification(
        title: String,
        message: String
    ): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(
            VelvivelApplication.context, "downloadNotificationChannel"
        )
        builder.setSmallIcon(R.drawable.ic_hex_notification)
        builder.color = ContextCompat.getColor(
            VelvivelApplication.context, R.color.primary_green_darker
        )
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setOngoing(false)
        builder.setAutoCancel(true)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setOnlyAlertOnce(true)
        return builder
    }

    /**
     * Builds the ongoing progress notification. With marquee set to true the bar is indeterminate
     * and progressPercent is ignored.
     */
    private fun createProgressNotification(
        progressText: String?,
        progressPercent: Int,
        marquee: Boolean = false
    ): NotificationCompat.Builder {
        val key = "z-"
        val group = "com.velvivel.download_manager.DOWNLOAD_NOTIFICATION_GROUP"
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(
            VelvivelApplication.context, "downloadNotificationChannel"
        )
        builder.setContentTitle(task.getName())
        builder.setContentText(progressText ?: "Downloading...")
        builder.setSmallIcon(R.drawable.ic_hex_notification)
        builder.color = ContextCompat.getColor(
            VelvivelApplication.context, R.color.primary_green_darker
        )
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)
        builder.setProgress(100, progressPercent, marquee)
        // Sort keys are compared as strings. A task at 42.5 percent gets the key "z-42.5", which
        // orders notifications in the group by progress text.
        builder.setSortKey(key + task.getProgress())
        builder.setGroup(group)
        return builder
    }

    /**
     * Returns at once. The download continues on the scope's IO dispatcher.
     */
    override fun run(){
        scope.launch {
            executeTask()
        }
    }
}
