/*
 * Downloads app packages from the MDM server and installs them, either silently through a
 * device-policy path or through the system package installer. Each public entry point builds an
 * /appapk/ URL from the server host, appId and UDID, and fetches checksum data on a GlobalScope IO
 * coroutine. It skips XAPKs that isXapkInstalled reports as installed, and otherwise hands a
 * Downloader with a success callback to DownloadService. Success callbacks send XAPKs to
 * extractAndInstallXapk and APKs to superDeviceInstall or an installer intent. Retry counters live
 * on the instance, while kioskAppsMap, lgAppInstallLock, pendingApps and apkFiles are shared
 * statics on AppManager.
 */
package app.agent.task

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import app.action.XapkFiles
import app.action.XapkInstaller
import app.boot.KyoceraPolicy
import app.boot.LgPolicy
import app.boot.SamsungAgent
import app.boot.SystemAppAgent
import app.download.Downloader
import download.helpers.DownloadUtil
import download.helpers.DownloadUtil.ChecksumResult
import download.helpers.ErrorListener
import app.download.listener.DownloadProgressListener
import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import app.kiosk.util.VelvivelHelper
import app.log.AppLogger
import app.receiver.PackageEventReceiver
import app.util.DeviceUtil
import app.util.KioskUtil
import app.util.PolicyController
import app.util.PreferenceStore
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import com.velvivel.mdm.download_manager.helpers.DownloadException
import com.velvivel.mdm.ui.LauncherActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Manages app downloads (Enterprise, Kiosk restricted, System silent) and APK/XAPK installation.
 *
 * Responsibilities:
 *  - Silent install of restricted (kiosk) apps
 *  - Download + install of system apps silently (super device install path)
 *  - Enterprise app download tracking and progress reporting with retry logic
 *  - XAPK (bundled APK + expansion files) extraction and installation via [XapkInstaller]
 *  - Device-policy-specific install routing: Samsung Knox, LG, Kyocera, root, device owner
 *  - Broadcasting install/refresh events
 */
class AppDownloadManager(private val context: Context) {

    /**
     * AppManager used throughout this class for version comparisons, XAPK install checks and the
     * system and root install tasks.
     */
    private val installHelper = AppManager(context)
    /**
     * Counts retries started when startDownload throws error code 4358 for an enterprise download.
     * Nothing in this class resets it, so the cap of three covers all enterprise calls made on
     * this instance.
     */
    private var enterpriseRetryCount = 0
    /**
     * Incremented each time a kiosk download is started and read by the kiosk error listener. It
     * is shared by every kiosk app handled by this instance.
     */
    private var kioskRetryCount = 0

    // ── Silent app install (restricted / kiosk) ───────────────────────────────

    /**
     * Downloads a kiosk-restricted app silently.
     *
     * @return true if the download job was launched
     */
    fun installAppSilent(appPayload: JSONObject, sharedUidBehaviour: String?): Boolean {
        // Both guards return false before any network work. A true result only means the
        // background job was launched, not that the download or install succeeded.
        if (!DeviceUtil.canAccessExternalStorage()) return false
        if (!KioskUtil.isKioskModeAllowed(context)) return false

        Log.d("AppDownloadManager", "samsung safe or lg or rooted device salient install")
        try {
            val appContext = VelvivelApplication.context
            val appId = appPayload.getString("appId")
            // A missing appId throws JSONException here, so the method logs it and returns false
            // without launching anything.
            val url = "https://" + DeviceUtil.getMdmServerUrl() + "/appapk/?appId=$appId&UDID=${DeviceUtil.getUdid(appContext)}"

            // Runs on a GlobalScope IO coroutine, so the caller gets true without waiting, and
            // errors inside the coroutine are only logged.
            GlobalScope.launch(Dispatchers.IO) {
                val result = DownloadUtil.fetchChecksum(url)
                // The && short-circuits, so identifier and versionCode are read only for XAPKs. If
                // either is missing, the coroutine ends without downloading.
                val xapkInstalled = try {
                    result.isXapk && installHelper.isXapkInstalled(
                        appPayload.getString("identifier"), appPayload.getInt("versionCode"))
                } catch (e: JSONException) {
                    Log.d("AppDownloadManager", "JSONException $e")
                    return@launch
                }
                if (xapkInstalled) {
                    AppLogger.debug("AppDownloadManager", "Xapk can't downgrade")
                } else {
                    // The callback captures the checksum result, so the completion handler knows
                    // whether to extract an XAPK or install an APK. The first constructor argument
                    // differs per flow: 5 here, 7 for enterprise and 4 for kiosk.
                    val downloader = Downloader(5, result.url, result.isXapk, appPayload)
                    downloader.successCallback = Runnable {
                        onSilentDownloadComplete(result, downloader, sharedUidBehaviour, appPayload)
                    }
                    downloader.checksum = result.checksum
                    try {
                        Log.d("AppDownloadManager", "installAppSilent: SILENT APP DOWNLOAD STARTED")
                        // hasChecksum() is passed as the second argument to startDownload and
                        // depends on fetchChecksum having supplied a checksum.
                        DownloadService.getInstance().startDownload(downloader, downloader.hasChecksum())
                    } catch (e: Exception) {
                        Log.e("AppDownloadManager", "installAppSilent: ", e)
                    }
                }
            }
            return true
        } catch (e: JSONException) {
            Log.d("AppDownloadManager", "JSONException $e")
        }
        return false
    }

