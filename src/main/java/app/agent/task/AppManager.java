/*
 * Manages the device's apps for the management agent: it installs and removes packages through
 * whichever channel the device supports, works out which kiosk and launcher tiles to show, and
 * reports installed apps. Install and removal requests fan out from installApplication and
 * removeApplication to PackageInstaller sessions, reflective PackageManager calls, root shell
 * commands or vendor policy classes, with the two AsyncTask subclasses doing root and vendor work
 * off the main thread. Download bookkeeping lives in preferences as a JSON object whose
 * downloadList array holds app ids: processUpdateStatus and setAppPreProcessList add ids,
 * setAppPostProcessList and getNextAppInfo remove them, and getLauncherAppList starts at most one
 * queued id per call. Version ordering in compareWithApk, isAppUpToDate and RootAppTask goes
 * through compareVersionNames, while a static flag plus the isFirstTime and isFirstHit preferences
 * coordinate the delayed single-install prompt.
 */
package app.agent.task;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.InstallAppActivity;
import com.velvivel.mdm.ui.LauncherActivity;

import app.kiosk.util.VelvivelHelper;
import app.database.DatabaseHelper;
import app.database.InstalledAppDao;
import app.log.AppLogger;
import app.receiver.InstallResultReceiver;
import app.receiver.PackageEventReceiver;
import app.receiver.UninstallResultReceiver;
import app.receiver.XapkFileUtil;
import app.ui.dialog.SafeToast;
import app.boot.KyoceraPolicy;
import app.boot.LgPolicy;
import app.boot.SamsungAgent;
import app.boot.SystemAppAgent;
import app.policy.PolicyDataManager;
import i.f.b.systemservice.ISystemMDMService;
import app.util.DeviceUtil;
import app.util.IconCacheTask;
import app.util.KioskUtil;
import app.util.LauncherUtil;
import app.util.PackageLists;
import app.util.PreferenceStore;
import app.util.PrefKeys;
import app.util.RestrictionPolicyUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a context plus per-instance singleInstall state; the download queue and app lists live in
 * shared preferences, so separate instances read and write the same stored lists.
 */
public class AppManager {
	/**
	 * Settings activity class names for airplane-mode, wireless and Wi-Fi screens;
	 * isAllowedActivity accepts them, and getWhiteList adds the whole list when kiosk airplane
	 * mode is on.
	 */
	public static final List<String> settingsActivities = Arrays.asList("com.android.settings.Settings$AirplaneModeSettingsActivity","com.android.settings.Settings$WirelessSettingsActivity","com.amazon.settings.AuthenticateWirelessSettings","com.android.settings.Settings$NetworkDashboardActivity","com.android.settings.Settings$WirelessMoreSettingsActivity","com.android.settings.HWSettings","com.android.settings.Settings$WifiSettingsActivity");
	/**
	 * Activity class names of lock-screen, password and fingerprint setup screens across several
	 * settings apps; getWhiteList adds the whole list only when the device admin is active, a
	 * password is insufficient or needed, and the kiosk password prompt is shown.
	 */
	public static final List<String> lockScreenActivities = Arrays.asList(
			// settings activities
			"com.android.settings.ChooseLockGeneric", "com.android.settings.ChooseLockPassword", "com.android.settings.EncryptionInterstitial", "com.android.settings.notification.RedactionInterstitial", "com.android.settings.ConfirmLockPassword", "com.android.settings.ConfirmLockPassword$InternalActivity", "com.android.settings.ChooseLockGeneric$InternalActivity", "com.android.settings.ChooseLockPattern", "com.android.settings.ConfirmLockPattern",
			// LG lock screen settings
			"com.lge.lockscreensettings.NotificationSettingsActivity", "com.lge.lockscreensettings.lockscreen.ChooseLockGeneric", "com.lge.lockscreensettings.lockscreen.ChooseLockPassword", "com.lge.lockscreensettings.lockscreen.EncryptionInterstitial", "com.lge.lockscreensettings.lockscreen.notification.RedactionInterstitial", "com.lge.lockscreensettings.lockscreen.ConfirmLockPassword", "com.lge.lockscreensettings.lockscreen.ConfirmLockPassword$InternalActivity", "com.lge.lockscreensettings.lockscreen.ChooseLockGeneric$InternalActivity", "com.lge.lockscreensettings.lockscreen.ChooseLockPattern", "com.lge.lockscreensettings.lockscreen.ConfirmLockPattern$InternalActivity",
			// Lenovo lock screen settings
			"com.lenovo.keyguard.settings.ChooseLockGeneric", "com.lenovo.keyguard.settings.ChooseLockPassword", "com.lenovo.keyguard.settings.EncryptionInterstitial", "com.lenovo.keyguard.settings.notification.RedactionInterstitial", "com.lenovo.keyguard.settings.ConfirmLockPassword", "com.lenovo.keyguard.settings.ConfirmLockPassword$InternalActivity", "com.lenovo.keyguard.settings.ChooseLockGeneric$InternalActivity", "com.lenovo.keyguard.settings.ChooseLockPattern", "com.lenovo.keyguard.settings.ConfirmLockPattern$InternalActivity",
			// password setting
			"com.android.settings.password.SetNewPasswordActivity", "com.lge.lockscreensettings.password.SetNewPasswordActivity", "com.lenovo.keyguard.settings.password.SetNewPasswordActivity",
			//fingerprint settings
			"com.android.settings.fingerprint.FingerprintEnrollIntroduction", "com.android.settings.fingerprint.FingerprintEnrollFindSensor","com.android.settings.fingerprint.FingerprintEnrollEnrolling","com.android.settings.fingerprint.FingerprintEnrollFinish",
			"com.lenovo.keyguard.settings.fingerprint.FingerprintEnrollIntroduction", "com.lenovo.keyguard.settings.fingerprint.FingerprintEnrollFindSensor","com.lenovo.keyguard.settings.fingerprint.FingerprintEnrollEnrolling","com.lenovo.keyguard.settings.fingerprint.FingerprintEnrollFinish",
			"com.lge.lockscreensettings.fingerprint.FingerprintEnrollIntroduction", "com.lge.lockscreensettings.fingerprint.FingerprintEnrollFindSensor","com.lge.lockscreensettings.fingerprint.FingerprintEnrollEnrolling","com.lge.lockscreensettings.fingerprint.FingerprintEnrollFinish",
			"com.android.settings.password.ChooseLockGeneric", "com.android.settings.password.ChooseLockPattern",
			"com.samsung.android.settings.notification.SecRedactionInterstitial", "com.android.settings.password.ConfirmLockPattern$InternalActivity", "com.android.settings.password.ChooseLockPassword","com.android.settings.password.ConfirmLockPassword$InternalActivity","com.android.settings.password.ChooseLockGeneric$InternalActivity",
			// Amazon lock screen activities
			"com.amazon.settings.security.LockScreenActivity",
			"com.android.settings.MiuiSecurityChooseUnlock","com.android.settings.SubSettings","com.android.settings.ChooseLockAdditionalPin","com.android.settings.ChooseLockPatternTutorial","com.android.settings.BackupQuestionSelector","com.android.settings.SetBackupQuestion", "com.android.settings.enterprise.ActionDisabledByAdminDialog");
	
	public static LinkedHashMap<String, Long> pendingInstallTimes = new LinkedHashMap<String, Long>();

	/**
	 * Context used by instance methods for the package manager, preferences and starting
	 * activities; the inner RootAppTask also reads this outer field.
	 */
	public Context context;
	
	/**
	 * Cached copies of the isFirstTime and isFirstHit preferences; singleInstall and its timer
	 * thread both write them, and the timer re-reads the preferences rather than trusting these
	 * fields when the window ends.
	 */
	public Boolean firstTime;
	public int firstHit;
	/**
	 * Seconds counted by the singleInstall timer; set to 0 whenever a new window opens, and the
	 * window acts and closes when it reaches 30.
	 */
	public int timerTicks = 0;
	/**
	 * True only while a singleInstall timer is running in this process. It is static so separate
	 * AppManager instances see the same window, and volatile because the timer thread clears it.
	 * After a process restart it starts false, which lets singleInstall discard an isFirstTime
	 * preference left behind by a timer that ended with the old process.
	 */
	private static volatile boolean installWindowOpen = false;
	public static Map<String, Integer> appVersionCodes = new HashMap<>();
	public static List<String> pendingApps = new ArrayList<>();
	public static Map<String, File> apkFiles = new HashMap<>();
	public static Map<String, Integer> kioskAppsMap = new HashMap<>();
	public static Map<String, Long> lgAppInstallLock = new ConcurrentHashMap<>();
    /**
     * Highest silent download count at which getLauncherAppList still starts another queued
     * download; the check is <=, so with 1 a new download starts while the count is 0 or 1.
     */
    public int downloadLimit = 1;
    /**
     * Shared source of randomness for the shuffle of the download queue in getLauncherAppList.
     */
    public static Random random = new Random();
    /**
     * True when app downgrades are enforced; isAppUpToDate then treats an installed version newer
     * than the policy version as out of date. Set once in the constructor.
     */
    public boolean kioskMode = false;

    /**
     * Captures the context and fixes kioskMode once, so a change to the downgrade-enforcement
     * settings only reaches isAppUpToDate through a new instance.
     */
    public AppManager(Context mContext) {
		context = mContext;
		kioskMode = KioskUtil.isAppDowngradeEnforced(context) || DeviceUtil.getEnforceAppDowngrade();
    }

