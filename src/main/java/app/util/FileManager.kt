/*
 * Copies and downloads files and then tells the rest of the app that each one is ready. A
 * FileEntry is built from a JSON object. copyFile writes the entry's file to a destination path
 * and can check its SHA-256. proceedDownload queues one Downloader per LayoutEntry. Both lead to
 * broadcastCompletion, which marks the file available, reschedules the signage or screensaver
 * scheduler held on the shared singleton, and sends a completion broadcast.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent

import com.velvivel.mdm.download_manager.DownloadService

import app.agent.task.LayoutEntry
import app.action.ScreensaverScheduler
import app.action.SignageScheduler
import app.action.WallpaperManager2
import app.database.DatabaseHelper
import app.download.Downloader
import app.log.AppLogger
import download.helpers.DownloadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

class FileManager private constructor(private val context: Context) {
    private val pathResolver: DatabaseHelper = DatabaseHelper(this.context)
    private val pendingFiles: ArrayList<FileEntry> = ArrayList()
    private val completedFiles: ArrayList<FileEntry> = ArrayList()

    class DirectoryUtils {
        companion object {
            /**
             * Builds the path one level at a time from the root, skipping empty segments from
             * leading or doubled slashes. For "/sdcard/a/b" it checks "/sdcard/", then
             * "/sdcard/a/", then "/sdcard/a/b/". It returns false at the first mkdir that fails. A
             * null path throws inside the try, so it also returns false.
             */
            fun createDirectory(path: String?): Boolean {
                return try {
                    if (!DeviceUtil.hasExternalStorageAccess()) {
                        false
                    } else {
                        android.util.Log.d("FileMgmt", "createDirectory")
                        val directories = path!!.split("/")
                        val count = directories.size
                        var currentPath = "/"
                        for (index in 0 until count) {
                            val value = directories[index]
                            if (value == "") continue
                            currentPath = currentPath + value + "/"
                            val file = File(currentPath)
                            if (!file.exists()) {
                                if (!file.mkdir()) return false
                            }
                        }
                        true
                    }
                } catch (e: Exception) {
                    android.util.Log.e("FileMgmt", "createDirectory: ", e)
                    false
                }
            }

            /**
             * Any fileType other than 1 only looks up an existing file: path/name if the directory
             * exists, otherwise name under the "/Files/" storage folder, else null. Type 1 makes
             * sure the directory exists and is writable, then returns a File for name inside it
             * without creating that file.
             */
            fun getFilePath(fileType: Int, path: String, name: String): File? {
                var file = File(path)
                try {
                    if (!DeviceUtil.hasExternalStorageAccess()) {
                        return null
                    }
                    if (fileType != 1) {
                        return if (file.exists()) {
                            val fileInPath = File(path + File.separator + name)
                            if (fileInPath.exists()) {
                                fileInPath
                            } else {
                                null
                            }
                        } else {
                            val fallbackFile = File(DeviceUtil.getStoragePath("/Files/", name))
                            if (fallbackFile.exists()) {
                                fallbackFile
                            } else {
                                null
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
                try {
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                } catch (e: Exception) {
                    try {
                        android.util.Log.e("FileMgmt", "getFilePath: ", e)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                        return null
                    }
                }
                return try {
                    if (!file.canWrite()) {
                        return null
                    }
                    // This fallback to the "/Files/" folder runs only when the directory still
                    // does not exist after mkdirs and createDirectory also fails.
                    if (!file.exists() && !createDirectory(path)) {
                        file = File(DeviceUtil.getStoragePath("/Files/", ""))
                        if (!file.exists()) {
                            file.mkdir()
                        }
                    }
                    File(file.toString() + File.separator + name)
                } catch (e0: Exception) {
                    e0.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Needs the keys "id", "uuid", "fileName" and "path", and getInt or getString throws a
     * JSONException if one is missing. "path" is a string that itself holds a JSON array of
     * directories. "checksum" is optional.
     */
    inner class FileEntry(json: JSONObject) {
        @JvmField
        val fileId: Int
        @JvmField
        val fileUuid: String
        @JvmField
        val fileName: String
        private val pathArray: JSONArray
        @JvmField
        val checksum: String?
        @JvmField
        val pathJson: String

        init {
            this.fileId = json.getInt("id")
            this.fileUuid = json.getString("uuid")
            this.fileName = json.getString("fileName")
            this.pathArray = JSONArray(json.getString("path"))
            checksum = if (json.has("checksum")) json.getString("checksum") else null
            // Re-serializing the parsed array gives a normalized string form of the paths.
            pathJson = pathArray.toString()
        }

        fun getPaths(): Array<String?> {
            val paths = arrayOfNulls<String>(pathArray.length())
            for (i in paths.indices) {
                paths[i] = pathArray.getString(i)
            }
            return paths
        }

        /**
         * Joins each directory with "/" and the file name, so it returns one File per listed path.
         */
        fun getFiles(): ArrayList<File> {
            val files = ArrayList<File>()
            for (i in 0 until pathArray.length()) {
                files.add(File(pathArray.getString(i) + "/" + this.fileName))
            }
            return files
        }
    }
    
    /**
     * Returns null on success, or when source and destination are the same and the source exists.
     * Otherwise it returns the destination's parent directory. Splitting "/a/b/c.mp4" gives ["",
     * "a", "b", "c.mp4"], so parentDir becomes "/a/b/" and targetName becomes "c.mp4".
     */
    fun copyFile(sourcePath: String, destPath: String, file: FileEntry): String? {
        val pathParts = destPath.split("/")
        var dirPath = ""
        val length = pathParts.size - 1
        var parentDir = ""
        if (length > 0) {
            for (k in 0 until length) {
                parentDir = dirPath + pathParts[k] + "/"
                dirPath = parentDir
            }
        }
        val targetName: String = pathParts[pathParts.size - 1]
        // When the source is the destination there is nothing to copy. A missing source is
        // reported through parentDir, just like a failed copy.
        if (sourcePath == destPath) {
            return if (!File(sourcePath).exists()) {
                parentDir
            } else {
                null
            }
        }
        return try {
            val destDir = File(parentDir)
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            val outputFile = File(parentDir + targetName)
            if (!outputFile.exists()) {
                outputFile.createNewFile()
            }
            // The channel transfer copies the whole source from offset 0 into the destination
            // stream, which FileOutputStream has already truncated.
            FileInputStream(sourcePath).channel.use { input ->
                FileOutputStream(destPath).channel.use { output ->
                    input.transferTo(0, input.size(), output)
                }
            }
            android.util.Log.d("FileMgmt", "copyFile: success")

            // Verify checksum if available
            if (file.checksum != null && file.checksum!!.isNotEmpty()) {
                // This is an exact, case-sensitive string comparison. On a mismatch the copy is
                // deleted, and the thrown exception is caught below, so the caller gets parentDir.
                val actualChecksum = DownloadUtil.sha256Hex(outputFile)
                if (actualChecksum != file.checksum) {
                    outputFile.delete()
                    throw Exception("FileMgmt: Checksum verification failed")
                } else {
                    AppLogger.debug("FileMgmt","Checksum verified successfully")
                }
            }

            // The copied file is described by its parent directory so broadcastCompletion can
            // treat it the same as a finished download.
            val entry = LayoutEntry(
                file.fileName,
                file.fileId,
                file.fileUuid,
                parentDir,
                2,
                0,
                0L,
                0
            )
            if (entry != null) {
                broadcastCompletion(this, entry)
            }
            null
        } catch (e: Exception) {
            android.util.Log.e("FileMgmt", "copyFile: failed", e)
            parentDir
        }
    }
    
    /**
     * These are created lazily inside broadcastCompletion and cached on the singleton, so every
     * completion reuses the same scheduler.
     */
    private var legacyStore: ScreensaverScheduler? = null
    private var modernStore: SignageScheduler? = null
            
    /**
     * Each entry gets its own Downloader whose success callback runs broadcastCompletion for that
     * entry. An enqueue failure is logged and the loop goes on with the remaining entries.
     */
    fun proceedDownload(downloadList: ArrayList<LayoutEntry>) {
        android.util.Log.d("FileMgmt", "proceedDownload: Files to download: " + downloadList.size)
        for (it in downloadList) {
            val service = DownloadService.getInstance()
            val downloader = Downloader(
                2,
                it)
            downloader.successCallback = Runnable{broadcastCompletion(this, it)}
            try {
                service.enqueue(
                    downloader)
            } catch (e: Exception) {
                android.util.Log.d("FileMgmt", "processDownloadFile: " + e.message)
            }
        }
    }

    enum class ConflictAction {
        Ignore, Rename, Download, PathsDifferent, Undefined
    }
        
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: FileManager? = null
        /**
         * The context from the first call is kept for every later call, and contexts passed
         * afterwards are ignored.
         */
        fun getInstance(context: Context): FileManager {
            if (instance == null) {
                instance =
                    FileManager(context)
            }
            return instance!!
        }

        /**
         * Returns the named file under the "/Files/" storage folder only if it is a regular file.
         * It returns null when storage access is missing, file access is denied, or the lookup
         * throws.
         */
        fun getFileByName(filename: String): File? {
            var screensaverFile: File? = null
            try {
                if (DeviceUtil.hasExternalStorageAccess() && !DeviceUtil.isFileAccessDenied()) {
                    screensaverFile = File(DeviceUtil.getStoragePath("/Files/", filename)).takeIf { it.isFile }
                }
            } catch (e: Exception) {
                android.util.Log.e("FileMgmt", "getScreensaverFilePath: ", e)
            }
            return screensaverFile
        }

        /**
         * Digital signage takes precedence: the kiosk screensaver is handled only when signage is
         * not installed. A scheduler is rescheduled only when markFileAvailable returns true, and
         * the two branches pass 1 and 0 respectively. The broadcast at the end is sent even if
         * this block threw.
         */
        fun broadcastCompletion(manager: FileManager, it: LayoutEntry){
            try {
                // Dispatchers.Main.immediate runs the block at once when the caller is already on
                // the main thread. From a download worker thread, runBlocking blocks that thread
                // until the main thread has run the block.
                runBlocking(Dispatchers.Main.immediate) {
                    if (DeviceUtil.isDigitalSignageInstalled()) {
                        if (WallpaperManager2.markFileAvailable(
                                it.fileId,
                                1)) {
                            if(manager.modernStore == null)
                                manager.modernStore = SignageScheduler.getInstance()
                            manager.modernStore!!.schedule()
                        }
                    }
                    else if (DeviceUtil.isKioskScreensaverAvailable()) {
                        if (WallpaperManager2.markFileAvailable(
                                it.fileId,
                                0
                            )) {
                            if(manager.legacyStore == null)
                                manager.legacyStore = ScreensaverScheduler.getInstance()
                            manager.legacyStore!!.schedule()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                android.util.Log.e("FileMgmt", "getPostExecuteRunnable: ", e)
            }
            val intent = Intent("com.example.mdm.FILE_DOWNLOAD_COMPLETED")
            // The extra is the plain concatenation of the entry's name and value fields, with no
            // separator added.
            intent.putExtra("filePath", it.name + it.value)
            manager.context.sendBroadcast(intent)
        }
    }

}
