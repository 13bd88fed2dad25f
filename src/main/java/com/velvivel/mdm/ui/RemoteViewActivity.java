/*
 * Offers to install one companion package, either the assist package or the remote package, by
 * downloading its APK from the MDM server or through the store, and then opens that package's
 * screen-capture activity. onCreate builds a DownloadTask for the chosen package and reattaches
 * the progress bar if DownloadService already runs a matching download. It also deletes any stale
 * APK, wires the two buttons and registers failureReceiver, which onDestroy unregisters. The
 * continue button goes through prepareDownload, which checks network and storage and may ask for
 * storage permission; a granted permission comes back through onRequestPermissionsResult into
 * handleDownload(1). onResume starts the capture activity once the package is installed, and
 * appInfo.status decides whether Back asks for confirmation.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.download_manager.helpers.DownloadException;

import app.kiosk.util.VelvivelHelper;
import app.agent.task.AppDownloadManager;
import app.agent.task.AppManager;
import app.agent.task.DownloadTask;
import app.download.Downloader;
import app.download.listener.DownloadProgressListener;
import app.download.model.DownloadFile;
import app.download.model.DownloadProgress;
import app.log.AppLogger;
import app.remote.RemoteManager;
import app.ui.handlers.RemoteViewCancelClickListener;
import app.ui.handlers.RemoteViewNoOpClickListener;
import app.ui.handlers.RemoteViewClickListener;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.PreferenceStore;
import app.util.DeviceUtil;
import app.util.PolicyController;

import java.io.File;

/**
 * Screen that offers to install either the assist app or the remote view app.
 * VelvivelHelper.getInstallAssistPackage() picks which one, and that choice sets the title,
 * description, download task and download URL.
 */
