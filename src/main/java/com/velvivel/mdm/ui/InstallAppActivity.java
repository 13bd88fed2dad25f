/*
 * Shows one managed app, looked up by the appId extra, and lets the user download and install it.
 * At creation it asks DownloadService whether a download is already running for the app's target
 * APK path. If so, it hides the install button, shows the progress bar and follows that download
 * through a listener; otherwise the install button calls startInstall. startInstall needs external
 * storage access; without it, the user gets a Play Store install, a permission message or a
 * no-network message, depending on the app and connectivity.
 */
package com.velvivel.mdm.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.download_manager.helpers.DownloadException;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.agent.task.AppDownloadManager;
import app.agent.task.AppManager;
import app.agent.task.DownloadTask;
import app.download.Downloader;
import download.helpers.DownloadUtil;
import app.download.listener.DownloadProgressListener;
import app.download.model.DownloadFile;
import app.download.model.DownloadProgress;
import app.ui.dialog.SafeToast;
import app.ui.handlers.InstallAppButtonListener;
import app.policy.PolicyDataManager;
import app.util.DeviceUtil;

public class InstallAppActivity extends AppCompatActivity {

    public TextView appNameView, appIdentifierView, appTypeView, statusView;
    public Button installButton;
    public ImageView appIconView;
    public ProgressBar progressBar;

    /**
     * Both values come from the launching intent; actionUdid is passed on to the install request.
     */
    public String appId;
    public String actionUdid;

    public PolicyDataManager appRepository;
    /**
     * Managed-app record from PolicyDataManager; it also carries the progress value and a
     * progressBar field that this screen fills in.
     */
    public DownloadTask appInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_app);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        appId = getIntent().getStringExtra("appId");
        actionUdid = getIntent().getStringExtra("actionUDID");

        appRepository = new PolicyDataManager();
        appNameView = findViewById(R.id.txt_app_name);
        appIdentifierView = findViewById(R.id.txt_app_identifier);
        appTypeView = findViewById(R.id.txt_app_type);
        statusView = findViewById(R.id.txt_status);
        installButton = findViewById(R.id.btn_install);
        appIconView = findViewById(R.id.app_icon);
        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.INVISIBLE);
        // Stays false unless a running download is found below; it decides whether the install
        // button gets its click listener.
        boolean downloadInProgress = false;
        appInfo = appRepository.getManagedApp(appId);

        appIconView.setImageResource(R.drawable.enterprise);

        if (appInfo != null) {
            appNameView.setText(appInfo.url);
            appIdentifierView.setText(appInfo.destPath);
            // fileName holds a type code here: 1 shows Store, 3 shows Enterprise, and any other
            // value is shown as is.
            if (appInfo.fileName.equals("1")) {
                appTypeView.setText("Store");
            } else if (appInfo.fileName.equals("3")) {
                appTypeView.setText("Enterprise");
            } else {
                appTypeView.setText(appInfo.fileName);
            };

            // Wi-Fi-only apps show the status text in place of the install button.
            if (appInfo.wifiOnly) {
                statusView.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.INVISIBLE);
            };
        }

        String path = DeviceUtil.getStoragePath("/EnterpriseApp/", "");
        // The target file name is destPath, then _VN_, then sizeBytes (or checksum when sizeBytes
        // is -1), then .apk. For destPath com.example.app and sizeBytes 2048, it is
        // com.example.app_VN_2048.apk. The full path has any double slash collapsed before the id
        // lookup.
        String name = appInfo != null ? appInfo.destPath + "_VN_" + (appInfo.sizeBytes != -1 ? appInfo.sizeBytes : appInfo.checksum) + ".apk" : null;

        // look up a download already running for this file
        String downloadId = name != null ? DownloadService.getDownloadId((path + "/" + name).replace("//", "/")) : null;
        // Without a matching id or downloader, nothing is attached and the normal install flow is
        // used.
        Downloader downloader = downloadId != null ? DownloadService.getInstance().getDownloader(downloadId) : null;

        // Rejoining a running download: the bar starts from the stored progress and is attached to
        // the record.
        if (downloader != null) {
            downloadInProgress = true;
            installButton.setVisibility(View.INVISIBLE);
            progressBar.setProgress(appInfo.progress);
            progressBar.setVisibility(View.VISIBLE);
            appInfo.progressBar = progressBar;

            downloader.addListener(new DownloadProgressListener() {
                @Override
                public void onDownloadFailed(DownloadException downloadException, boolean b) {
                }

                @Override
                public void onNetworkLost() {
                    // Posted to the main looper so the views change on the UI thread. The button
                    // comes back with an InstallAppButtonListener rather than startInstall.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        installButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        installButton.setOnClickListener(new InstallAppButtonListener(InstallAppActivity.this));
                    });
                }

                @Override
                public void onProgressChange(DownloadProgress downloadProgress) {
                    // A null update resets the stored progress to 0 without touching the bar, and
                    // updates after cancellation are ignored. The percent is cast to int, so 57.9
                    // becomes 57.
                    if (downloadProgress == null) {
                        appInfo.progress = 0;
                    } else {
                        if (appInfo.status == DownloadTask.DownloadStatus.CANCELLED) {
                            return;
                        }

                        appInfo.progress = (int)downloadProgress.getPercent();
                        if (progressBar != null) {
                            progressBar.setProgress(appInfo.progress);
                            progressBar.invalidate();
                        }
                    }
                }

                @Override
                public void onDownloadComplete(DownloadFile source, boolean opened) {
                    // The screen closes as soon as the download finishes.
                    finish();
                }

                @Override
                public String getDownloadId() {
                    // Built from the downloader's own id with a fixed InstallAppActivity- prefix.
                    return "InstallAppActivity-" + downloader.id;
                }
            });
        }

        if (!downloadInProgress) {
            // Only set when nothing is running; during a download the button is hidden and has no
            // listener until the network-loss callback adds one.
            installButton.setOnClickListener(view -> startInstall(actionUdid));
        }
    }

    /**
     * Starts app installation process
     *
     * @param actionUdid command/action udid
     */
    public void startInstall(String actionUdid) {
        AppManager appManager = new AppManager(this);
        Context context= VelvivelApplication.context;

        // Without external storage access, only com.velvivel.hexnoderemote is installed, through
        // the Play Store. Other apps get a permission message when the network and Google are
        // reachable, and a no-network message otherwise.
        if (!DeviceUtil.canAccessExternalStorage()) {
            if (appInfo.destPath.equals("com.velvivel.hexnoderemote")) {
                appManager.installPlayStoreApp(appInfo.destPath);
            } else if (DeviceUtil.isNetworkConnected(context) && DownloadUtil.isGoogleReachable()) {
                SafeToast.makeText(this, "Storage access permission required to download apps.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, this.getApplicationContext().getResources().getText(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        } else {
            // With storage access, the button is replaced by the progress bar, which is attached
            // to the record before the download starts.
            installButton.setVisibility(View.INVISIBLE);
            progressBar.setProgress(appInfo.progress);
            progressBar.setVisibility(View.VISIBLE);
            appInfo.progressBar = progressBar;

            new AppDownloadManager(this).installEnterpriseApp(appInfo, null, actionUdid);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the record, so later progress writes by the listener and startInstall go to this
        // new object. Only the Wi-Fi-only case is reapplied; a false flag does not bring the
        // button back.
        appInfo = appRepository.getManagedApp(appId);

        if (appInfo != null) {
            if (appInfo.wifiOnly) {
                statusView.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
