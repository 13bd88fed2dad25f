/*
 * Carries out device actions that a server sync has queued in preferences, and also forwards sync
 * and action-result requests, all on the IntentService worker thread. processIntent dispatches on
 * the intent action. END_SYNC stamps the report time and, when the user is unlocked, runs these
 * steps in order: pending Wi-Fi and mobile-data settings, Wi-Fi reconnection, system bar state,
 * reboot, power-off and OS upgrade. Each action method reads its flag from device-protected
 * preferences when PrefKeys knows the key and that store exists, otherwise from user preferences.
 * It clears the flag before acting. The methods are static, so they can run outside the service.
 */
package com.velvivel.mdm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.download_manager.helpers.DownloadException;

import app.common.StringUtils;
import app.util.DeviceUtil;
import app.agent.task.AppManager;
import app.boot.RestrictionPolicy2;
import app.boot.SystemAppAgent;
import app.download.Downloader;
import app.log.AppLogger;
import app.service.MdmServiceUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.KioskUtil;
import app.util.OtaUpdater;
import app.util.PolicyController;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import wifi.config.WifiConfigManager;

import java.io.File;

public class MdmServiceHandler extends IntentService {

	/**
	 * IntentService names its worker thread with this string.
	 */
	public MdmServiceHandler() {
		super(MdmServiceHandler.class.getName());
	}

	/**
	 * Downloads and applies an OTA package when the upgadeOS flag is set. A new download starts
	 * when a download is marked in progress but the package changed, or when none is in progress
	 * and OtaUpdater.verifyOtaMd5 fails. Otherwise the package already on disk is applied.
	 */
	public static void executeOsUpgrade(Context context) {
		SharedPreferences deviceProtectedPref, userSpefificPref;
		Context appContext = context.getApplicationContext();
		// Device-protected storage exists only from API 24 (N), so on older releases this is null
		// and user storage is used.
		deviceProtectedPref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
				PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
		// User preferences can't be read while the user is locked, so this is null then; if both
		// stores are null the flag reads as false.
		userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
		boolean upgadeOS = (PrefKeys.isKnownKey("upgadeOS") && deviceProtectedPref != null)?
				deviceProtectedPref.getBoolean("upgadeOS",false):
				userSpefificPref!= null? userSpefificPref.getBoolean("upgadeOS",false):false;
		if (upgadeOS) {

			/* Saving modified data */
			Log.d("MdmServiceUtil", "execute action OS upgrade");
			// Cleared before anything else, so each set flag triggers one attempt even if the
			// download or install later throws.
			new PreferenceStore(context.getApplicationContext()).putBoolean("upgadeOS", false);

			/* If download thread already exists for this package, we don't want to perform
			any further downloads */
			deviceProtectedPref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
					PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
			userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
			boolean isPackageDownloading = (PrefKeys.isKnownKey("osPackageDownloading") && deviceProtectedPref != null)?
					deviceProtectedPref.getBoolean("osPackageDownloading", false):
					userSpefificPref!= null? userSpefificPref.getBoolean("osPackageDownloading", false):false;
			deviceProtectedPref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
					PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
			userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
			// Defaults to true, so an unset value counts as a changed package and never blocks a
			// new download.
			boolean isSamePackageChanged = (PrefKeys.isKnownKey("osPackageChanged") && deviceProtectedPref != null)?
					deviceProtectedPref.getBoolean("osPackageChanged", true):
					userSpefificPref!= null? userSpefificPref.getBoolean("osPackageChanged", true):true;

			// Example: downloading true and changed false skips all work; downloading true and
			// changed true falls through and downloads again.
			boolean isSameVersionDownloading = isPackageDownloading && !isSamePackageChanged;
			if (isSameVersionDownloading) {
				Log.d("MdmServiceUtil", "same package is already downloading");
			} else {
				deviceProtectedPref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
						PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
				userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
				isPackageDownloading = (PrefKeys.isKnownKey("osPackageDownloading") && deviceProtectedPref != null)?
						deviceProtectedPref.getBoolean("osPackageDownloading", false):
						userSpefificPref!= null? userSpefificPref.getBoolean("osPackageDownloading", false):false;

				// Re-read value: if true the download restarts without the checksum check; if
				// false the checksum of the existing file decides.
				if (isPackageDownloading || !OtaUpdater.verifyOtaMd5()) {
					deviceProtectedPref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
							PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
					userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
					String url = (PrefKeys.isKnownKey("osPackageUrl") && deviceProtectedPref != null)?
							deviceProtectedPref.getString("osPackageUrl", ""):
							userSpefificPref!= null? userSpefificPref.getString("osPackageUrl", ""):"";
					File pathToDownload=new File(DeviceUtil.getStoragePath ("/OtaPackage/", "ota_update.zip"));
					DownloadService mDownloader = DownloadService.getInstance();
					// With external storage access, an old zip is deleted so the downloader writes
					// a fresh file; when absent, its OtaPackage directory is created instead.
					if (DeviceUtil.hasExternalStorageAccess()) {
						if (pathToDownload.exists()) {
							pathToDownload.delete();
						} else {
							pathToDownload.getParentFile().mkdirs();
						}
					}
					// Without a network nothing is enqueued, and since the flag is already cleared
					// this path does not retry.
					if (DeviceUtil.isNetworkConnected(VelvivelApplication.context)) {
						// Writes to the same directory and file name as pathToDownload, where the
						// success callback expects the package.
						Downloader downloader = new Downloader(9, url, DeviceUtil.getStoragePath("/OtaPackage/", ""), "ota_update.zip");
						// On success the package goes to OtaUpdater; the failure callback only
						// logs.
						downloader.setCallbacks(() -> {
							try {
								OtaUpdater.promptOrApplyUpdate();
							}catch(Exception e){
								e.printStackTrace();
							}
						},
						(e) -> {
							Log.d("MdmServiceUtil", "download failed");
						});
						try {
							Log.d("MdmServiceUtil", "executeActionOSUpgrade: STARTED OS UPDATE DOWNLOAD");
							// Enqueue errors are logged here and not rethrown.
							mDownloader.enqueue(downloader);
						} catch (DownloadException e) {
							Log.e("MdmServiceUtil", "osUpdateDownload: " + e);
						}
					}
				} else {
					// Reached only when no download is in progress and the checksum check passes.
					Log.d("MdmServiceUtil", "package exists on device");
					OtaUpdater.promptOrApplyUpdate();
				}
			}
		}

	}

