/*
 * Downloads or copies one file and records its state in the "Downloads" table under its id. Each
 * constructor derives a URL, a target directory and a file name from a different kind of input.
 * start() is the entry point: it reports success for a file already complete, copies from another
 * completed record with the same checksum, or calls doDownload(). doDownload() resumes with a
 * Range header, streams the body while a ticker coroutine publishes progress, and verifies the
 * checksum. Results go through publishSuccess, fail, waitForNetwork or restart, which update the
 * row, notify listeners, then run the callbacks on the instance's IO scope.
 */
package app.download

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.preference.PreferenceManager
import android.util.Log
import com.velvivel.hexnodemdm.R
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import com.velvivel.mdm.download_manager.helpers.DownloadException
import com.velvivel.mdm.service.EnrollmentService
import i.f.b.http.HttpConnector
import app.agent.task.AppItem
import app.agent.task.LayoutEntry
import download.helpers.DownloadDatabase
import download.helpers.DownloadUtil
import download.helpers.ErrorListener
import app.download.listener.DownloadProgressListener
import app.download.listener.IdentifiedProgressListener
import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import download.state.DownloadState
import app.log.AppLogger
import app.util.DeviceUtil
import app.util.FileManager
import app.util.PrefKeys
import app.util.ServerUrls
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.channels.FileChannel
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLException
import kotlin.coroutines.CoroutineContext
import kotlin.math.pow

/**
 * Implements CoroutineScope by forwarding to the mutable scope field, so launches made through
 * this object follow whichever scope start() last installed.
 */
class Downloader : CoroutineScope {

    /**
     * Application context used for preference lookups and connectivity checks.
     */
    private val context = VelvivelApplication.context
    /**
     * Random UUID from most constructors, or the stored id when restored from a row; every
     * database update uses it as the row key.
     */
    @JvmField
    var id: String
    var url: String
    /**
     * Target directory only; getFilePath() joins it with the file name.
     */
    var path: String
    var fileDetails: DownloadFile = DownloadFile()
    /**
     * updateStatus() persists changes, but adoptFrom() and the checksum-reuse branch of start()
     * assign it directly without writing the row.
     */
    var status: DownloadState
    /**
     * Id of another download row whose file this one waits for or copies from; null when there is
     * no dependency.
     */
    var dependingId: String? = null
    var completedDate: LocalDateTime? = null
    var failureCause: DownloadException? = null
    /**
     * Expected SHA-256 hex of the file, compared with DownloadUtil.sha256Hex(); an empty value or
     * the literal text "null" counts as no checksum.
     */
    @JvmField
    var checksum: String? = null
    var invokedFrom: Int
    /**
     * restart() increments retryCount, and start() fails once retryCount reaches maxRetries.
     */
    var maxRetries = 3
    var retryCount = 0
    /**
     * Kept so start() can report the last real error when the retry limit is reached.
     */
    var lastError: DownloadException? = null
    /**
     * Set only by the layout-entry constructor, when the resolved directory differs from the
     * entry's own filePath.
     */
    private var pathChanged = false
    @Volatile
    private var listeners: MutableList<DownloadProgressListener> = ArrayList()
    private var progress: DownloadProgress? = null
    /**
     * Called from finally blocks, so it still hears each event when a regular listener throws.
     */
    internal var fallbackListener: IdentifiedProgressListener? = null
    @JvmField
    var successCallback: Runnable? = null
    @JvmField
    var failureCallback: ErrorListener? = null
    var fileNameOverride: String? = null
    /**
     * Bytes read since the last progress publish; the ticker turns it into speed and
     * publishProgress() resets it.
     */
    private var bytesSinceTick: Long = 0
    /**
     * Bytes read during the last one-second tick, which works out to bytes per second.
     */
    private var speed: Long = 0
    /**
     * Bytes already in the file; doubles as the Range offset and as the append flag for the output
     * stream.
     */
    private var bytesDownloaded: Long = 0
    /**
     * Full expected size including any resumed bytes, or -1 when the server sends no length.
     */
    private var totalBytes: Long = 0
    var active: Boolean
    /**
     * Held so that the success, failure and network-loss paths can close it.
     */
    private var response: Response? = null
    internal var inputStream: InputStream? = null
    internal lateinit var fileOutputStream: FileOutputStream
    /**
     * IO scope with its own Job; waitForNetwork() cancels it and start() builds a new one when it
     * is no longer active.
     */
    internal var scope: CoroutineScope

