/*
 * Gathers static helpers for a kiosk launcher. Most members read kiosk settings from preferences;
 * the rest act on the device by choosing the home app, toggling airplane mode, torch and
 * brightness, scheduling a browser-clear alarm and reporting kiosk state to background services.
 * Boolean, string, int and long settings go through getPreferences, which picks device-protected
 * or credential storage by key and falls back to the caller's default when neither store can be
 * used; other settings are read through PreferenceStore. activateKioskLauncher is the main path:
 * it chooses device-owner, Knox or plain launcher handling, then either brings the home screen up
 * or opens a screen for the launcher choice. Shared state lives in static fields, preferences and
 * LauncherActivity's torch fields, not in the instance.
 */
package app.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.jobService.PolicyComplianceJobHandler;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.DisableTouchService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.service.FloatingSettingsService;
import com.velvivel.mdm.service.PolicycomplianceHandler;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.MainActivity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import app.kiosk.util.VelvivelHelper;
import app.agent.task.AppItem;
import app.ui.callback.StatusListener;
import app.location.LocationUtil;
import app.log.AppLogger;
import app.agent.task.AppManager;
import app.receiver.CloseDialogsReceiver;
import app.boot.SystemAppAgent;
import app.policy.PolicyDataManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is static, so the object from getInstance only gives access to the instance methods
 * and holds no state of its own.
 */
@SuppressWarnings("deprecation")
public class KioskUtil {
    /**
     * Public, mutable name lists filled once by the static block below, so any caller can also add
     * to them.
     */
    public static ArrayList<String> systemUiPackages = new ArrayList<>();
    public static ArrayList<String> recentsActivities = new ArrayList<>();
    /**
     * Set lazily by getInstance; public, so outside code can also replace it.
     */
    public static KioskUtil instance;
    public static boolean enabled;
    /**
     * Becomes true after toggleTorch first registers its torch callback, so later toggles skip
     * registration; nothing shown resets it, so the callback stays registered for the life of the
     * process.
     */
    private static boolean torchCallbackRegistered;

    static {
        // System UI package names first, then the class names of recents screens.
        systemUiPackages.add("com.android.systemui");
        systemUiPackages.add("com.android.systemui");
        systemUiPackages.add("com.android.internal");

        recentsActivities.add("com.android.systemui.recents.RecentsActivity");
        recentsActivities.add("com.android.systemui.recent.RecentsActivity");
        recentsActivities.add("com.android.internal.policy.impl.RecentApplicationsDialog");
    }