	/**
	 * Powers the device off when powerOffDevice is set, clearing the flag first. It uses the first
	 * route available: the restriction policy when isVpnActive is true, then the system app agent,
	 * then a shutdown activity intent when install permission is present, then a root command.
	 */
	public static void executePowerOff(Context context) {
		SharedPreferences pref, userSpefificPref;
		boolean restart;
		Log.d("MdmServiceUtil", "execute action power off");

		Context appContext = context.getApplicationContext();
		pref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
				PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
		userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
		restart = (PrefKeys.isKnownKey("powerOffDevice") && pref != null)?
				pref.getBoolean("powerOffDevice", false):
				userSpefificPref!= null? userSpefificPref.getBoolean("powerOffDevice", false):false;
		if (restart) {
			try {
				/* Save the data and perform action */
				new PreferenceStore(context.getApplicationContext()).putBoolean("powerOffDevice", false);
				RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
				if(restrictionPolicy!=null && restrictionPolicy.isVpnActive()) {
					restrictionPolicy.powerOff();
				}else if(SystemAppAgent.isAgentReady(context)){
					SystemAppAgent.getInstance().powerOff();
				} else if (KioskUtil.hasInstallPermission(context)) {
					Intent reboot;
					// The shutdown intent action differs from O (API 26) onward, so the string is
					// picked by release.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						reboot = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
					} else {
						reboot = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
					}
					// Needed to start an activity from a context that may not be an activity.
					reboot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(reboot);
				} else if (KioskUtil.isRootCheckRequired(context)) {
					// reboot -p powers the device off rather than restarting it.
					AppManager.runRootCommandsIfAllowed("-c\nreboot -p\n");
				}
			} catch (Exception e) {
				// Failures are logged without the exception, and the flag stays cleared.
				Log.d("MdmServiceUtil", "Exception in execute Action PowerOff");
			}
		}
	}

	/**
	 * Restarts the device when rebootDevice is set, with the same clear-first flag handling as
	 * executePowerOff. Routes are tried in order: the restriction policy when its system app is
	 * installed, the agent, PowerManager with install permission, a root command, and finally
	 * DevicePolicyManager for a device owner on Nougat or later.
	 */
	public static void executeReboot(Context context) {
		SharedPreferences pref, userSpefificPref;
		boolean restart;

		Context appContext = context.getApplicationContext();
		pref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
				PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
		userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
		restart = (PrefKeys.isKnownKey("rebootDevice") && pref != null)?
				pref.getBoolean("rebootDevice", false):
				userSpefificPref!= null? userSpefificPref.getBoolean("rebootDevice", false):false;
		if (restart) {
			try {
				/* Save the data and perform action */
				new PreferenceStore(context.getApplicationContext()).putBoolean("rebootDevice", false);
				RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
				if (restrictionPolicy != null && restrictionPolicy.isSystemAppInstalled()) {
					restrictionPolicy.reboot();
				} else if (SystemAppAgent.isAgentReady(context)) {
					SystemAppAgent.getInstance().reboot();
				} else if (KioskUtil.hasInstallPermission(context)) {
					/* reboot non rooted system app */
					Log.d("MdmServiceUtil", "reboot device for system app");
					PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					// PowerManager.reboot requires the REBOOT permission; a null reason gives a
					// normal restart.
					powerManager.reboot(null);
				} else if (KioskUtil.isRootCheckRequired(context)) {
					/* reboot for rooted device */
					Log.d("MdmServiceUtil", "reboot rooted device");
					AppManager.runRootCommandsIfAllowed("-c\nreboot\n");
				} else if (DeviceUtil.isDeviceOwner(context) && DeviceUtil.isApiAtLeastNougat()) {
					PolicyController packageAccessController = new PolicyController(context);
					try {
						packageAccessController.devicePolicyManager.reboot(packageAccessController.adminComponent);
						AppLogger.info("AfwTask", "reboot");
					} catch (SecurityException se) {
						// Logged as an error here instead of reaching the generic catch below.
						AppLogger.error("AfwTask", "reboot", se);
					}
				}
			} catch (Exception e) {
				Log.d("MdmServiceUtil","reboot exception ",e);
			}
		}
	}

	/**
	 * Hides or shows the system UI package through a root pm command, then records the new state
	 * and reboots so the change takes effect. From P (API 28) the hide/unhide verbs are used,
	 * before that disable/enable.
	 */
	public static void applySystemUiState(Context context, Boolean hideSysem, String state){
		try {
			String hide = "disable";
			String unhide = "enable";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				hide = "hide";
				unhide = "unhide";
			}
			// Example: hideSysem true on API 30 runs pm hide com.android.systemui; the returned
			// result gates the reboot below.
			Boolean reboot = AppManager.runRootCommandsIfAllowed("pm " + ((hideSysem)? hide : unhide) + " com.android.systemui\n");

			Log.d("MdmServiceUtil", "isHide " + reboot);

			//reboot only when the command succeeded
			if(reboot) {
				try {

					Log.d("MdmServiceUtil","device rebooting initiated");
					// DisEnroll leaves PrevBarStateChange untouched, so only policy-driven calls
					// update the remembered bar state; SystemUiAppState is stored as the inverse
					// of hideSysem on every successful run.
					if(!state.equals("DisEnroll")){
						new PreferenceStore(context.getApplicationContext()).putBoolean("PrevBarStateChange",hideSysem);
					}
					new PreferenceStore(context.getApplicationContext()).putBoolean("SystemUiAppState",!hideSysem);
					AppManager.runRootCommandsIfAllowed("-c\nreboot\n");

				} catch (Exception e) {
					Log.i("MdmServiceUtil", "Could not reboot", e);
				}

			}

		} catch (Exception ignored){}
	}

	public static void applyNavigationBarState(Context context) {
			// Acts only on devices needing the root check and only while the device is not locked.
			if (KioskUtil.isRootCheckRequired(context) && !DeviceUtil.isDeviceLocked(context)) {
				try {
					Boolean shouldHideSystemBars = KioskUtil.hideSystemBars(context);
					Log.e("MdmServiceUtil", "hideNavigationBar " + shouldHideSystemBars);
					Log.e("MdmServiceUtil", "KioskUtil.isSystemBarHidden(context) " + KioskUtil.getPrevBarStateChange
							(context));
					//checks if NavigationBar need state change
					if ( (!shouldHideSystemBars || !KioskUtil.getPrevBarStateChange(context)) &&
							(shouldHideSystemBars || KioskUtil.getPrevBarStateChange(context))){
						applySystemUiState(context, shouldHideSystemBars, "policyChange");
					}
				} catch (Exception ignored) {}
			}
	}

	/**
	 * Handles some policy changes in app's end
	 */
	public static void applyPendingPrefs(Context context, PreferenceStore pref) {
		// Each key is a one-shot marker: its presence triggers the action and it is removed
		// afterwards. With no restriction policy the mobile-data key is still removed without
		// effect.
		RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
		if(pref.prefs.contains("preferredWiFiState")) {
			RestrictionPolicyUtil.getInstance().applyPreferredWifiState(context);
			pref.remove("preferredWiFiState");
		}
		if(pref.prefs.contains("dataNetworkToggleStateOnEndSync")){
			boolean dataNetworkEnabled = pref.getBoolean("dataNetworkToggleStateOnEndSync",false);

			if(restrictionPolicy != null){
				restrictionPolicy.setAllowMobileNetwork(dataNetworkEnabled);
			}
			pref.remove("dataNetworkToggleStateOnEndSync");
		}
	}

	@Override
	public void onHandleIntent (Intent intent){
		// The intent may be null when the system restarts the service; it is ignored then.
		if (intent!=null)
			processIntent(intent);
	}

	public static void processIntent (Intent intent){
		try{
			Log.d("MdmServiceUtil","MdmServiceHandler onHandleIntent start");
			// The three action checks are separate ifs, but an intent carries one action, so at
			// most one branch runs.
			MdmServiceUtil mdmServiceUtil = new MdmServiceUtil();
			if("com.velvivel.mdm.SYNC_DEVICE".equals(intent.getAction())) {
				Log.d("MdmServiceUtil","SYNC_DEVICE");
				mdmServiceUtil.syncDevice();
			}

			if("com.velvivel.mdm.PROCESS_ACTION_RESULT".equals(intent.getAction())) {
				Log.d("MdmServiceUtil","PROCESS_ACTION_RESULT");
				mdmServiceUtil.sendResponse(intent);
			}

			if("com.velvivel.mdm.END_SYNC".equals(intent.getAction())) {

				/* save the last reported time */
				Context context = VelvivelApplication.context;
				// Stored even while the user is locked; the remaining END_SYNC steps need user
				// storage and are skipped then.
				PreferenceStore.create(context).putLong("lsatReported",
						System.currentTimeMillis());
				if(!DeviceUtil.isUserLocked(context)){
					applyPendingPrefs(context,PreferenceStore.create(context));
					reconnectWifi(context);
					applyNavigationBarState(context);
					executeReboot(context);
					executePowerOff(context);
					executeOsUpgrade(context);

					AppLogger.clearOldLogs();
					KioskUtil.setScreenBrightness(context);
				}
			}
		} catch (Exception e){
			// An exception in any step stops the END_SYNC steps after it.
			Log.d("MdmServiceUtil", "processIntent: ", e);
			StringUtils.logException(e, new StringBuilder("Exception in mdm service handler "),"MdmServiceUtil");
		}
	}


	/**
	 * When needReconnectWifi and wifiNetworkToDelete are set and connectSSID has a saved network,
	 * removes the wifiSSID network, switches to connectSSID and reconnects, then clears the delete
	 * marker. needReconnectWifi itself is not cleared here.
	 */
	public static void reconnectWifi(Context context) {
		SharedPreferences pref,userSpefificPref;
		Context appContext = context.getApplicationContext();
		pref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
				PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
		userSpefificPref = !DeviceUtil.isUserLocked(appContext)? PreferenceManager.getDefaultSharedPreferences(appContext) : null;
		boolean needReconnectWifi = (PrefKeys.isKnownKey("needReconnectWifi") && pref != null)?
				pref.getBoolean("needReconnectWifi", false):
				userSpefificPref!= null? userSpefificPref.getBoolean("needReconnectWifi", false):false;
		if (needReconnectWifi) {
			if (PreferenceStore.create(context.getApplicationContext()).getBoolean("wifiNetworkToDelete", false)) {
				String connectSSID = PreferenceStore.create(context.getApplicationContext()).getString("connectSSID", "");
				WifiConfigManager wifiConfigManager = new WifiConfigManager(context);
				int networkID = wifiConfigManager.getNetworkId(connectSSID);
				Log.e("MdmServiceUtil", "networkID:" + networkID);

				// -1 means connectSSID has no saved network; then nothing is removed and both
				// markers stay set, so a later sync tries again.
				if (networkID != -1) {
					String ssid = PreferenceStore.create(context.getApplicationContext()).getString("wifiSSID", "");
					boolean wifiDeleted = wifiConfigManager.removeWifiNetwork(ssid);
					if (wifiDeleted) {
						WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context
								.WIFI_SERVICE);
						// Disabling the current network first lets enableNetwork with
						// attemptConnect true switch over to networkID.
						wifiMgr.disableNetwork(wifiMgr.getConnectionInfo().getNetworkId());

						wifiMgr.enableNetwork(networkID, true);
						wifiMgr.reconnect();
					}

					/* Save data for future references */
					PreferenceStore prefStore = new PreferenceStore(context.getApplicationContext());
					prefStore.beginBatch();
					prefStore.putBoolean("wifiNetworkToDelete", false);
					prefStore.putString("wifiSSID", "");
					prefStore.commit();
				}
			}
		}
	}
}
