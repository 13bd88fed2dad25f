/*
 * Wires the install button of the remote-app alert once the dialog is shown, when its buttons
 * exist. A tap hands an already downloaded APK to the package installer, or else starts
 * downloading the app and binds the launcher's progress bar to that download. Both paths set the
 * launcher's remoteInstallPending flag, and the button reference is stored on the launcher
 * activity.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;

import app.kiosk.util.VelvivelHelper;

import app.agent.task.DownloadTask;
import app.agent.task.AppDownloadManager;
import app.log.AppLogger;
import app.util.PreferenceStore;
import app.util.DeviceUtil;

import java.io.File;

public class RemoteInstallDialogListener implements DialogInterface.OnShowListener {

    public final LauncherActivity launcherActivity;
    public final File apkFile;

    /**
     * @param launcherActivity reference
     * @param apkFile          file representing the APK
     */
    public RemoteInstallDialogListener(LauncherActivity launcherActivity, File apkFile) {
        this.launcherActivity = launcherActivity;
        this.apkFile = apkFile;
    }

    /**
     * Called when the alert dialog is shown
     *
     * @param dialogInterface dialog
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {

        // attach handler to the install button on the alert
        Button installButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        launcherActivity.installButton = installButton;

        // The listener is set on the shown button rather than through the dialog builder, so a tap
        // does not dismiss the alert automatically.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Whether the file exists is the only thing that decides between installing and
                // downloading.
                if (apkFile.exists()) {
                    launcherActivity.remoteInstallPending = Boolean.TRUE;

                    // APK already downloaded; launch package installer to install
                    DeviceUtil deviceUtil = new DeviceUtil(launcherActivity);
                    deviceUtil.launchPackageInstaller(apkFile, "com.velvivel.hexnoderemote");
                    AppLogger.debug("LauncherActivity: showInstallRemoteAlertpackageInstaller shown");
                }
                else {
                    // APK doesn't exist yet; start the download task
                    String remotePackageName = VelvivelHelper.getInstallAssistPackage();

                    // The new task is stored on the launcher activity, which also hands it the
                    // progress bar below.
                    launcherActivity.appDownloader = new DownloadTask(
                            "Remote",
                            remotePackageName,
                            "2",
                            false,
                            "-1",
                            "",
                            "1",
                            -1
                    );

                    // The bar starts at the task's current progress, is made visible and is then
                    // held by the task.
                    launcherActivity.downloadProgress.setProgress(launcherActivity.appDownloader.progress);
                    launcherActivity.downloadProgress.setVisibility(View.VISIBLE);
                    launcherActivity.appDownloader.progressBar = launcherActivity.downloadProgress;

                    // Chosen by the package name from the helper above: the remote package uses
                    // the server url from DeviceUtil, and any other package uses the stored
                    // MdmServer preference.
                    String downloadUrl;
                    // pick the download url for the remote app or the assist app
                    if (remotePackageName.equals("com.velvivel.hexnoderemote")) {
                        Context context = VelvivelApplication.context;

                        // remote app download url
                        downloadUrl = "https://" + DeviceUtil.getMdmServerUrl() + "/getremoteapp/";
                    }
                    else {
                        // assist app download url
                        downloadUrl = "https://" + PreferenceStore.create(VelvivelApplication.context).getString("MdmServer", "") + "/getassistapp/";
                    }
                    AppDownloadManager downloader = new AppDownloadManager(launcherActivity);
                    // installEnterpriseApp starts the download for this task from the chosen url.
                    downloader.installEnterpriseApp(launcherActivity.appDownloader, downloadUrl, null);
                    launcherActivity.remoteInstallPending = Boolean.TRUE;
                    // Hiding the button after the download starts keeps a second tap from starting
                    // another download.
                    installButton.setVisibility(View.INVISIBLE);
                    AppLogger.debug("LauncherActivity:showInstallRemoteAlert: APK doesn't exist; started download task");
                }
            }
        });
    }
}