    /**
     * Success handler for installAppSilent. XAPKs go to extraction with the shared-UID behaviour
     * string. An APK goes to superDeviceInstall unless its archive version already matches the
     * installed package, which avoids reinstalling the same build. A payload without identifier
     * skips the install and is logged.
     */
    private fun onSilentDownloadComplete(
        result: ChecksumResult,
        downloader: Downloader,
        sharedUidBehaviour: String?,
        appPayload: JSONObject
    ) {
        if (result.isXapk) {
            extractAndInstallXapk(downloader.getFile(), sharedUidBehaviour)
        } else {
            try {
                val appName = appPayload.getString("identifier")
                val file = downloader.getFile()
                if (!isSameVersionInstalled(file, appName)) {
                    superDeviceInstall(downloader.getFile(), appName)
                }
            } catch (e: JSONException) {
                Log.e("AppDownloadManager", "installAppSilent: silent app name not fetched from appPayload", e)
            }
        }
    }

    // ── Enterprise app install ─────────────────────────────────────────────────

    /**
     * Downloads an enterprise app with progress tracking and up to 3 retries.
     */
    fun installEnterpriseApp(downloadInfo: DownloadTask, overrideUrl: String?, fallbackAppName: String?) {
        // Returns without any broadcast or progress change when storage or network is unavailable.
        if (!DeviceUtil.canAccessExternalStorage() ||
            !DeviceUtil.isNetworkConnected(VelvivelApplication.context)
        ) return

        // An override URL is used as given. Otherwise the URL is rebuilt with the task's mimeType
        // field as the appId. Retries pass null, so they always use the rebuilt URL.
        val url = overrideUrl ?: run {
            val appContext = VelvivelApplication.context
            val appId = downloadInfo.mimeType
            StringBuilder("https://").append(DeviceUtil.getMdmServerUrl())
                .append("/appapk/")
                .append("?appId=").append(appId).append("&UDID=").append(DeviceUtil.getUdid(appContext))
                .toString()
        }

        GlobalScope.launch(Dispatchers.IO) {
            val result = DownloadUtil.fetchChecksum(url)
            val installHelperInner = AppManager(VelvivelApplication.context)
            // For an XAPK that isXapkInstalled reports for destPath and sizeBytes, the progress
            // bar is hidden and nothing is downloaded.
            if (result.isXapk && installHelperInner.isXapkInstalled(downloadInfo.destPath, downloadInfo.sizeBytes)) {
                val progressBar = downloadInfo.progressBar
                // runBlocking on Dispatchers.Main makes this IO thread wait until the view change
                // has run on the main thread, which is where Android views must be touched.
                runBlocking(Dispatchers.Main) {
                    if (progressBar != null) {
                        progressBar.visibility = View.INVISIBLE
                        progressBar.invalidate()
                    }
                }
                AppLogger.debug("AppDownloadManager", "Xapk can't downgrade")
            } else {
                val service = DownloadService.getInstance()
                // The file goes into the EnterpriseApp directory, named destPath + "_VN_" +
                // sizeBytes, or the checksum when sizeBytes is -1, plus the extension. For
                // example, com.example.app with sizeBytes 12 gives com.example.app_VN_12.apk.
                val downloader = Downloader(
                    7,
                    result.url,
                    DeviceUtil.getHexAppDirectory("/EnterpriseApp/", ""),
                    downloadInfo.destPath + "_VN_" +
                        (if (downloadInfo.sizeBytes != -1) downloadInfo.sizeBytes else downloadInfo.checksum) +
                        if (result.isXapk) ".xapk" else ".apk"
                )
                downloader.active = true
                // The task's url field supplies both the display name and the file-name override
                // for this download.
                val displayName = downloadInfo.url
                downloader.fileDetails.displayName = displayName
                downloader.fileNameOverride = displayName

                downloader.setCallbacks(
                    Runnable {
                        onEnterpriseDownloadComplete(downloadInfo, downloader, result, fallbackAppName)
                    },
                    object : ErrorListener {
                        // Handles asynchronous download failure. It hides the bar and deletes any
                        // partial file. When destPath is set, it also marks the task FAILED and
                        // broadcasts APP_DOWNLOAD_FAILED with destPath as identifier. No retry
                        // starts from this path.
                        override fun onError(e: DownloadException?) {
                            val progressBar = downloadInfo.progressBar
                            runBlocking(Dispatchers.Main) {
                                if (progressBar != null) {
                                    progressBar.visibility = View.INVISIBLE
                                    progressBar.invalidate()
                                }
                            }
                            try {
                                if (downloader.getFile().exists()) downloader.getFile().delete()
                            } catch (e1: Exception) { e1.printStackTrace() }
                            if (downloadInfo.destPath != null) {
                                downloadInfo.status = DownloadTask.DownloadStatus.FAILED
                                val intent = Intent("com.velvivel.mdm.APP_DOWNLOAD_FAILED")
                                intent.putExtra("identifier", downloadInfo.destPath)
                                context.sendBroadcast(intent)
                            }
                        }
                    }
                )

                val id = downloader.id
                downloader.addListener(object : DownloadProgressListener {
                    // Each listener is identified by its downloader's id, so concurrent downloads
                    // get distinct listener ids.
                    override val downloadId = "AppDownloadManager-$id"
                    override fun onNetworkLost() {
                        runBlocking(Dispatchers.Main) {
                            val progressBar = downloadInfo.progressBar
                            if (progressBar != null) {
                                progressBar.visibility = View.INVISIBLE
                                progressBar.invalidate()
                            }
                        }
                    }
                    override fun onProgressChange(downloadProgress: DownloadProgress?) {
                        // A null progress resets the task to 0. Updates arriving after the task
                        // was CANCELLED are ignored, so a cancelled task's bar stops moving.
                        if (downloadProgress == null) { downloadInfo.progress = 0; return }
                        if (downloadInfo.status == DownloadTask.DownloadStatus.CANCELLED) return
                        downloadInfo.progress = downloadProgress.percent.toInt()
                        runBlocking(Dispatchers.Main) {
                            val progressBar = downloadInfo.progressBar
                            if (progressBar != null) {
                                progressBar.progress = downloadInfo.progress
                                progressBar.invalidate()
                            }
                        }
                    }
                    // Failure and completion are handled by the callbacks set above, so these two
                    // hooks are left empty.
                    override fun onDownloadFailed(e: DownloadException, isSizeMismatch: Boolean) {}
                    override fun onDownloadComplete(downloadFile: DownloadFile, allFinished: Boolean) {}
                })

                // The checksum is set only when fetchChecksum returned one, which decides what
                // hasChecksum() reports below.
                val checksum = result.checksum
                if (checksum != null) downloader.checksum = checksum

                // Only errors thrown synchronously by startDownload land here. Code 4352, logged
                // as a duplicate, is ignored. Code 4358 reruns the whole method while
                // enterpriseRetryCount is below 3, giving at most three retries. Any other code is
                // only logged.
                try {
                    service.startDownload(downloader, downloader.hasChecksum())
                } catch (e: DownloadException) {
                    Log.e("AppDownloadManager", "EnterpriseAppDownload: $e")
                    val errorCode = e.errorCode
                    if (errorCode == 4352) {
                        AppLogger.debug("AppDownloadManager", "installEnterpriseApp: ignore: duplicate download")
                    } else if (enterpriseRetryCount < 3 && errorCode == 4358) {
                        enterpriseRetryCount++
                        installEnterpriseApp(downloadInfo, null, fallbackAppName)
                    }
                }
            }
        }
    }

