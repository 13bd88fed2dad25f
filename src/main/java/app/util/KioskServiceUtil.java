/*
 * Keeps the device in kiosk mode. One shared instance is built by getInstance, set up by
 * initialize and torn down by terminate. handleKioskMode checks the foreground app against a
 * whitelist. A disallowed package or activity gets the blocking overlay (Q and above or TV) and a
 * relaunch of LauncherActivity, while some whitelisted settings screens are allowed only until
 * scheduleClose re-shows the block screen. A registered receiver tracks screen state, reschedules
 * the signage or screensaver timers, rebuilds the whitelist and cancels the close timer. The
 * whitelist, extra list, screen and lockdown flags and the overlay are static, so every instance
 * shares them.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.velvivel.mdm.ui.LauncherActivity;

import app.action.ScreensaverScheduler;
import app.action.SignageScheduler;
import app.agent.task.AppInfo;
import app.agent.task.AppManager;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KioskServiceUtil {
    /**
     * Set once by getInstance and holding the application context, so it lives as long as the
     * process.
     */
    public static KioskServiceUtil instance;
    public Context context;
    /**
     * Seeded by isDisplayOn in initialize and then updated by the screen receiver; as a boxed
     * static it stays null until initialize runs.
     */
    public static Boolean isScreenOn;
    /**
     * Replaced by keepScreenOn whenever prevent-sleep or a disabled power button applies; released
     * there when neither applies, and in terminate.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Kept with closeRunnable after scheduleClose so the reset broadcast and terminate can cancel
     * the pending close.
     */
    public Handler handler;
    public Runnable closeRunnable;
    /**
     * Package and activity names allowed in front; replaced as a whole by initWhitelist and null
     * until its first run, which addToWhitelist and removeFromWhitelist check for.
     */
    public static List<String> whitelist;
    /**
     * initWhitelist merges these entries back after each rebuild, but only when its wifi or
     * battery-optimisation condition holds.
     */
    public static List<String> extraWhitelist = new ArrayList<>(); // added to store dynamically added items to whitelist
    /**
     * While true, scheduleClose ignores new requests, so the first interval stands until the timer
     * fires, a reset broadcast arrives, a block happens or terminate runs.
     */
    public static Boolean closeTimerActive = false;
    @SuppressLint("StaticFieldLeak")
    public static BlockingOverlay blockingOverlay;
    /**
     * Told when the kiosk service has stopped (Q+ and TV, where the blocking overlay is used). Null
     * when nobody listens; the service clears it on destroy.
     */
    public static StopCallback stopCallback;
    /**
     * Refreshed in initialize and on the stop broadcast; when true it suppresses the
     * blocked-package broadcast and forces the status bar block in showBlockScreen.
     */
    public static Boolean isLockDownEnabled;
    /**
     * Set only when digital signage is installed; on user present the receiver reschedules it in
     * preference to the screensaver scheduler.
     */
    public SignageScheduler kioskController;
    public boolean signageActive;
    public boolean screensaverActive;
    /**
     * Rescheduled on every touch seen by the 1x1 overlay, so user activity pushes the screensaver
     * back.
     */
    public ScreensaverScheduler lockScreenController;
    public WindowManager windowManager;
    public View overlayView;
    /**
     * Stops initialize from adding the touch overlay a second time; terminate clears it.
     */
    public boolean overlayAdded = false;
    /**
     * handleKioskMode sets this when a block hits the same package as lastBlockedApp.
     */
    public boolean foregroundChanged = false;
    public String lastBlockedApp = null;
    /**
     * Last non-null class and package seen by getLastResumedApp. They are returned again when the
     * event window holds no foreground event. They start empty, not null.
     */
    public String lastActivityClass = "";
    public String lastActivityPackage = "";

    /**
     * Handles the five actions added in registerScreenReceiver. It runs on the main thread and
     * writes the same fields that handleKioskMode reads.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("KioskServiceUtil", "onReceive", intent.getAction());
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                isScreenOn = Boolean.TRUE;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                isScreenOn = Boolean.FALSE;
                // Renewing the wake lock on screen off means that, under prevent-sleep or a
                // disabled power button, a fresh ACQUIRE_CAUSES_WAKEUP lock turns the screen back
                // on.
                keepScreenOn();
            }else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
                // On unlock, signage wins; the screensaver is rescheduled only when no signage
                // scheduler exists.
                if(kioskController!=null) {
                    kioskController.schedule();
                }else if (lockScreenController!=null) {
                    lockScreenController.schedule();
                }
            }else if ("com.velvivel.launcher.stop".equals(intent.getAction())){
                // The stop action repeats most of initialize: the wake lock, a launcher relaunch
                // while the screen is on, the lockdown flag, the whitelist and the scheduler
                // choice.
                keepScreenOn();
                if(isScreenOn){
                    LauncherActivity.scheduleLaunch();
                }
                Log.d("KioskServiceUtil", "onReceive: whitelist re-initiated");
                isLockDownEnabled = KioskUtil.isKioskLockDownEnabled(context);
                initWhitelist(isLockDownEnabled);
                signageActive = DeviceUtil.isDigitalSignageInstalled();
                if (signageActive) {
                    // Reuses a scheduler left by initialize and fetches one only when none is set.
                    if(kioskController==null) {
                        kioskController = SignageScheduler.getInstance();
                    }
                    kioskController.schedule();
                } else {
                    screensaverActive = DeviceUtil.isKioskScreensaverAvailable();
                    if (screensaverActive) {
                        if(lockScreenController==null) {
                            lockScreenController = ScreensaverScheduler.getInstance();
                        }
                        lockScreenController.schedule();
                    }
                }
                // Asks for a launcher refresh when mandatory apps are required or their dialog
                // interval is positive.
                if (KioskUtil.isInstallMandatoryApps(context) || KioskUtil.getMandatoryAppsDialogInterval(context) > 0) {
                    context.sendBroadcast(new Intent("com.velvivel.mdm.REFRESH_LAUNCHER"));
                }
            }else if("com.velvivel.RESET_TEMP_APP_CLOSE_TIMER".equals(intent.getAction())){
                if(handler!=null){
                    if(closeRunnable!=null){
                        // Cancels any pending temporary close and clears the flag, so the next
                        // scheduleClose starts a fresh timer.
                        handler.removeCallbacks(closeRunnable);
                    }
                }
                closeTimerActive = false;
            }
        }
    };

    public KioskServiceUtil() {
    }

    public KioskServiceUtil(Context mcontext) {
        context = mcontext;
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore the context
     * argument.
     */
    public static synchronized KioskServiceUtil getInstance(Context context) {
        if(instance==null){
            instance = new KioskServiceUtil(context.getApplicationContext());
        }
        return instance ;
    }

    /**
     * Must run before handleKioskMode, since it builds the whitelist and the screen state. Any
     * exception is logged and swallowed, and the steps after the failing one are left undone.
     */
    public void initialize(){
        try {
            // The overlay is used only on Q and above or TV; elsewhere showBlockScreen relies on
            // relaunching the launcher alone.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q || DeviceUtil.isTelevision(context)) {
                if (blockingOverlay == null) {
                    blockingOverlay = new BlockingOverlay(context.getApplicationContext());
                }
            }
            isScreenOn = isDisplayOn();
            screensaverActive = DeviceUtil.isKioskScreensaverAvailable();
            signageActive = DeviceUtil.isDigitalSignageInstalled();
            if (signageActive) {
                kioskController = SignageScheduler.getInstance();
            }
            registerScreenReceiver();
            isLockDownEnabled = KioskUtil.isKioskLockDownEnabled(context);
            initWhitelist(isLockDownEnabled);

            AppLogger.info("KioskServiceUtil", "initialize: isScreenOn: isScreensaverPolicyActive: isSignagePolicyActive: isLockDownEnabled: whitelist.size:",
                    isScreenOn,screensaverActive, signageActive, isLockDownEnabled, KioskServiceUtil.whitelist.size());
            keepScreenOn();
            // Adds an invisible 1x1 window that watches touches outside itself, so the screensaver
            // timer resets on any touch while other apps are in front. It needs the draw-overlays
            // permission.
            if(!overlayAdded && screensaverActive && DeviceUtil.canDrawOverlays(context)){
                lockScreenController = ScreensaverScheduler.getInstance();
                try {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            1,
                            1,
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);
                    // Replaces the type passed to the constructor: pre-O uses TYPE_SYSTEM_ALERT,
                    // and O and later require TYPE_APPLICATION_OVERLAY for app overlays.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    overlayView = new View(context);
                    overlayView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            lockScreenController.schedule();
                            // Returning false leaves the event unconsumed.
                            return false;
                        }
                    });
                    windowManager.addView(overlayView, params);
                    overlayAdded = true;
                }catch (Exception e){
                    AppLogger.error("KioskServiceUtil","initialize",e);
                }
            }
        }catch(Exception e){
            AppLogger.warn("KioskServiceUtil","initialize",e);
        }
    }
    /**
     * Falls back to true when the power service is missing or throws, so an unknown state counts
     * as on.
     */
    public boolean isDisplayOn(){
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // From API 20 isInteractive takes the place of the deprecated isScreenOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    return pm.isInteractive();
                } else {
                    return pm.isScreenOn();
                }
            }
        } catch (Exception e) {
            Log.d("KioskServiceUtil", "getIsDisplayOn Exception");
        }
        return true;
    }

    public boolean isScreenOn(){
        return isScreenOn;
    }

    /**
     * On Lollipop and later this returns the usage-event result directly. Older versions read the
     * top task. On failure the package is empty and the class null.
     */
    public AppInfo getActiveApp() {
        String currentApp = "";
        String activityName = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return getLastResumedApp(context);

            } else {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                    if (taskInfo.size() > 0) {
                        currentApp = taskInfo.get(0).topActivity.getPackageName();
                        activityName = taskInfo.get(0).topActivity.getClassName();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("KioskServiceUtil", "getActiveApp exception");
        }
        Log.e("KioskServiceUtil", "current active app " + currentApp);
        Log.e("KioskServiceUtil", "current active class " + activityName);
        return new AppInfo(currentApp,activityName);
    }
    /**
     * Scans usage events from ten seconds before now to ten seconds after and keeps the last
     * MOVE_TO_FOREGROUND met while iterating. Events are returned only when the app has usage
     * access.
     */
    public final AppInfo getLastResumedApp(Context context) {
        String topAppPackageName = null;
        String topActivityName = null;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return new AppInfo(null,null);
        }
        long currentTime = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(currentTime - 1000 * 10, currentTime + 1000 * 10);
        // One Event object is refilled by each getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();

        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topActivityName = event.getClassName();
            topAppPackageName = event.getPackageName();
            }
        }

        // With no foreground event in the window, the cached values from an earlier call are
        // returned. For example, an app opened a minute ago and still in front is reported by its
        // package rather than as empty.
        if(topActivityName !=null){
            lastActivityClass = topActivityName;
        }
        if(topAppPackageName !=null){
            lastActivityPackage = topAppPackageName;
        }
        AppInfo info =  new AppInfo(lastActivityPackage,lastActivityClass);
        Log.d("KioskServiceUtil","LastResumedApp: "+info);
        return info;
    }
    /**
     * Takes the package with the latest lastTimeUsed among daily stats from the past hour. If that
     * package is the framework or system UI, it takes the next latest instead. Example: app A used
     * at t=100 and system UI at t=120 gives A.
     */
    public static String getForegroundApp(Context mcontext) {
        String currentApp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usm = (UsageStatsManager) mcontext.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last-used time, so lastKey is the most recent; of two stats with the
                // same time, the one listed later replaces the earlier.
                TreeMap<Long, UsageStats> usageStatsMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    usageStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!usageStatsMap.isEmpty()) {
                    UsageStats usageStats = usageStatsMap.get(usageStatsMap.lastKey());
                    if (usageStats != null) {
                        currentApp = usageStats.getPackageName();
                        if (currentApp.equalsIgnoreCase("android") || currentApp.equalsIgnoreCase("com.android.systemui")) {
                            usageStatsMap.remove(usageStatsMap.lastKey());
                            usageStats = usageStatsMap.isEmpty() ? null : usageStatsMap.get(usageStatsMap.lastKey());
                            if(usageStats != null){
                                currentApp = usageStats.getPackageName();
                            }
                        }
                    }
                }
            }
        } else {
            ActivityManager am = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
            // Before 5.1 the first running process name is taken as the foreground app.
            currentApp = am.getRunningAppProcesses().get(0).processName;
        }
        Log.e("KioskServiceUtil", "Current App in foreground is: " + currentApp);
        return currentApp;
    }

    //screen receiver
    public final void registerScreenReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.velvivel.launcher.stop");
        filter.addAction("com.velvivel.RESET_TEMP_APP_CLOSE_TIMER");
        // API 33 requires an export flag on runtime receivers. NOT_EXPORTED keeps the custom
        // actions to this app's own broadcasts, while system broadcasts such as screen on still
        // arrive.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(screenReceiver, filter);
    }
    //method to handle kiosk mode
    public void handleKioskMode(){
        // An allowed package passes. Otherwise its activity must itself be whitelisted, and some
        // whitelisted activities are given a timed close.
        boolean toBlock = false;
        // When the update-safe check holds, every kiosk check also reschedules the screensaver.
        if(DeviceUtil.isSafeForUpdate(context)){
            ScreensaverScheduler.getInstance().schedule();
        }
        AppInfo info = getActiveApp();
        String appPackage = info.packageName;
        String activity = info.className;

        // The Bluetooth exemption tests whether appPackage is "com.android.settings".
        if(appPackage!=null && !appPackage.equals("") && !whitelist.contains(appPackage) && !(KioskUtil.isOnBluetoothActivity(context) && "com.android.settings".equals(appPackage))) {
            // Activity entries let a single screen of an otherwise blocked package through; the
            // branches below choose how long it may stay.
            if (activity != null && !activity.equals("")) {
                if (whitelist.contains(activity)) {
                    // Order matters: an activity in several lists gets the first matching timeout,
                    // so a temp-allowed activity gets 5 s even if it is also a wifi screen.
                    if (AppManager.isAllowedActivity(activity)) {    //temp whitelisted activity
                        scheduleClose(5);
                    }else if (PackageLists.wifiActivities.contains(activity)) {
                        // The wifi timeout comes from the preference store and defaults to 10 s.
                        scheduleClose(PreferenceStore.create(context.getApplicationContext()).getInt("wifiPageTimeout", 10));//wifi activities
                    }else if (AppManager.lockScreenActivities.contains(activity)) {     //lock screen activties.
                        // On N and later the interval is read from device-protected storage, which
                        // can be read before first unlock. Credential storage is used only when
                        // the user is unlocked. With neither, the interval stays 0 and the close
                        // runs with no delay.
                        Context deviceLockedContext = context.getApplicationContext();
                        SharedPreferences deviceProtectedPreferences = null;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            deviceLockedContext = context.getApplicationContext().createDeviceProtectedStorageContext();
                            deviceProtectedPreferences = PreferenceManager.getDefaultSharedPreferences(deviceLockedContext);
                        }
                        SharedPreferences credentialPreferences = null;
                        if(!DeviceUtil.isUserLocked(context.getApplicationContext())) {
                            credentialPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        }

                        int interval = 0;
                        if (PrefKeys.isKnownKey("pwdPageCloseInterval") && deviceProtectedPreferences!=null) {
                            interval = deviceProtectedPreferences.getInt("pwdPageCloseInterval", 0);//username/password interval in power button kiosk mode
                        }else if(credentialPreferences!=null){
                            interval=  credentialPreferences.getInt("pwdPageCloseInterval", 0);//username/password interval in power button kiosk mode
                        }
                        scheduleClose(interval);
                    }else if (PackageLists.highPowerActivities.contains(activity)) {     //activities considered as high power.
                        int timeout = 15;
                        scheduleClose(timeout);
                    }else if (PackageLists.tetherActivities.contains(activity)) {
                        int timeout = 20;
                        scheduleClose(timeout);
                    }
                }else{
                    toBlock = true;//if activity not in whitelist - block.
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity==null && "com.android.settings".equals(appPackage)) {
                //settings without a known activity - allow
            }else{ //activity null - block
                toBlock = true;
            }
        }else{
            //top app whitelisted or unknown - allow
            toBlock = false;
        }
        // On a block the overlay and launcher come first, then the close-timer flag is cleared and
        // setClearFlagForBlockedApps is stored as true.
        if(toBlock){
            // Compares by reference and then by equals, so two nulls count as a repeat too.
            if(info.packageName == lastBlockedApp || (info.packageName!=null && info.packageName.equals(lastBlockedApp))){
                foregroundChanged = true;
            }
            showBlockScreen(info.packageName); //display the lock screen immediately
            AppLogger.debug("KioskServiceUtil", "handleKioskMode: blocked ", info.packageName, info.className);
            closeTimerActive =false;

            PreferenceStore store = PreferenceStore.create(context);
            store.putBoolean("setClearFlagForBlockedApps", true);
            // Settings panel activities are blocked without a broadcast. Other packages are
            // announced with PACKAGE_BLOCKED and the package name, but only outside lockdown.
            if(!PackageLists.settingsPanelActivities.contains(info.className)){
                String pkg = info.packageName;
                try {
                    if(!isLockDownEnabled) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("pkg_name", pkg);
                        broadcastIntent.setAction("com.velvivel.mdm.PACKAGE_BLOCKED");
                        context.sendBroadcast(broadcastIntent);
                    }
                } catch (Exception e) {
                  Log.e("KioskServiceUtil","sendBlockingBroadcast: ",e);
                }
            }else{
                Log.d("KioskServiceUtil", "handleKioskMode: blocked app package");
            }
        }
    }

    /**
     * Any held lock is released before a new one is made, so repeated calls (one on each screen
     * off) keep only one lock in this field. The bright lock with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on and is held with no timeout until the next call or terminate.
     */
    public final void keepScreenOn(){
        try {
            Log.e("KioskServiceUtil","keepScreenOn");
            if (KioskUtil.isPreventFromSleep(context) || KioskUtil.isPowerButtonDisabled(context)) {
                PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powermanager != null) {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = powermanager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Kiosk:MyWakelockTag");
                    wakeLock.acquire();
                    // With the power button disabled, the device password is cleared each time the
                    // lock is renewed.
                    if (KioskUtil.isPowerButtonDisabled(context)) {
                        DeviceUtil.clearPassword(context);
                    }
                }
            }else{
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }catch (Exception e){
            Log.d("KioskServiceUtil","KeepScreenOn Exception ",e);
        }
    }
    /**
     * Replaces the shared list with a fresh one from AppManager, which drops names added at
     * runtime. extraWhitelist is merged back only when the wifi condition holds, or when battery
     * optimisation is admin-disabled, not skipped and not yet ignored for this app.
     */
    public void initWhitelist(boolean withInitialApps){
        Log.d("KioskServiceUtil","initialize: whitelist re-initiated");
        AppManager appManager = new AppManager(context);
        whitelist = appManager.getWhiteList(context,withInitialApps);

        if(DeviceUtil.isWifiConditionMet(context) || (
                DeviceUtil.isBatteryOptAdminDisabled(context) &&
                        !DeviceUtil.isBatteryOptimizationSkipped(context) &&
                        !DeviceUtil.isIgnoringBatteryOptimizations(context))
        ){
            whitelist.addAll(extraWhitelist);
            Log.d("KioskServiceUtil","initialize: added extra items to whitelist");
        }else{
            Log.d("KioskServiceUtil","initialize: not added settingsPanels to whitelist");
        }
    }
    /**
     * Stores the names in extraWhitelist so they can return after a rebuild, and adds them to the
     * live list when one exists. Duplicates are not filtered, so adding a name twice stores two
     * copies.
     */
    public static void addToWhitelist(List<String> toAdd) {
        extraWhitelist.addAll(toAdd);
        if(whitelist!=null){
            whitelist.addAll(toAdd);
        }
        Log.d("KioskServiceUtil","addToWhiteList: whitelist.size="+(whitelist==null ? null : whitelist.size()));
    }
    /**
     * Only names found in extraWhitelist leave the live list, so entries from AppManager stay.
     * With a live list, one occurrence is removed per call. With no list, removeAll drops every
     * occurrence.
     */
    public static void removeFromWhitelist(List<String> toRemove) {
        if(whitelist==null) {
            extraWhitelist.removeAll(toRemove);
            Log.d("KioskServiceUtil","removeFromWhiteList: whitelist=null");
        }
        else{
            for (String pkg : toRemove) {
                if(extraWhitelist.contains(pkg)) {
                    extraWhitelist.remove(pkg);
                    whitelist.remove(pkg);
                }
            }
        }
    }

    /**
     * Where used, it shows the overlay naming pkg and may block the status bar; in all cases it
     * brings LauncherActivity forward and stores the block time. A null pkg, as sent by the close
     * timer, skips the overlay but still relaunches the launcher.
     */
    public final void showBlockScreen(String pkg){// display the block screen
        if ((blockingOverlay != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || DeviceUtil.isTelevision(context)) {
            blockingOverlay.blockedPackage = pkg;
            if(pkg!=null) {
                blockingOverlay.show();
            }
            // The status bar is blocked when policy disables it or lockdown is on.
            if (!KioskUtil.isStatusBarEnabled(context) || isLockDownEnabled) {
                context.sendBroadcast(new Intent("com.velvivel.mdm.events.BLOCK_STATUS_BAR"));
            }
        }
        try{
            Intent intentToLaunch = new Intent(context, LauncherActivity.class);
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                // A PendingIntent send is tried first, and a direct startActivity is used only if
                // it throws.
                PendingIntent.getActivity(context, 0, intentToLaunch, 0).send();
            } catch (Exception e){
                context.startActivity(intentToLaunch);
            }
            PreferenceStore store = PreferenceStore.create(context);
            store.putLong("lastBlockedTime", System.currentTimeMillis());
        }catch(Exception e) {
            Log.e("KioskServiceUtil","showBlockScreen: ",e);
        }
    }

    /**
     * Posts a one-shot check on the main looper after interval seconds; 15 gives 15000 ms. When it
     * fires, the flag clears, and if a time-limited settings screen is still on top,
     * showBlockScreen(null) relaunches the launcher over it.
     */
    public final void scheduleClose(final int interval){
        if(!closeTimerActive){
            closeTimerActive = true;
            handler = new Handler(Looper.getMainLooper());
            closeRunnable = new Runnable() {
                @Override
                public void run() {
                    closeTimerActive = false;
                    String topActivity = getActiveApp().className;
                    if ( topActivity!=null && (AppManager.isAllowedActivity(topActivity) || AppManager.lockScreenActivities.contains(topActivity)) || AppManager.isInWifiList(topActivity) ||
                            PackageLists.tetherActivities.contains(topActivity)) {
                        AppLogger.debug("KioskServiceUtil","closeSettings.run: restoring tempWhitelisted class: Waited for(ms): ",topActivity, interval);
                        showBlockScreen(null);
                    }
                }
            };
            // The long multiplier keeps large second counts from overflowing int.
            handler.postDelayed(closeRunnable, interval*1000L);
        }
    }

    /**
     * Undoes initialize: it releases the wake lock, unregisters the receiver, cancels the close
     * timer and removes the touch overlay. An exception at any step skips the rest of the first
     * block. The overlay is still hidden, and its static reference is cleared in finally, so the
     * next initialize builds a new one.
     */
    public void terminate(){
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
            }
            if (handler != null && closeRunnable != null) {
                handler.removeCallbacks(closeRunnable);
            }
            closeTimerActive = false;
            if(overlayView!= null){
                try {
                    overlayAdded = false;
                    windowManager.removeViewImmediate(overlayView);
                }catch (Exception e){
                    AppLogger.warn("KioskServiceUtil","terminate",e);
                }
            }
        }catch (Exception e){
            AppLogger.warn("KioskServiceUtil","terminate",e);
        }
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceUtil.isTelevision(context)) && blockingOverlay != null) {
                blockingOverlay.hide();
            }
        } finally {
            blockingOverlay = null;
        }
    }

    public interface StopCallback {
        void onStopped();
    }
}