    /**
     * Builds a download from a file layout entry.
     */
    constructor(invokedFrom: Int, filesInfo: LayoutEntry) {
        id = UUID.randomUUID().toString()
        status = DownloadState.Pending
        maxRetries = 3
        active = false
        scope = CoroutineScope(Dispatchers.IO + Job())
        this.invokedFrom = invokedFrom
        val fileId = filesInfo.fileId.toString()
        // A fileId of -1 means the entry carries its own URL in fileS3Url; any other id is fetched
        // from the configured server's file endpoint.
        url = if (fileId == "-1") {
            filesInfo.fileS3Url
        } else {
            val applicationContext = context.applicationContext
            // Device-protected preferences stay readable before the user unlocks the device, and
            // they exist only from API N.
            val deviceProtectedPrefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext.createDeviceProtectedStorageContext())
            } else {
                null
            }
            // User preferences are read only when user storage is unlocked.
            val userPrefs = if (!DeviceUtil.isUserLocked(applicationContext)) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            } else {
                null
            }
            // Prefers the device-protected value, falls back to user preferences, and otherwise
            // builds the URL with an empty host.
            val server = if (PrefKeys.isKnownKey("MdmServer") && deviceProtectedPrefs != null) {
                deviceProtectedPrefs.getString("MdmServer", "")
            } else if (userPrefs != null) {
                userPrefs.getString("MdmServer", "")
            } else {
                ""
            }
            "https://$server/getfilemanagement/?getFile=$fileId"
        }
        // When the entry's path cannot be resolved, the file goes to the app's Files directory.
        var filePath = FileManager.DirectoryUtils.getFilePath(1, filesInfo.filePath, "")?.absolutePath
        if (filePath == null) {
            filePath = DeviceUtil.getHexAppDirectory("/Files/", "")
        }
        path = filePath
        path = path.replace("//", "/")
        if (filesInfo.filePath != path) {
            pathChanged = true
        }
        val fileName = filesInfo.fileName
        fileDetails = DownloadFile(fileName)
        val checksum = filesInfo.checksum
        // The checksum field is only overwritten when the entry actually carries one.
        if (checksum != null) {
            this.checksum = checksum
        }
    }

    /**
     * Builds an app-package download stored in the EnterpriseApp directory.
     */
    constructor(invokedFrom: Int, url: String, isXAPK: Boolean, appInfo: AppItem) {
        id = UUID.randomUUID().toString()
        status = DownloadState.Pending
        maxRetries = 3
        active = false
        scope = CoroutineScope(Dispatchers.IO + Job())
        this.invokedFrom = invokedFrom
        this.url = url
        path = DeviceUtil.getHexAppDirectory("/EnterpriseApp/", "")
        path.replace("//", "/")
        // A count of -1 means the version is taken from the description text.
        val version = if (appInfo.count == -1)
            appInfo.description.toString()
        else
            appInfo.count.toString()
        // For example, url "com.a/b", count 5 and isXAPK false give "com.a/b_VN_5.apk", and the
        // slash replacement below turns it into "com.a_b_VN_5.apk", so the name cannot create
        // subdirectories.
        val fileName = appInfo.url.toString() + "_VN_" + version + (if (isXAPK) ".xapk" else ".apk")
        this.fileDetails = DownloadFile(fileName.replace("/", "_"))
        val checksum = appInfo.checksum
        if (checksum != null) {
            this.checksum = checksum
        }
    }

    /**
     * Builds an app-package download from a JSON payload; no checksum is taken from it.
     */
    constructor(invokedFrom: Int, url: String, isXAPK: Boolean, silentAppPayload: JSONObject) {
        id = UUID.randomUUID().toString()
        status = DownloadState.Pending
        maxRetries = 3
        active = false
        scope = CoroutineScope(Dispatchers.IO + Job())
        this.invokedFrom = invokedFrom
        this.url = url
        path = DeviceUtil.getHexAppDirectory("/EnterpriseApp/", "")
        path.replace("//", "/")

        val pkgName = if (silentAppPayload.has("identifier")) silentAppPayload.getString("identifier") else "unIdentified_app"
        // Version keys are tried in the order versionCode, version, versionName; for example
        // {"identifier":"x","versionName":"2.0"} with isXAPK true gives "x_VN_2.0.xapk".
        val version = if (silentAppPayload.has("versionCode")) {
            silentAppPayload.getString("versionCode")
        } else if (silentAppPayload.has("version")) {
            silentAppPayload.getString("version")
        } else if (silentAppPayload.has("versionName")) {
            silentAppPayload.getString("versionName")
        } else {
            "_N_A"
        }
        val fileName = pkgName + "_VN_" + version + (if (isXAPK) ".xapk" else ".apk")
        this.fileDetails = DownloadFile(fileName.replace("/", "_"))
    }

    /**
     * Builds a download with the caller's URL, directory and file name as given.
     */
    constructor(invokedFrom: Int, url: String, path: String, fileName: String) {
        id = UUID.randomUUID().toString()
        status = DownloadState.Pending
        maxRetries = 3
        active = false
        scope = CoroutineScope(Dispatchers.IO + Job())
        this.invokedFrom = invokedFrom
        this.url = url
        this.path = path
        this.path.replace("//", "/")
        fileDetails = DownloadFile(fileName)
    }

    /**
     * Builds a background-music download whose URL queries the server by numeric file id and whose
     * file lands in the Screensaver directory.
     */
    constructor(invokedFrom: Int, bgmId: Int, bgmName: String) {
        id = UUID.randomUUID().toString()
        status = DownloadState.Pending
        maxRetries = 3
        active = false
        scope = CoroutineScope(Dispatchers.IO + Job())
        this.invokedFrom = invokedFrom
        // The server host is lowercased with the default locale before the URL is built.
        url = "https://" + DeviceUtil.getMdmServerUrl().lowercase(Locale.getDefault()) + "/get_music_url/" + "?fileid=" + bgmId
        path = File(DeviceUtil.getHexAppDirectory("/Screensaver/", "")).absolutePath
        path = path.replace("//", "/")
        fileDetails = DownloadFile(bgmName)
    }

    /**
     * Rebuilds an instance from stored column values, keeping the stored id instead of a fresh
     * UUID.
     */
    constructor(
        id: String,
        url: String,
        downloadPath: String,
        fileDetails: DownloadFile,
        status: DownloadState,
        completedDate: LocalDateTime?,
        failureCause: String?,
        checksum: String?,
        dependingId: String?,
        invokedFrom: Int
    ) {
        this.id = UUID.randomUUID().toString()
        this.status = DownloadState.Pending
        maxRetries = 3
        active = false
        scope = CoroutineScope(Dispatchers.IO + Job())
        this.id = id
        this.url = url
        this.path = downloadPath
        this.fileDetails = fileDetails
        this.status = status
        this.completedDate = completedDate
        // stored as "<code>-<message>"
        this.failureCause = if (failureCause != null) {
            // For example "4357-Timeout-x" splits into ["4357","Timeout","x"] and rejoins to msg
            // "Timeout-x", giving NetworkFailure("Timeout-x"); any later segment equal to the code
            // is blanked, and a non-numeric code makes toInt() throw out of the constructor.
            val parts = failureCause.split("-")
            val fContext = parts[0]
            val msg = parts.subList(1,parts.size ).joinToString(separator = "-") {
                if(it == fContext ){ "" } else it
            }
            when (fContext.toInt()) {
                4352 -> DownloadException.Duplicate()
                4354 -> DownloadException.ChecksumVerificationFailed()
                4355 -> DownloadException.Permission()
                4356 -> DownloadException.Cancelled()
                4357 -> DownloadException.NetworkFailure(msg)
                4358 -> DownloadException.MalformedUrl()
                4359 -> DownloadException.InsufficientStorage()
                else -> DownloadException.Other(msg, fContext.toInt())
            }
        } else {
            null
        }
        this.checksum = checksum
        // Also writes dependingId back to the row, so restoring an instance rewrites that column.
        updateDependingId(dependingId)
        this.invokedFrom = invokedFrom
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Replaces any existing listener with the same downloadId rather than adding a duplicate.
     */
    fun addListener(listener: DownloadProgressListener) {
        listeners.removeIf { it -> it.downloadId == listener.downloadId}
        listeners.add(listener)
    }

    fun setCallbacks(
        successCallback: Runnable,
        failureCallback: ErrorListener,
    ) {
        this.successCallback = successCallback
        this.failureCallback = failureCallback
    }

    fun setSuccessCallback(successCallback: Runnable?) {
        this.successCallback = successCallback
    }

    fun setChecksum(checksum: String?) {
        this.checksum = checksum
    }

    fun setFallbackListener(c: IdentifiedProgressListener?) {
        if (c != null) assert(c.downloadId == "downloadManager.DownloadCoroutine")
        fallbackListener = c
    }

    /**
     * Updates both the field and the row; when no row with this id exists, the update touches
     * nothing.
     */
    fun updateDependingId(dependingId: String?) {
        this.dependingId = dependingId
        val values = ContentValues()
        if (dependingId == null) {
            values.putNull("dependingId")
        } else {
            values.put("dependingId", dependingId)
        }
        DownloadDatabase.database.update("Downloads", values, "id=?", arrayOf(id))
    }

    fun updateStatus(status: DownloadState) {
        this.status = status
        val values = ContentValues()
        // The state is stored by its enum name.
        values.put("status", status.name)
        DownloadDatabase.database.update("Downloads", values, "id=?", arrayOf(id))
    }

    /**
     * Re-serialises all of fileDetails through toString() into a single column.
     */
    fun updateFileSize(bytes: Long) {
        fileDetails.size = DownloadProgress.FileSize(bytes)
        val values = ContentValues()
        values.put("fileDetails", fileDetails.toString())
        DownloadDatabase.database.update("Downloads", values, "id=?", arrayOf(id))
    }

    /**
     * Called on both success and failure, so completedDate marks when the download ended, not when
     * it succeeded.
     */
    fun markCompleted() {
        completedDate = LocalDateTime.now()
        if (completedDate != null) {
            val values = ContentValues()
            values.put("completedDate", completedDate.toString())
            DownloadDatabase.database.update("Downloads", values, "id=?", arrayOf(id))
        }
    }

    val downloadProgress: DownloadProgress?
        get() = progress

    fun getProgress(): Float {
        // Reads 0 until the first progress object exists.
        return if (progress == null) 0F else progress!!.percent
    }

    fun getName(): String {
        // The override only changes the displayed name; the file on disk still uses
        // fileDetails.name.
        return fileNameOverride ?: fileDetails.name
    }
    
    fun getFile(): File {
        return File(getFilePath())
    }

    fun getFileName(): String {
        return fileDetails.name
    }

    fun getFilePath(): String {
        // For example path "/a/" and name "f.apk" give "/a//f.apk", which is collapsed to
        // "/a/f.apk".
        return "$path/${fileDetails.name}".replace("//", "/")
    }

    fun hasChecksum(): Boolean {
        return !checksum.isNullOrEmpty() && checksum != "null"
    }

    fun isVerified(): Boolean {
        // Hashes the whole file on every call, and it is false whenever there is no checksum, even
        // if the file exists.
        return getFile().exists() && hasChecksum() && checksum == DownloadUtil.sha256Hex(getFile())
    }

    val fileIcon: Int
        get() {
            // The extension is the text after the last dot, and matching is case-sensitive:
            // "song.mp3" shows the audio icon, "PHOTO.JPG" and "README" fall to the other-files
            // icon, and a name ending in a dot maps to the "hex" case.
            val fileExtension = fileDetails.name.split(".").last().ifEmpty { "hex" }
            return when (fileExtension) {
                "mp3", "wma", "wav", "aac", "ogg" -> R.drawable.ic_dm_audio
                "3gp", "mkv", "mov", "wmv", "mpeg", "mp4", "avi", "flv" -> R.drawable.ic_dm_video
                "bmp", "jpg", "png", "jpeg" -> R.drawable.ic_dm_image
                "hex" -> R.drawable.ic_dm_velvivel_file
                "doc", "rtf", "xls", "html", "htm", "pdf", "ppt", "docx", "pptx", "txt" -> R.drawable.ic_dm_document
                "zip", "rar", "7zip" -> R.drawable.ic_dm_zip_file
                "apk" -> R.drawable.ic_dm_android_app
                else -> R.drawable.ic_dm_other_files
            }
        }

    fun log(msg: String) {
        AppLogger.debug("Downloader", getFilePath() + "\t\t" + msg)
    }

    /**
     * With calculateSpeed false, it re-sends the current progress object, which may be null,
     * without recomputing it.
     */
    fun publishProgress(calculateSpeed: Boolean = true) {
        if (calculateSpeed) {
            progress = DownloadProgress(bytesDownloaded, totalBytes, speed)
        }
        try {
            // An exception from one listener skips the rest of them, but the finally block still
            // notifies the fallback listener.
            for (l in listeners) l.onProgressChange(progress)
        } catch (e: Exception) {
            log("publishDownloadProgress: " + e.message)
        } finally {
            fallbackListener?.onProgressChange(progress)
        }
        // Reset here as well as in the ticker, so a tick never counts bytes already reported.
        bytesSinceTick = 0
    }

    /**
     * Closes the response, persists Complete and the completion time, notifies listeners, then
     * runs the success callback asynchronously.
     */
    fun publishSuccess(isVerified: Boolean = true) {
        log("____________________DOWNLOAD SUCCESSFULLY COMPLETE - $id")
        response?.body?.close()
        response?.close()
        updateStatus(DownloadState.Complete)
        markCompleted()
        try {
            log("no.of listeners while download success: " + listeners.size)
            for (l in listeners) l.onDownloadComplete(fileDetails, isVerified)
        } catch (e: Exception) {
            AppLogger.error("Downloader", "publishDownloadSuccess: ", e)
        } finally {
            fallbackListener?.onDownloadComplete(fileDetails, isVerified)
        }
        // Launched on the scope so the calling thread is not held up; if the scope has been
        // cancelled, the callback does not run.
        scope.launch {
            successCallback?.run()
        }
        log("5. onPost Download success task")
    }

    /**
     * Parks the download in WaitingForNetwork: listeners are told, then dropped along with the
     * fallback listener, and cancelling the scope stops the ticker and tells doDownload() to stop.
     * Listeners must be added again before another start().
     */
    fun waitForNetwork() {
        updateStatus(DownloadState.WaitingForNetwork)
        response?.body?.close()
        response?.close()
        try {
            log("publishNetworkLost: " + listeners.size)
            for (l in listeners) l.onNetworkLost()
        } catch (e: Exception) {
            log("publishNetworkLost: " + e.message)
        } finally {
            fallbackListener?.onNetworkLost()
        }
        listeners.clear()
        setFallbackListener(null)
        scope.cancel()
    }

    /**
     * Deletes any partial file, persists Failed and the cause, reports the failure to the server,
     * then notifies listeners and the failure callback.
     */
    fun fail(cause: DownloadException, isErrorDialog: Boolean = true) {
        if (getFile().exists()) {
            getFile().delete()
        }
        response?.body?.close()
        response?.close()
        updateStatus(DownloadState.Failed)
        failureCause = cause

        val cv = ContentValues()
        cv.put("failureCause", cause.toString())
        DownloadDatabase.database.update("Downloads", cv, "id=?", arrayOf(id))
        markCompleted()
        // Network failures are not reported to the server, and other failures are reported only
        // when the device is online and the reachability check passes; a reporting error is only
        // logged.
        if(cause !is DownloadException.NetworkFailure){
            if (DeviceUtil.isNetworkConnected(context) && DownloadUtil.isGoogleReachable()) {
                try {
                    val url = EnrollmentService.getEnrollUrl()
                    val obj = JSONObject().apply {
                        put("MessageType", "DownloadFailed")
                        put("Url", this@Downloader.url)
                        put("Path", getFilePath())
                        put("InvokedFrom", invokedFrom)
                        put("ErrorCode", failureCause?.code)
                    }
                    val header = HttpConnector()
                    header.connectServer(url, obj.toString())
                } catch (e: Exception) {
                    Log.e("Downloader", "publishDownloadFailed: ")
                }
            }
        }

        AppLogger.error("Downloader", "____________________DOWNLOAD UNSUCCESSFULLY FAILED - ${getFilePath()}\n", cause)
        try {
            for (l in listeners) l.onDownloadFailed(cause, isErrorDialog)
        } catch (e: Exception) {
            AppLogger.error("Downloader", "publishDownloadFailed: ", e)
        } finally {
            fallbackListener?.onDownloadFailed(cause, isErrorDialog)
        }
        scope.launch {
            failureCallback?.onError(cause)
        }
    }

    /**
     * Waits for the network when offline; otherwise it counts a retry and starts again after a
     * back-off, or fails once the limit is hit.
     */
    fun restart(error: DownloadException) {
        lastError = error
        if (!DeviceUtil.isNetworkConnected(context)) {
            Log.d("Downloader", "restartDownload: No Internet")
            waitForNetwork()
        } else {
            retryCount++
            if (retryCount < maxRetries) {
                // runBlocking holds the calling thread through the delay and the whole next
                // start(), so each retry runs nested inside the previous call.
                runBlocking {
                    // exponential back-off before the next attempt
                    scope.launch {
                        val delay = 2.0.pow(retryCount).toLong() * 1000L
                        delay(delay)
                    }.join()
                    // Deleting the partial file makes the next attempt download from offset 0
                    // instead of resuming.
                    if (getFile().exists()) getFile().delete()
                    bytesDownloaded = 0
                    progress = null
                    publishProgress(false)
                    start()
                }
            } else {
                fail(error)
            }
        }
    }

    /**
     * Merges this download with another instance: for the same target file it takes over that
     * record, and for a different file it becomes a copy of, or waits for, the other.
     */
    fun adoptFrom(other: Downloader) {
        log(": ______________________ADAPTING INSTANCE FROM:  \n${other.id}")
        if(other.getFilePath() == getFilePath()){
            val oid = id
            id = other.id
            fileDetails = other.fileDetails
            status = other.status
            updateDependingId(other.dependingId)
            // The adopted record counts as complete only if its file exists, is non-empty and
            // passes any checksum; otherwise this instance keeps its own id and looks for a
            // running download to wait for.
            if (status.isComplete && ((hasChecksum() && !isVerified()) || !getFile().exists() || getFile().length() <= 0)) {
                id = oid
                status = DownloadState.Pending
                // Locked because the service's list of downloads is shared.
                synchronized(DownloadService.downloads) {
                    // Every entry that matches by checksum or URL reassigns the dependency, so the
                    // last match in the list wins.
                    DownloadService.downloads.forEach { download ->
                        if ((hasChecksum() && checksum == download.checksum) || url == download.url) {
                            if (download.status == DownloadState.Pending) {
                                status = DownloadState.WaitingForAnotherDownload
                                updateDependingId(download.id)
                            }
                            if (download.status == DownloadState.WaitingForAnotherDownload) {
                                status = DownloadState.WaitingForAnotherDownload
                                updateDependingId(download.dependingId)
                            }
                        }
                    }
                }
            }
        }
        else {
            if (other.status.isComplete){
                status = DownloadState.CopyExisting
                updateDependingId(other.id)
            }
            else if(other.status == DownloadState.CopyExisting){
                updateDependingId(other.dependingId)
                status = DownloadState.CopyExisting
            }
            else if(other.status == DownloadState.WaitingForNetwork){
                updateDependingId(other.id)
                status = DownloadState.WaitingForAnotherDownload
            }
            else if(other.status == DownloadState.WaitingForAnotherDownload){
                updateDependingId(other.dependingId)
                status = DownloadState.WaitingForAnotherDownload
            }
            else if (listOf(
                    DownloadState.Pending,
                    DownloadState.Downloading,
                    DownloadState.Verifying
                ).contains(other.status)) {
                updateDependingId(other.id)
                status = DownloadState.WaitingForAnotherDownload
            }
        }
    }

    /**
     * Fills the target by copying the file of the download named by dependingId; its errors are
     * DownloadExceptions, which start() turns into a restart.
     */
    fun copyFile() {
        if (!DeviceUtil.isSDCardAccess()) {
            throw DownloadException.Permission()
        }
        if (dependingId == null) {
            dependingId = queryDependingId()
        }
        updateDependingId(dependingId)
        // Without a source id the copy becomes a normal download.
        if (dependingId.isNullOrEmpty()) {
            updateStatus(DownloadState.Pending)
            start()
            return
        }
        // The source record is rebuilt from its database row, not taken from the in-memory
        // download list.
        val refFile = findSourceDownload()
            ?: throw DownloadException.Other("Copy failed! No download record found", 4353)
        val src = File(refFile.getFilePath())
        // A source that has a different hash than this download's checksum is rejected before any
        // bytes are copied.
        if (hasChecksum() && src.exists()) {
            val hash = DownloadUtil.sha256Hex(src)
            if (hash != checksum) {
                AppLogger.debug("Downloader", "copyFile: abort copy: source file checksum is different")
                throw DownloadException.Other("Source checksum different", 4353)
            }
        }
        val dst = File(getFilePath())
        log("attempt to copy from: \n $src")
        if (!src.exists() || (src.length() <= 0)) {
            throw DownloadException.Other("Source file not found at ${src.absolutePath}", 4353)
        }
        if (dst.exists()) {
            // An existing target that already verifies is reported as a success without copying;
            // otherwise it is recreated empty.
            if (isVerified()) {
                publishSuccess()
                return
            }
            dst.delete()
            dst.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(src).channel
            destination = FileOutputStream(dst).channel
            var position: Long = 0
            val count = source.size()
            // transferTo may move fewer bytes than asked, so the loop keeps going until the
            // position reaches the source size.
            while (position < count) {
                position += source.transferTo(position, count - position, destination)
            }
        } catch (e: FileNotFoundException) {
            throw DownloadException.Other(e.message!!, 4353)
        } catch (e: IOException) {
            log("copyFile: Failed to copy - " + e.message)
            throw DownloadException.Other("Copy failed! ${e.message}", 4353)
        } finally {
            try {
                source?.close()
                destination?.close()
            } catch (e: IOException) {
                log("copyFile: Failed to close FileChannels - " + e.message)
            }
        }
        log("copyFile: Copying complete")
        publishSuccess()
    }

    private fun queryDependingId(): String? {
        val c = DownloadDatabase.database.query("Downloads", null, "id=?", arrayOf(id), null, null, null)
        // Returns null when no row with this id exists.
        val result = if (c != null && c.moveToFirst()) c.getString(c.getColumnIndex("dependingId")) else null
        if (c != null) c.close()
        return result
    }

    private fun findSourceDownload(): Downloader? {
        // Callers reach this only after checking that dependingId is not empty.
        val c = DownloadDatabase.database.query("Downloads", null, "id=?", arrayOf(dependingId!!), null, null, null)
        var d: Downloader? = null
        if (c != null && c.moveToFirst()) {
            d = DownloadDatabase.fromCursor(c)
        }
        if (c != null) c.close()
        return d
    }

    /**
     * Order matters: the retry limit is checked first, then a file that is already complete, then
     * copy reuse, and the network download comes last.
     */
    fun start() {
        // A scope cancelled by waitForNetwork() is replaced so that the new attempt can launch
        // coroutines again.
        if (!scope.isActive) {
            scope = CoroutineScope(Dispatchers.IO + Job())
        }

        if (retryCount >= maxRetries) {
            fail(lastError ?: DownloadException.RetryExhaust())
            return
        }
        if (status.isComplete) {
            // With a checksum the file must verify; without one, any non-empty file counts as
            // complete.
            if ((hasChecksum() && isVerified()) || (!hasChecksum() && getFile().exists() && getFile().length() > 0)) {
                log("start: file already exists - publishing download success")
                publishSuccess()
                return
            }
            updateStatus(DownloadState.Pending)
        }
        // reuse an already completed download with the same checksum
        if (hasChecksum()) {
            var d: Downloader? = null
            val c = DownloadDatabase.database.query(
                "Downloads", null, "checksum=? AND status=?", arrayOf(
                    checksum!!, DownloadState.Complete.name
                ), null, null, null
            )
            while (c.moveToNext()) {
                val refDownloader = DownloadDatabase.fromCursor(c)
                if (
                    refDownloader.getFile().exists() &&
                    DownloadUtil.sha256Hex(refDownloader.getFile()) == refDownloader.checksum
                ) {
                    d = refDownloader
                    break
                }
            }
            c.close()
            if (d != null) {
                updateDependingId(d.id)
                status = DownloadState.CopyExisting
            }
        }
        if (status == DownloadState.CopyExisting) {
            try {
                copyFile()
                // The dependency is cleared once the copy has succeeded.
                updateDependingId(null)
            } catch (e: DownloadException) {
                AppLogger.error("Downloader", "start: Copy Failed", e)
                updateStatus(DownloadState.Pending)
                // A failed copy falls back to a download through restart(), which counts against
                // the retry limit.
                restart(e)
            }
        } else {
            try {
                doDownload()
            } catch (e: DownloadException) {
                AppLogger.error("Downloader", "start: ${e.code}", e)
            }
        }
    }

    /**
     * Connects, checks free space, streams the body into the file and verifies it, routing each
     * kind of error to wait, restart or fail.
     */
    fun doDownload() {
        try {
            if (!getFile().exists()) {
                val directory = File(path)
                if(!directory.exists()){
                    log("creating dir")
                    // mkdir() creates only the last directory level, so its parent must already
                    // exist.
                    directory.mkdir()
                }
                getFile().createNewFile()
                progress = null
                bytesDownloaded = 0
                log("file dont exist.. creating")
            } else if (getFile().length() > 0) {
                bytesDownloaded = getFile().length()
            }

            var isResponseOpen = false
            // Blocks the caller while the request runs on the scope's IO context.
            runBlocking(scope.coroutineContext) {
                isResponseOpen = connectServer()
                if (isResponseOpen) {
                    // A 200 means the server is sending the whole file despite the Range header,
                    // so the offset resets and the output stream later overwrites instead of
                    // appending.
                    if (response?.code == 200) bytesDownloaded = 0
                    try {
                        val body = response!!.body
                        totalBytes = body?.contentLength() ?: -1L
                        log("startDownload: total: $totalBytes - offset: $bytesDownloaded")
                        // For a 206 the content length covers only the remaining bytes; for
                        // example 400 bytes on disk and a length of 600 give totalBytes 1000,
                        // while an unknown length stays -1.
                        if (totalBytes > 0) {
                            totalBytes += bytesDownloaded
                        }
                    } catch (e: Exception) {
                        AppLogger.error("Downloader", "startDownload: ", e)
                        totalBytes = -1
                    }
                }
            }

            // connectServer() may have called waitForNetwork(), which cancels the scope; in that
            // case nothing else is reported here.
            if (!scope.isActive) {
                log("Download scope was cancelled")
                return
            }

            // connection to the server failed
            if (!isResponseOpen) {
                log("startDownload: failed to connect to server ($url) - restarting download...")
                // When offline it waits, when online but the reachability check fails it fails,
                // and otherwise it retries.
                if (!DeviceUtil.isNetworkConnected(context)) {
                    waitForNetwork()
                } else if (!DownloadUtil.isGoogleReachable()) {
                    fail(DownloadException.NetworkFailure())
                } else {
                    restart(DownloadException.Unknown("Failed to connect to server"))
                }
                return
            }
            // available storage check
            val availableStorage: Long? = try {
                // Free space is measured on the data partition, whatever directory the file is in.
                val path = Environment.getDataDirectory()
                val stat = StatFs(path.path)
                val blockSize: Long
                val availableBlocks: Long
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.blockSizeLong
                    availableBlocks = stat.availableBlocksLong
                } else {
                    blockSize = stat.blockSize.toLong()
                    availableBlocks = stat.availableBlocks.toLong()
                }
                val available = availableBlocks * blockSize
                AppLogger.debug("DownloadUtil", "available Storage: $available")
                available
            } catch (e: Throwable) {
                Log.e("DownloadUtil", "getAvailableStorage: ", e)
                null
            }
            // The check compares the full size, including bytes already on disk, against free
            // space; an unknown size or a failed measurement skips it.
            if (availableStorage != null && (totalBytes > 0) && (totalBytes > availableStorage)) {
                throw DownloadException.InsufficientStorage()
            }
            log("1. connection opened - ${getFileName()} - $id - $totalBytes")
            if(totalBytes > 0) fileDetails.setSize(totalBytes)
            try {
                inputStream = response!!.body?.byteStream()
            } catch (e: FileNotFoundException) {
                AppLogger.error("Downloader", "startDownload: ", e)
                throw DownloadException.MalformedUrl()
            } catch (e: IOException) {
                AppLogger.error("Downloader", "startDownload: ", e)
                throw DownloadException.NetworkFailure()
            }
            progress = DownloadProgress(bytesDownloaded, totalBytes, 0)
            // Appends only when resuming from a non-zero offset.
            fileOutputStream = FileOutputStream(getFile(), bytesDownloaded > 0)
            log("2. output stream set")
            updateStatus(DownloadState.Downloading)
            log("startDownload: Downloading to: ${getFilePath()}")
            val stream = inputStream
            stream.use { input ->
                fileOutputStream.use { out ->
                    if (input == null) {
                        if (!DeviceUtil.isNetworkConnected(context)) {
                            throw DownloadException.NetworkFailure()
                        }
                        if (bytesDownloaded <= 0 || !isVerified()) {
                            throw DownloadException.MalformedUrl()
                        }
                        publishSuccess()
                        return
                    }
                    // publishes the speed once a second while reading
                    val progressPrinter = scope.launch {
                        while (isActive) {
                            speed = if (bytesSinceTick <= 0) 0 else bytesSinceTick
                            bytesSinceTick = 0
                            publishProgress()
                            delay(1000)
                        }
                    }
                    var count: Int
                    val buffer = ByteArray(BUFFER.size)
                    try {
                        // read() returns -1 at end of stream, which ends the loop.
                        while (input.read(buffer).also { count = it } >= 0) {
                            out.write(buffer, 0, count)
                            bytesDownloaded += count.toLong()
                            bytesSinceTick += count.toLong()
                        }
                    } finally {
                        // Cancelled in finally so the ticker also stops when a read or write
                        // throws.
                        progressPrinter.cancel()
                    }
                }
            }
            publishProgress()
            log("4. file download complete - setting values")
            updateFileSize(bytesDownloaded)
            updateStatus(DownloadState.Verifying)
            // Re-sends the final progress so listeners see it while the state is Verifying.
            publishProgress(false)
            if (hasChecksum()) {
                if (checksum != DownloadUtil.sha256Hex(getFile())) {
                    log("startDownload: checksum verification failed")
                    // restart() deletes the mismatching file, so the next attempt starts from
                    // zero.
                    restart(DownloadException.ChecksumVerificationFailed())
                    return
                }
                log("startDownload: checksum verified successfully")
            } else {
                log("startDownload: skipping checksum check")
            }
            publishSuccess()
            log("6. Download Complete")
        } catch (e: DownloadException) {
            // Only codes 4357, 4358 and 4359 lead to an action there; any other DownloadException
            // is only logged.
            handleDownloadException(e)
        } catch (e: SocketTimeoutException) {
            AppLogger.error("Downloader", "startDownload: SocketTimeoutException", e)
            // A timeout while the device is online and reachable counts as a retry; otherwise the
            // download fails.
            if (DeviceUtil.isNetworkConnected(context) && DownloadUtil.isGoogleReachable()) {
                restart(DownloadException.NetworkFailure())
                return
            }
            fail(DownloadException.NetworkFailure())
        } catch (e: IOException) {
            handleIoException(e)
        } catch (e: Exception) {
            // While offline, TLS, stream-reset and illegal-state errors park the download; any
            // other non-cancellation error fails it only when online, and offline it is just
            // logged.
            if ((e is SSLException || e is StreamResetException || e is IllegalStateException) && !DeviceUtil.isNetworkConnected(context)) {
                waitForNetwork()
            } else if (e !is CancellationException && DeviceUtil.isNetworkConnected(context)) {
                fail(DownloadException.Unknown("${e.message ?: e.toString()}."))
            }
            AppLogger.error("Downloader", "startDownload: ", e)
        }
    }

    /**
     * Sends the request and keeps the response; it returns true only for status 200 or 206, and
     * otherwise closes the response.
     */
    private fun connectServer(): Boolean {
        var isConnected: Boolean
        try {
            val headerFetcher = HttpConnector()
            headerFetcher.initClient()
            val client = headerFetcher.client
            val builder = Request.Builder()
            builder.url(url)
            // Always sent, as "bytes=0-" for a fresh file, so servers that honour it answer 206
            // and the others 200.
            builder.addHeader("Range", "bytes=$bytesDownloaded-")
            // credentials are only sent to the vendor's hosts or to numeric addresses
            val isTrustedHost = try {
                val host = URL(url).host.lowercase(Locale.getDefault())
                val digits = host.replace(".", "").replace(":", "")
                var isNumericHost = false
                try {
                    Integer.parseInt(digits)
                    isNumericHost = true
                } catch (e: NumberFormatException) {
                    // not a numeric host
                }
                host.endsWith(".mdmvendor.example") || isNumericHost
            } catch (e: Exception) {
                e.printStackTrace()
                // When the URL cannot be parsed, the credential headers are still added.
                true
            }
            if (isTrustedHost) {
                val token = DeviceUtil.getAuthToken(context)
                val udid = DeviceUtil.getUdid(context)
                builder.addHeader("Authorization", "Bearer $token")
                builder.addHeader("udid", udid)
                builder.addHeader("agent-info", ServerUrls.getAppInfo())
            }
            val call = client.newCall(builder.build())
            val result = call.execute()
            response = result
            log("response code: " + result.code)
            isConnected = arrayOf(200, 206).contains(response?.code ?: -1)
            if (!isConnected) result.close()
        } catch (e: Exception) {
            AppLogger.error("Downloader", "openTrustedConnection: " + response?.code, e)
            // TLS and connect errors park the download, which cancels the scope so doDownload()
            // returns at its scope check; an illegal-state error counts only when its message
            // contains "closed".
            if (e is SSLException || e is ConnectException) {
                Log.e("Downloader", "openTrustedConnection: ", e)
                waitForNetwork()
            } else if (e is IllegalStateException && e.message != null) {
                if (e.message!!.contains("closed")) {
                    Log.e("Downloader", "openTrustedConnection: ", e)
                    waitForNetwork()
                }
            }
            isConnected = false
        }
        return isConnected
    }

    private fun handleDownloadException(e: DownloadException) {
        AppLogger.error("Downloader", "startDownload: DE: ", e)
        // Network failure waits for connectivity, and malformed URL or insufficient storage fails
        // the download.
        when (e.code) {
            // network failure
            4357 -> {
                waitForNetwork()
            }

            // malformed url, insufficient storage
            4358,
            4359 -> {
                fail(e)
            }
        }
    }

    private fun handleIoException(e: IOException) {
        AppLogger.error("Downloader", "startDownload: ", e)
        // A TLS "Read error" is treated as a lost connection.
        if (e is SSLException) {
            if ((e.message?.contains("Read error") == true)) {
                waitForNetwork()
                return
            }
        }
        if (!DeviceUtil.isNetworkConnected(context)) {
            AppLogger.error("Downloader", "startDownload: IO")
            waitForNetwork()
        } else {
            // When online, an IOException whose message contains "Stream closed" is only logged;
            // any other IOException fails the download.
            if (e.message?.contains("Stream closed") != true) {
                fail(DownloadException.Unknown("${e.message ?: e.toString()}."))
            }
        }
    }

    override fun toString(): String {
        var output = "\nid                 : $id" +
                "\nurl                : $url" +
                "\npath               : $path" +
                "\nfileName            : ${fileDetails.name}" +
                "\nfileSize            : ${fileDetails.size.format()}" +
                "\nstatus             : $status" +
                "\ndepending          : $dependingId\n"

        // From API O it also prints the runtime type name of the checksum value.
        output += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            "checksum           : $checksum (${checksum?.javaClass?.typeName})\n"
        } else {
            "checksum           : $checksum\n"
        }
        return output
    }
    companion object {
        /**
         * Only its size is used: each doDownload() call allocates its own 4096-byte buffer.
         */
        private val BUFFER = ByteArray(1024 * 4)
    }

}