    /**
     * Success handler for enterprise downloads. It marks the task COMPLETE and hides its bar
     * before installing. XAPKs are extracted with fallbackAppName as the installer's first
     * argument. APKs are opened for the system installer with an ACTION_VIEW intent.
     */
    private fun onEnterpriseDownloadComplete(
        downloadInfo: DownloadTask,
        downloader: Downloader,
        result: ChecksumResult,
        fallbackAppName: String?
    ) {
        downloadInfo.status = DownloadTask.DownloadStatus.COMPLETE
        val progressBar = downloadInfo.progressBar
        runBlocking(Dispatchers.Main) {
            if (progressBar != null) {
                progressBar.visibility = View.INVISIBLE
                progressBar.invalidate()
            }
        }
        val file = downloader.getFile()
        if (result.isXapk) {
            extractAndInstallXapk(file, fallbackAppName)
        } else {
            val uri: Uri
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file)
            } else {
                val ctx = context
                uri = FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName + ".provider", file)
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because this context is not required to be an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.d("AppDownloadManager", "installEnterpriseApp: ", e)
            }
        }
    }

    // ── Kiosk enterprise app install ───────────────────────────────────────────

    /**
     * Downloads a kiosk-restricted enterprise app silently and installs it.
     */
    fun installKioskEnterpriseApp(appInfo: AppItem) {
        // Runs only while the item is flagged as downloading and storage is available. The
        // recursive retries below pass through this same check.
        if (!appInfo.isDownloading || !DeviceUtil.canAccessExternalStorage()) return
        // Set to 2 when a kiosk download begins, and back to 1 on the failure and skip paths
        // below.
        PreferenceStore.create(VelvivelApplication.context).putInt("numberOfAppsSilentlyDownloading", 2)
        val appContext = VelvivelApplication.context
        val appId = appInfo.appId
        val url = StringBuilder("https://").append(DeviceUtil.getMdmServerUrl())
            .append("/appapk/").append("?appId=").append(appId).append("&UDID=").append(DeviceUtil.getUdid(appContext))
            .toString()
        // Read before the coroutine starts, so the completion handler uses the kiosk permission as
        // it was when the request was made.
        val canInstallSilently = KioskUtil.isKioskModeAllowed(context)

        GlobalScope.launch(Dispatchers.IO) {
            val result = DownloadUtil.fetchChecksum(url)
            // An XAPK that isXapkInstalled reports for the item's url and count is not downloaded;
            // the launcher is told to refresh instead.
            if (result.isXapk && installHelper.isXapkInstalled(appInfo.url.toString(), appInfo.count)) {
                AppLogger.debug("AppDownloadManager", "Xapk can't downgrade")
                sendRefreshBroadcast()
            } else {
                val downloader = Downloader(4, result.url, result.isXapk, appInfo)
                downloader.setCallbacks(
                    Runnable {
                        onKioskDownloadComplete(result, downloader, canInstallSilently, appInfo)
                    },
                    object : ErrorListener {
                        // On failure, the partial file is deleted and the method starts over while
                        // kioskRetryCount is below 3. Once the counter reaches 3, the app's map
                        // entry is set to 3 and the launcher is refreshed.
                        override fun onError(e: DownloadException?) {
                            PreferenceStore.create(context).putInt("numberOfAppsSilentlyDownloading", 1)
                            if (downloader.getFile().exists() && downloader.getFile().delete()) {
                                Log.d("AppDownloadManager", "installKioskEnterpriseApp: download failed - file deleted")
                            }
                            if (kioskRetryCount < 3) {
                                installKioskEnterpriseApp(appInfo)
                            } else {
                                // The value 3 in kioskAppsMap is what the start check below treats
                                // as the stop marker for this appId.
                                AppManager.kioskAppsMap[appInfo.appId] = 3
                                sendRefreshBroadcast()
                            }
                            Log.d("AppDownloadManager", "kiosk download failed.")
                        }
                    }
                )
                val checksum = result.checksum
                if (checksum != null) downloader.checksum = checksum

                // With no file on disk, a download starts unless kioskAppsMap already holds 3 for
                // this appId.
                if (!downloader.getFile().exists()) {
                    if (AppManager.kioskAppsMap.containsKey(appInfo.appId)) {
                        val storedCount: Int? = AppManager.kioskAppsMap.getValue(appInfo.appId)
                        if (storedCount == null || storedCount != 3) {
                            val key = appInfo.appId
                            // The postfix increment stores the count before raising it. The first
                            // start stores 0 and leaves the counter at 1; the second stores 1 and
                            // the third stores 2. After a third failure the error listener sees 3,
                            // so this instance starts an app at most three times.
                            AppManager.kioskAppsMap[key] = kioskRetryCount++
                            try {
                                Log.d("AppDownloadManager", "installKioskEnterpriseApp: KIOSK APP DOWNLOAD STARTED")
                                DownloadService.getInstance().startDownload(downloader, downloader.hasChecksum())
                            } catch (e: Exception) {
                                Log.e("AppDownloadManager", "installKioskEnterpriseApp: ", e)
                            }
                        } else {
                            PreferenceStore.create(context).putInt("numberOfAppsSilentlyDownloading", 1)
                            sendRefreshBroadcast()
                        }
                    } else {
                        AppManager.kioskAppsMap[appInfo.appId] = kioskRetryCount++
                        try {
                            Log.d("AppDownloadManager", "installKioskEnterpriseApp: KIOSK APP DOWNLOAD STARTED")
                            DownloadService.getInstance().startDownload(downloader, downloader.hasChecksum())
                        } catch (e: Exception) {
                            Log.e("AppDownloadManager", "installKioskEnterpriseApp: ", e)
                        }
                    }
                } else if (result.isXapk || !AppManager.isApkCorrupted(context, downloader.getFilePath())) {
                    Thread { runDownloadCallback(downloader) }.start()
                } else {
                    // A corrupted APK is deleted and the whole method reruns to fetch it again. If
                    // the deletion fails, the attempt ends with the preference reset to 1.
                    if (downloader.getFile().delete()) {
                        installKioskEnterpriseApp(appInfo)
                    } else {
                        PreferenceStore.create(context).putInt("numberOfAppsSilentlyDownloading", 1)
                    }
                }
            }
        }
    }

    /**
     * Kiosk success handler. XAPKs are extracted with no shared-UID behaviour. APKs go to
     * superDeviceInstall when silent install was allowed. Otherwise, category 2 items under the
     * mandatory-apps setting only refresh the launcher, and other items open the package installer
     * unless the same version is installed. Every APK on this non-silent path is added to the
     * kioskDownloadingApps post-process list.
     */
    private fun onKioskDownloadComplete(
        result: ChecksumResult,
        downloader: Downloader,
        canInstallSilently: Boolean,
        appInfo: AppItem
    ) {
        if (result.isXapk) {
            extractAndInstallXapk(downloader.getFile(), null)
        } else {
            if (canInstallSilently) {
                Log.d("AppDownloadManager", "onPostExecute silent app install ${appInfo.url}")
                // The item's url string serves as the package identifier for the install and
                // version checks.
                superDeviceInstall(downloader.getFile(), "${appInfo.url}")
            } else {
                Log.d("AppDownloadManager", "onPostExecute normal device app install ${appInfo.url}")
                if (KioskUtil.isInstallMandatoryApps(context) && appInfo.category == 2) {
                    sendRefreshBroadcast()
                } else if (!isSameVersionInstalled(downloader.getFile(), "${appInfo.url}")) {
                    DeviceUtil(context).launchPackageInstaller(downloader.getFile(), "${appInfo.url}")
                }
                AppManager(context).setAppPostProcessList(appInfo.appId, "kioskDownloadingApps")
            }
        }
    }

    // ── XAPK extraction ───────────────────────────────────────────────────────

    /**
     * Extracts and installs a .xapk file (ZIP containing a base APK + expansion files).
     * Blocks until the extraction job has finished.
     */
    fun extractAndInstallXapk(file: File, sharedUidBehaviour: String?) {
        try {
            val absolutePath = file.absolutePath
            // Drops the last five characters, the length of ".xapk". For example, /sdcard/app.xapk
            // gives /sdcard/app, which becomes the output name for extracted entries.
            val nameWithoutExtension = absolutePath.substring(0, file.absolutePath.length - 5)
            // The coroutine gets its own Job as parent instead of runBlocking's, so runBlocking
            // would not wait for it by itself. The explicit join is what makes this call block
            // until extraction and install finish.
            val job = Job()
            val dispatcher = Dispatchers.IO
            val xapkContext = job + dispatcher
            runBlocking {
                val xapkJob = launch(xapkContext) {
                    extractXapkWorker(sharedUidBehaviour, file, absolutePath, nameWithoutExtension)
                }
                xapkJob.join()
            }
        } catch (e: IOException) {
            AppLogger.error("AppDownloadManager", "extractAndInstallXapk")
        }
    }

    /**
     * Checks that the XAPK is a ZIP, reads manifest.json to find the base APK, and extracts it
     * along with the expansion files the manifest lists. It then installs the base APK unless that
     * package version is already installed. Failures are reported through cleanupAndReport with 0
     * for a non-ZIP file, 1 for a missing manifest and 4 for a missing base APK entry.
     */
    private fun extractXapkWorker(
        sharedUidBehaviour: String?,
        file: File,
        xapkPath: String,
        nameNoExt: String
    ) {
        val installer = XapkInstaller(sharedUidBehaviour, file)
        val zipPath = xapkPath
        val outputName = nameNoExt
        // runCatching plus getOrElse turns a NullPointerException in the block into a null result;
        // any other exception is rethrown to the caller.
        val xapkFiles: XapkFiles? = runCatching {
            val expansionFiles = ArrayList<File>()
            var isZip = false
            try {
                zipPath.replace(".xapk", ".zip")
                File(zipPath).let { zipFile ->
                    try {
                        // Opening and closing a ZipFile is only a probe. A ZipException means the
                        // file is not a readable ZIP; that case is reported and leaves isZip
                        // false.
                        ZipFile(zipFile).close()
                        isZip = true
                    } catch (e: ZipException) {
                        installer.cleanupAndReport(installer.xapkPath, 0)
                        e.printStackTrace()
                    }
                }
            } catch (e: IOException) { e.printStackTrace() }

            if (isZip) {
                // manifest.json is extracted first because it names the base APK and lists the
                // expansion files. parseExpansions fills installer.obbFiles, and each listed file
                // is extracted under the same output name.
                if (installer.hasZipEntry(zipPath, "manifest.json")) {
                    val manifestFile = installer.extractZipEntry(zipPath, outputName, "manifest.json")
                    val baseApkName = installer.findBaseApk(installer.readFileAsString(manifestFile.path))
                    // The base APK name also goes into the static XapkInstaller.tempDirPath; the
                    // extraction below uses the local name. A null name ends the block with null
                    // and reports nothing.
                    XapkInstaller.tempDirPath = baseApkName
                    if (baseApkName != null) {
                        if (installer.hasZipEntry(zipPath, baseApkName)) {
                            val baseApk = installer.extractZipEntry(zipPath, outputName, baseApkName)
                            installer.parseExpansions(installer.readFileAsString(manifestFile.path))
                            if (installer.obbFiles.size != 0) {
                                for (index in 0 until installer.obbFiles.size) {
                                    expansionFiles.add(installer.extractZipEntry(zipPath, outputName, installer.obbFiles[index]))
                                }
                            }
                            // getPackageArchiveInfo returns null for an APK it cannot parse. The
                            // !! then throws NullPointerException, which getOrElse turns into a
                            // null result, so nothing is installed.
                            val packageName = if (baseApk != null)
                                VelvivelApplication.context.packageManager
                                    .getPackageArchiveInfo(baseApk.path, 0)!!.packageName
                            else null
                            return@runCatching XapkFiles(baseApk, expansionFiles, manifestFile, packageName, installer.xapkFile)
                        } else {
                            installer.cleanupAndReport(installer.xapkPath, 4)
                        }
                    }
                } else {
                    installer.cleanupAndReport(installer.xapkPath, 1)
                }
            }
            // Reached after every failure reported above, and when the manifest names no base APK,
            // so the install step below is skipped.
            null
        }.getOrElse { e ->
            when (e) {
                is NullPointerException -> { e.printStackTrace(); null }
                else                    -> throw e
            }
        }

        // When isXapkInstalled does not report the base APK's package and versionCode, it goes to
        // installApk as an Enterprise app. Otherwise the file given by outputDir and its matching
        // folder under EnterpriseApp are deleted.
        xapkFiles?.let { xapk ->
            try {
                val baseApk = xapk.sourceFile
                val identifier = xapk.fileName
                val appManager = AppManager(VelvivelApplication.context)
                // A result without a base APK counts as installed, so it goes to cleanup rather
                // than to installApk.
                val installed: Boolean = if (baseApk != null) {
                    val packageArchiveInfo = VelvivelApplication.context.packageManager
                        .getPackageArchiveInfo(baseApk.path, 0)!!
                    val versionCode = packageArchiveInfo.versionCode
                    appManager.isXapkInstalled(packageArchiveInfo.packageName, versionCode)
                } else true
                if (!installed) {
                    AppLogger.debug("AppDownloadManager", "You can continue the installation")
                    installApk(baseApk, identifier, "Enterprise")
                } else {
                    val downloadedXapk = xapk.outputDir
                    try {
                        if (downloadedXapk.exists()) {
                            downloadedXapk.delete()
                            val name = downloadedXapk.name
                            // The folder name is outputDir's name minus its last five characters,
                            // so app_VN_3.xapk maps to app_VN_3 under the EnterpriseApp directory.
                            val folderName = name.substring(0, name.length - 5)
                            val extractedDir = File(DeviceUtil.getHexAppDirectory("/EnterpriseApp/", "") + File.separator + folderName)
                            if (extractedDir.exists()) PackageEventReceiver.deleteRecursively(extractedDir)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: FileNotFoundException) {
                AppLogger.error("AppDownloadManager", "xapkInstallation :", e)
            }
        }
    }

    // ── Policy-specific install routing ───────────────────────────────────────

    /** Installs [file] on a Samsung Knox device. */
    fun installSafeTaskGreater24(identifier: String, file: File) {
        Log.d("AppDownloadManager", "safeAppTaskGreater24API: ")
        try {
            if (!DeviceUtil.canAccessExternalStorage()) return
            val packageManager = context.packageManager
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch below then installs directly.
            val installedVersion = AppManager.getVersionCode(packageManager.getPackageInfo(identifier, 1)).toString()
            val info = installHelper.getApkPackageInfo(packageManager, file.absolutePath)
            val apkVersion = AppManager.getVersionCode(info).toString()
            val comparison = installHelper.compareVersionNames(installedVersion, apkVersion)
            // compareVersionNames(installed, apk) returning 1 uninstalls through task 2 and
            // installs only if that uninstall succeeded. A result of 0 does nothing, and any other
            // value installs directly.
            if (comparison == 1) {
                if (installSafeApp(file, identifier, 2)) installSafeApp(file, null, 1)
            } else if (comparison != 0) {
                installSafeApp(file, null, 1)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            installSafeApp(file, null, 1)
        }
    }

    /** Task 1 installs [file] through Knox, task 2 uninstalls [identifier]. */
    private fun installSafeApp(file: File, identifier: String?, task: Int): Boolean {
        // Task 1 returns whether SamsungAgent installed the APK. Task 2 returns the uninstall
        // result for identifier and does not use file.
        Log.d("AppDownloadManager", "safeAppTasks: ")
        return if (task == 1) {
            val name = file.name
            val nameForIndex = file.name
            // The package name is the file name up to the first underscore, so
            // com.example.app_VN_12.apk gives com.example.app. A name without an underscore makes
            // indexOf return -1, and substring then throws.
            val packageName = name.substring(0, nameForIndex.indexOf("_"))
            val installed = SamsungAgent.getInstance().installApp(file.absolutePath)
            // A failed install resets the downloading preference and always reports state 2 for
            // the package. With kiosk mode on, it also records the package in
            // installFailedPackages and broadcasts APP_INSTALL_FAILED.
            if (!installed) {
                Log.d("AppDownloadManager", "knox install application returns false")
                PreferenceStore.create(context).putInt("numberOfAppsSilentlyDownloading", 1)
                if (task == 1 && !installed) {
                    if (KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                        if (!LauncherActivity.installFailedPackages.contains(packageName)) {
                            LauncherActivity.installFailedPackages.add(packageName)
                        }
                        val intent = Intent("com.velvivel.APP_INSTALL_FAILED")
                        intent.putExtra("identifier", packageName)
                        context.sendBroadcast(intent)
                    }
                    DeviceUtil.reportAppState(context, packageName, 2, -1)
                }
            } else {
                // The APK is deleted only after a successful install, so a failed one stays on
                // disk.
                if (file.exists() && file.delete()) {
                    Log.d("AppDownloadManager", "doInBackground: deleted${file.absolutePath}")
                }
            }
            // The package leaves downloadedPackages whether or not the install worked.
            LauncherActivity.downloadedPackages.remove(packageName)
            installed
        } else {
            SamsungAgent.getInstance().uninstallApp(identifier)
        }
    }

    /** Installs [file] on an LG device with rate-limit locking. */
    fun installOnLg(identifier: String, file: File) {
        // Calls for the same identifier within 10000 ms of its last stamp are dropped. For
        // example, a stamp at t=0 blocks a call at t=5000 but not one at t=12000.
        val lockTime = AppManager.lgAppInstallLock[identifier]
        if (lockTime != null && lockTime + 10000 > System.currentTimeMillis()) {
            Log.d("AppDownloadManager", "downgradeLgDevice:  lg locked ignored")
            return
        }
        // The stamp is set before comparing, so even a result of 0 or 2 blocks repeat calls for
        // the next ten seconds.
        AppManager.lgAppInstallLock[identifier] = System.currentTimeMillis()
        // compareWithApk result: 0 logs that the app is already installed and 2 returns. A result
        // of 1 uninstalls and then installs under a lock on this instance; any other value
        // installs as an update.
        val result = installHelper.compareWithApk(identifier, file)
        Log.d("AppDownloadManager", "lgAppInstall:  compareVersionCodeResult is $result")
        if (result != 0) {
            if (result != 1) {
                if (result == 2) return
                Log.d("AppDownloadManager", "LGAppInstall:   simple update install ")
                LgPolicy.getInstance().installApp(file.absolutePath)
            } else {
                synchronized(this) {
                    Log.d("AppDownloadManager", "LGAppInstall:  downgrade uninstall ")
                    LgPolicy.getInstance().uninstallApp(identifier)
                    Log.d("AppDownloadManager", "LGAppInstall:  downgrade install ")
                    LgPolicy.getInstance().installApp(file.absolutePath)
                }
            }
            // After an install, the stamp is refreshed and every entry older than ten seconds is
            // removed, which keeps the shared map from growing. The early return for 2 skips this
            // pruning.
            AppManager.lgAppInstallLock[identifier] = System.currentTimeMillis()
            for (key in AppManager.lgAppInstallLock.keys) {
                val time = AppManager.lgAppInstallLock[key]!!
                if (time + 10000 < System.currentTimeMillis()) {
                    AppManager.lgAppInstallLock.remove(key)
                    Log.d("AppDownloadManager", "clearLockTimes: removed entry for $key")
                }
            }
        } else {
            Log.d("AppDownloadManager", "lgAppInstall:  App already installed")
        }
    }

    /** Installs [file] on a Kyocera device with synchronisation. */
    fun installOnKyocera(identifier: String, file: File) {
        // Uses the same result codes as installOnLg but without the time lock. Results 0 and 2 do
        // nothing. A result of 1 uninstalls and reinstalls under synchronized(this), so two
        // downgrades on this instance don't interleave. Other values install directly.
        val result = installHelper.compareWithApk(identifier, file)
        if (result != 0) {
            if (result == 1) {
                synchronized(this) {
                    Log.d("AppDownloadManager", "KyoceraAppInstall: downgrade uninstall")
                    KyoceraPolicy.getInstance().uninstallApp(identifier)
                    Log.d("AppDownloadManager", "KyoceraAppInstall: downgrade install")
                    KyoceraPolicy.getInstance().installApp(file, identifier)
                }
            } else if (result == 2) {
                return
            } else {
                Log.d("AppDownloadManager", "KyoceraAppInstall: simple update install")
                KyoceraPolicy.getInstance().installApp(file, identifier)
            }
        }
    }

    /** Super-device install: routes to device-policy-specific install path. */
    fun superDeviceInstall(file: File, identifier: String) {
        try {
            // The first matching branch decides the path: system agent, device owner on API 23+,
            // install permission, isKnoxElmReady, LgPolicy device, KyoceraPolicy device, then
            // root. When none matches, nothing is installed. Any exception is logged and
            // swallowed.
            if (!DeviceUtil.canAccessExternalStorage()) return
            Log.e("AppDownloadManager", " superDeviceInstall start  $identifier ${file.name}")
            // The flag is set before any branch runs, even when no install path applies.
            PreferenceStore.create(context).putBoolean("hasKioskPolicyChange", true)
            if (SystemAppAgent.isAgentReady(context)) {
                SystemAppAgent.getInstance()
                val apkPath = file.toString()
                // With the system agent ready, the APK path is passed to the service's disableApp
                // call. When mdmService is null, nothing happens.
                SystemAppAgent.mdmService?.let { service ->
                    try {
                        service.disableApp(apkPath)
                        AppLogger.info("SystemAppAgent", "installApplication: apkPath = ", apkPath)
                    } catch (e: Exception) {
                        AppLogger.error("SystemAppAgent", "installApplication", e)
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 23 && DeviceUtil.isDeviceOwner(context)) {
                // The identifier is added to the shared pendingApps list at most once.
                if (!AppManager.pendingApps.contains(identifier)) AppManager.pendingApps.add(identifier)
                if (!PreferenceStore.create(context).getBoolean("appInstallAllowed", true)) {
                    val policyController = PolicyController(context)
                    val packageName = policyController.context.packageName
                    // && binds tighter than ||, so this reads as (Lollipop or later and device
                    // owner) or profile owner. Either case clears the no_install_apps restriction
                    // when appInstallAllowed is false.
                    if (DeviceUtil.isApiAtLeastLollipop() && policyController.devicePolicyManager.isDeviceOwnerApp(packageName)
                        || policyController.devicePolicyManager.isProfileOwnerApp(packageName)
                    ) {
                        policyController.devicePolicyManager.clearUserRestriction(policyController.adminComponent, "no_install_apps")
                    }
                }
                installWithVersionCheck(identifier, file)
            } else if (KioskUtil.hasInstallPermission(context)) {
                try {
                    installHelper.systemAppTask(file, null, 1)
                } catch (e: Exception) {
                    Log.d("AppDownloadManager", "systemAppInstall throws exception $e")
                }
            } else if (VelvivelHelper.isKnoxElmReady()) {
                if (Build.VERSION.SDK_INT >= 24) installSafeTaskGreater24(identifier, file)
                else installSafeApp(file, null, 1)
            } else if (DeviceUtil.isLgDevice()) {
                installOnLg(identifier, file)
            } else if (DeviceUtil.isKyoceraDevice()) {
                installOnKyocera(identifier, file)
            } else if (KioskUtil.isRootCheckRequired(context)) {
                installHelper.runRootAppTask(file, identifier, 1)
            }
        } catch (e: Exception) {
            Log.d("AppDownloadManager", " superDeviceInstall exception $e")
            e.printStackTrace()
        }
    }

    /**
     * Device-owner path. If compareVersionNames returns 1, the file is stored in apkFiles (an
     * earlier entry for the identifier is kept) and an uninstall is requested; nothing is
     * installed here in that case. A result of 0 skips. Other values and a missing package install
     * through installSystemApp, while an unparsable APK returns with no action.
     */
    private fun installWithVersionCheck(identifier: String, file: File) {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(identifier, 1)
            val installedVersion = AppManager.getVersionCode(packageInfo).toString()
            val info = installHelper.getApkPackageInfo(packageManager, file.absolutePath) ?: return
            val apkVersion = AppManager.getVersionCode(info).toString()
            val comparison = installHelper.compareVersionNames(installedVersion, apkVersion)
            if (comparison == 1) {
                if (!AppManager.apkFiles.containsKey(identifier)) {
                    AppManager.apkFiles[identifier] = file
                }
                val `object` = JSONObject()
                `object`.put("identifier", identifier)
                DeviceUtil.uninstallApplication(context, `object`)
            } else if (comparison != 0) {
                installHelper.installSystemApp(file)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            installHelper.installSystemApp(file)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // ── APK install dispatch ──────────────────────────────────────────────────

    /**
     * Dispatches installation of [file] based on the app type.
     */
    fun installApk(file: File, identifier: String?, appType: String) {
        // Only "Enterprise" and "3" are handled; other appType values do nothing. Kiosk-allowed
        // devices install silently, and the !! makes a null identifier throw there.
        if (appType == "Enterprise" || appType == "3") {
            if (KioskUtil.isKioskModeAllowed(context)) {
                superDeviceInstall(file, identifier!!)
            } else if (Build.VERSION.SDK_INT >= 24) {
                val ctx = context
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", file)
                val intent = Intent("android.intent.action.INSTALL_PACKAGE")
                intent.data = uri
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.startActivity(intent)
            } else {
                val uri = Uri.fromFile(file)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun isSameVersionInstalled(file: File, identifier: String): Boolean {
        // Returns true only when both the installed package and the APK parse and
        // compareVersionNames gives 0. A missing package, an unparsable APK or any other exception
        // gives false, so callers go on to install.
        var sameVersion: Boolean
        try {
            AppLogger.debug("AppDownloadManager", "isInstallingSameVersion: ", identifier)
            val packageManager = context.packageManager
            val appManager = AppManager(context)
            sameVersion = false
            val installedVersion = AppManager.getVersionCode(packageManager.getPackageInfo(identifier, 1)).toString()
            val info = appManager.getApkPackageInfo(packageManager, file.absolutePath)
            if (info != null) {
                val comparison = appManager.compareVersionNames(installedVersion, AppManager.getVersionCode(info).toString())
                sameVersion = comparison == 0
            }
        } catch (e: Exception) {
            AppLogger.error("AppDownloadManager", "isInstallingSameVersion Exception: ", e)
            sameVersion = false
            return sameVersion
        }
        return sameVersion
    }

    /**
     * Used when a usable file already exists on disk; runs the success callback directly and does
     * nothing when none is set.
     */
    private fun runDownloadCallback(downloader: Downloader) {
        downloader.successCallback?.run()
    }

    /**
     * Sent after XAPK skips, final kiosk failures, skipped starts and mandatory-app downloads, so
     * the launcher reloads its app state.
     */
    private fun sendRefreshBroadcast() {
        val intent = Intent("com.velvivel.mdm.REFRESH_LAUNCHER")
        context.sendBroadcast(intent)
    }
}