public class RemoteViewActivity extends VelvivelBaseActivity {
	/**
	 * Also prefixes the id of the progress listener that onCreate adds to a running download.
	 */
	private static final String TAG = "RemoteViewActivity";
	public Button continueButton;
	public Button storeButton;
	public TextView installDescription;
	public DownloadTask appInfo;
	public String targetPackage;
	public File apkFile;
	public ProgressBar progressBar;
	/**
	 * Stays true until onResume has launched the capture screen, so that launch happens at most
	 * once per pass through onCreate.
	 */
	public Boolean captureLaunchPending = true;
	public boolean isAssistApp = false;
	/**
	 * Acts only on download-failed broadcasts whose "identifier" extra equals appInfo.destPath,
	 * and then shows the continue button again for a retry. A broadcast without that extra gives a
	 * null identifier, which throws inside the try and is ignored.
	 */
	public BroadcastReceiver failureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getStringExtra("identifier").equals(appInfo.destPath)) {
					Toast.makeText(RemoteViewActivity.this, "Remote View Service download failed", Toast.LENGTH_SHORT).show();
					continueButton.setVisibility(View.VISIBLE);
				}
			}catch (Exception ignored){}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_view);
		// This package string drives the title, description, DownloadTask, download URL and the
		// component that onResume launches; only an exact match with the assist package counts as
		// the assist case.
		targetPackage = VelvivelHelper.getInstallAssistPackage();
		isAssistApp = targetPackage.equals("com.velvivel.hexnodeassist");
		Toolbar toolbar = findViewById(R.id.toolbar);
		installDescription = findViewById(R.id.installRemoteDescription);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			String actionBar = isAssistApp ? getString(R.string.title_download_assist) : "Remote View";
			getSupportActionBar().setTitle(actionBar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		String remoteDescription = isAssistApp ? getString(R.string.assist_activate_msg) : getString(R.string.remote_activate_msg);
		installDescription.setText(remoteDescription);

		if (toolbar != null) {
			toolbar.setNavigationOnClickListener(view -> onBackPressed());
		}

		// Reset here as well so that a recreated activity launches the capture screen again once
		// the package is installed.
		captureLaunchPending = true;

		continueButton = (Button) findViewById(R.id.btn_continue);
		storeButton = (Button) findViewById(R.id.btn_store);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		/* Describing the app that has to be downloaded */
		if (isAssistApp) {
			// destPath of this task is the key that failureReceiver compares, part of the local
			// APK name, and the package that the store install uses.
			appInfo = new DownloadTask("Examplesoft Assist", "com.velvivel.hexnodeassist", "2", false, "-1", "com.velvivel.hexnodeassist", "1", -1);
		} else {
			appInfo = new DownloadTask("Examplesoft Remote View", "com.velvivel.hexnoderemote", "2", false, "-1", "com.velvivel.hexnoderemote",
					"1", -1);
		}
		// Null when external storage can't be accessed, and handleDownload then never finds a
		// local APK. Slashes in the name become underscores; for example, destPath "a/b" with
		// checksum "7" gives "a_b_VN_7.apk".
		apkFile = !DeviceUtil.canAccessExternalStorage() ? null : new File(DeviceUtil.getStoragePath("/EnterpriseApp/",
				(appInfo.destPath + "_VN_" + appInfo.checksum + ".apk").replace("/", "_")));
		/* checking Download Status of remote view service app if it is already downloading */
		String storagePath = DeviceUtil.getStoragePath("/EnterpriseApp/", "");
		// This lookup key is built from url rather than destPath, so it differs from apkFile's
		// name.
		String apkName = appInfo.url + "_" + appInfo.checksum + ".apk";
		// replace("//", "/") collapses the doubled slash that appears when storagePath already
		// ends with "/".
		String downloadId = DownloadService.getDownloadId((storagePath + "/" + apkName).replace("//", "/"));
		if (downloadId != null) {
			final Downloader downloader = DownloadService.getInstance().getDownloader(downloadId);
			if (downloader != null) {
				// A download for this APK is already running, so the continue button is hidden and
				// the bar starts from the downloader's current percentage.
				continueButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress((int) downloader.getProgress());
				appInfo.progressBar = progressBar;
				/* listeners for updating download progress of download services */
				downloader.addListener(new DownloadProgressListener() {
					@Override
					public String getDownloadId() {
						// The TAG prefix keeps this listener's id apart from other listeners on
						// the same downloader.
						return TAG + "-" + downloader.id;
					}

					@Override
					public void onNetworkLost() {
						// Posted to the main looper because views may only be changed on the UI
						// thread; the continue button is restored with a fresh click listener.
						new Handler(Looper.getMainLooper()).post(() -> {
							continueButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
							continueButton.setOnClickListener(new RemoteViewClickListener(RemoteViewActivity.this));
						});
					}

					@Override
					public void onProgressChange(DownloadProgress p0) {
						// A null progress resets the stored value to 0, and updates that arrive
						// after cancellation are dropped so the bar stays where it stopped.
						if(p0 == null){
							appInfo.progress = 0;
						}else {
							if (appInfo.status == DownloadTask.DownloadStatus.CANCELLED) {
								return;
							}

							appInfo.progress = (int) p0.getPercent();
							if(progressBar!=null) {
								progressBar.setProgress(appInfo.progress);
								progressBar.invalidate();
							}
						}
					}

					@Override
					public void onDownloadFailed(DownloadException p0, boolean p1) {

					}

					@Override
					public void onDownloadComplete(DownloadFile p0, boolean p1) {
						// A finished download closes the screen.
						finish();
					}
				});
			}
		}

		/* deleting existing application apk file in custom asset download location */
		try {
			// Removing an old APK here means the installer branch in handleDownload(1) only sees a
			// file that was downloaded after this screen opened.
			if (apkFile != null && apkFile.exists()) {
				if (apkFile.delete()) {
					Log.i(TAG, "onCreate: RemoteAppFile deleted successfully");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "onCreate: ", e);
		}

		continueButton.setOnClickListener(view -> prepareDownload());
		// The store path skips the network and storage checks in prepareDownload.
		storeButton.setOnClickListener(view -> handleDownload(2));
		// Nothing to install when the target package is already present, so continue is hidden
		// while the store button stays visible.
		if ((isAssistApp && VelvivelHelper.isAssistInstalled(this) ) || (!isAssistApp && VelvivelHelper.isRemoteAppInstalled(this))) {
			continueButton.setVisibility(View.GONE);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velvivel.mdm.APP_DOWNLOAD_FAILED");
		registerReceiver(failureReceiver,intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(failureReceiver !=null){
			unregisterReceiver(failureReceiver);
		}

	}

	/**
	 * Without network it shows a toast and stops. Without storage access, a device owner enrolled
	 * by QR code or zero-touch on API levels above P falls back to the store path (2), because
	 * apkFile would be null. On other devices from M onward it asks for WRITE_EXTERNAL_STORAGE
	 * with request code 1; below M nothing happens.
	 */
	public final void prepareDownload() {
		if(!DeviceUtil.isNetworkConnected(getApplicationContext())){
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getText(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!DeviceUtil.canAccessExternalStorage()) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && (DeviceUtil.isQrCodeEnrolment(this) || DeviceUtil.isZeroTouchEnrollment(this)) && DeviceUtil.isDeviceOwner(this)) {
				handleDownload(2);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		} else {
			handleDownload(1);
		}
	}

	/* appMethod 1 installs the apk from the server, any other value installs the remote app from the store */
	public void handleDownload(int appMethod) {
		// Both buttons are hidden before any work starts, so a second tap can't start a second
		// install.
		continueButton.setVisibility(View.GONE);
		storeButton.setVisibility(View.GONE);
		PolicyController accessController = new PolicyController(this);
		String packageName = accessController.context.getPackageName();
		// Only a profile-owner or device-owner app may clear the unknown-sources restriction so
		// the downloaded APK can install; a SecurityException is logged and the flow continues.
		if (DeviceUtil.isApiAtLeastLollipop() && (accessController.devicePolicyManager.isProfileOwnerApp(packageName) || accessController.devicePolicyManager.isDeviceOwnerApp(packageName))) {
			try {
				accessController.devicePolicyManager.clearUserRestriction(accessController.adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
				AppLogger.info("AfwTask", "enableUnknownPermissionForRemote executed");
			} catch(SecurityException e){
				AppLogger.error("AfwTask", "enableUnknownPermissionForRemote", e);
			}

		}
		AppManager appManager = new AppManager(this);

		// Method 1 launches the installer on an existing APK, or else starts a server download
		// with the shared progress bar. For the assist package, any other method only hides the
		// buttons.
		if (appMethod == 1) {
			boolean apkExist = false;
			if (apkFile != null && apkFile.exists()) {
				DeviceUtil commonUtils = new DeviceUtil(this);
				commonUtils.launchPackageInstaller(apkFile, appInfo.destPath);
				apkExist = true;
			}
			if (!apkExist) {
				progressBar.setProgress(appInfo.progress);
				progressBar.setVisibility(View.VISIBLE);
				appInfo.progressBar = progressBar;
				String remoteUrl;
				if(isAssistApp) {
					// The assist URL takes the host from the "MdmServer" preference, while the
					// remote URL takes it from getMdmServerUrl.
					remoteUrl = "https://" + PreferenceStore.create(VelvivelApplication.context).getString("MdmServer", "") + "/getassistapp/";
				}else {
					remoteUrl = "https://" + DeviceUtil.getMdmServerUrl() + "/getremoteapp/";
				}
				new AppDownloadManager(this).installEnterpriseApp(appInfo, remoteUrl, "");
			}
		} else {
			if(!isAssistApp) {
				appManager.installPlayStoreApp(appInfo.destPath);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled; a denial leaves the screen as it is, with no retry
		// prompt.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleDownload(1);
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once the package is installed, its ScreenCapture activity opens in a new, cleared task,
		// using the same class name for both packages; a launch failure is only logged. If the
		// package isn't installed and no download is running, the store button is hidden.
		if((isAssistApp && VelvivelHelper.isAssistInstalled(getApplicationContext())) || (!isAssistApp && VelvivelHelper.isRemoteAppInstalled(this))) {
			if (captureLaunchPending) {
				captureLaunchPending = false;
				try {
					Intent csIntent = new Intent();
					csIntent.setComponent(new ComponentName(targetPackage, "com.velvivel.hexnoderemote.view.ScreenCapture"));
					csIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(csIntent);
				} catch (Exception e) {
					Log.e(TAG, "getRemotePermission: ", e);
				}
				RemoteManager.getInstance();
			}
		}else {
			if (appInfo.status != DownloadTask.DownloadStatus.DOWNLOADING) {
				storeButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While a download runs, Back asks for confirmation through the two listener classes
		// instead of closing.
		if (appInfo.status == DownloadTask.DownloadStatus.DOWNLOADING) {
			Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextThemeWrapper);
			alertDialog.setMessage(R.string.remote_app_download_cancel)
					.setPositiveButton("YES", new RemoteViewCancelClickListener(this))
					.setNegativeButton("No", new RemoteViewNoOpClickListener(this))
					.setCancelable(true).create().show();
		} else {
			finish();
		}
	}

	/**
	 * Static entry that runs the same checked download path as the continue button on the given
	 * instance.
	 */
	public static void startDownloadFromOutside(RemoteViewActivity remoteViewActivity) {
		remoteViewActivity.prepareDownload();
	}
}
