/*
 * Copies expansion (OBB) files from an XAPK extraction folder into the shared obb directory of the
 * target package, only below Android 11, and deletes extraction folders afterwards.
 * copyObbFromExtractionFolder clears the destination, then for each extracted file starts a plain
 * thread running copyFile. It then blocks in runBlocking on an IO coroutine that polls the growing
 * copy once a second, updating a progress notification with an estimated time left. When polling
 * stops, the notification shows a completion text and an open-app action that broadcasts the
 * package name and notification id. Each file waits for its monitoring coroutine, not its copy
 * thread, before the next file starts.
 */
package app.receiver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.agent.task.AppManager
import app.log.AppLogger
import app.util.DeviceUtil
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.XapkBroadcastReceiver
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class XapkFileUtil(val context: Context) {
    @Throws(IOException::class)
    fun copyFile(source: String?, destination: String?) {
        // Copies the whole source with one FileChannel.transferTo call from position 0 for the
        // source's size. FileOutputStream truncates an existing destination, and both channels are
        // closed in finally blocks, destination first.
        val sourceStream = FileInputStream(source)
        try {
            val destinationStream = FileOutputStream(destination)
            try {
                sourceStream.channel.transferTo(0, sourceStream.channel.size(), destinationStream.channel)
            } finally {
                destinationStream.channel.close()
            }
        } finally {
            sourceStream.channel.close()
        }
        // Reached only if the transfer did not throw.
        AppLogger.info("XapkInstalledSuccessExecute", "Obb Copy Completed")
    }

    fun copyObbFromExtractionFolder(xapkFileName: String, identifier: String) {
        // R is API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AppLogger.info("XapkInstalledSuccessExecute", "Obb can't copy in android version 11 or above")
            return
        }
        // Drops the last five characters, so "game.xapk" becomes "game"; the name must have at
        // least five characters.
        val obbFileName = xapkFileName.substring(0, xapkFileName.length - 5)
        val extractedFolderPath = DeviceUtil.getStoragePath("/EnterpriseApp/", "")
            .toString() + File.separator + obbFileName + "/Android/obb/" + identifier
        val folderToCopy = File(extractedFolderPath)
        val externalStoragePath = Environment.getExternalStorageDirectory().toString()
        val destinationFolder = File("$externalStoragePath/Android/obb/$identifier")
        val destinationPath = externalStoragePath + "/Android/obb/" + identifier
        // Clears files left from an earlier copy before recreating the folder.
        deleteRecursively(destinationFolder)
        if (!destinationFolder.exists())
            destinationFolder.mkdirs()
        val expansionFilesList = folderToCopy.listFiles()
        for (fileObj in expansionFilesList) {
            val file = File(fileObj.path)
            val newFile: File
            newFile = File(destinationPath + "/" + file.name)
            // Creates an empty target so the progress poll reads a length of 0 from the start.
            if (!newFile.exists())
                newFile.createNewFile()
            // The copy runs on its own thread so the coroutine below can poll it. A failed copy
            // only prints its stack trace, the thread ends, and the poll loop stops on isAlive.
            val thread = Thread {
                try {
                    copyFile(file.absolutePath, newFile.absolutePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            thread.start()
            val job = Job()
            val copyContext = job + Dispatchers.IO
            // runBlocking holds the caller until the launched job finishes, through join.
            runBlocking {
                launch(copyContext) {
                    val appManager = AppManager(context)
                    val pm = VelvivelApplication.context.packageManager
                    var ai: ApplicationInfo? = null
                    try {
                        // An unknown package leaves ai null, so the title becomes "(unknown)".
                        ai = pm.getApplicationInfo(identifier, 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                    }
                    val applicationName = (if (ai != null) pm.getApplicationLabel(ai) else "(unknown)") as String
                    val m = Random()
                    // nextInt(5001) yields 0 to 5000; the value is both the notification id and
                    // the PendingIntent request code.
                    val notificationId = m.nextInt(5001 - 0) + 0
                    val fileSize = file.length().toInt()
                    val copiedSize = newFile.length().toInt()
                    var timeLeft = 30
                    val actionIntent = Intent(context, XapkBroadcastReceiver::class.java)
                    actionIntent.action = "ACTION_APP_OPEN"
                    actionIntent.putExtra("pkgName", identifier)
                    actionIntent.putExtra("notificationId", notificationId)
                    val actionPendingIntent: PendingIntent =
                        PendingIntent.getBroadcast(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    val builder = NotificationCompat.Builder(context, "VelvivelMessagingChannel")
                    builder.setContentTitle(applicationName)
                    builder.setContentText("Copying OBB files")
                    builder.setSmallIcon(R.drawable.ic_copy)
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    // Total size in GiB; if it is 0, the loop is skipped and the completion notice
                    // is shown at once.
                    val fileSizeStorage: Double = file.length().toDouble() / 1024 / 1024 / 1024
                    val notificationManager = NotificationManagerCompat.from(context)
                    builder.setProgress(fileSize, copiedSize, false)
                    notificationManager.notify(notificationId, builder.build())
                    var t = 0
                    // Refresh the estimated remaining time every second until it reaches zero or the copy thread ends
                    while (timeLeft > 0 && thread.isAlive && fileSizeStorage > 0.0) {
                        SystemClock.sleep(1000)
                        t++
                        val newFileSizeStorage: Double = newFile.length().toDouble() / 1024 / 1024 / 1024
                        // Remaining GiB divided by the average rate, copied/t. A 4 GiB file with 1
                        // GiB copied after t=2 gives a rate of 0.5 and 3/0.5 = 6 sec. With nothing
                        // copied yet, the division yields Infinity.
                        val a = Math.rint((fileSizeStorage - newFileSizeStorage) / (newFileSizeStorage / t.toDouble()))
                        if (a.isNaN()) {
                            throw IllegalArgumentException("Cannot round NaN value.")
                        }
                        // Clamps to the Int range before rounding, so an Infinity estimate becomes
                        // 2147483647 seconds.
                        if (a > 2.147483647E9) {
                            timeLeft = 2147483647
                        } else {
                            timeLeft = if (a < -2.147483648E9) {
                                -2147483648
                            } else {
                                Math.round(a).toInt()
                            }
                        }
                        builder.setStyle(NotificationCompat.BigTextStyle().bigText("copying OBB $timeLeft sec left"))
                        // Lengths are re-read on every tick so the bar follows the copy.
                        builder.setProgress(file.length().toInt(), newFile.length().toInt(), false)
                        notificationManager.notify(notificationId, builder.build())
                    }
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText("OBB copy completed"))
                    // A zero max removes the progress bar. The action fires the broadcast built
                    // above.
                    builder.setProgress(0, 0, false).addAction(R.drawable.ic_app, "OPEN APP", actionPendingIntent)
                    notificationManager.notify(notificationId, builder.build())
                }.join()
            }
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory. The
     * delete results are ignored.
     */
    fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursively(child)
            }
        }
        fileOrDirectory.delete()
    }

    /**
     * Uses the same five-character stripping as copyObbFromExtractionFolder to find the folder, so
     * both must use the same name.
     */
    fun deleteExtractionFolder(xapkFileName: String) {
        val obbFileName = xapkFileName.substring(0, xapkFileName.length - 5)
        val extractedFolderPath = DeviceUtil.getStoragePath("/EnterpriseApp/", "")
            .toString() + File.separator + obbFileName
        val folderToCopy = File(extractedFolderPath)
        if (folderToCopy.exists()) {
            // Deletion goes through PackageEventReceiver's deleteRecursively, not this class's.
            PackageEventReceiver.deleteRecursively(folderToCopy)
        }
    }
}