	/**
	 * Decides whether a foreground activity class may stay open. Recents activities pass only
	 * above API 26 with the recents button enabled; otherwise only the data-usage activities, the
	 * fixed settings screens named below and settingsActivities return true. For example the Wi-Fi
	 * settings activity in settingsActivities returns true, while an arbitrary app activity
	 * returns false.
	 */
	public static boolean isAllowedActivity(String className) {
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.O) && (KioskUtil.isRecentButtonEnabled(VelvivelApplication.context)) && (PackageLists.recentsActivities.contains(className))) {
			return true;
		}
		if ((!PackageLists.dataUsageActivities.contains(className)) && (!className.equals("com.android.settings.Settings$AppWriteSettingsActivity")) && (!className.equals("com.android.settings.Settings$NotificationAccessSettingsActivity")) && (!className.equals("com.android.settings.applications.InstalledAppDetailsTop")) && (!className.equals("com.android.settings.Settings$ManageAppExternalSourcesActivity")) && (!className.equals("com.android.phone.settings.PreferredNetworkTypeListPreference")) && (!settingsActivities.contains(className)) && (!className.equals("com.android.settings.Settings$AppManageExternalStorageActivity"))) {
			return false;
		}
		return true;
	}
	/**
	 * Returns whether given string contains garbage value(like null, "null", "",
	 * "None")
	 *
	 */
	public static boolean isEmptyValue(String value) {
		// The nested checks leave b_ret true for null, "null", "" and "None", and set it false for
		// any other string, so " " or "NONE" count as real values because equals is
		// case-sensitive.
		boolean b_ret = true;
		try {
			if (value != null) {
				if (!value.equals("null")) {
					if (!value.equals("")) {
						if (value.equals("None")) {
							b_ret = true;
						} else {
							b_ret = false;
						}
					}
				}
			}
		} catch (Exception e) {
			return b_ret;
		}
		return b_ret;
	}

	/**
	 * Starts one su process, writes each argument as a line of shell input followed by exit, and
	 * waits for the shell to end. The result is true only when the shell's exit status is 0, which
	 * is the status of the last command it ran; failing to start su, write or wait yields false.
	 */
	public static Boolean runAsRoot(String... strings) {
		try {
			Boolean b_rootResult;
			int i_res;
			Log.e("AppManager", "sudo code start");
			String su = "su";
			Process suProcess = Runtime.getRuntime().exec(su);
			DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
			for (String currentStr : strings) {
				Log.e("AppManager", "sudo string " + currentStr);
				os.writeBytes(currentStr + '\n');
				os.flush();
			}
			// Without this final exit the shell would keep reading its still-open input and
			// waitFor would block indefinitely.
			os.writeBytes("exit\n");
			os.flush();
			try {
				i_res = suProcess.waitFor();
			} catch (Exception e) {
				Log.e("AppManager", "processSudoCode: " , e);
				return false;
			}
			os.close();
			AppLogger.debug("AppManager", "sudo code root access result ", i_res);
			if(i_res==0) {
				b_rootResult = true;
			} else {
				b_rootResult = false;
			}
			return b_rootResult;
		} catch (Exception ex) {
			AppLogger.debug("AppManager", "sudo code end exception ", ex);
		}
		return false;
	}

	/**
	 * Re-checks su availability on every call and stores the result under hasRootAccess before
	 * running anything, so that preference reflects the latest check; when su is unavailable no
	 * shell starts and false is returned.
	 */
	public static Boolean runRootCommandsIfAllowed(String... strings){
		boolean hasRootAccess = RestrictionPolicyUtil.canExecuteSu();
		PreferenceStore.create(VelvivelApplication.context).putBoolean("hasRootAccess", hasRootAccess);
		if(hasRootAccess) {
			return runAsRoot(strings);
		}
		return false;
	}

	/**
	 * From API 28 the long version code is narrowed with a cast, which keeps only its low 32 bits;
	 * older releases read the int field directly. Any exception, such as a null packageInfo, gives
	 * -1.
	 */
	public static int getVersionCode(PackageInfo packageInfo) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
				return (int)packageInfo.getLongVersionCode();
			} else {
				return packageInfo.versionCode;
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	public static boolean isInWifiList(String className){
		return PackageLists.wifiActivities.contains(className);
	}

	/**
	 * An APK counts as corrupted when the package manager returns no archive info for it or the
	 * parse throws.
	 */
	public static boolean isApkCorrupted(Context context, String filePath) {
		try {
			return !(context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES) != null);
		} catch(Exception e) {
			Log.e("AppManager", "isApkCorrupted: " , e);
			return true;
		}
	}

	/**
	 * Looks the package up through the application context; a NameNotFoundException means not
	 * installed, and each such miss is logged as an error.
	 */
	public static boolean isAppInstalled(final String packageName) {
		try {
			VelvivelApplication.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AppManager", "isAppInstalled: " , e );
		}
		return false;
	}

	/**
	 * Opens a 30-second window that collapses repeated install requests: the first call while no
	 * window is open starts a timer, and every call raises the stored isFirstHit count. When the
	 * timer ends it acts only if exactly one request arrived: enterprise apps ("Enterprise" or
	 * "3") open InstallAppActivity unless touch is disabled, in which case they, like every other
	 * type, go to the store page. Nothing happens at all while kiosk mode is enabled.
	 */
	public final void singleInstall(final JSONObject mJSONApp, final String type, final String action) {
		final PreferenceStore prefs = PreferenceStore.create(context);
		firstTime = prefs.getBoolean("isFirstTime",false);
		firstHit = prefs.getInt("isFirstHit",0);
		boolean isEnforceAppDowngrade = KioskUtil.isAppDowngradeEnforced(context) || DeviceUtil.getEnforceAppDowngrade();
		firstTime = prefs.getBoolean("isFirstTime",false);
		firstHit= prefs.getInt("isFirstHit",0);
		try {
			KioskUtil ku = KioskUtil.getInstance();
			boolean kioskEnabledAtOnce = ku.isKioskModeEnabled2(context);
			if(!kioskEnabledAtOnce){
				// A stored window with no running timer in this process is stale.
				if (firstTime && !installWindowOpen) {
					firstTime = false;
					firstHit = 0;
				}
				// Counts this request. Example: two calls two seconds apart leave isFirstHit at 2,
				// so at the end of the window neither the installer screen nor the store page
				// opens, and both stored values are reset.
				firstHit = firstHit+1;
				prefs.beginBatch();
				prefs.putInt("isFirstHit",firstHit);
				prefs.commit();
				// Only the request that finds no open window creates a timer; later requests
				// within the window just raise the count.
				if (!firstTime) {
					prefs.beginBatch();
					prefs.putBoolean("isFirstTime", true);
					prefs.commit();
					// A missing identifier throws JSONException, caught below, so no timer starts;
					// the isFirstTime=true just stored is then discarded by the stale-window check
					// on the next call because installWindowOpen stays false.
					final String identifier = mJSONApp.getString("identifier");
					final Timer timer = new Timer();
					timerTicks = 0;
					installWindowOpen = true;
					// Runs once a second starting immediately; runs at 0 through 29 seconds only
					// increment timerTicks, so the action happens on the 31st run, about 30
					// seconds after the first request.
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							if (timerTicks == 30) {
								// Both preferences are re-read because other singleInstall calls,
								// on this or another instance, may have raised the hit count since
								// the timer started.
								firstHit = prefs.getInt("isFirstHit", 0);
								firstTime = prefs.getBoolean("isFirstTime",false);
								if (firstHit == 1) {
									switch (type) {
										case "Enterprise":
										case "3":
											if (!KioskUtil.isTouchDisabled(context)) {
												try {
													Intent mIntent = new Intent(context, InstallAppActivity.class);
													mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													mIntent.putExtra("appId", mJSONApp.getString("appId"));
													mIntent.putExtra("actionUDID", action);
													context.startActivity(mIntent);
												} catch (JSONException e) {
													Log.e("AppManager", "isSingleInstall -> run: " , e);
												}
											} else {
												installPlayStoreApp(identifier);
											}
											break;
										default:
											installPlayStoreApp(identifier);
											break;
									}
								}
								// The stored window and the static flag are reset before
								// cancelling, whether or not anything was launched, so the next
								// request opens a fresh window.
								prefs.beginBatch();
								prefs.putBoolean("isFirstTime", false);
								prefs.putInt("isFirstHit", 0);
								prefs.commit();
								installWindowOpen = false;
								timer.cancel();
								return;
							}
							timerTicks++;
						}
					}, 0, 1000);

				}

			}
		} catch (JSONException je) {
			AppLogger.error("AppManager", "isSingleInstall: ", je );
		}

	}

	/**
	 * Counts the package as installed only when its installed version code is at least
	 * versionCode: installed 41 with required 42 gives false, installed 42 or 43 gives true. An
	 * absent package gives false.
	 */
	public boolean isXapkInstalled(final String packageName, int versionCode) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			//if installed version code is lesser, the xapk is not installed
			if(getVersionCode(packageInfo) < versionCode){
				return false;
			}else if (getVersionCode(packageInfo) >= versionCode) {
				AppLogger.debug("AppManager", "isXapkInstalled", packageInfo.packageName, versionCode);
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.debug("AppManager", "isXapkInstalled: not installed ", packageName );
		}
		return false;
	}

	/**
	 * Acts only on enterprise tiles (type 3). When isAppUpToDate says the installed copy does not
	 * match, the tile is disabled, hidden and marked downloading; if an APK for the target version
	 * already sits in the EnterpriseApp folder, the tile is re-enabled with that APK's icon and
	 * marked complete, and the app id is queued in kioskDownloadingApps unless already present.
	 * When the app is up to date its id is removed from that queue instead.
	 */
	public final void processUpdateStatus(Context context,
									 final AppItem appItem, final JSONObject mJSONApp) {
		AppLogger.debug("AppManager","processUpdateStatus start");
		if (appItem.type == 3 && (!isAppUpToDate(appItem.identifier, appItem.description, appItem.count))) {
			try {
				appItem.enabled = false;
				appItem.visible = false;
				appItem.downloadState = AppItem.DownloadState.DOWNLOADING;
				if (KioskUtil.isKioskModeAllowed(context)) {
					// The file name is <url>_VN_<versionCode, or the version name when the code is
					// -1>.apk with slashes replaced: url com.example.app with count 42 gives
					// com.example.app_VN_42.apk, and version 1.2/beta with count -1 gives
					// com.example.app_VN_1.2_beta.apk.
					String desc = (appItem.count != -1) ? String.valueOf(appItem.count) : appItem.description;
					String fileName = appItem.url + "_VN_" + desc + ".apk";
					fileName = fileName.replace("/", "_");
					File downloadedApk = new File(DeviceUtil.getStoragePath("/EnterpriseApp/", fileName));
					if (downloadedApk.exists()) {
						appItem.enabled = true;
						PackageManager pm = context.getPackageManager();
						PackageInfo packageInfo = getApkPackageInfo(pm, downloadedApk.getAbsolutePath());
						if (packageInfo != null) {
							// getApkPackageInfo sets the archive's source paths so loadIcon can
							// read the icon from the uninstalled file; a null result means the
							// file does not parse and a generic icon is used.
							appItem.icon = packageInfo.applicationInfo
									.loadIcon(pm);
						} else {
							appItem.icon = context.getResources().getDrawable(
									R.drawable.ic_verified_user_white_24dp);
						}
						appItem.downloadState = AppItem.DownloadState.COMPLETE;
					}
					// In this branch the id is queued even when the APK is already on disk, but
					// only if it is not queued yet, because setAppPreProcessList appends without
					// checking for duplicates.
					if(!isAppDownloading(appItem, getDownloadingList(context, "kioskDownloadingApps"))){
						setAppPreProcessList(appItem.appId, "kioskDownloadingApps");
					}
				} else {
					// Outside kiosk mode the file check runs only for ids not yet queued, and an
					// APK already on disk leaves the id unqueued; without external storage access
					// the method returns before queuing anything.
					if (!isAppDownloading(appItem, getDownloadingList(context, "kioskDownloadingApps"))) {
						try {
							if(!DeviceUtil.canAccessExternalStorage()){
								return;
							}
							String desc = (appItem.count != -1) ? String.valueOf(appItem.count) : appItem.description;
							String fileName = appItem.url + "_VN_" + desc + ".apk";
							fileName = fileName.replace("/", "_");
							File downloadedApk = new File(DeviceUtil.getStoragePath("/EnterpriseApp/", fileName));
							if (downloadedApk.exists()) {
								AppLogger.debug("AppManager","app not in download list and file exist");
								appItem.enabled = true;
								PackageManager pm = context.getPackageManager();
								PackageInfo packageInfo = getApkPackageInfo(pm, downloadedApk.getAbsolutePath());
								if (packageInfo != null) {
									appItem.icon = packageInfo.applicationInfo.loadIcon(pm);
								} else {
									appItem.icon = context.getResources().getDrawable(R.drawable.ic_verified_user_white_24dp);
								}
								appItem.downloadState = AppItem.DownloadState.COMPLETE;
							} else {
								AppLogger.debug("AppManager","app not in download list and file not exist");
								setAppPreProcessList(appItem.appId, "kioskDownloadingApps");
							}
						} catch (Exception e) {
						}
					}
				}
				AppLogger.info("AppManager", "processUpdateStatus end");
			} catch(Exception e){
				AppLogger.error("AppManager","processUpdateStatus Exception ", e );
			}
		} else if(appItem.type == 3){
			// An up-to-date enterprise app is dropped from the download queue; an appId missing
			// from the policy JSON defaults to "-1".
			setAppPostProcessList(DeviceUtil.getJsonOptString(mJSONApp,"appId", "-1"), "kioskDownloadingApps" );
		}
	}

	/**
	 * Uninstalls a package through the first channel the device supports, checked in this order:
	 * the system agent service, a device-owner PackageInstaller session, reflective deletePackage
	 * with install permission, the vendor agent task when isKnoxElmReady, LgPolicy, a root shell,
	 * KyoceraPolicy, and finally a manual uninstall prompt. Only one channel is tried; its failure
	 * is logged and no later channel is attempted.
	 */
	public void removeApplication(String packageName){
		AppLogger.debug("AppManager", "removeApplication pkg:", packageName );
		if(SystemAppAgent.isAgentReady(context)) {
			// getInstance is called for its side effect before mdmService is read; if the service
			// field is still null, nothing is uninstalled and no other channel runs.
			SystemAppAgent.getInstance();
			ISystemMDMService systemService = SystemAppAgent.mdmService;
			if (systemService != null) {
				try {
					systemService.uninstallApp(packageName);
					AppLogger.info("SystemAppAgent", "uninstallApplication: identifier = ", packageName);
				} catch (Exception e) {
					AppLogger.error("SystemAppAgent", "uninstallApplication", e);
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtil.isDeviceOwner(context)){
            try {
                PackageManager pm = context.getPackageManager();
                PackageInstaller packageInstaller = pm.getPackageInstaller();
                IntentFilter mIntentFilter = new IntentFilter("com.velvivel.PACKAGE_UNINSTALLED");
                // The result receiver is registered once per process through its static instance
                // and reused afterwards; on API 33 and later it is registered with
                // RECEIVER_NOT_EXPORTED so other apps cannot send to it.
                if (UninstallResultReceiver.instance == null) {
                    UninstallResultReceiver.instance = new UninstallResultReceiver();
                    if (Build.VERSION.SDK_INT >= 33) {
                        context.registerReceiver(UninstallResultReceiver.instance,
                                mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        context.registerReceiver(UninstallResultReceiver.instance,
                                mIntentFilter);
                    }
                }
                Intent mCallIntent = new Intent("com.velvivel.PACKAGE_UNINSTALLED");
                // The explicit package keeps the callback broadcast inside this app, and
                // FLAG_MUTABLE lets PackageInstaller add its status extras when it fires the
                // callback; this uses request code 8401, while installSystemApp uses 8400.
                mCallIntent.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context,
						8401, mCallIntent, PendingIntent.FLAG_MUTABLE);
                IntentSender callback = pi.getIntentSender();
                packageInstaller.uninstall(packageName, callback);
            } catch (Exception e) {
                AppLogger.debug("AppManager", "uninstallWithPackageManager: ", e);
            }
            AppLogger.debug("AppManager","removeApplication: Device owner");
        } else if (KioskUtil.hasInstallPermission(context)) {
            try {
                // Any action other than 1 makes systemAppTask remove the package through the
                // hidden deletePackage method.
                systemAppTask(null, packageName, 2);
                AppLogger.debug("AppManager","removeApplication: system app");
            } catch (Exception e) {
                AppLogger.error("AppManager","removeApplication: pkg=", packageName, e );
            }
		} else if(VelvivelHelper.isKnoxElmReady()){
			// The removal task runs on the thread pool only when external storage is accessible;
			// otherwise nothing happens beyond the log line.
			if(DeviceUtil.canAccessExternalStorage()){
				new SafeAppTask(context,null,packageName,2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			AppLogger.debug("AppManager","removeApplication: SAFE");
		} else if(DeviceUtil.isLg()) {
			LgPolicy lgPolicy = LgPolicy.getInstance();
			lgPolicy.uninstallApp(packageName);
			AppLogger.debug("AppManager","removeApplication: LG");
		} else if(KioskUtil.isRootCheckRequired(context)) {
			// With action 2 the root task runs pm uninstall through su on a background thread.
			runRootAppTask(null, packageName, 2);
			AppLogger.debug("AppManager","removeApplication: Rooted");
		} else if(DeviceUtil.isKyocera())
		{
			KyoceraPolicy kyoceraPolicy = KyoceraPolicy.getInstance();
			kyoceraPolicy.uninstallApp(packageName);
		}
		else {
			// Used when no silent channel applies: the user is asked to uninstall the package.
			DeviceUtil deviceUtil = new DeviceUtil(VelvivelApplication.context);
			deviceUtil.uninstallPopUp(packageName);
			AppLogger.debug("AppManager", "removeApplication: manual");
		}

	}
	/**
	 * Starts a RootAppTask on the shared thread pool, so several root operations can run at once;
	 * without external storage access nothing starts. action 1 installs apkFile, any other value
	 * uninstalls packageName.
	 */
	public void runRootAppTask(File apkFile, String packageName, int action){
		if(!DeviceUtil.canAccessExternalStorage()){
			return;
		}
		new RootAppTask(context, apkFile, packageName, action).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Removes every occurrence of appId from the downloadList array stored as JSON under
	 * preference key type: {"downloadList":["7","9","7"]} with appId "7" becomes
	 * {"downloadList":["9"]}, and each match also sets numberOfAppsSilentlyDownloading to 1.
	 * Nothing stored yields an empty list, and a value that fails to parse is logged and written
	 * back with an empty list. Matching uses String.equals, so only string entries can match.
	 */
	public void setAppPostProcessList(String appId, String type){
		AppLogger.debug("AppManager", "setAppPostProcessList start appid: type:" , appId , type );
		try {
			PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
			String mdmPrefObject = prefs.getString(type, null);
			JSONObject data_obj = new JSONObject();
			JSONArray modifiedDownloadingList = new JSONArray();
			if (mdmPrefObject != null) {
				try {
					data_obj = new JSONObject(mdmPrefObject);
					JSONArray downloadingList = data_obj.getJSONArray("downloadList");
					AppLogger.debug("AppManager","data from pref as array before deletion", downloadingList);
					for (int i = 0; i < downloadingList.length(); i++) {
						if (!appId.equals(downloadingList.get(i))) {
							modifiedDownloadingList.put(downloadingList.get(i));
						} else {
							PreferenceStore.create(VelvivelApplication.context).putInt("numberOfAppsSilentlyDownloading", 1);
						} } } catch (JSONException e) {
					Log.e("AppManager", "setAppPostProcessList: " , e);
				}
			}
			// A batch write replaces the whole stored JSON string in one commit.
			data_obj.put("downloadList", modifiedDownloadingList);
			prefs = PreferenceStore.create(VelvivelApplication.context);
			prefs.beginBatch();
			prefs.putString(type, data_obj.toString());
			prefs.commit();
		}catch (Exception e){
			AppLogger.debug("AppManager", "setAppPostProcessList " , e );
		}
	}
	/**
	 * Appends appId to the downloadList array stored under preference key type, creating
	 * {"downloadList":[appId]} when nothing is stored. There is no duplicate check, so callers
	 * test isAppDownloading first; a stored value that fails to parse is logged and replaced by a
	 * list holding only appId.
	 */
	public final void setAppPreProcessList(String appId, String type){
		Log.e("AppManager", "setAppPreProcessList start /" + appId +"/processType/" +type);

		try{

			PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
			String mdmPrefObject = prefs.getString(type,null);
			JSONObject data_obj = new JSONObject();
			JSONArray modifiedDownloadingList = new JSONArray();
			if(mdmPrefObject != null){
				try {
					data_obj = new JSONObject(mdmPrefObject);
					JSONArray downloadingList = data_obj.getJSONArray("downloadList");
					AppLogger.debug("AppManager","data from pref as array before insertion" , downloadingList);
					for(int i=0;i<downloadingList.length();i++){
						modifiedDownloadingList.put(downloadingList.get(i));
					}
				} catch (JSONException e) {
					Log.e("AppManager", "setAppPreProcessList: " , e);
				}
			}
			modifiedDownloadingList.put(appId);

			data_obj.put("downloadList", modifiedDownloadingList);
			Log.d("AppManager","data from pref as array after insertion" + modifiedDownloadingList );
			prefs = PreferenceStore.create(VelvivelApplication.context);
			prefs.beginBatch();
			prefs.putString(type, data_obj.toString());
			prefs.commit();

		}catch(Exception e){
			AppLogger.debug("AppManager", "setAppProcessList " , e );
		}
	}
	// action 1 installs the apk file, any other value removes the package
	public void systemAppTask(File apkFile, String packageName, int action) {
		try {
			// Returns before any work without external storage access, for removals as well as
			// installs.
			if(!DeviceUtil.canAccessExternalStorage()){
				return;
			}
			PackageManager pm = context.getPackageManager();
			if (action == 1) {
				// Below API 28 the hidden installPackage method is looked up by reflection, with
				// the observer class loaded by name; from 28 on, installation goes through a
				// PackageInstaller session and only when INSTALL_PACKAGES is granted.
				if (Build.VERSION.SDK_INT < 28) {
					try{
						Method installMethod = pm.getClass().getMethod("installPackage", Uri.class, Class.forName("android.content.pm.IPackageInstallObserver"), int.class, String.class);
                        installMethod.invoke(pm, Uri.fromFile(apkFile), null,
								2, null);
                        AppLogger.debug("AppManager", "systemAppTasks: SDK_INT < P install_app completed file: pkg:", apkFile, packageName );
						} catch(NoClassDefFoundError ne) {
                            AppLogger.error("AppManager", "systemAppTasks file:pkg:", apkFile, packageName, ne );
                        }
				} else if (ContextCompat.checkSelfPermission(context,
						Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED) {
					installSystemApp(apkFile);
				} else {
					Log.d("AppManager","systemAppTasks: INSTALL_PACKAGES permission denied");
				}
				Log.d("AppManager","systemAppInstall finished");
			} else {
				// Removal calls the hidden deletePackage(String, IPackageDeleteObserver, int) by
				// reflection with no observer, so the outcome is not reported back; apkFile may be
				// null here.
				Log.d("AppManager","systemAppDelete " + packageName);
				Method removeMethod = pm.getClass().getMethod("deletePackage", String.class,
						IPackageDeleteObserver.class, int.class);
				removeMethod.invoke(pm, packageName, null, 0);
				Log.d("AppManager","systemApp delete finished");
			}
		} catch (Exception e) {
			Log.d("AppManager","systemAppInstall exception " + e);
            Log.e("AppManager", "systemAppTasks: " , e );
        }
	}

	/**
	 * Stores the new version of an app already in the kiosk app list and broadcasts
	 * com.velvivel.launcher.INSTALL_APP when it changed.
	 */
	public final void updateKioskAppDetails(Context context, JSONObject app) {
		try {
			// Only the first kioskMainApps entry with the same identifier is examined, and the
			// method returns after it, changed or not. A stored value that is empty or not a JSON
			// array throws and is logged, so nothing is updated.
			String identifier = DeviceUtil.getJsonOptString(app, "identifier", "");
			AppLogger.debug("AppManager", "updateKioskAppDetails:", identifier);
			PreferenceStore prefs = new PreferenceStore(context.getApplicationContext());
			String kioskMainAppsPref = prefs.getString("kioskMainApps", "");
			JSONArray kioskMainApps = new JSONArray(kioskMainAppsPref);
			for (int i = 0; i < kioskMainApps.length(); i++) {
				if (identifier.equals(DeviceUtil.getJsonOptString(kioskMainApps.getJSONObject(i), "identifier", ""))) {
					String newVersion = DeviceUtil.getJsonOptString(app, "version", "");
					String oldVersion = DeviceUtil.getJsonOptString(kioskMainApps.getJSONObject(i), "version", "");
					String newVersionCode = DeviceUtil.getJsonOptString(app, "versionCode", "null");
					String oldVersionCode = DeviceUtil.getJsonOptString(kioskMainApps.getJSONObject(i), "versionCode", "null");
					// Example: stored versionCode 12 and new 13 mark a change even if both version
					// names read 2.0; if either code is absent ("null"), the names decide instead,
					// so 2.0 against 2.1 marks a change.
					boolean versionChanged = false;
					// compare version codes when both are present, otherwise compare version names
					if (!isEmptyValue(newVersionCode) && !isEmptyValue(oldVersionCode)) {
						if (!newVersionCode.equals(oldVersionCode)) {
							versionChanged = true;
						}
					} else if (!newVersion.equals(oldVersion)) {
						versionChanged = true;
					}
					AppLogger.debug("AppManager", "updateKioskAppDetails:  ", oldVersion, newVersion);
					if (versionChanged) {
						kioskMainApps.getJSONObject(i).put("version", newVersion);
						kioskMainApps.getJSONObject(i).put("versionCode", newVersionCode);
						// The updated array is stored before the broadcast, so receivers that read
						// kioskMainApps see the new version.
						prefs.putString("kioskMainApps", kioskMainApps.toString());
						Intent intent = new Intent();
						intent.setAction("com.velvivel.launcher.INSTALL_APP");
						context.sendBroadcast(intent);
					}
					return;
				}
			}
		} catch (Exception e) {
			AppLogger.error("AppManager", "updateKioskAppDetails:  ", e);
		}
	}

	/**
	 * Background task that installs or removes a package by sending pm commands to an su shell; it
	 * uses the outer AppManager's context for the package manager.
	 */
	public class RootAppTask extends AsyncTask<Void, Void, Void> {
		public File apkFile;
		public String packageName;
		public int action;

		public RootAppTask(Context context, File apkFile, String packageName, int action) {
			this.apkFile = apkFile;
			this.packageName = packageName;
			this.action = action;
		}

		@Override
		public Void doInBackground(Void... voids) {
			// API 27 and below install by path with pm install -f or -r; later releases stream the
			// file through cat into pm install -S <size>, which reads exactly that many bytes from
			// input. Example: a 5242880-byte file at /sdcard/a.apk gives "cat /sdcard/a.apk | pm
			// install -S 5242880". The streamed command stays empty when the file is missing.
			boolean isInstallWithR = (Build.VERSION.SDK_INT <= 27);
			String quietInstallCommand = "";
			if (action == 1) {
				if (apkFile != null && apkFile.exists()) {
				    String apkPath = apkFile.getAbsolutePath();
                    quietInstallCommand = "cat " + apkPath + " | pm install -S " + apkFile.length();
				}
			}

			try {
				if (action == 1) {
					AppLogger.debug("AppManager", "onRootAppTask: task=install file: identifier:", apkFile, packageName );
					PackageManager pm = context.getPackageManager();
					// A NameNotFoundException here means the package is not installed yet and
					// leads to the fresh-install branch below.
					PackageInfo oldAppInfo = pm.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES);
					int oldAppVersion = getVersionCode(oldAppInfo);
					PackageInfo newAppInfo = getApkPackageInfo(pm, apkFile.getAbsolutePath());
					int newAppVersion = getVersionCode(newAppInfo);
					// Version codes are compared as decimal strings, where a longer string counts
					// as newer: old 12 with new 9 gives 1 (downgrade), old 9 with new 12 gives -1
					// (upgrade), and equal codes give 0, which runs no command.
					int compareValue = compareVersionNames(String.valueOf(oldAppVersion), String.valueOf(newAppVersion));
					AppLogger.debug("AppManager", "onRootAppTask: compareVersionNames = ", compareValue);
					// A downgrade uninstalls first because pm rejects installing a lower version
					// code over an existing package; both commands go to one su shell as separate
					// lines.
					if(compareValue == 1){
						Log.d("AppManager","creating shell script for downgrade");
						String uninstallCommand = "pm uninstall " + packageName + '\n';
						String installCommand = (isInstallWithR) ? "pm install -f " + apkFile.getAbsolutePath() : quietInstallCommand;
						String command = uninstallCommand + installCommand +'\n';
						AppLogger.debug("AppManager","onRootAppTask: executed command:success:", command, runRootCommandsIfAllowed(command));
					} else if(compareValue == -1){
						Log.d("AppManager","creating shell script for upgrade");
						String command = "";
						if(isInstallWithR) {
							command = "pm install -r " + apkFile.getAbsolutePath() + '\n';
							AppLogger.debug("AppManager","onRootAppTask: executed command:success:", command, runRootCommandsIfAllowed(command));
						} else {
							command = quietInstallCommand;
							AppLogger.debug("AppManager","onRootAppTask: executed command:success:", command, runRootCommandsIfAllowed(command));
						}
					}
				} else {
					String command = "pm uninstall " + packageName + '\n';
					AppLogger.debug("AppManager", "onRootAppTask: executed comand:status:", command, runRootCommandsIfAllowed(command));
				}
			} catch (PackageManager.NameNotFoundException px) {
				// Not installed: the APK is installed directly, by path on API 27 and below or
				// through the streamed command otherwise.
				AppLogger.debug("AppManager", "onRootAppTask", px );
				String command = quietInstallCommand;
				if(isInstallWithR) {
					command = "pm install -f " + apkFile.getAbsolutePath() + '\n';
					AppLogger.debug("AppManager","onRootAppTask: executed command:success:", command, runRootCommandsIfAllowed(command));
				} else {
					AppLogger.debug("AppManager","onRootAppTask: executed command:success", command, runRootCommandsIfAllowed(command));
				}
			} catch (Exception e) {
				// Any other exception deletes the APK file when one was given.
				AppLogger.error("AppManager", "onRootAppTask", e );
				if(apkFile != null) {
					if (!apkFile.delete()) {
						AppLogger.error("AppManager", "onRootAppTask", "Could not delete ", apkFile);
					}
				}
			}
			return null;
		}
	}
	/**
	 * Background task that hands install or removal to SamsungAgent and returns its boolean
	 * result; action 1 installs apkFile, which must then be non-null, and any other value
	 * uninstalls packageName.
	 */
	public class SafeAppTask extends AsyncTask<Void, Void, Boolean> {

		public Context context;
		public File apkFile;
		public String packageName;
		public int action;

		public SafeAppTask(Context context, File apkFile, String packageName, int action) {
			this.context = context;
			this.apkFile = apkFile;
			this.packageName = packageName;
			this.action = action;
		}

		@Override
		public Boolean doInBackground(Void... voids) {
			if (action == 1) {
				String apkPath = apkFile.getAbsolutePath();
				boolean status = SamsungAgent.getInstance().installApp(apkPath);

				// A failed install deletes the APK and sets numberOfAppsSilentlyDownloading to 1,
				// the same value setAppPostProcessList writes when it removes a queued id.
				if (!status) {
					AppLogger.error("AppManager", "SafeAppTasks: doInBackground: knox install failed");
					if (!apkFile.delete()) {
						AppLogger.debug("SafeAppTasks: doInBackground: couldn't delete ", apkFile );
					}
					PreferenceStore.create(context)
							.putInt("numberOfAppsSilentlyDownloading", 1);
					return false;
				}
				return status;
			} else {
				boolean status = SamsungAgent.getInstance().uninstallApp(packageName);
				if(status){
					AppLogger.debug("AppManager", "SafeAppTasks: doInBackground: knox uninstall success:", packageName );
				}else{
					AppLogger.debug("AppManager", "SafeAppTasks: doInBackground: uninstall failed for pkg=", packageName );
				}
					return status;
			}
		}
	}

	/**
	 * Copies the APK into the session's "package" entry in 16 KiB chunks, then cleans up in a
	 * finally block that runs even when the copy fails. An archive that no longer parses is
	 * deleted; otherwise the name <package>_VN_<versionCode>.xapk is built (com.example.app at
	 * code 42 gives com.example.app_VN_42.xapk), and when PackageEventReceiver.deleteDownloadedApk
	 * returns true for it the OBB files are copied from that extraction folder and the folder is
	 * deleted, else the APK itself is deleted.
	 */
	public final void addApkToInstallSession(final File apkFile,
                                              final PackageInstaller.Session session) throws IOException {
		try (OutputStream packageOut = session.openWrite("package", 0, apkFile.length());
			 InputStream is = new FileInputStream(apkFile)) {
			// read returns -1 only at end of stream, which ends the loop; the declared length
			// passed to openWrite is the file's full size.
			byte[] buffer = new byte[16384];
			int n;
			while ((n = is.read(buffer)) >= 0) {
				packageOut.write(buffer, 0, n);
			}
		} finally {
			if(apkFile.exists()) {
				PackageManager packageManager = VelvivelApplication.context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), 0);
				if (packageInfo == null) {
					apkFile.delete();
				} else {
					String packageName = packageInfo.packageName;
					int versionCode = packageInfo.versionCode;

					String desc = (versionCode != -1) ? String.valueOf(versionCode) : packageInfo.versionName;
					String xapkFileName = packageName + "_VN_" +desc+".xapk";
					xapkFileName = xapkFileName.replace("/","_");
					if (PackageEventReceiver.deleteDownloadedApk(xapkFileName)) {
						final XapkFileUtil xapkFileUtil = new XapkFileUtil(context);
						xapkFileUtil.copyObbFromExtractionFolder(xapkFileName, packageName);
						xapkFileUtil.deleteExtractionFolder(xapkFileName);
					} else {
						apkFile.delete();
					}
				}
				Log.d("AppManager","addApkToInstallSession: app deleted");
			}
		}
	}

	/**
	 * Compares versions of the new apk and old apk
	 *
	 */
	public int compareWithApk(String packageName, File file_apk) {
		// Returns compareVersionNames of installed versus archive version codes (1 installed
		// newer, 0 equal, -1 archive newer), 2 when the archive does not parse and 3 when the
		// package is not installed, so callers must treat 2 and 3 as separate outcomes rather than
		// orderings.
		try {
			PackageManager pk = context.getPackageManager();
			PackageInfo old_pkgInfo = pk.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			String oldVersion = String.valueOf(getVersionCode(old_pkgInfo));
			PackageInfo new_pkgInfo = getApkPackageInfo(pk, file_apk.getAbsolutePath());
			if (new_pkgInfo == null) {
				AppLogger.debug("AppManager","CompareAppVersions: package info null, parsing exception");
				return 2;
			}
			String newVersion = String.valueOf(getVersionCode(new_pkgInfo));
            return compareVersionNames(oldVersion, newVersion);
		} catch (PackageManager.NameNotFoundException e) {
			return 3;
		}
	}

	/**
	 * Compares versions of old apk and new apk and returns integer
	 * value "1" if version of old apk is greater than new apk
	 * value "0" if version of old apk is equal to new apk
	 * value "-1" if version of old apk is less than new apk
	 *
	 */
	public int compareVersionNames(String oldVersionName, String newVersionName) {
        AppLogger.debug("AppManager","compareVersionNames, old: new:", oldVersionName, newVersionName );
        // A store version such as "Varies with device" counts as equal, so it never triggers an
        // update or a downgrade.
        if(newVersionName.contains("Varies with device")) {
            return 0;
        }
		try {
			// Parts are compared without numeric parsing: a longer part is larger, and
			// equal-length parts compare lexically, which matches numeric order for digit strings
			// without leading zeros. Example: 1.10 against 1.9 gives 1 because "10" is longer than
			// "9", and 2.0 against 2.1 gives -1 at the second part.
			final String[] oldNumbers = oldVersionName.trim().split("\\.");
			final String[] newNumbers = newVersionName.trim().split("\\.");

			// To avoid IndexOutOfBounds
			final int pos = Math.min(oldNumbers.length, newNumbers.length);

			for (int i = 0; i < pos; i++) {
				final String oldVersionPart = oldNumbers[i];
				final String newVersionPart = newNumbers[i];
				int value;
				if (oldVersionPart.length() != newVersionPart.length()) {
					value = (oldVersionPart.length() < newVersionPart.length()) ? -1 : 1;
				} else {
					value = oldVersionPart.compareTo(newVersionPart);
				}
				if(value < 0) {
					return -1;
				} else if(value > 0) {
					return 1;
				}
			}

			// The first few numbers are the same
			return (oldNumbers.length == newNumbers.length) ? 0 : (oldNumbers.length <= newNumbers.length) ? -1 : 1;

		} catch (Exception e) {
			// Any exception, such as a null version name, counts as equal, so isAppUpToDate then
			// reports the app as up to date.
			return 0;
		}
	}
	/**
	 * Parses an archive on disk and points its sourceDir and publicSourceDir at the file, which
	 * loadIcon and loadLabel need to read resources from an APK that is not installed. For an
	 * unparsable file the archive info is null, the assignment throws, the error is logged and
	 * null is returned.
	 */
	public PackageInfo getApkPackageInfo(PackageManager pm, String path){
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES);
		try{
			packageInfo.applicationInfo.sourceDir = path;
			packageInfo.applicationInfo.publicSourceDir = path;
		}catch (Exception e){
			AppLogger.error("AppManager","getDetailsFromAPK", e );
		}
		return packageInfo;
	}

	/**
	 * Reads the downloadList array stored under key type. Keys PrefKeys recognises are read from
	 * device-protected storage on API 24 and later, which is readable before the user unlocks;
	 * other keys come from normal storage, which is skipped while the user is locked. A missing,
	 * locked or unparsable value yields an empty array, never null.
	 */
	public final JSONArray getDownloadingList(Context context, String type) {
		Log.d("AppManager","getDownloadingList start type : " +type);
		JSONObject data_obj;
		JSONArray jsonArray = new JSONArray();
		Context appContext = context.getApplicationContext();

		// If API is range is >=24 use device protected storage context to get boot only shared pref,
		// Otherwise use app context
		SharedPreferences sdDeviceProtectedPrefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
				PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
		SharedPreferences sdNormalPrefs = DeviceUtil.isUserLocked(appContext) ? null :
				PreferenceManager.getDefaultSharedPreferences(appContext);

		// For a known key on API 24 and later the device-protected value is used even when it is
		// null, with no fallback to normal storage.
		String mdmPrefObject = (PrefKeys.isKnownKey(type) && sdDeviceProtectedPrefs != null) ? sdDeviceProtectedPrefs.getString(type, null) :
				(sdNormalPrefs != null) ? sdNormalPrefs.getString(type, null) : null;

		if (mdmPrefObject != null) {
			try {
				data_obj = new JSONObject(mdmPrefObject);
				jsonArray = data_obj.getJSONArray("downloadList");
			} catch (Exception e) {
				AppLogger.debug("kioskapp: no apps to download" );
			}
		}
		AppLogger.debug("AppManager","downloading list length for ", type, jsonArray.length());
		return jsonArray;
	}


	/**
	 * Builds the AppList report from the package manager. With data saving off, or when isPending
	 * is set, every package is reported in full; with data saving on, only packages whose stored
	 * row differs, or every package when the installedApps table is empty, are reported as changes
	 * and queued through queuePending. Unless isPending, stored rows for packages no longer
	 * installed are reported and queued as removals, and a run that found the table empty also
	 * seeds it from the report.
	 */
	public JSONObject getInstalledApps(boolean isPending) {
		JSONObject jsonObject = new JSONObject();
		JSONArray mJSONArray = new JSONArray();
		InstalledAppDao installedAppDao = new InstalledAppDao();
		// check if table is empty
		Cursor cursor = installedAppDao.dbHelper.rawSelect("SELECT packageName FROM installedApps LIMIT 1");
		boolean isEmptyTable = cursor.getCount() == 0;
		cursor.close();
		//fetch apps from packagemanager
		try {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			boolean isDataSavingEnabled = DeviceUtil.isDataSavingEnabled();
			List<String> packageNames = new ArrayList<>();
			// loop through installed apps
				for (PackageInfo applicationInfo : packages) {
				packageNames.add(applicationInfo.packageName);
				// A failure for one package is logged and skipped, so the rest of the report is
				// still built.
				try {
					// get app item from packagemanager
					app.database.AppItem appItem = new app.database.AppItem(applicationInfo, pm);
					// fetch app item from database
					app.database.AppItem oldItem = (!isEmptyTable) ? new app.database.AppItem(applicationInfo.packageName) : null;
					// isPending forces full entries even with data saving on, and also skips the
					// removal scan after the loop.
					if (!isDataSavingEnabled || isPending ){
						mJSONArray.put(appItem.toJson());
					} else if (oldItem != null){
						//if there is difference then we queue the app
						if(!oldItem.equals(appItem)){
							mJSONArray.put(appItem.toJsonArray(true));
							appItem.queuePending();
						}

						} else {
						//if no old data then we queue app
						 mJSONArray.put(appItem.toJsonArray(true));
						appItem.queuePending();
					}
				} catch (Exception e) {
					AppLogger.debug("AppManager","getInstalledApps ", e );
				}
			} if (!isPending) {
				// check for deleted apps
				List<app.database.AppItem> removedAppItems = installedAppDao.getAppsNotIn(packageNames);
				// Removed packages are the stored rows whose name is not among this run's
				// installed package names; each is reported with toJsonArray(false).
				for (app.database.AppItem appItem : removedAppItems){
					mJSONArray.put(appItem.toJsonArray(false));
					appItem.queuePending();
				}
			}
			jsonObject.put("AppList", mJSONArray);

			// The table is seeded with whatever the array holds, full entries or change entries
			// depending on the branch taken above.
			if(isEmptyTable){
				installedAppDao.populateTable(mJSONArray);
			}

		} catch (Exception e) {
			AppLogger.error("AppManager","getInstalledApps ", e );
		} finally {
			// The database helper is closed on every path, including after an exception.
			installedAppDao.dbHelper.close();
		}
		return jsonObject;
	}

	/**
	 * Loads the kiosk tiles and also clears the pending kiosk policy change flag.
	 */
	public List<AppItem> getKioskApps(Context context) {
		return loadKioskApps( context, true);
	}
	/**
	 * Returns no tiles in kiosk lockdown. When a kioskMainApps value is stored, the launcher list
	 * from getLauncherAppList is returned; otherwise tiles are built from the kioskApps package
	 * names, one per launcher activity of each listed package (type 1), followed by the
	 * kioskWebApps entries (type 2). A parse failure in either source leaves that part of the list
	 * empty.
	 */
	public List<AppItem> loadKioskApps(Context ctx, boolean clearPolicyChange) {
		AppItem appItem;
		String kioskApps;
		List<AppItem> kioskItems = new ArrayList<>();
		if(KioskUtil.isKioskLockDownEnabled(ctx)){
			return kioskItems;
		}

		PreferenceStore prefs = new PreferenceStore(ctx.getApplicationContext());
		//removes any previous kiosk policy update
		if(clearPolicyChange) {
			prefs.putBoolean("hasKioskPolicyChange", false);
		}
		String kioskMainAppsPref = prefs.getString("kioskMainApps", null);
		// Any stored value, even an empty string, selects the launcher-list path; only an absent
		// key falls through.
		if (kioskMainAppsPref != null) {
			return getLauncherAppList(ctx, null, "-1");
		}

		Log.d("AppManager", "getinstalledApps()");
		PackageManager manager = ctx.getPackageManager();
		ArrayList<AppItem> apps = new ArrayList<>();
		ArrayList<String> kioskAppList = new ArrayList();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		kioskApps = getKioskAppsJson(ctx);
		try {
			Log.e("AppManager","on kapps");
			JSONArray kioskObject = new JSONArray( kioskApps );
			
			for(int i =0;i<kioskObject.length() ;i++){
				kioskAppList.add(kioskObject.getString(i)) ;
			}
		} catch (Exception e){

		}
		List<ResolveInfo> availableActivities = manager.queryIntentActivities(mainIntent, 0);

		for(ResolveInfo ri:availableActivities){

			// A listed package with several launcher activities yields one tile per activity, each
			// with that activity's label and icon.
			if(kioskAppList.contains(ri.activityInfo.packageName)){
				appItem = new AppItem();
				appItem.name = ri.loadLabel(manager);
				appItem.url = ri.activityInfo.packageName;
				appItem.icon = ri.activityInfo.loadIcon(manager);
				appItem.type=1;
				appItem.setSelected(true);
				appItem.appId="";
				appItem.visible=true;
				apps.add(appItem);
			}

		}

		Context deviceProtected = ctx.getApplicationContext();

		SharedPreferences sdDeviceProtectedPrefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
				PreferenceManager.getDefaultSharedPreferences(deviceProtected.createDeviceProtectedStorageContext()) : null;
		SharedPreferences sdNormalPrefs = DeviceUtil.isUserLocked(deviceProtected) ? null :
				PreferenceManager.getDefaultSharedPreferences(deviceProtected);

		// get kiosk web apps
		String kioskWebApps = (PrefKeys.isKnownKey("kioskWebApps") && sdDeviceProtectedPrefs != null) ? sdDeviceProtectedPrefs.getString("kioskWebApps", "") :
				((sdNormalPrefs != null) ? sdNormalPrefs.getString("kioskWebApps", ""): "");

		try {
		    Log.e("AppManager", "on web apps" );
			JSONArray webApps = new JSONArray(kioskWebApps);
			// Each web app is a JSON string in the array holding name, url and an image_file that
			// is empty or a base64 PNG data URL; a missing name or url throws, ends the loop and
			// keeps the tiles already added.
			for(int i=0;i<webApps.length();i++){
				JSONObject urlList = new JSONObject(webApps.getString(i));
				appItem = new AppItem();
				appItem.name = urlList.getString("name");
				appItem.url = urlList.getString("url");
				appItem.setSelected(true);
				appItem.appId="";
				try{
					// A missing image_file key, or a base64 string that fails to decode and
					// throws, falls back to the bundled web-app icon.
					if(!urlList.getString("image_file").equals("")){
						appItem.icon = getWebAppIcon(urlList.getString("image_file"));
					}else{
						appItem.icon = ctx.getResources().getDrawable(R.drawable.webapp);
					}
				}catch (Exception e){
					Log.d("AppManager","exception: "+e);
					appItem.icon = ctx.getResources().getDrawable(R.drawable.webapp);
				}
				appItem.type=2;
				apps.add(appItem);

			}

		} catch (Exception e){

		}

		return  apps;
	}

	/**
	 * Builds the kiosk home-screen tiles. Entries come from appItems when given, otherwise from
	 * the stored kioskMainApps list or, with the custom launcher, from its layout. Hidden entries
	 * and type 1 entries whose package has no launcher activity are dropped, entries that are
	 * neither type 1 nor widgets pass through, installed apps expand to one tile per launcher
	 * activity, and missing enterprise apps (type 3) become unselected placeholders. Afterwards at
	 * most one queued download starts, custom-launcher positions may be rewritten, and the list is
	 * sorted or indexed.
	 */
	public List<AppItem> getLauncherAppList( Context ctx,  JSONArray appItems ,String appId) {
		boolean isTV = DeviceUtil.isTelevision(ctx);
		AppItem appItem;
		String CATEGORY = isTV ?
				Intent.CATEGORY_LEANBACK_LAUNCHER :
				Intent.CATEGORY_LAUNCHER;
        List<AppItem> apps = new ArrayList<>();
		PackageManager pm = ctx.getPackageManager();
		List<String> launchablePackages = new ArrayList<>();
		// get list of package names of launchable apps
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !DeviceUtil.isTelevision(VelvivelApplication.context)) {
			LauncherApps launcherApps = (LauncherApps) ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE);
			UserManager mUserManager = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
			if(mUserManager!=null && launcherApps != null) {
				for (UserHandle profile : mUserManager.getUserProfiles()) {
					for (LauncherActivityInfo info : launcherApps.getActivityList(null, profile)) {
						launchablePackages.add(info.getApplicationInfo().packageName);
					}
				}
			}
		} else {
			String launcherCategory;
			if(DeviceUtil.isTelevision(VelvivelApplication.context)) {
				launcherCategory = Intent.CATEGORY_LEANBACK_LAUNCHER;
			}else {
				launcherCategory = Intent.CATEGORY_LAUNCHER;
			}
			PackageManager packageManager = ctx.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(launcherCategory);
			List<ResolveInfo> ril = packageManager.queryIntentActivities(mainIntent, 0);
			for (ResolveInfo ri : ril) {
				launchablePackages.add(ri.activityInfo.packageName);
			}
		}

		ArrayList<AppItem> shortCutsToLoadIcon = new ArrayList<>();
		boolean customLauncher = LauncherUtil.isCustomLauncherEnabled(ctx);
		boolean cLauncherPosition = LauncherUtil.isPaginationEnabled(ctx);
		ArrayList<String> hiddenAppIds = new ArrayList<>();
		try {
			JSONArray jArray;
			if(appItems == null) {
				/**
				 * If custom launcher is enabled, we should get data from the launcher layout,
				 * otherwise we should get app list from shared preferences
				 */
				if(!customLauncher){
					Context deviceProtected = ctx.getApplicationContext();

					SharedPreferences sdDeviceProtectedPrefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
							PreferenceManager.getDefaultSharedPreferences(deviceProtected.createDeviceProtectedStorageContext()) : null;
					SharedPreferences sdNormalPrefs = DeviceUtil.isUserLocked(deviceProtected) ? null :
							PreferenceManager.getDefaultSharedPreferences(deviceProtected);

					// Read with the same device-protected versus normal storage rule as
					// getDownloadingList; an absent value becomes "", which makes the JSONArray
					// constructor throw into the outer catch, so no tiles come from this source.
					String kioskMainApps = (PrefKeys.isKnownKey("kioskMainApps") && sdDeviceProtectedPrefs != null) ? sdDeviceProtectedPrefs.getString("kioskMainApps", "")
							: (sdNormalPrefs != null) ? sdNormalPrefs.getString("kioskMainApps", "") : "";
					jArray = new JSONArray(kioskMainApps);
				} else {
					jArray = LauncherUtil.getInstance().getLauncherItems(ctx);
				}
			} else {
				jArray = appItems;
			}
			for (int i = 0; i < jArray.length(); i++) {
				appItem = new AppItem(ctx, jArray.getJSONObject(i), appId);
				// hidden items and launcher apps that cannot be launched only keep their position
				if(!appItem.showIcon || (appItem.type == 1 && !launchablePackages.contains(appItem.identifier))) {
					// Only entries that already have a stored position (anything but
					// Integer.MIN_VALUE) are recorded; a non-empty hiddenAppIds later forces
					// custom-launcher positions to be rewritten.
					if (appItem.getKioskAppPosition() != Integer.MIN_VALUE) {
						hiddenAppIds.add(appItem.appId);
					}
					continue;
				}
				// Entries that are neither launcher apps (type 1) nor widgets are added without a
				// package lookup; shortcuts with shortcutType 2 are left out on Amazon devices.
				if (appItem.type != 1 && !appItem.isWidget()) {
					if (appItem.isShortcut()) {
						if (DeviceUtil.isAmazon() && appItem.shortcutType == 2) {
							continue;
						}

						apps.add(appItem);
						// Shortcut types 1 and 2 need their icons fetched: an icon record is
						// saved, and the item is handed to IconCacheTask after the loop.
						boolean isPending = (appItem.shortcutType == 1) || (appItem.shortcutType == 2);
						if(isPending){
							app.kiosk.util.KioskHelper.saveIconRecord(appItem.appId, appItem.iconId, String.valueOf(appItem.shortcutType));
							shortCutsToLoadIcon.add(appItem);
						}
					} else {
						apps.add(appItem);
					}
					continue;
				}
				// getPackageInfo throws NameNotFoundException for an absent package, which sends
				// the entry to the placeholder branch below; its return value is not needed.
				try {
					// fetch installed application from package manager matching the identifier
					pm.getPackageInfo(appItem.identifier,PackageManager.GET_ACTIVITIES);
					Intent packageIntent;
					packageIntent = new Intent(Intent.ACTION_MAIN,null);
					packageIntent.addCategory(CATEGORY);
					packageIntent.setPackage(appItem.identifier);
					// resolve the appitem and add them to apps list
					List<ResolveInfo> availableActivities = pm.queryIntentActivities(packageIntent, 0);

					// Each launcher activity of the package becomes its own tile built fresh from
					// the same JSON entry, with its own label, icon and componentName; a
					// versionCode of "null" becomes count -1.
					for (ResolveInfo ri : availableActivities) {
						// create new appItem
						AppItem launchItem = new AppItem(ctx, jArray.getJSONObject(i), appId);
						// set appItem Name and URL from ResolveInfo
						launchItem.name = ri.loadLabel(pm);
						launchItem.url = ri.activityInfo.packageName;
						try {
							// get icon for the app
							launchItem.icon = ri.activityInfo.loadIcon(pm);
						} catch (Exception e) {
							launchItem.icon = ctx.getResources().getDrawable(R.mipmap.ic_launcher);
						}
						launchItem.description = DeviceUtil.getJsonOptString(jArray.getJSONObject(i), "version", "");
						String ver = DeviceUtil.getJsonOptString(jArray.getJSONObject(i), "versionCode", "null");
						launchItem.count = (isEmptyValue(ver)) ? -1 : Integer.parseInt(ver);
						launchItem.setSelected(true);
						launchItem.visible = true;
						launchItem.componentName = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
						// processUpdateStatus runs before the tile is added, so its enabled,
						// visible and downloadState fields already reflect any pending download.
						processUpdateStatus(ctx, launchItem, jArray.getJSONObject(i));
						apps.add(launchItem);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Only enterprise apps (type 3) keep a tile when not installed; it shows the
					// policy name and identifier and is queued for download by
					// processUpdateStatus. Missing apps of other types are dropped.
					if(appItem.type == 3) {
						Log.e("AppManager"," enter app "+appItem.identifier);
						appItem.setSelected(false);
						appItem.name = jArray.getJSONObject(i).getString("name");
						appItem.url = jArray.getJSONObject(i).getString("identifier");
						appItem.description = DeviceUtil.getJsonOptString(jArray.getJSONObject(i),"version", "");
						String ver = DeviceUtil.getJsonOptString(jArray.getJSONObject(i),"versionCode", "null");
						appItem.count = (isEmptyValue(ver))? -1 : Integer.parseInt(ver);
						processUpdateStatus(ctx, appItem, jArray.getJSONObject(i));
						apps.add(appItem);
					}
				}
			}
			// The returned list is discarded; only the queueing done inside getLaunchableApps
			// matters here.
			if (KioskUtil.isInstallMandatoryApps(ctx) || KioskUtil.getMandatoryAppsDialogInterval(ctx) > 0) {
				// runs the update status check for the mandatory enterprise apps
				getLaunchableApps(ctx, DeviceUtil.getEnterpriseAppList(ctx));
			}
			// add tray apps
			if (!customLauncher && !cLauncherPosition) {
				if (hasKioskPermissions()) {
					appItem = new AppItem();
					appItem.type = 4;
					appItem.name = "Settings";
					appItem.icon = KioskUtil.getSettingsAppIcon(ctx);
					appItem.visible = true;
					apps.add(appItem);
				}
				if (KioskUtil.isInstantMessageAllowed(ctx)) {
					appItem = new AppItem();
					appItem.type = 5;
					appItem.name = "Messages";
					appItem.icon = AppCompatResources.getDrawable(ctx, R.drawable.ic_message_logo);
					appItem.visible = true;
					apps.add(appItem);
				}
				if (KioskUtil.isCatalogShown(ctx)) {
					appItem = new AppItem();
					appItem.type = 10;
					appItem.name = "App Catalogs";
					appItem.icon = AppCompatResources.getDrawable(ctx, R.mipmap.ic_kiosk_catalog);
					appItem.visible = true;
					apps.add(appItem);
				}
			}

		} catch (Exception e) {
			AppLogger.error("AppManager", "Exception in launcher app process", e);
		}

		Log.d("AppManager", "(Util.getKioskAppDownloadCount(context) " + DeviceUtil.getSilentDownloadCount(ctx));
		if (DeviceUtil.canAccessExternalStorage()) {
			// At most one queued download starts per call, and only while the silent download
			// count is no more than downloadLimit. The parsed copy of the queue is shuffled, so
			// the attempted entry varies between calls instead of always being the head, while the
			// stored list keeps its order.
			if (DeviceUtil.getSilentDownloadCount(ctx) <= downloadLimit) {
				try {
					AppLogger.debug("AppManager","startNextAppDownload start type: ", "kioskDownloadingApps");
					PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
					String mdmPrefObject = prefs.getString("kioskDownloadingApps", null);
					if(mdmPrefObject != null) {
						try {
							JSONArray downloadingList = new JSONObject(mdmPrefObject).getJSONArray("downloadList");
							// Shuffle of the parsed array: for each i from the last index down,
							// entry i is swapped with a random j in 0..i. Example: ["7","9","11"]
							// with j=0 at i=2 and j=1 at i=1 becomes ["11","9","7"].
							for (int i = downloadingList.length() - 1; i >= 0; i--) {
								int j = random.nextInt(i + 1);
								Object temp = downloadingList.get(j);
								downloadingList.put(j, downloadingList.get(i));
								downloadingList.put(i, temp);
							}
							for (int i = 0; i < downloadingList.length(); i++) {
								// The count is checked again, and the loop breaks after the first
								// entry whether or not its download started; an id missing from
								// the app lists makes getNextAppInfo return null and drop it from
								// the queue.
								if (DeviceUtil.getSilentDownloadCount(context) <= downloadLimit) {
									try {
										AppLogger.debug("AppManager", "startNextAppDownload appId: ", downloadingList.getString(i));
										AppItem mApp = getNextAppInfo(downloadingList.getString(i), "kioskDownloadingApps");
										if (mApp != null) {
											// Packages recorded in installFailedPackages are
											// skipped, matched by identifier or by url.
											if (!LauncherActivity.installFailedPackages.contains(mApp.identifier) && !LauncherActivity.installFailedPackages.contains(mApp.url.toString())) {
												new AppDownloadManager(context).installKioskEnterpriseApp(mApp);
											}
										}
									} catch (Exception e) {
										AppLogger.error("AppManager", "startNextAppDownload exce ", e);
									}
									break;
								}
							}
						} catch (JSONException e) {
							AppLogger.error("AppManager", "startNextAppDownload exception ", e);
						}
					}
				} catch (Exception e) {
					AppLogger.error("AppManager", "startNextAppDownload: ", e );
				}
			}
		} else {
			// Without storage access no download starts, and the user is told so in a long toast.
			SafeToast.makeText(ctx, "Storage access permission required to download apps.", SafeToast.LENGTH_LONG).show();
		}
		if(customLauncher){
			boolean updatePositions = true;
			// Positions are rewritten when any entry was hidden, or when none was hidden but some
			// tile still has a negative position; otherwise stored positions are kept.
			if(hiddenAppIds.isEmpty()) {
				boolean noPosition = false;
				for (AppItem item : apps) {
					if (item.position < 0) {
						noPosition = true;
						break;
					}
				}
				updatePositions = noPosition;
			}
			// In one transaction each tile's list index is written as its position, and every
			// other LauncherLayoutTable row gets Integer.MIN_VALUE, the value that marks no
			// position. Example: tiles A and B get 0 and 1, then rows whose appId is NOT IN
			// ('A','B') are cleared. Ids are quoted with sqlEscapeString because they are
			// concatenated into the SQL.
			if(updatePositions && apps.size() != 0) {
				StringBuilder appIdList = new StringBuilder("(");
				DatabaseHelper helper = new DatabaseHelper(ctx);
				SQLiteDatabase database = helper.getDatabase();
				try {
					database.beginTransaction();
					for (int i = 0; i < apps.size(); i++) {
						AppItem item = apps.get(i);
						ContentValues values = new ContentValues();
						item.position = i;
						values.put("position", i);
						Log.d("LauncherUtil", "initializeAppPositions: " + item.appId + "  " + i);
						database.update("LauncherLayoutTable", values, "appId=?", new String[]{item.appId});
						appIdList.append(DatabaseUtils.sqlEscapeString(item.appId));
						if (i != apps.size() - 1) {
							appIdList.append(",");
						}
					}
					appIdList.append(")");
					String query = "UPDATE LauncherLayoutTable SET position = -2147483648 WHERE appId NOT IN " + appIdList;
					AppLogger.debug("LauncherUtil", "initializeAppPositions: executing ", query);
					database.execSQL(query);
					database.setTransactionSuccessful();
				} finally {
					// endTransaction rolls back unless setTransactionSuccessful ran, so a failure
					// partway leaves every stored position unchanged.
					database.endTransaction();
					database.close();
					helper.close();
				}
			}
		}

		// Icons for pending shortcuts are fetched in the background only with external storage
		// access.
		if(DeviceUtil.hasExternalStorageAccess()) {
			new IconCacheTask(shortCutsToLoadIcon).execute();
		}

		// The default launcher orders tiles by AppItem's natural ordering, while the custom
		// launcher keeps list order.
		if(!customLauncher){
			Collections.sort(apps);
		}

		/**
		 * Index launcher items if pagination is enabled
		 * so we can identify positions of apps and pages
		 */
		if(cLauncherPosition){
			LauncherUtil.indexItems(apps);
		}
		return apps;
		}

	/**
	 * Returns the raw kioskApps JSON array string of package names, read with the device-protected
	 * versus normal storage rule; an absent value, or one unreadable while the user is locked,
	 * gives "".
	 */
	public String getKioskAppsJson(Context ctx) {
		String appsString= "";
		Context deviceProtected = ctx.getApplicationContext();

		SharedPreferences sdDeviceProtectedPrefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
				PreferenceManager.getDefaultSharedPreferences(deviceProtected.createDeviceProtectedStorageContext()) : null;
		SharedPreferences sdNormalPrefs = DeviceUtil.isUserLocked(deviceProtected) ? null :
				PreferenceManager.getDefaultSharedPreferences(deviceProtected);

		appsString = (PrefKeys.isKnownKey("kioskApps") && sdDeviceProtectedPrefs != null) ? sdDeviceProtectedPrefs.getString("kioskApps", "") :
				(sdNormalPrefs != null) ? sdNormalPrefs.getString("kioskApps", "") : "";
		return appsString;
	}

	/**
	 * Wraps the stored managedApps array as {"ManagedAppList":[...]}; a missing or unparsable
	 * value gives an empty array, so the key is present in the result.
	 */
	public JSONObject getManagedAppList() {
		JSONArray mJSONArray;
		JSONObject jsonObject;
		jsonObject = new JSONObject();
		try {
			mJSONArray = new JSONArray();
			PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
			String mdmPrefObject = prefs.getString("managedApps", null);
			if (mdmPrefObject != null) {
				try {
					mJSONArray = new JSONArray(mdmPrefObject);
				} catch (Exception e) {
					Log.e("PolicyDataManager", "getPrefDataList: " , e);
				}
			}
			jsonObject.put("ManagedAppList", mJSONArray);

		} catch (Exception e0) {
		}
		return jsonObject;
	}

	/**
	 * Resolves only the entries of appItems whose isWidget() is true: installed packages take
	 * label, icon, version and component from their launcher activities, and missing enterprise
	 * apps (type 3) get placeholder details from the JSON; both go through processUpdateStatus.
	 * Any exception ends processing and returns the tiles gathered so far.
	 */
	public List<AppItem> getLaunchableApps(Context ctx, JSONArray appItems) {
		List<AppItem> apps = new ArrayList<>();
		AppItem appItem;
		boolean isTv = DeviceUtil.isTelevision(ctx);
		try {
			String CATEGORY;
			if (isTv) {
				CATEGORY = Intent.CATEGORY_LEANBACK_LAUNCHER;
			}else {
				CATEGORY = Intent.CATEGORY_LAUNCHER;
			}
			for (int i = 0; i < appItems.length(); i++) {
				appItem = new AppItem(ctx, appItems.getJSONObject(i),"-1");
				if (appItem.isWidget()) {
					try {

						PackageManager pm = ctx.getPackageManager();
						pm.getPackageInfo(appItem.identifier,PackageManager.GET_ACTIVITIES);
						Intent packageIntent;
						packageIntent = new Intent(Intent.ACTION_MAIN,null);
						packageIntent.addCategory(CATEGORY);
						packageIntent.setPackage(appItem.identifier);
						List<ResolveInfo> availableActivities = pm.queryIntentActivities(packageIntent, 0);

						for (ResolveInfo ri : availableActivities) {
							appItem.name = ri.loadLabel(pm);
							appItem.url = ri.activityInfo.packageName;

							try {
								appItem.icon = ri.activityInfo.loadIcon(pm);
							} catch (Exception e) {
								appItem.icon = ctx.getResources().getDrawable(R.mipmap.ic_launcher);
							}
							appItem.description = DeviceUtil.getJsonOptString(appItems.getJSONObject(i), "version", "");
							String ver = DeviceUtil.getJsonOptString(appItems.getJSONObject(i), "versionCode", "null");
							appItem.count = (isEmptyValue(ver)) ? -1 : Integer.parseInt(ver);
							appItem.setSelected(true);
							appItem.visible = true;
							appItem.componentName = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
							processUpdateStatus(ctx, appItem, appItems.getJSONObject(i));
							apps.add(appItem);
						}
					} catch (PackageManager.NameNotFoundException e) {
						if(appItem.type == 3) {
							Log.e("AppManager"," enter app "+appItem.identifier);
							appItem.setSelected(false);
							appItem.name = appItems.getJSONObject(i).getString("name");
							appItem.url = appItems.getJSONObject(i).getString("identifier");
							appItem.description = DeviceUtil.getJsonOptString(appItems.getJSONObject(i), "version", "");
							String ver = DeviceUtil.getJsonOptString(appItems.getJSONObject(i), "versionCode", "null");
							appItem.count = (isEmptyValue(ver)) ? -1 : Integer.parseInt(ver);
							processUpdateStatus(ctx, appItem, appItems.getJSONObject(i));
							apps.add(appItem);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return apps;
	}

	/**
	 * Looks appId up in kioskMainApps, plus the enterprise app list when mandatory installs are
	 * configured, and builds a downloading AppItem from the first match; category defaults to 2
	 * and a versionCode of "null" gives count -1. When nothing matches, the id is removed from the
	 * type queue through setAppPostProcessList and null is returned. Any exception, including an
	 * empty or unparsable kioskMainApps value, returns null without touching the queue.
	 */
	public AppItem getNextAppInfo (String appId, String type) {
		AppItem mApp=null;
		try {
			PreferenceStore prefs = PreferenceStore.create(context);

			JSONArray appsJsonArray = new JSONArray(prefs.getString("kioskMainApps",""));
			if (KioskUtil.isInstallMandatoryApps(context) || KioskUtil.getMandatoryAppsDialogInterval(context) > 0){
				JSONArray enterpriseApps = DeviceUtil.getEnterpriseAppList(context);
				for(int p=0; p<enterpriseApps.length(); p++){
					appsJsonArray.put(enterpriseApps.getJSONObject(p));
				}
			}
			int i;
			for( i= 0; i < appsJsonArray.length(); i++){
				JSONObject jObject = appsJsonArray.getJSONObject(i);
				AppLogger.debug("AppManager", "getNextAppInfo: ", jObject );
				if(jObject.getString("appId").equals(appId)){
					AppLogger.debug("AppManager","getNextAppInfo, appId : "+appId);
					mApp = new AppItem();
					mApp.name = DeviceUtil.getJsonOptString(jObject,"name","");
					mApp.url = DeviceUtil.getJsonOptString(jObject,"identifier", "");
					mApp.downloadState = AppItem.DownloadState.DOWNLOADING;
					mApp.appId = appId;
					mApp.description = DeviceUtil.getJsonOptString(jObject,"version", "");
					mApp.category = DeviceUtil.getJsonInt(jObject,"category", 2);
					String ver = DeviceUtil.getJsonOptString(jObject,"versionCode", "null");
					mApp.count = (isEmptyValue(ver))? -1 : Integer.parseInt(ver);
					if(jObject.has("checksum")) {
						mApp.checksum = jObject.getString("checksum");
					}
					break;
				}
			}
			// i equals the array length only when the loop ran out without a match, since a match
			// breaks out earlier.
			if(i == appsJsonArray.length()){
				AppLogger.debug("AppManager", "crashed apk or app removing from policy condition" );
				setAppPostProcessList(appId,type);
			}

			} catch (Exception e) {
			AppLogger.debug("AppManager", "getNextAppInfo exception " , e );
		}
		return mApp;
	}

	/**
	 * Strips the PNG data-URL prefix and decodes the rest as base64 into a drawable. A base64
	 * error throws IllegalArgumentException to the caller because the decode sits outside the try,
	 * while bytes that are not an image make decodeByteArray return null, giving a drawable with
	 * no bitmap rather than a null result.
	 */
	public final Drawable getWebAppIcon(String encodedString){
		Drawable d ;
		String base64String = encodedString.replace("data:image/png;base64,", "");
		byte[] data = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			d = new BitmapDrawable(bitmap);
		} catch (Throwable throwable) {
			AppLogger.error("AppManager","getWebAppIcon: ", throwable );
			return null;
		}
		return d;
	}

	/**
	 * Builds the list of package names and activity class names kiosk mode lets run. A fixed core
	 * of this app and a set of system and companion packages is always present, and the rest
	 * depends on policy. With currentAppOnly set, kiosk apps, the document picker, camera, and
	 * system UI and recents entries are left out, while the lockdown EnableMobileData setting can
	 * add data-usage screens. Other groups follow settings: Bluetooth screens, lock-screen setup,
	 * permission pages, and airplane, network, hotspot and Wi-Fi screens; the list may hold
	 * duplicates.
	 */
	public List<String> getWhiteList(Context context, Boolean currentAppOnly){
		List<String> whiteList = new ArrayList<>();

		whiteList.add(context.getPackageName());
		whiteList.add("com.google.android.permissioncontroller");
		whiteList.add("com.velvivel.hexnoderemote");
		whiteList.add("com.velvivel.hexnodeassist");
		whiteList.add("com.google.android.gms");
		whiteList.add("com.android.packageinstaller");
		whiteList.add("com.google.android.packageinstaller");
		whiteList.add("com.sec.esdk.elm");
		whiteList.add("com.samsung.klmsagent");
		whiteList.add("com.android.vpndialogs");
		whiteList.add("com.android.systemui.media.MediaProjectionPermissionActivity");
		whiteList.add("com.android.permissioncontroller");
		if(DeviceUtil.isWhitelistPackageAndroid(context)){
			whiteList.add("android");
		}

		Context deviceProtected = context.getApplicationContext();

		SharedPreferences sdDeviceProtectedPrefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
				PreferenceManager.getDefaultSharedPreferences(deviceProtected.createDeviceProtectedStorageContext()) : null;
		SharedPreferences sdNormalPrefs = DeviceUtil.isUserLocked(deviceProtected) ? null :
				PreferenceManager.getDefaultSharedPreferences(deviceProtected);

		// Each web flag is read with the device-protected versus normal storage rule and is false
		// when unreadable; the document picker and camera are added only for the full list, while
		// the print spooler is added in both modes.
		boolean isFileUploadEnabled = (PrefKeys.isKnownKey("webFileUploadEnabled") && sdDeviceProtectedPrefs != null) ? sdDeviceProtectedPrefs.getBoolean("webFileUploadEnabled", false) : ((sdNormalPrefs != null) ? sdNormalPrefs.getBoolean("webFileUploadEnabled", false) : false);
		if (isFileUploadEnabled && !currentAppOnly)
			whiteList.add("com.android.documentsui");

		if(((PrefKeys.isKnownKey("webCameraUploadEnabled") && sdDeviceProtectedPrefs != null) ? sdDeviceProtectedPrefs.getBoolean("webCameraUploadEnabled", false) : (sdNormalPrefs != null) ? sdNormalPrefs.getBoolean("webCameraUploadEnabled", false) : false) && !currentAppOnly)
			whiteList.add("com.android.camera");

		if(PrefKeys.isKnownKey("webPrintEnabled") && sdDeviceProtectedPrefs != null ? sdDeviceProtectedPrefs.getBoolean("webPrintEnabled", false) : (sdNormalPrefs != null) ? sdNormalPrefs.getBoolean("webPrintEnabled", false) : false)
			whiteList.add("com.android.printspooler"); // for printer spooler

		boolean allowBluetooth= KioskUtil.isBluetoothShown(context);
		// add Bluetooth packages to  white list
		if(allowBluetooth) {
			Log.d("AppManager","getWhiteList() allowBluetooth");
			whiteList.add("com.android.settings.bluetooth.BluetoothPairingDialog");
			whiteList.add("com.android.settings.Settings.bluetooth.DevicePickerActivity");
			whiteList.add("com.android.settings.Settings.bluetooth.RequestPermissionActivity");
			whiteList.add("com.android.settings.Settings.bluetooth.RequestPermissionHelperActivity");
			whiteList.add("com.android.bluetooth");
			whiteList.add("com.lge.bluetoothsetting");
			whiteList.add("com.android.bluetooth.map.BluetoothMapSettings");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppBtEnableActivity");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppBtEnablingActivity");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppBtErrorActivity");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppIncomingFileConfirmActivity");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppLauncherActivity");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppTransferActivity");
			whiteList.add("com.android.bluetooth.opp.BluetoothOppTransferHistory");
			whiteList.add("com.android.bluetooth.pbap.BluetoothPbapActivity");
		}

		if (!currentAppOnly) {
			// add kiosk apps to whitelist
			String kioskApps = getKioskAppsJson(context);
			try {
				JSONArray mArray = new JSONArray(kioskApps);

				for (int i = 0; i < mArray.length(); i++) {
					whiteList.add(mArray.getString(i));
				}
			} catch (Exception e) {
			}
		}

		// In single-app mode, an EnableMobileData value of true in the lockdown configuration adds
		// the data-usage screens; a missing key or bad JSON throws and adds nothing.
		if (currentAppOnly) {
			try {
				String lockDownSettings = KioskUtil.getLockDownConfigurationsData(context);
				if(lockDownSettings != null) {
					JSONObject exitParams = new JSONObject(lockDownSettings);
							if(exitParams.getBoolean("EnableMobileData")) {
								whiteList.addAll(PackageLists.dataUsageActivities);
							}
				}
			} catch (Exception e) {
			}
		}
		// Lock-screen setup activities are allowed only when the admin is active, the password is
		// insufficient or one is needed, and the kiosk password prompt is on, letting the user set
		// a password from within kiosk mode.
		if(VelvivelDeviceAdminReceiver.isAdminEnabled(context) && (!RestrictionPolicyUtil.getInstance().isPasswordSufficient(context) || DeviceUtil.isPasswordNeeded())
				&& KioskUtil.isKioskPasswordPromptShown(context)) {
			whiteList.addAll(lockScreenActivities);
		}
		// Permission-grant screens are allowed when the permission page is enabled or any
		// requirement is unmet; for example missing usage-stats access alone adds all five.
		if (KioskUtil.isPermissionPageEnabled(context) ||
				(!DeviceUtil.hasUsageStatsAccess(context) ||
						(!DeviceUtil.isAirplaneModeOn(context) && DeviceUtil.isLegacyStorageAllowed(context))
						|| !DeviceUtil.canWriteSettings(context)
						|| !DeviceUtil.hasRequiredPermissions(context)
						|| !DeviceUtil.canInstallUnknownSources(context)
						|| !DeviceUtil.hasAllFilesAccess()
				)
		) {
			whiteList.add("com.android.settings.Settings$NotificationAccessSettingsActivity");
			whiteList.add("com.android.settings.Settings$AppWriteSettingsActivity");
			whiteList.add("com.android.settings.Settings$ManageAppExternalSourcesActivity");
			whiteList.add("com.android.settings.Settings$AppManageExternalStorageActivity");
			whiteList.add("com.android.settings.applications.InstalledAppDetailsTop");
		}

		if(KioskUtil.isKioskAirplaneMode(context)){
			whiteList.addAll(settingsActivities);
		}

		// whitelist system ui packages
		if(KioskUtil.isRecentButtonEnabled(context) && !currentAppOnly){
			whiteList.addAll(KioskUtil.systemUiPackages);
			// Recents activities are added only above API 26, the same threshold isAllowedActivity
			// applies.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
				whiteList.addAll(PackageLists.recentsActivities);
			}
		}

		if(KioskUtil.isNetworkTypeEnabled(context) || KioskUtil.isMobileDataEnabled(context)){
			whiteList.addAll(PackageLists.dataUsageActivities);
			// whitelist preferred network types action
			whiteList.add("com.android.phone.settings.PreferredNetworkTypeListPreference");
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (KioskUtil.isHotspotEnabled(context) && KioskUtil.isHotspotConfigured(context)) {
				whiteList.addAll(PackageLists.tetherActivities);
			}
		}
		// From API 29 the system chooser is always allowed; settings panels need Wi-Fi disabling
		// or the Wi-Fi list to be allowed, and full Wi-Fi pages additionally need showWifiPage.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			whiteList.add("com.android.systemui.chooser.ChooserActivity");
			if(KioskUtil.isWifiDisableAllowed(context) || KioskUtil.isWifiListShown(context)) {
				whiteList.addAll(PackageLists.settingsPanelActivities);
				if (PreferenceStore.create(context.getApplicationContext()).getBoolean("showWifiPage", false)) {
					whiteList.addAll(PackageLists.wifiActivities);
				}
			}
		}
		return whiteList;
	}

	/**
	 * Installs an APK through a full-install PackageInstaller session: the file is copied into the
	 * session, where addApkToInstallSession also cleans it up, the result receiver is registered
	 * once per process, and the session is committed with a callback PendingIntent. A failure
	 * after the session opens abandons it and is then logged by the outer catch, and the session
	 * is closed on every path.
	 */
	public void installSystemApp(File apkFile) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInstaller packageInstaller = pm.getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			int sessionId = packageInstaller.createSession(params);
			PackageInstaller.Session session = packageInstaller.openSession(sessionId);
			try {
				addApkToInstallSession(apkFile, session);
				IntentFilter mIntentFilter = new IntentFilter("com.velvivel.PACKAGE_ADDED");
				if (InstallResultReceiver.instance == null) {
					InstallResultReceiver.instance = new InstallResultReceiver();
					if (Build.VERSION.SDK_INT >= 33) {
						context.registerReceiver(InstallResultReceiver.instance, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						context.registerReceiver(InstallResultReceiver.instance, mIntentFilter);
					}
				}
				Intent mCallIntent = new Intent("com.velvivel.PACKAGE_ADDED"); // To track status of apk installation
				mCallIntent.setPackage(context.getPackageName());
				// The install result arrives as a com.velvivel.PACKAGE_ADDED broadcast, with request
				// code 8400.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 8400, mCallIntent, PendingIntent.FLAG_MUTABLE);
				IntentSender statusReceiver = pendingIntent.getIntentSender();
				session.commit(statusReceiver);
			} catch (Exception e) {
				// Abandoning discards the partly written session; the rethrow passes the error to
				// the outer catch for logging.
				session.abandon();
				throw e;
			} finally {
				session.close();
			}


		} catch (Exception e) {
            Log.d("AppManager","systemAppTasks: ", e );
        }
	}
		/**
		 * Records the app in the managed list first, then installs. Enterprise apps ("Enterprise"
		 * or "3") try a silent install when storage is accessible, fall back to the delayed
		 * singleInstall prompt when that fails or storage is unavailable, and in either case have
		 * their stored kiosk version updated; all other types go straight to singleInstall. A
		 * missing type throws and is logged.
		 */
		public void installApplication(JSONObject app, String action){
			try {
				new PolicyDataManager().saveManagedAppList(app);
				String type = app.getString("type");
				boolean silentInstallFailed = true;
				if(type.equals("Enterprise") || type.equals("3")) {
					if(DeviceUtil.canAccessExternalStorage()) {
						silentInstallFailed = !new AppDownloadManager(context).installAppSilent(app, action);
					}
					if (silentInstallFailed) {
						singleInstall(app, type, action);
					}
					updateKioskAppDetails(context, app);
				} else {
					singleInstall(app, type, action);
				}
			} catch (Exception e) {
				AppLogger.error("AppManager", "installApplication: ", e );
			}
		}
		public void installPlayStoreApp(String identifier) {
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
			// not an activity.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (DeviceUtil.isAmazon()) {
				try {
					mIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + identifier));
					context.startActivity(mIntent);
					AppLogger.debug("AppManager", "installPlayStoreApp: user sent to amazon market to install ", identifier );
				} catch (Exception e) {
					AppLogger.warn("AppManager","installPlayStoreApp", e );
				}
			} else {
				try {
					mIntent.setData(Uri.parse("market://details?id=" + identifier));
					context.startActivity(mIntent);
				} catch (ActivityNotFoundException e) {
					try {
						mIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + identifier));
						context.startActivity(mIntent);
						AppLogger.debug("AppManager", "installPlayStoreApp: user sent to play store to install ", identifier );
					} catch (Exception ex) {
						AppLogger.warn("AppManager","installPlayStoreApp", ex );
					}
				}
			}
		}

	/**
	 * Linear scan comparing the app's id with each list entry as a string; an entry that cannot be
	 * read is logged and skipped.
	 */
	public final boolean isAppDownloading(AppItem app, JSONArray downloadingList) {
		for (int j = 0; j < downloadingList.length(); j++) {
			try {
				if (app.appId.equals(downloadingList.getString(j))) {
					return true;
				}
			} catch (Exception e) {
				Log.e("AppManager", "isAppDownloading: " , e);
			}
		}
		return false;
	}

	/**
	 * Compares the installed package with the policy version, by version code when versionCode is
	 * set and by version name when it is -1. Equal means up to date and installed-older means not;
	 * installed-newer counts as up to date unless kioskMode enforces downgrades. Example:
	 * installed code 15 against policy 12 compares "15" with "12", gives 1, and returns true
	 * unless kioskMode is set. A missing package returns false.
	 */
	public boolean isAppUpToDate(String identifier, String version, int versionCode) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo appInfo = packageManager.getPackageInfo(identifier, PackageManager.GET_ACTIVITIES);
			int value;
			if(versionCode == -1){
				value = compareVersionNames(appInfo.versionName, version);
			} else {
				value = compareVersionNames(String.valueOf(getVersionCode(appInfo)), String.valueOf(versionCode));
			}
			AppLogger.debug("AppManager","isAppInstalled", appInfo.packageName, version, versionCode,"value=", value);
			if(value == 0){
				return true;
			} else if(value == -1){
				return false;
			} else if(value == 1){
				return (!kioskMode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.debug("AppManager","isAppInstalled: not installed ", version, identifier );
		}
		return false;
	}

	/**
	 * Returns true when any of the fourteen kiosk settings toggles below is enabled, each
	 * defaulting to false when absent; getLauncherAppList uses it to decide whether the Settings
	 * tray tile appears.
	 */
	public boolean hasKioskPermissions() {

		PreferenceStore prefs = PreferenceStore.create(context);

		boolean enableKioskSyncDevice = prefs.getBoolean("enableKioskSyncDevice", false);

		boolean allowWiFiItem = prefs.getBoolean("allowDisableWifi", false);

		boolean allowAbout = prefs.getBoolean("aboutInSettings", false);

		boolean allowWifiList = prefs.getBoolean("showWifiList", false);

		boolean allowDataItem = prefs.getBoolean("enableMobileData", false);

		boolean allowBluetooth = prefs.getBoolean("showBluetooth", false);

		boolean allowTrackingItem = prefs.getBoolean("KioskEnableLocationCheckIn", false);

		boolean allowBrightness = prefs.getBoolean("allowBrightness", false);

		boolean hotspot = prefs.getBoolean("enableHotspot", false);

		boolean allowTorchItem = prefs.getBoolean("allowTorch", false);

		boolean allowPermissionItem = prefs.getBoolean("enablePermissionPage", false);

		boolean allowAirplaneMode = prefs.getBoolean("kioskAirplaneMode", false);

		boolean allowCloseKiosk = prefs.getBoolean("KioskExit", false);

		boolean networkType = prefs.getBoolean("enableNetworkType", false);
		return (enableKioskSyncDevice || allowWiFiItem || allowAbout || allowWifiList ||
				allowDataItem || allowBluetooth || allowTrackingItem || allowBrightness || hotspot ||
				allowTorchItem || allowPermissionItem || allowAirplaneMode || allowCloseKiosk || networkType);
	}

}