    /**
     * Returns the Base64 icon stored under kioskSettingsAppIcon, or the bundled settings icon when
     * nothing is stored. decodeAppIcon catches its own errors and returns null, so a stored string
     * that fails to decode gives null here rather than the bundled icon; the catch below covers
     * failures in reading the preference or loading the drawable.
     */
    public static Drawable getSettingsAppIcon(Context context)
    {
        Drawable appIcon = null;
        try {
            String encodedIcon = getPrefString(context, "kioskSettingsAppIcon", "");
            if(encodedIcon.equals("")){
                appIcon = AppCompatResources.getDrawable(context, R.drawable.ic_settings_widget_icon);
            }else{
                appIcon = KioskUtil.decodeAppIcon(encodedIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
            appIcon = AppCompatResources.getDrawable(context, R.drawable.ic_settings_widget_icon);
        }

        return appIcon;
    }

    /**
     * Defaults to true, so power off stays allowed until a policy stores false.
     */
    public static Boolean isPowerOffAllowed(Context context){
        return getPrefBoolean(context, "allowPowerOff", true);
    }

    /**
     * Read through PreferenceStore rather than getPreferences; returns an empty string when unset.
     */
    public static String getKioskDefaultApp(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getString("kioskDefaultApp", "");
    }

    public static boolean isRefreshWebApp(Context context) {
        return getPrefBoolean(context, "refreshWebApp", false);
    }

    /**
     * Resolution order: when DeviceUtil.isSamsung is true and no mdmGlobalPassword is stored, the
     * ROM config password wins if present; otherwise kioskPassword, then mdmGlobalPassword, then
     * the fixed default in getGlobalPassword. getPrefString returns its null default when no
     * preference store can be opened, so a locked user on such a device also takes the ROM config
     * path.
     */
    public static String getKioskPassword(Context context) {
        // Without a global password, fall back to the ROM config password
        if(getPrefString(context, "mdmGlobalPassword", null) == null
                && DeviceUtil.isSamsung()) {
            JSONObject romConfigParamData = DeviceUtil.getROMConfigRestrictionData();
            String password = null;

            try{
                // A null ROM config object or a missing password key throws inside this try,
                // leaving password null so the stored values are used.
                password = romConfigParamData.getString("password");
            }catch(Exception e)
            {
                Log.d("Util", "Exception reading rom config param data");
            }
            if(password != null)
            {
                return password;
            }
        }

        // getGlobalPassword is evaluated first as the default, so an unset kioskPassword resolves
        // to the global password or, failing that, the fixed default.
        String password = getPrefString(context, "kioskPassword", getGlobalPassword(context));
        return password;
    }


    /**
     * Lockdown exemption overrides the stored flag, so an exempt device reports false even when
     * enableKioskLockDown is true; isPowerButtonDisabled and updateKioskState depend on this
     * result.
     */
    public static Boolean isKioskLockDownEnabled(Context context) {
        if(DeviceUtil.isLockDownExempt(context)) {
            return false;
        }else{
            return getPrefBoolean(context, "enableKioskLockDown", false);
        }
    }

    /**
     * Returns -1 when no exit type is stored.
     */
    public static int getKioskExitType(Context context) {
        return getPrefInt(context, "kioskExitType", -1);
    }

    /**
     * Answers whether the app holds any capability the kiosk needs, checked in order with the
     * first match winning: device owner on Android 6+, the INSTALL_PACKAGES permission, a ready
     * system agent, Knox configuration, system signature, privileged install, or usable root. The
     * single veto is checked first: kiosk mode already running with disableSilentInstall set.
     * Example: a device-owner phone with kiosk mode on and disableSilentInstall true gets false,
     * because the veto returns before the device-owner test.
     */
    public static Boolean isKioskModeAllowed(Context context) {
        if((getInstance().isKioskModeEnabled2(context))
                && PreferenceStore.create(context.getApplicationContext())
                        .getBoolean("disableSilentInstall", false) == true) {
            return false;
        }


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && DeviceUtil.isDeviceOwner(context)) {
            return true;
        }

        if(hasInstallPermission(context)) {
            return true;
        }


        if(SystemAppAgent.isAgentReady(context)) {
            return true;
        }

        if(VelvivelHelper.isSafeConfigured()) {
            return true;
        }

        if(DeviceUtil.isSystemSigned()) {
            return true;
        }

        if(DeviceUtil.isPrivilegedApp()) {
            return true;
        }

        // Only true for a rooted device with root access recorded, unless a running kiosk has the
        // root check disabled.
        if(isRootCheckRequired(context)) {
            return true;
        }

        return false;
    }

    /**
     * Builds a new PolicyDataManager and fetches the kiosk payload on each call; callers treat a
     * null result as no kiosk configuration.
     */
    public static JSONObject getKioskConfig(){
        PolicyDataManager policyDataManager = new PolicyDataManager();
        JSONObject kioskConfig = policyDataManager.getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.kiosk");
        return kioskConfig;
    }

    public static Boolean isStatusBarEnabled(Context context){

        return getPrefBoolean(context, "enableStatusBar", false);
    }

    /**
     * Defaults to 10 taps when unset.
     */
    public static int getTapCount(Context context){
        return getPrefInt(context, "tapCount", 10);
    }

    public static Boolean getPrevBarStateChange(Context context)
    {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("PrevBarStateChange", false);
    }

    public static String getLaunchedApp(Context context)
    {
        // Returns null when no app has been recorded; setLaunchedApp, setAirplaneMode and
        // startMobileDataActivity write this key.
        return PreferenceStore.create(context.getApplicationContext()).getString("launchedApp", null);
    }



    public static Boolean getSystemUiAppState(Context context)
    {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("SystemUiAppState", false);
    }

    /**
     * Resolves the HOME intent to find the default launcher's package. LauncherActivity's
     * component is enabled first, so this app can take part in the resolution. Any failure,
     * including a null ResolveInfo, is caught and yields an empty string, so comparisons against
     * this app's package name then come out false.
     */
    public static String getLauncherPackageName(Context context){
        try {
            enableLauncherSettings();
            String currentHome = "";
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            currentHome = resolveInfo.activityInfo.packageName;
            AppLogger.debug("KioskUtil", "getLauncherPackageName: Default launcher=", currentHome);
            return currentHome;
        }
        catch (Exception e){
            AppLogger.error("KioskUtil", "getLauncherPackageName", e);
            return "";
        }
    }

    public static boolean isTripleTapMenu(Context context){
        return getPrefBoolean(context, "tripleTapMenu", false);
    }

    /**
     * Returns null when no lockdown data has been saved; saveKioskLockDown writes this key as the
     * JSON text of the allowed packages object.
     */
    public static String getLockDownConfigurationsData(Context context){
        String lockDownConfigurationsData = getPrefString(context, "lockDownConfigurationsData", null);
        return lockDownConfigurationsData;
    }

    /**
     * Defaults to true, unlike most of the flags here.
     */
    public static Boolean isWebViewFullScreen(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("enableWebViewFullScreen", true);
    }

    public static String getGlobalLockDownSettings(Context context) {
        String globalLockDownSettings = getPrefString(context, "globalLockDownSettings", null);

        return globalLockDownSettings;
    }

    public static boolean isLockTaskIgnoreRebootLockScreen(Context context) {
        return getPrefBoolean(context, "lockTaskIgnoreRebootLockScreen", false);
    }

    public static  String getManagedNetworkSsid(Context context) {
        return getPrefString(context, "managedNetworkSSID", "");
    }

    /**
     * Start Home Screen
     */
    public static void launchHomeScreen(Context context) {
        try {
            // The launcher component may have been switched off by disableLauncherSettings;
            // enabling it first lets the HOME intent resolve to it. NEW_TASK is needed because the
            // context may not be an activity, and any failure is swallowed.
            KioskUtil.enableLauncherSettings();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 whenever kiosk mode is allowed, so the stored interval only applies on devices
     * that lack every capability isKioskModeAllowed checks.
     */
    public static int getMandatoryAppsDialogInterval(Context context) {
        if(!KioskUtil.isKioskModeAllowed(context)) {
            return getPrefInt(context, "mandatoryAppsDialogInterval", 0);
        }else{
            return 0;
        }
    }

    /**
     * Starts DisableTouchService when kiosk mode is on and touch blocking is enabled, which from
     * Android 6 also needs the overlay permission, and stops it otherwise, so calling this after
     * any change to those settings brings the service in line. From Android 8 background service
     * starts are restricted, so it is started as a foreground service, which must then call
     * startForeground itself.
     */
    public static void processDisableTouch(){
        try{
            Context context = VelvivelApplication.context;
            // Initialise the touch controller before using its context
            TouchController.getInstance(context);
            if(KioskUtil.getInstance().isKioskModeEnabled2(context)
                    && KioskUtil.isTouchDisabled(context)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(TouchController.appContext, DisableTouchService.class);
                    ContextCompat.startForegroundService(TouchController.appContext, intent);
                } else {
                    Intent intent = new Intent(TouchController.appContext, DisableTouchService.class);
                    TouchController.appContext.startService(intent);
                }
            }
            else{
                // Stopping a service that is not running only returns false, so this branch can
                // run repeatedly.
                Intent intent = new Intent(TouchController.appContext, DisableTouchService.class);
                TouchController.appContext.stopService(intent);
            }
        }
        catch (Exception e){
            Log.e("KioskUtil", "processDisableTouch: ",e );
        }
    }


    /**
     * Returns the device's brightness ceiling, computed once and cached under maxBrightness, where
     * -1 means not yet computed. The value comes from a field named BRIGHTNESS_ON on the
     * PowerManager object's class, read by reflection; if no such field is found or it cannot be
     * read, defVal is used. Whatever is found is stored, so a later call with another defVal still
     * gets the first result. Example: a first call with 255 on a device without the field stores
     * and returns 255.
     */
    public static int getMaxBrightness(Context context, int defVal){
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
        int maxBrightness = preferenceStore.getInt("maxBrightness",-1);
        if(maxBrightness==-1){
            maxBrightness=defVal;

            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if(pm != null) {
                // getDeclaredFields lists only the runtime class's own fields, not inherited ones.
                for(Field f : pm.getClass().getDeclaredFields()) {
                    if (f.getName().equals("BRIGHTNESS_ON")) {

                        // setAccessible allows reading a private field; a failed read leaves
                        // maxBrightness at defVal.
                        f.setAccessible(true);
                        try {
                            maxBrightness = (int) f.get(pm);
                        } catch (IllegalAccessException e) {

                        }
                        break;
                    }
                }
            }
            // Stored even when it is only the default, so reflection runs at most once while this
            // preference is kept.
            preferenceStore.putInt("maxBrightness",maxBrightness);
        }

        return maxBrightness;
    }

    /**
     * A fixed default string applies when mdmGlobalPassword is unset; getKioskPassword relies on
     * this as its last fallback.
     */
    public static String getGlobalPassword(Context context) {
        return getPrefString(context, "mdmGlobalPassword", "927534");
    }

    /**
     * When location is off but permission is granted, asks for location to be turned on: TV
     * devices get the location settings screen, others go through LocationUtil with the listener.
     * In every other case, whether location is already on or permission is missing, only the note
     * dialog is shown.
     */
    public static void pushLocation(Context context, StatusListener statusListener)
    {
        try {
            if (!LocationUtil.isLocationEnabled(context.getApplicationContext()) && LocationUtil.isLocationPermissionGranted(context.getApplicationContext())) {
                if (DeviceUtil.isTvDevice(context)) {
                    DeviceUtil.openLocationSettings(context);
                } else {
                    LocationUtil.requestLocationSettings(context.getApplicationContext(), statusListener);
                }

            } else {
                LocationUtil locationUtil = new LocationUtil();
                locationUtil.showLocationNoteDialog(context);
            }
        }
        catch (Exception e)
        {
            Log.d("LocationUtil","pushLocation Exception ",e);
        }
    }

    /**
     * Get mobile data usage activity package and class
     * @param context
     * @return map contains package and class
     */
    public static HashMap<String, String> getMobileDataPackage(Context context)
    {
        // Tries every settings package against every data-usage activity name and returns the
        // first pair that resolves, so list order sets the preference. The map uses the keys
        // package and class, which startMobileDataActivity reads. Returns null when nothing
        // resolves or a lookup throws.
        try {
            for (String packName : PackageLists.settingsPackages) {
                for (String className : PackageLists.dataUsageActivities) {
                    if (isActivityAvailable(context, packName, className)) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("package", packName);
                        map.put("class", className);
                        AppLogger.debug("KioskUtil","getMobileDataPkg: hashMap " + map.toString());
                        return map;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("KioskUtil", "getMobileDataPkg: " , e );
        }

        AppLogger.debug("KioskUtil","getMobileDataPkg: hashMap " + "returning null");
        return null;
    }



    /**
     * Registers for ACTION_CLOSE_SYSTEM_DIALOGS only when the recents button is disabled, unless
     * override forces it. Registration errors are swallowed; the caller owns the receiver and has
     * to unregister it on the same context.
     */
    public static void registerSystemDialogReceiver(Context context, CloseDialogsReceiver closeDialogsReceiver, Boolean override)
    {
        try {
            if (!KioskUtil.isRecentButtonEnabled(context)||override) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.registerReceiver(closeDialogsReceiver, filter);
            }
        } catch (Exception e) {
        }
    }

    public static int getRingVolume(Context context) {
        // Defaults to 75 when unset.
        return PreferenceStore.create(context.getApplicationContext()).getInt("ringVolume", 75);
    }

    /**
     * Re-runs enableKioskIfConfigured when a kiosk policy exists, isAmazonDevice and
     * isFireLauncherPresent both hold, and the foreground app is the system UI or the second
     * package named below.
     */
    public static void restoreKioskLauncher(Context context)
    {
        if (KioskUtil.getInstance().isHasKioskPolicy(context)) {
            if(DeviceUtil.isAmazonDevice() && DeviceUtil.isFireLauncherPresent()) {
                if ((KioskServiceUtil.getInstance(context).getActiveApp().packageName.equals("com.android.systemui"))
                        || (KioskServiceUtil.getInstance(context).getActiveApp().packageName.equals("com.amazon.firelauncher"))) {
                    KioskUtil.getInstance().enableKioskIfConfigured(context);
                }
            }
        }
    }

    /**
     * Returns the first item whose component package equals packageName, or null. An empty string
     * or "0" is rejected up front. With the custom launcher enabled, the list is first flattened
     * so each item is followed by its folderApps, one level deep. Items of type 4, 5, 6, 7 or 10
     * are never matched. Any exception, such as a null packageName or an eligible item without a
     * componentName, ends the search with null.
     */
    public static AppItem findAppByPackage(String packageName, List<AppItem> apps) {
        try {
            if (packageName.equals("") || packageName.equals("0")) {
                return null;
            }

            // Include each app's inner apps in the search
            if (LauncherUtil.isCustomLauncherEnabled(VelvivelApplication.context)) {
                // A new list is built, so the caller's list is not modified; if building fails
                // partway, the partial list still replaces apps.
                List<AppItem> oreoApps = new ArrayList<>();

                try {
                    for (int i = 0; i < apps.size(); i++) {

                        AppItem appDetails = apps.get(i);
                        oreoApps.add(appDetails);
                        if (appDetails.folderApps != null
                                && appDetails.folderApps.size() > 0)
                            oreoApps.addAll(appDetails.folderApps);
                    }
                } catch (Exception e) {
                }

                apps = oreoApps;
            }

            for (AppItem appDetail : apps) {
                if (appDetail.type != 4
                        && appDetail.type != 5
                        && appDetail.type != 10
                        && appDetail.type != 6
                        && appDetail.type != 7) {
                    Log.d("newkiosk", appDetail.componentName.getPackageName());
                    Log.d("newkiosk", String.valueOf(appDetail.type));
                    if (appDetail.componentName.getPackageName().equals(packageName)) {
                        return appDetail;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d("KioskUtil","Exception in getSingleModeApp");
        }

        return null;
    }

    /**
     * Sent after each settings screen opened from here, such as the airplane and data-usage
     * screens.
     */
    public static void sendResetTempAppTimer(Context context) {
        Intent intent = new Intent("com.velvivel.RESET_TEMP_APP_CLOSE_TIMER");
        context.sendBroadcast(intent);
    }

    /**
     * Returns the stored title-bar JSON, an empty object when nothing is stored, or null when the
     * stored text is not valid JSON.
     */
    public static JSONObject getTitleBarDetails(Context context)
    {
        try {
            String jsonData = new JSONObject().toString();
            jsonData = getPrefString(context, "launcherTittleBarDetails", jsonData);
            return new JSONObject(jsonData);
        }catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Brings LauncherActivity to the front by sending an immutable PendingIntent for it; if
     * creating or sending that fails, the activity is started directly. Errors from the direct
     * start are logged, not thrown. setOptimize and updateKioskState both go through here.
     */
    public static void restartLauncher(Context context){
        try {

            Intent intent = new Intent(context, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                pendingIntent.send();
                AppLogger.debug("KioskUtil", "restartLauncher: pendingIntent sent");
            } catch (Exception e) {
                context.startActivity(intent);
                AppLogger.info("KioskUtil","restartLauncher: Activity started", e);
            }
        }catch (Exception e){
            AppLogger.error("KioskUtil", "restartLauncher", e);}
    }

    /**
     * Stored in minutes and returned in milliseconds; the default 5 gives 5 × 60 × 1000 = 300000.
     * interval is a long, so the multiplication is done in long arithmetic.
     */
    public static long getWebAppRefreshInterval(Context context) {
        try {
            long interval = getPrefInt(context, "webAppRefreshInterval", 5);
            return interval * 60 * 1000;
        }
        catch (Exception e)
        {
            return 5 * 60 * 1000;
        }
    }

    /**
     * Reports a kiosk lock or exit two ways: a KIOSK_CHECKOUT intent carrying the lock flag, the
     * exit type and the stored kioskExitTime (0 when unset) goes to the enrollment service, and a
     * KIOSK_STATE broadcast carries the lock flag as isKioskActive.
     */
    public static void sendKioskState(Context context, boolean isLocked, int exitType) {
        Intent intent = new Intent("com.velvivel.mdm.KIOSK_CHECKOUT");
        intent.putExtra("isKioskLocked", isLocked);
        intent.putExtra("exitType", exitType);
        long exitTime = getPrefLong(context, "kioskExitTime", 0);
        intent.putExtra("kioskExitTime", exitTime);
        AppLogger.debug("KioskUtil","sendKioskState: state: type",isLocked,exitType);

        // From Android 8 background service starts are restricted, so the work goes through
        // JobIntentService; all work enqueued for one service class has to use the same job id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, intent);
        }
        else {
            intent.setClass(context, EnrollmentService.class);
            context.startService(intent);
        }

        Boolean isKioskActive = isLocked;
        Intent intentState = new Intent();
        intentState.setAction("com.velvivel.mdm.KIOSK_STATE");
        intentState.putExtra("isKioskActive", isKioskActive);
        context.sendBroadcast(intentState);
    }

    public static Boolean hasRootAccess(Context context)
    {
        return getPrefBoolean(context, "hasRootAccess", false);
    }

    /***
     * set airplane mode
     * @param context here we need context
     */
    public static void setAirplaneMode(Context context) {
        // Below API 17 the setting is written directly and ACTION_AIRPLANE_MODE_CHANGED is
        // broadcast with the new state. From API 17 the value lives in Settings.Global, which
        // ordinary apps cannot write, so a rooted device with root access recorded toggles it
        // through shell commands, and any other device opens the airplane settings screen for the
        // user.
        if(Build.VERSION.SDK_INT<17) {
            try {
                boolean isEnabled = KioskUtil.isAirplaneModeOn(context);

                // toggle airplane mode
                Settings.System.putInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);

                // Post an intent to reload
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", !isEnabled);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("KioskUtil", "Exception in setAirplaneMode");
            }
        }
        else{
            if(RestrictionPolicyUtil.getInstance().isDeviceRooted() &&
                    KioskUtil.hasRootAccess(context)){
                // Both commands read the current state and invert it: when airplane mode is on,
                // the setting becomes 0 and the broadcast carries state false.
                String cmd1="settings put global airplane_mode_on "+((isAirplaneModeOn(context) ? 0 : 1));
                String cmd2="am broadcast -a android.intent.action.AIRPLANE_MODE --ez state "+!(isAirplaneModeOn(context));
                AppManager.runRootCommandsIfAllowed(cmd1,
                        cmd2);

            }
            else{
                try {
                    // CLEAR_TASK together with NEW_TASK replaces any existing task for that
                    // screen, so it opens fresh.
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);

                    // Records which screen was opened in launchedApp and restarts the
                    // temporary-app timer.
                    PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                    preferenceStore.putString("launchedApp", "AirplaneSettings");
                    sendResetTempAppTimer(context);
                } catch (ActivityNotFoundException e){
                    // Fallback for devices without an airplane settings activity: the wireless
                    // settings screen with the same bookkeeping; if neither exists the user gets a
                    // toast.
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                        preferenceStore.putString("launchedApp", "AirplaneSettings");
                        sendResetTempAppTimer(context);
                    } catch (ActivityNotFoundException e2) {
                        Log.d("KioskUtil", "Exception in ActivityNotFoundException in startAirplaneActivity");
                        Toast.makeText(context, "Unable to locate Airplane Mode settings", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.d("KioskUtil", "Exception in startAirplaneActivity");
                }

            }
        }
    }

    public static Boolean hideSystemBars(Context context){
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("hideSystemBars", false);
    }

    /**
     * Schedules a one-shot exact wake-up alarm to HexAlarmReceiver with the SEND_CLEAR_DATA action
     * at the next occurrence of the hour and minute stored in scheduleClearTime. Example: at 14:30
     * with [9, 0] stored, 09:00 today has passed, so the alarm is set for 09:00 tomorrow; with
     * [18, 0] it is set for 18:00 today. clearBrowserAlarm calls this again while
     * shouldScheduleClearBrowser is set.
     */
    public static void setBrowserClearAlarm() {
        Context context = VelvivelApplication.context ;
        Intent intent = new Intent();
        intent.setAction("com.velvivel.browser.SEND_CLEAR_DATA");
        intent.setClassName(context.getPackageName(), HexAlarmReceiver.class.getCanonicalName());
        PreferenceStore manager = PreferenceStore.getInstance();
        // scheduleClearTime must hold a JSON array of at least two numbers, hour then minute;
        // parseIntArray yields an empty array for missing or invalid text.
        int[] time = parseIntArray(manager.getString("scheduleClearTime", null));

        Calendar timeStampCalendar = new GregorianCalendar();
        timeStampCalendar.setTimeInMillis(System.currentTimeMillis());
        timeStampCalendar.set(Calendar.HOUR_OF_DAY, time[0]);
        timeStampCalendar.set(Calendar.MINUTE, time[1]);
        timeStampCalendar.set(Calendar.SECOND, 0);
        timeStampCalendar.set(Calendar.MILLISECOND, 0);

        // A time already past today moves to tomorrow; a time exactly equal to now is kept.
        if(timeStampCalendar.getTimeInMillis() < System.currentTimeMillis()){
            timeStampCalendar.add(Calendar.HOUR_OF_DAY, 24);
        }

        Log.d("KioskUtil", "setAlarm: timeStamp" + timeStampCalendar.getTimeInMillis());


        // Request code 199, the action and the target class must match clearBrowserAlarm so that
        // its cancel finds this PendingIntent; FLAG_UPDATE_CURRENT reuses an existing one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 199, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any earlier schedule, so only one clear alarm is pending.
        am.cancel(sender);

        // From KitKat the system may delay and batch alarms set with set, so setExact is used to
        // fire on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeStampCalendar.getTimeInMillis(), sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeStampCalendar.getTimeInMillis(), sender);
        }
        // browserAlarmSet tells clearBrowserAlarm there is an alarm to cancel.
        manager.putBoolean("browserAlarmSet", true);
    }

    public static boolean isAboutInSettings(Context context) {
        return getPrefBoolean(context, "aboutInSettings", false);
    }

    /**
     * Shows a dialog whose seek bar sets screen brightness live. The bar runs from 0 to
     * getMaxBrightness with 255 as fallback and starts at the current brightness (0 if
     * unreadable); brightness mode is switched to manual first so the written values take effect.
     * Each progress change writes brightness at once, ignoring failures; releasing the bar writes
     * the last value again and shows a toast if that fails, as happens without permission to write
     * system settings. Dismissal broadcasts BRIGHTNESS_SET.
     */
    public static void showBrightnessDialog(final Context context) {
        try {
            View barView = LayoutInflater.from(context).inflate(
                    R.layout.brightness_seek_bar, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(barView);

            final SeekBar brightBar = (SeekBar) barView.findViewById(R.id.seek_brightness);
            final int maxBrightness = getMaxBrightness(context, 255);
            brightBar.setMax(maxBrightness);
            setBrightnessMode(context, 0);
            int brightness = 0;
            try {
                brightness = Settings.System.getInt(context
                        .getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException snfe) {
                Log.e("KioskUtil", "setBrightness: " , snfe );
            }
            brightBar.setProgress(brightness);
            builder.setCancelable(true);
            final AlertDialog brightDialog = builder.create();
            // With FLAG_DIM_BEHIND cleared, the screen behind the dialog is not darkened, so the
            // user sees the real brightness while dragging.
            brightDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                // Last progress value, written again when the touch ends.
                public int prog = 0;
                public void onStopTrackingTouch(SeekBar arg0) {

                    try {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, prog);
                    } catch (Exception e) {
                        Toast.makeText(context,R.string.permission_not_granted,Toast.LENGTH_SHORT).show();
                    }
                }

                public void onStartTrackingTouch(SeekBar arg0) {

                }
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    prog = arg1;

                    try {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, arg1);
                    } catch (Exception e) {
                    }
                }
            });

            brightDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface arg0) {
                    context.sendBroadcast(new Intent("BRIGHTNESS_SET"));
                }

            });
            brightDialog.show();
        } catch (Exception e) {
            Log.e("KioskUtil", "setBrightness: " , e );
        }
    }

    /**
     * Checks one explicit component through PackageManager; false when it does not resolve or when
     * the lookup throws.
     */
    public static boolean isActivityAvailable(Context context, String packageName, String className) {
        try{
            PackageManager pm = context.getPackageManager();
            Intent intent   =   new Intent();
            intent.setClassName(packageName, className);

            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) return true;
            else return false;

        } catch (Exception e) {
            Log.e("KioskUtil", "isActivityAvailable: " , e );
        }
        return false;
    }

    /**
     * mode 0 is SCREEN_BRIGHTNESS_MODE_MANUAL. Returns the putInt result, or false when the write
     * throws, for example without write-settings permission.
     */
    public static boolean setBrightnessMode(Context context, int mode)
    {
        try {
            return Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            Log.e("KioskUtil", "setBrightnessMode: " , e );
        }
        return false;
    }

    public static boolean isAirplaneModeOn(Context context) {

        // Airplane state lives in Settings.Global from API 17 and in Settings.System before; an
        // unset value counts as off.
        return Build.VERSION.SDK_INT > 16 ? Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1 : Settings.System.getInt(
                context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

    }

    public static void setFirstKioskPolicyAfterEnrolment(Context context, Boolean setPolicy) {
        // Read back by isFirstKioskPolicy, which activateKioskLauncher uses to hold off while
        // device setup is running.
        new PreferenceStore(context.getApplicationContext()).putBoolean("firstKioskPolicyAfterEnrolment", setPolicy);
    }

    public static boolean isCatalogShown(Context context){
        return getPrefBoolean(context, "showCatalog", false);
    }

    /**
     * Pins or unpins this app's LauncherActivity as the HOME handler through DevicePolicyManager,
     * which only a device or profile owner may call; otherwise the SecurityException is caught and
     * logged. Adding enables the component before pinning it; removing clears every persistent
     * preference held for this package and then disables the component, so the system falls back
     * to another launcher.
     */
    public static void setLauncherForDeviceOwner(Context context, boolean isAdd){
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            DevicePolicyManager mDpM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminName = new ComponentName(context, VelvivelDeviceAdminReceiver.class);

            if (isAdd) {
                KioskUtil.enableLauncherSettings();
                mDpM.addPersistentPreferredActivity(adminName, intentFilter, new ComponentName(context.getPackageName(), LauncherActivity.class.getName()));
                AppLogger.debug("KioskUtil","setAcmeLauncherForDeviceowner: LauncherActivity set");
            } else {
                mDpM.clearPackagePersistentPreferredActivities(adminName, context.getPackageName());
                KioskUtil.disableLauncherSettings(context);
                AppLogger.debug("KioskUtil","setAcmeLauncherForDeviceowner: LauncherActivity disabled");
            }
        }
        catch (Exception e){AppLogger.error("KioskUtil", "setAcmeLauncherForDeviceowner", e);}
    }

    public static boolean isClearActivityApp(Context context) {
        return getPrefBoolean(context, "kioskclearactivityapp", false);
    }

    /**
     * Sets LauncherActivity as the default launcher through the Knox application policy, enabling
     * the component first so it can be chosen; failures such as a missing Knox permission are
     * logged as warnings.
     */
    public static void setLauncherForSamsung(Context context) {
        try {
            KioskUtil.enableLauncherSettings();

            ComponentName componentName = new ComponentName(context, LauncherActivity.class);
            EnterpriseDeviceManager
                    .getInstance(context)
                    .getApplicationPolicy()
                    .setDefaultApplication(ApplicationPolicy.LAUNCHER_TASK, componentName);
            AppLogger.debug("KioskUtil","setAcmeLauncherForSamsung: Done");
        }
        catch (Exception e){
            AppLogger.warn("KioskUtil","setAcmeLauncherForSamsung", e);
        }
    }

    public static Boolean isClearFlagForBlockedApps(Context context){
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("setClearFlagForBlockedApps", false);
    }

    /**
     * Applies brightnessLevel from the kiosk payload, read as a 0–255 value and rescaled to the
     * device maximum through an integer percentage. Example: level 128 gives 100 × 128 / 255 = 50
     * percent, and with a maximum of 255 writes 50 × 255 / 100 = 127. The default -1 for a missing
     * key leaves brightness untouched, as does a missing payload.
     */
    public static void setScreenBrightness(Context context){
        JSONObject kioskConfig = getKioskConfig();
        if(kioskConfig!=null) {
            int brightnessLevel = DeviceUtil.getJsonInt(kioskConfig, "brightnessLevel", -1);
            if (brightnessLevel != -1) {

                try {
                    int percentage = (100 * brightnessLevel / 255);
                    // Manual mode is set first because under automatic brightness the written
                    // value is not what the screen uses.
                    setBrightnessMode(context, 0);
                    int maxBrightness = getMaxBrightness(context, 255);
                    int deviceBrightness = (percentage * maxBrightness / 100);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, deviceBrightness);
                } catch (Exception e) {
                    Log.d("KioskUtil", "setScreenBrightness Exception ", e);
                }
            }
        }
    }

    public static boolean isBluetoothShown(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("showBluetooth", false);
    }

    public static boolean isHotspotConfigured(Context context) {
        return getPrefBoolean(context, "configureHotspot", false);
    }

    public static void setLaunchedApp(Context context, String packageName)
    {
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
        preferenceStore.putString("launchedApp", packageName);
    }

    public static boolean isNetworkTypeEnabled(Context context) {
        return getPrefBoolean(context, "enableNetworkType", false);
    }

    public static boolean isCrashReportDisabled(Context context){
        // True only when disableCrashReport is set and the device runs API 24 or later.
        if(getPrefBoolean(context, "disableCrashReport", false)==true
                && Build.VERSION.SDK_INT>=24){
            return true;
        }
        else{
            return false;
        }
    }


    /**
     * Flips the flashlight using the app-wide context. From Android 6 it uses the first camera id
     * from CameraManager and keeps the state in LauncherActivity.isTorchOn; earlier versions keep
     * an opened legacy Camera in LauncherActivity.torchCamera and toggle its flash mode together
     * with the preview. Devices without a flash get a toast, and any other error is swallowed.
     */
    public static void toggleTorch()
    {
        try {
            Log.e("KioskUtil", "setTorch()");
            Context context = VelvivelApplication.context;

            boolean hasCameraFlash = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            if (hasCameraFlash) {
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        Log.d("KioskUtil", "version greater than than M");

                        CameraManager cameraManager = (CameraManager) VelvivelApplication.context.getSystemService(Context.CAMERA_SERVICE);
                        // Only the first listed camera is used; on a device with no cameras the
                        // index throws and the catch below logs it.
                        final String cameraId = cameraManager.getCameraIdList()[0];
                        // The callback keeps isTorchOn in step when the torch is changed outside
                        // this method, so the next toggle starts from the real state.
                        CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
                            @Override
                            public void onTorchModeChanged(String id, boolean enabled) {
                                super.onTorchModeChanged(cameraId, enabled);
                                Log.d("KioskUtil", "onTorchModeChanged: Flash is now " + (enabled ? "on" : "off") + " for camera " + id);
                                if(id.equals(cameraId)) {
                                    LauncherActivity.isTorchOn = enabled;
                                }
                            }
                        };
                        // Each call builds a callback object, but only the first one is
                        // registered.
                        if (!torchCallbackRegistered) {
                            cameraManager.registerTorchCallback(torchCallback, new Handler());
                            torchCallbackRegistered = true;
                        }

                        // The new state is decided from the stored flag, not queried from the
                        // hardware.
                        LauncherActivity.isTorchOn=!LauncherActivity.isTorchOn;
                        cameraManager.setTorchMode(cameraId, LauncherActivity.isTorchOn);
                    } catch (Exception e) {
                        Log.d("KioskUtil", "exception in torch settings (version >= M) " + e);
                    }
                } else {
                    Log.d("KioskUtil", "version less than than M");
                    PolicyDataManager policyDataManager = new PolicyDataManager();

                    // On this pre-Android 6 path the toggle is refused when the policy restriction
                    // allowCamera is the string false.
                    if (policyDataManager.getRestriction("allowCamera").equals("false")) {
                        Toast.makeText(context, "Cannot turn flashlight On since the camera is disabled by your organization",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Camera cam;
                    Camera.Parameters par;
                    boolean isOn;
                    try {
                        // The camera is opened once and kept on LauncherActivity; it is not
                        // released here, so the same instance serves later toggles.
                        if (LauncherActivity.torchCamera == null) {
                            LauncherActivity.torchCamera = Camera.open();
                        }
                        cam = LauncherActivity.torchCamera;

                        par = cam.getParameters();
                        // getFlashMode returns null on cameras without flash mode support, which
                        // throws here and ends the toggle.
                        isOn = par.getFlashMode().equals("torch");
                    } catch (Exception e) {
                        Log.d("KioskUtil", "Exception in torch settings (version <= M)",e);
                        return;
                    }
                    // The legacy torch needs a running preview, so turning on starts it and
                    // turning off stops it.
                    if (isOn) {
                        Log.d("KioskUtil", "torch off");
                        par.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(par);
                        cam.stopPreview();
                        LauncherActivity.torchCamera = cam;
                    } else {
                        Log.d("KioskUtil", "torch on");
                        par.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(par);
                        cam.startPreview();
                        LauncherActivity.torchCamera = cam;
                    }
                }
            } else {

                Toast.makeText(context,
                        "Sorry, your device doesn't support flash light!",
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){}
    }


    public static boolean isWifiDisableAllowed(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("allowDisableWifi", false);
    }


    /**
     * Compares this app's package with the HOME resolution; as a side effect it enables
     * LauncherActivity through getLauncherPackageName.
     */
    public static boolean isCurrentLauncher(Context context) {
        boolean isCurrent;
        String currentHome = getLauncherPackageName(context);
        isCurrent = context.getPackageName().equals(currentHome);
        return isCurrent;
    }


    /**
     * Only when disableVolume is set, hands a SYSTEM_VOLUME_CHANGE intent to the policy compliance
     * handler, through JobIntentService from API 26 and as a started service before; errors are
     * swallowed.
     */
    public static void sendVolumeChange(Context context) {
        try {
            boolean disableVolume = PreferenceStore.create(context.getApplicationContext()).getBoolean("disableVolume", false);
            if (disableVolume) {
                Intent intent = new Intent("SYSTEM_VOLUME_CHANGE");
                if (Build.VERSION.SDK_INT >= 26) {
                    JobIntentService.enqueueWork(context, PolicyComplianceJobHandler.class,
                            927540, intent);
                } else {
                    intent.setClass(context, PolicycomplianceHandler.class);
                    context.startService(intent);
                }

            }
        }catch (Exception e){}
    }

    public static boolean isMobileDataEnabled(Context context) {
        return getPrefBoolean(context, "enableMobileData", false);
    }

    public static boolean isPowerButtonDisabled(Context context) {
        // Lockdown takes precedence: with lockdown on this is false whatever disablePowerButton
        // says.
        return getPrefBoolean(context, "disablePowerButton", false) && !isKioskLockDownEnabled(context);
    }


    /**
     * When shouldScheduleClearBrowser is set this reschedules the alarm rather than removing it;
     * otherwise it cancels the alarm only if browserAlarmSet records one, then clears that flag.
     */
    public static void clearBrowserAlarm(){
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        boolean shouldScheduleClearBrowser = preferenceStore.getBoolean("shouldScheduleClearBrowser", false);
        if(shouldScheduleClearBrowser){
            setBrowserClearAlarm();
        }
        else{
            boolean isSet = preferenceStore.getBoolean("browserAlarmSet", false);

            if(isSet) {
                Context context = VelvivelApplication.context;
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent();
                intent.setAction("com.velvivel.browser.SEND_CLEAR_DATA");
                intent.setClassName(context.getPackageName(), HexAlarmReceiver.class.getCanonicalName());
                // Request code, action and component must match setBrowserClearAlarm for cancel to
                // find the pending alarm.
                PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 199, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Log.d("KioskUtil", "clearAlarm: clearing alarms");
                am.cancel(sender);

                preferenceStore.putBoolean("browserAlarmSet", false);
            }
        }
    }

    public static boolean isWifiListShown(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("showWifiList", false);
    }

    /**
     * From Android 6 touch blocking needs the overlay permission, so without it this reports false
     * even when disableTouch is stored true; processDisableTouch and showFloatingIcon rely on
     * that.
     */
    public static boolean isTouchDisabled(Context context){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(Settings.canDrawOverlays(context)) {
                return getPrefBoolean(context, "disableTouch", false);
            }
            else return false;
        }
        else{
            return getPrefBoolean(context, "disableTouch", false);
        }
    }

    /**
     * Starts FloatingSettingsService when asked to show and touch blocking is off, and stops it
     * otherwise; nothing happens on TV devices or where DeviceUtil reports no floating icon
     * support.
     */
    public static void showFloatingIcon(boolean visible) {
        Context context = VelvivelApplication.context;

        if(DeviceUtil.isFloatingIconSupported(context) && !DeviceUtil.isTvDevice(VelvivelApplication.context)) {
            if (visible && !KioskUtil.isTouchDisabled(context)) {
                Intent intent = new Intent(context, FloatingSettingsService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startService(intent);
            } else {
                context.stopService(new Intent(context, FloatingSettingsService.class));
                AppLogger.debug("KioskUtil","showFloatingIcon: Floating icon dismissed");
            }
        }
    }

	/**
	 * Writes the lockdown flag and its JSON data as one batch committed together; allowedPackages
	 * must not be null. The keys match those read by isKioskLockDownEnabled and
	 * getLockDownConfigurationsData.
	 */
	public static void saveKioskLockDown(Context context, Boolean kioskLockDown, JSONObject allowedPackages) {
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
        preferenceStore.beginBatch();
		preferenceStore.putBoolean("enableKioskLockDown", kioskLockDown);
		preferenceStore.putString("lockDownConfigurationsData", allowedPackages.toString());
		preferenceStore.commit();
	}

    public static boolean isConfigureDtExit(Context context) {
        return getPrefBoolean(context, "configureDtExit", false);
    }

    public static Boolean isBlockedPackageShown(Context context){
        // Defaults to true.
        return getPrefBoolean(context, "showBlockedPackage", true);
    }

    public static boolean isKioskAirplaneMode(Context context) {
        return getPrefBoolean(context, "kioskAirplaneMode", false);
    }

    /**
     * Opens the activity found by getMobileDataPackage, read through the keys package and class; a
     * null map does nothing. On success the screen is recorded in launchedApp and the
     * temporary-app timer is reset, as on the airplane path.
     */
    public static void startMobileDataActivity(Context context, HashMap<String, String> pkgDetails) {
        if (pkgDetails != null) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setComponent(new ComponentName(pkgDetails.get("package"), pkgDetails.get("class")));
                context.startActivity(intent);

                PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                preferenceStore.putString("launchedApp", "DataUsageSummery");
                sendResetTempAppTimer(context);
            } catch (Exception e) {
                Log.d("KioskUtil", "startMobileDataActivity: exc ", e);
            }
        }
    }

    /**
     * DONT_KILL_APP keeps this app's process alive while its launcher component is switched off;
     * enableLauncherSettings reverses this.
     */
    public static void disableLauncherSettings(Context context) {
        Log.d("KioskUtil", "disableLauncherSettings: Launcher disabling");
        ComponentName componentName = new ComponentName(context, LauncherActivity.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        AppLogger.debug("KioskUtil","disableLauncherSettings: LauncherActivity component disabled");
    }

    public static boolean isHotspotEnabled(Context context) {
        return getPrefBoolean(context, "enableHotspot", false);
    }

    /**
     * Parses a JSON array into ints; optInt turns entries that cannot be read as numbers into 0,
     * and null or invalid text gives an empty array. Example: "[9, 30]" gives {9, 30}, and "[9,
     * \"a\"]" gives {9, 0}.
     */
    public static int[] parseIntArray(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            int[] jsonArrIds = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonArrIds[i] = jsonArray.optInt(i);
            }
            return jsonArrIds;
        } catch (Exception e) {
            return new int[0];
        }
    }

	/**
	 * Reverses enableSamsungKiosk: leaves Knox kiosk mode if it is on and, on Knox API 6 or later,
	 * allows safe mode and the lock-screen view again.
	 */
	public static void clearSamsungKiosk(Context context) {
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            if (edm.getKioskMode().isKioskModeEnabled()) {
                edm.getKioskMode().disableKioskMode();
            }
            if(EnterpriseDeviceManager.getAPILevel() >= 6) {
                RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                restrictionPolicy.allowSafeMode(true);
                restrictionPolicy.allowLockScreenView(1, true);
            }
        } catch (SecurityException e) {
            Log.e("KioskUtil", "SecurityException: "+e);
        } catch (Exception e) {
            Log.e("KioskUtil", "Exception: "+e);
        }
    }

    public static boolean isKnoxKioskEnabled(Context context) {
        // Exceptions from Knox, such as a SecurityException without its permission, are not caught
        // here and reach the caller.
        return EnterpriseDeviceManager.getInstance(context).getKioskMode().isKioskModeEnabled();
    }

    /**
     * Taps on the touch-block overlay are ignored until millis from now: the tap handler skips
     * every tap while its stored time is not in the past.
     */
    public static void blockTemporarily(Context context, boolean block, int millis) {
        if (block) {
            // The deadline is on the uptimeMillis clock; with block false the call does nothing,
            // so an earlier deadline still runs out on its own.
            TouchController.getInstance(context).lastTapTime = android.os.SystemClock.uptimeMillis() + millis;
        }
    }

    /**
     * A timed allowance (settings, Wi-Fi, password pages) is running, so the launcher is not
     * brought back.
     */
    public static boolean isKioskSuspended(Context context) {
        // The context is not used; the answer is KioskServiceUtil's static timer flag.
        return KioskServiceUtil.closeTimerActive;
    }

    /**
     * true brings the kiosk launcher back to the front.
     */
    public static void setOptimize(boolean optimize) {
        // false leaves everything as it is.
        if (optimize) {
            restartLauncher(VelvivelApplication.context);
        }
    }

    /**
     * True when the device is rooted and root access is recorded, unless kiosk mode is running
     * with disableRootCheck set. Example: rooted with access and kiosk off gives true; the same
     * device with kiosk on and disableRootCheck true gives false.
     */
    public static Boolean isRootCheckRequired(Context context) {
        if (((getInstance().isKioskModeEnabled2(context) &&
                PreferenceStore.create(context.getApplicationContext()).getBoolean("disableRootCheck", false) == true) == false) &&
                RestrictionPolicyUtil.getInstance().isDeviceRooted() &&
                KioskUtil.hasRootAccess(context)) {
            return true;
        }

        return false;
    }

    public static boolean isAboutAppShown(Context context) {
        return getPrefBoolean(context, "showAboutApp", false);
    }

    /**
     * Restarts the launcher first when lockdown is on, then reports the state through
     * sendKioskState. Exit type 3005 is reported only after a minute, and only if kiosk mode is
     * still off then, so turning kiosk mode back on within that minute drops the report. Other
     * types are reported at once, and errors are swallowed.
     */
    public static void updateKioskState(final Context context, final Boolean isLocked, final int exitType) {
        AppLogger.debug("KioskUtil","updateKioskState: state: type:",isLocked,exitType);
        try {


            //check if lockdown enabled
            if (isKioskLockDownEnabled(context)) {
                AppLogger.debug("KioskUtil","updateKioskState: Lockdown is enabled: restarting launcher");
                restartLauncher(context);
            }

            if (exitType == 3005) {
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        if(!KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                            KioskUtil.sendKioskState(context, isLocked, exitType);
                        }
                    }
                }, 1000 * 60);
            } else {
                KioskUtil.sendKioskState(context, isLocked, exitType);
            }
        }
        catch (Exception e){}
    }

    public static Boolean isFirstKioskPolicy(Context context) {
        return getPrefBoolean(context, "firstKioskPolicyAfterEnrolment", false);
    }

    public static void enableLauncherSettings() {
        // Uses the application-wide context, so no caller context is needed; the component stays
        // enabled until disableLauncherSettings.
        ComponentName componentName = new ComponentName(VelvivelApplication.context, LauncherActivity.class);
        PackageManager pm = VelvivelApplication.context.getPackageManager();
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        AppLogger.debug("KioskUtil","enableLauncherSettings: LauncherActivity component enabled");
    }

    public static boolean isFloatingSettingsEnabled() {
        // false when no kiosk payload exists or the key is missing.
        JSONObject kioskConfig = getKioskConfig();
        if(kioskConfig!=null) {
            return DeviceUtil.getJsonBoolean(kioskConfig, "floatingSettingsEnabled", Boolean.FALSE);
        }

        return false;
    }

    /**
     * Turns on Knox kiosk mode with this app as the kiosk app, marks pref_kiosk_mode in the
     * default shared preferences and, on Knox API 6 or later, disallows safe mode and the
     * lock-screen view named in the log. Only SecurityException is caught; other errors reach the
     * caller.
     */
    public static void enableSamsungKiosk(Context context) {
        try {
            KioskUtil.enableLauncherSettings();
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getKioskMode().enableKioskMode(context.getPackageName());
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_kiosk_mode", true).apply();
            if(EnterpriseDeviceManager.getAPILevel() >= 6) {
                RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                restrictionPolicy.allowSafeMode(false);
                restrictionPolicy.allowLockScreenView(1, false);
                AppLogger.debug("KioskUtil", "enableSamsungKiosk: safeMode & LOCKSCREEN_MULTIPLE_WIDGET_VIEW disabled");
            }
        } catch (SecurityException e) {
            AppLogger.error("KioskUtil", "enableSamsungKiosk", e);
        }
    }

    /**
     * Created on first call and reused; as the class has no instance fields, its instance methods
     * depend only on preferences and the context passed in.
     */
    public static KioskUtil getInstance() {
        if (instance == null) {
            instance = new KioskUtil();
        }
        return instance;
    }

    /**
     * Returns true in every case, whether or not activation ran; the result of
     * activateKioskLauncher is dropped.
     */
    public boolean enableKioskIfConfigured(Context context) {
        // Activate only if a kiosk policy exists and kiosk mode isn't running yet
        if (KioskUtil.getInstance().isHasKioskPolicy(context) &&
                !KioskUtil.getInstance().isKioskModeEnabled2(context)) {
            activateKioskLauncher(context);
        }
        return true;
    }

    /**
     * Makes this app's launcher the active home screen. A first kiosk policy that arrives while
     * device setup is running returns false. Device owners pin LauncherActivity as HOME. With
     * Knox, API 15+ without an enforced Knox launcher sets the default launcher; an enforced Knox
     * launcher, or neither isHexLauncherActivated nor a first policy recorded, switches to Knox
     * kiosk mode and returns true. Devices where isAmazonDevice and isFireLauncherPresent hold, or
     * TV devices, go straight to enableLauncherActivity. All other paths end at the home-screen
     * check below.
     */
    public boolean activateKioskLauncher(Context context) {
        Log.d("kiosklock","kiosk congiured");
        if(KioskUtil.isFirstKioskPolicy(context)) {
            if(DeviceUtil.isSetupInProgress(context)) {
                return false;
            }
        }

        if (DeviceUtil.isDeviceOwner(context)) {
            KioskUtil.setLauncherForDeviceOwner(context, true);
        } else if (VelvivelHelper.isSafeConfigured()) {
            // These values are read for the log line; the condition below queries the API level
            // and enforcement again.
            int apiLevel = EnterpriseDeviceManager.getAPILevel();
            boolean knoxLauncherEnforced = KioskUtil.isKnoxLauncherEnforced(context);
            boolean launcherActivated = getPrefBoolean(context,"isHexLauncherActivated",false);
            boolean isFirstKiosk = KioskUtil.isFirstKioskPolicy(context);

            AppLogger.info("KioskUtil", "activateKioskLauncher: SamsungManager.isSafeConfigured=true",
                    "apiLevel=", apiLevel,
                    "knoxLauncherEnforced=", knoxLauncherEnforced,
                    "launcherActivated=", launcherActivated,
                    "isFirstKiosk=", isFirstKiosk);

            if(EnterpriseDeviceManager.getAPILevel() >= 15 &&
                    !KioskUtil.isKnoxLauncherEnforced(context)) {
                KioskUtil.setLauncherForSamsung(context);
            } else if((!launcherActivated && !isFirstKiosk) || knoxLauncherEnforced) {
                KioskUtil.enableSamsungKiosk(context);
                return true;
            }
        }
        else if((DeviceUtil.isAmazonDevice() && DeviceUtil.isFireLauncherPresent()) || DeviceUtil.isTvDevice(context)){
            AppLogger.debug("KioskUtil","activateKioskLauncher: Amazon device & fireLauncherPresentor tv device");
            return getInstance().enableLauncherActivity(context);
        }

        // When this app already resolves as HOME, kiosk mode is flagged and HOME is started, which
        // opens this app's home activity.
        if(context.getPackageName().equals(KioskUtil.getLauncherPackageName(context))) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_kiosk_mode", true).apply();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMain);
            AppLogger.debug("KioskUtil","startLauncher: Done");
            return true;
        }
        else { //start launcher activity to set as launcher
            AppLogger.debug("KioskUtil","activateKioskLauncher: Acme isn't current launcher");
            // Above API 28 the launcher activity is started directly; on API 28 and below
            // MainActivity is opened instead and false is returned.
            if(Build.VERSION.SDK_INT >28){
                getInstance().enableLauncherActivity(context);
                return true;

            }
            else {
                Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                AppLogger.debug("KioskUtil","activateKioskLauncher: Starting MainActivity");
                return false;
            }
        }

    }

    /**
     * Starts LauncherActivity, enabling its component first when this app is not the current home
     * app, and records hasKioskPolicyChange as true. Device owners also get the persistent HOME
     * preference. Returns false only when one of these steps throws.
     */
    public boolean enableLauncherActivity(Context context) {
        try {
            if (!context.getPackageName().equals(KioskUtil.getLauncherPackageName(context))) {
                KioskUtil.enableLauncherSettings();
            }

            PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
            preferenceStore.putBoolean("hasKioskPolicyChange", true);

            if (DeviceUtil.isDeviceOwner(context)) {
                KioskUtil.setLauncherForDeviceOwner(context, true);
            }
            Intent intent = new Intent(context.getApplicationContext(), LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            AppLogger.debug("KioskUtil","enableLauncherActivity: LauncherActivity started");
            return true;
        }
        catch (Exception e){AppLogger.error("KioskUtil", "enableLauncherActivity", e);}
        return false;
    }

    public boolean isKioskModeEnabled2(Context context)
    {
        // Reads pref_kiosk_mode through PreferenceStore; enableSamsungKiosk and
        // activateKioskLauncher write that key through the default SharedPreferences.
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("pref_kiosk_mode", false);
    }

    public static boolean isOnBluetoothActivity(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("isOnBluetoothActivity", false);
    }

    public static boolean isAppDowngradeEnforced(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("enforceAppDowngrade", false);
    }

    public static boolean isPreventFromSleep(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("preventFromSleep", false);
    }

    public static boolean isAppUpdateEnforced(Context context) {
        // Defaults to true, unlike the neighbouring flags.
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("enforceAppUpdate", true);
    }

    public static boolean isInstallMandatoryApps(Context context) {
        // Mandatory installs are requested only when kiosk mode is not allowed, the same gate as
        // getMandatoryAppsDialogInterval.
        return (getPrefBoolean(context, "isInstallMandatoryApps", false) && !isKioskModeAllowed(context));
    }

    public static boolean isHasKioskPolicy(Context context)
    {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("hasKioskPolicy", false);
    }

    public static Boolean hasInstallPermission(Context context) {
        // INSTALL_PACKAGES is granted only to system or privileged apps, which makes this one of
        // the capability checks in isKioskModeAllowed.
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Strips a PNG or JPEG data-URI prefix, Base64-decodes the rest with default flags and wraps
     * the bitmap in a drawable. Throwable is caught, so decoding errors and out-of-memory errors
     * both return null.
     */
    public static Drawable decodeAppIcon(String encodedIcon) {

        try {
            // String.replace removes every occurrence of the prefix, not only a leading one.
            encodedIcon = encodedIcon.contains("data:image/png;base64,") ? encodedIcon.replace("data:image/png;base64,", "")
                    : (encodedIcon.contains("data:image/jpeg;base64,") ? encodedIcon.replace("data:image/jpeg;base64,", "")
                    : encodedIcon);


            byte[] decodedBytes = Base64.decode(encodedIcon.getBytes(), 0);
            Bitmap iconBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // The single-argument BitmapDrawable constructor does not take the display density
            // into account.
            Drawable iconDrawable = new BitmapDrawable(iconBitmap);
            return iconDrawable;


        } catch (Throwable e) {
            AppLogger.error("KioskUtil","getAppIcon: ", e);
            return null;
        }
    }

    public static boolean isKioskPasswordPromptShown(Context context) {
        return getPrefBoolean(context, "kioskShowPasswordPrompt", false);
    }

    public static int getKioskDefaultAppLaunchTime(Context context) {
        // Defaults to 30 when unset.
        return PreferenceStore.create(context.getApplicationContext()).getInt("kioskDefaultAppLaunchTime", 30);
    }

    public static Boolean isPermissionPageEnabled(Context context) {
        return getPrefBoolean(context, "enablePermissionPage", false);
    }

    public static String getBrowserPackageName(Context context){
        return getPrefString(context, "browserPackageName", "");
    }

    public static Boolean hasKioskPolicyChange(Context context) {
        return getPrefBoolean(context, "hasKioskPolicyChange", false);
    }

    public static int getBrowserType(Context context){
        // Defaults to 2 when unset.
        return getPrefInt(context, "browserType", 2);
    }

    public static boolean isRecentButtonEnabled(Context context) {
        return getPrefBoolean(context, "enableRecentButton", false);
    }

    public static int getFloatingSettingsGravity(Context context) {
        // Defaults to Gravity.RIGHT when unset.
        return getPrefInt(context, "kioskFloatingSettingsGravity", Gravity.RIGHT);
    }

    public static Boolean isKioskSyncDeviceEnabled(Context context) {
        return getPrefBoolean(context, "enableKioskSyncDevice", false);
    }

    /**
     * Parses the stored fontColor with Color.parseColor after trimming and upper-casing; an
     * invalid string keeps the white colour resource. Example: " #ff0000 " becomes "#FF0000" and
     * parses as red.
     */
    public static int getFontColor(Context context)
    {
        int defaultIconColor = context.getResources().getColor(R.color.white);
        try {
            String iconColor = getPrefString(context, "fontColor", "#FFFFFF");
            defaultIconColor = Color.parseColor(iconColor.toUpperCase().trim());
        } catch (Exception e) {
            Log.e("KioskUtil", "getFontColor: ", e );
        }
        return defaultIconColor;
    }

    public static Boolean isKnoxLauncherEnforced(Context context) {
        return getPrefBoolean(context, "enforceKnoxLauncher", false);
    }

    public static String getFontSize(Context context) {
        return getPrefString(context, "fontSize", "medium");
    }

    public static boolean isLauncherActive(Context context) {
        boolean isActive = getPrefBoolean(context, "isLauncherActive", false);
        return isActive;
    }

    /**
     * Same search as getMobileDataPackage, over the phone packages and tether activities, but the
     * result map uses the keys packageName and className, so callers must read those keys rather
     * than package and class.
     */
    public static HashMap<String, String> getHotspotPackage(Context context) {
        try {
            for (String packName : PackageLists.phonePackages) {
                for (int i = 0; i < PackageLists.tetherActivities.size(); i++) {

                    if (isActivityAvailable(context, packName, PackageLists.tetherActivities.get(i))) {
                        HashMap<String, String> map = new HashMap<String,String>();
                        map.put("packageName", packName);
                        map.put("className",PackageLists.tetherActivities.get(i));
                        return map;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("KioskUtil", "getHotspotPackage: " , e );
        }
        return null;
    }

    public static boolean isLockTaskModeEnabled(Context context) {
        return getPrefBoolean(context, "enableLockTaskMode", false);
    }

    public static Boolean isInstantMessageAllowed(Context context) {
        return PreferenceStore.create(context.getApplicationContext()).getBoolean("allowInstantMessage", false);
    }

    /**
     * Returns percent of whole, truncated toward zero, but raises any positive result below 1 to 1
     * so a small non-zero share is kept. Example: 1 percent of 50 is 0.5, returned as 1; 40
     * percent of 250 is 100; 0 percent gives 0. The product percent × whole is computed in int
     * before the float division.
     */
    public static int calculatePercent(int whole, int percent) {
        float value = percent * whole / 100.0F;

        if(value > 0 && value < 1) {
            return 1;
        }
        else {
            return (int) value;
        }
    }

    // Keys kept in device-protected storage are read from there; the rest from
    // credential-protected storage, which is only available once the user is unlocked
    private static SharedPreferences getPreferences(Context context, String key) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences deviceProtectedPreferences = null;
        // Device-protected storage exists from API 24; before that only credential storage can be
        // used.
        if (Build.VERSION.SDK_INT >= 24) {
            deviceProtectedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext.createDeviceProtectedStorageContext());
        }
        SharedPreferences credentialPreferences = null;
        // While the user is locked, credential storage cannot be opened, so it stays null.
        if (!DeviceUtil.isUserLocked(applicationContext)) {
            credentialPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        }
        // Keys listed in PrefKeys use device-protected storage when it exists; any other key, and
        // every key before API 24, uses credential storage, which may be null.
        if (PrefKeys.isKnownKey(key) && deviceProtectedPreferences != null) {
            return deviceProtectedPreferences;
        }
        // A null result makes the typed getters return the caller's default, so while the user is
        // locked every unlisted key reads as its default.
        return credentialPreferences;
    }

    /**
     * The four typed getters share this pattern: look up the store for the key, and return
     * defValue when no store is available.
     */
    private static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        SharedPreferences preferences = getPreferences(context, key);
        return preferences != null ? preferences.getBoolean(key, defValue) : defValue;
    }

    private static String getPrefString(Context context, String key, String defValue) {
        SharedPreferences preferences = getPreferences(context, key);
        return preferences != null ? preferences.getString(key, defValue) : defValue;
    }

    private static int getPrefInt(Context context, String key, int defValue) {
        SharedPreferences preferences = getPreferences(context, key);
        return preferences != null ? preferences.getInt(key, defValue) : defValue;
    }

    private static long getPrefLong(Context context, String key, long defValue) {
        SharedPreferences preferences = getPreferences(context, key);
        return preferences != null ? preferences.getLong(key, defValue) : defValue;
    }


}
