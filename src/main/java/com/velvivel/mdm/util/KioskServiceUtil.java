/*
 * Enforces kiosk mode by checking which app is in the foreground against a whitelist of package
 * and class names, and by bringing LauncherActivity back when an app is not allowed. One shared
 * instance comes from getInstance. initialize then builds the whitelist, registers a receiver for
 * screen and custom broadcasts, takes a wake lock when policy asks for one, and may add a blocking
 * overlay and a touch-watching overlay; terminate undoes these steps. On each call to
 * handleKioskMode, getActiveApp finds the current app, isWhiteList decides whether to block it and
 * may start a delayed return from settings pages, and restoreApp relaunches the launcher. The
 * static whitelist and extraWhitelistItems are shared by all instances, and the runtime-added
 * items are merged back in each time the list is rebuilt.
 */
package com.velvivel.mdm.util;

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
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.velvivel.mdm.ScreensaverScheduler;
import com.velvivel.mdm.SignageScheduler;
import com.velvivel.mdm.devicemanager.AppManager;
import com.velvivel.mdm.devicemanager.KioskActiveAppInfo;
import com.velvivel.mdm.ui.LauncherActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class KioskServiceUtil {
    private static final String TAG="KioskServiceUtil";
    /**
     * Null until initialize runs. It is replaced whole by initialize and by the launcher-stop
     * broadcast, and changed in place by addToWhiteList and removeFromWhiteList, so the list from
     * AppManager must accept add and remove.
     */
    private static List<String> whitelist;
    /**
     * Set by initialize and updated by the screen on and off broadcasts; isScreenOn() unboxes it.
     */
    private static Boolean isScreenOn;
    private static Boolean isLockDownEnabled;
    /**
     * Guard that keeps at most one delayed restore pending; cleared by the runnable itself,
     * terminate, handleKioskMode and the reset-timer broadcast.
     */
    private static Boolean isSettingsOpened = false;
    /**
     * Seconds, turned into milliseconds by closeSettings.
     */
    private static final int DEFAULT_SETTINGS_CLOSE_INTERVAL = 5;
    @Nullable
    private static Boolean isPasswordPageShowing = false;
    @Nullable
    public static BlockingOverlay blockingOverlay = null;

    //All variables related to Screensaver Policy
    private boolean isScreensaverPolicyActive;
    /**
     * Keeps the touch view from being added to the WindowManager twice across repeated initialize
     * calls.
     */
    private boolean isAdded = false;
    private View touchListenerView;
    private WindowManager wm;
    private ScreensaverScheduler screensaverScheduler;

    //All variables related to Signage Policy
    private boolean isSignagePolicyActive;
    private SignageScheduler signageScheduler;

    @Nullable
    private Handler restoreHandler;
    @Nullable
    private Runnable restoreRunnable;

    /**
     * Set when the blocked app equals remoteLaunchedApp.
     */
    public boolean isRemoteAppBlocked = false;
    public String remoteLaunchedApp = null;
    @NonNull
    private String lastResumedAppClass = "";
    @NonNull
    private String lastResumedAppPackage = "";

    private Context context;
    private PowerManager.WakeLock wakeLock;

    /**
     * The single shared instance; isAlive reports whether it exists.
     */
    private static KioskServiceUtil kioskServiceUtil;

    @NonNull
    private static List<String> extraWhitelistItems = new ArrayList<>();


    /**
     * An instance made this way has a null context, so only the instance from getInstance can run
     * the methods that use context.
     */
    public KioskServiceUtil() {
    }

    private KioskServiceUtil(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so the singleton does not hold on to an Activity passed in by
     * a caller.
     */
    public static synchronized KioskServiceUtil getInstance(Context context) {
        if (kioskServiceUtil == null) {
            kioskServiceUtil = new KioskServiceUtil(context.getApplicationContext());
        }
        return kioskServiceUtil;
    }

    /**
     * True once getInstance has run; terminate does not clear the instance.
     */
    public static boolean isAlive(){
        return kioskServiceUtil != null;
    }

    /**
     * Sets up all kiosk state. Any exception is printed and the remaining steps are skipped, so a
     * failure part way can leave the whitelist or the receiver unset.
     */
    public void initialize() {
        try {
            // The overlay is created once and reused by later calls until terminate sets it back
            // to null.
            if (Build.VERSION.SDK_INT >= 29 && blockingOverlay == null)
                blockingOverlay = new BlockingOverlay(context.getApplicationContext());
            isScreenOn = getIsDisplayOn();
            isScreensaverPolicyActive = Util.isScreensaverPolicyPresent();
            isSignagePolicyActive = Util.isSignagePolicyPresent();
            if(isSignagePolicyActive) {
                signageScheduler = SignageScheduler.getInstance();
            }
            registerReceiver();
            isLockDownEnabled = KioskUtil.isRemoteKioskLockEnabled(context);
            Log.d(TAG, "initialize: whitelist re-initiated");
            AppManager mAppManger = new AppManager(context);
            // Whitelist entries include package names and activity class names; isWhiteList checks
            // both.
            List<String> list = mAppManger.getWhiteList(context, isLockDownEnabled);
            if(Util.shouldWhitelistSettingsPanel(context)){
                list.addAll(extraWhitelistItems);
                Log.d(TAG, "initialize: added extra items to whitelist");
            } else {
                Log.d(TAG, "initialize: not added settingsPanels to whitelist");
            }
            whitelist = list;
            keepScreenOn();
            // The touch overlay needs the screensaver policy and overlay permission, and is
            // skipped if already added.
            if(!isAdded && isScreensaverPolicyActive && Util.isOverlayPermissionGranted(context)){
                screensaverScheduler = ScreensaverScheduler.getInstance();
                try {
                    WindowManager.LayoutParams topLeftParams;
                    final int LAYOUT_FLAG;
                    // Overlays from a normal app must use TYPE_APPLICATION_OVERLAY from Android O
                    // on; TYPE_SYSTEM_ALERT is the older type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    }
                    // Zero-sized overlay that only listens for touches
                    topLeftParams = new WindowManager.LayoutParams(
                            0,
                            0,
                            0, 0,
                            LAYOUT_FLAG,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);
                    wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    touchListenerView = new View(context);
                    // The window is 0x0 and uses FLAG_WATCH_OUTSIDE_TOUCH, so touches anywhere on
                    // screen reach it as outside events and reset the screensaver timer. Returning
                    // false leaves the touch unconsumed.
                    touchListenerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            screensaverScheduler.scheduleScreensaver();
                            return false;
                        }
                    });
                    wm.addView(touchListenerView, topLeftParams);
                    // Set only after addView succeeds, so a failed add is tried again on the next
                    // initialize.
                    isAdded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Releases what initialize acquired: wake lock, receiver, pending restore, touch overlay and
     * blocking overlay.
     */
    public void terminate(){
        try {
            isPasswordPageShowing = false;
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
            if (receiver != null)
                context.unregisterReceiver(receiver);
            if (restoreHandler != null && restoreRunnable != null)
                restoreHandler.removeCallbacks(restoreRunnable);
            isSettingsOpened = false;
            if(touchListenerView != null){
                try {
                    isAdded = false;
                    wm.removeViewImmediate(touchListenerView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept apart from the block above so the blocking overlay is hidden and nulled even if the
        // earlier cleanup threw; the finally nulls it even if hide throws.
        try {
            if (Build.VERSION.SDK_INT >= 29 && blockingOverlay!= null) {
                blockingOverlay.hide();
            }
        } finally {
            blockingOverlay = null;
        }
    }

    /**
     * Falls back to true when the PowerManager is missing or throws.
     */
    public boolean getIsDisplayOn() {
        boolean result = true;
        try{
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(powerManager != null) {
                // isInteractive exists from API 20; older devices only have isScreenOn.
                if (Build.VERSION.SDK_INT >= 20) {
                    result = powerManager.isInteractive();
                } else {
                    // Deprecated
                    result = powerManager.isScreenOn();
                }
            }
        } catch (Exception e){
            Log.d(TAG, "getIsDisplayOn Exception");
        }
        return result;
    }

    /**
     * API 29 and up reads foreground events only. Older Lollipop-era devices combine usage stats
     * with the last usage event, and pre-21 devices read the top running task.
     */
    public KioskActiveAppInfo getActiveApp(){
        if (Build.VERSION.SDK_INT >= 29) {
            return getLastResumedAppInfo(context);
        } else {
            String packageName = "";
            String className = null;

            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                    long time = System.currentTimeMillis();
                    if (mUsageStatsManager != null) {
                        // Looks back 10 seconds for stats and 10 seconds either side of now for
                        // events. The TreeMap orders stats by last-used time; entries with the
                        // same time overwrite each other.
                        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*10, time);
                        UsageEvents event = mUsageStatsManager.queryEvents(time - 1000*10, time + 10000);
                        // Sort the stats by the last time used
                        if(stats != null) {
                            SortedMap<Long,UsageStats> mySortedMap = new TreeMap<Long,UsageStats>();
                            for (UsageStats usageStats : stats) {
                                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if(!mySortedMap.isEmpty()) {
                                packageName =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                                if(event != null){
                                    UsageEvents.Event myevent = new UsageEvents.Event();
                                    // After the loop myevent holds the last event in the window;
                                    // if there were no events it stays empty and neither check
                                    // below matches.
                                    while (event.hasNextEvent()){
                                        event.getNextEvent(myevent);
                                    }
                                    // Example: stats name A as most recent and the last event is
                                    // MOVE_TO_FOREGROUND for B, so the result is B with B's class.
                                    // If the last event belongs to A, A keeps its class from that
                                    // event. If it is some other event for B, the result is A with
                                    // a null class.
                                    if(!packageName.equals(myevent.getPackageName()))
                                        if(myevent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND){
                                            packageName =  myevent.getPackageName();
                                        }
                                    if(packageName.equals(myevent.getPackageName()))
                                        className = myevent.getClassName();
                                }
                            }
                        }
                    }
                } else {
                    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (mActivityManager != null) {
                        // Pre-21 path: the single top task gives both package and class.
                        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
                        if (tasks.size() > 0) {
                            packageName = tasks.get(0).topActivity.getPackageName();
                            className = tasks.get(0).topActivity.getClassName();
                        }
                    }
                }
            }catch (Exception e){
                Log.d(TAG, "getActiveApp exception");
            }

            Log.e(TAG, "current active app " + packageName);
            Log.e(TAG, "current active class " + className);
            return new KioskActiveAppInfo(packageName,className);
        }
    }

    /**
     * Static variant that returns only a package name, using the most recently used app from the
     * past hour of usage stats.
     */
    @Nullable
    public static String getTopPackage(Context context) {
        String topPackageName;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*60*60, time);
            // Sort the stats by the last time used
            if(stats != null && stats.size() > 0) {
                SortedMap<Long,UsageStats> mySortedMap = new TreeMap<Long,UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if(!mySortedMap.isEmpty()) {
                    UsageStats usageStats = mySortedMap.get(mySortedMap.lastKey());
                    if(usageStats != null) {
                        topPackageName = usageStats.getPackageName();
                        // Skip the framework and system UI packages
                        if(topPackageName.equalsIgnoreCase("android") || topPackageName.equalsIgnoreCase("com.android.systemui")){
                            // Fall back to the second most recently used app
                            mySortedMap.remove(mySortedMap.lastKey());
                            usageStats = mySortedMap.isEmpty() ? null : mySortedMap.get(mySortedMap.lastKey());
                            if(usageStats != null){
                                topPackageName = usageStats.getPackageName();
                            }
                        }
                    } else {
                        topPackageName = null;
                    }
                } else {
                    topPackageName = null;
                }
            } else {
                topPackageName = null;
            }
        }else {
            // Uses the processName of the first running process, which is a process name and not
            // read from a task.
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> RunningTask = mActivityManager.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo ar = RunningTask.get(0);
            topPackageName = ar.processName;
        }
        Log.e(TAG, "Current App in foreground is: " + topPackageName);
        return topPackageName;
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private KioskActiveAppInfo getLastResumedAppInfo(Context context) {
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if(usageStatsManager == null){
            return new KioskActiveAppInfo(null,null);
        }
        String className = null;
        String packageName = null;
        long time = System.currentTimeMillis();
        // Usage events from 10 seconds before to 10 seconds after now
        UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000 * 10, time + 10000);
        UsageEvents.Event usageEvent = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(usageEvent);
            if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                className = usageEvent.getClassName();
                packageName = usageEvent.getPackageName();
            }
        }
        // When no foreground event is found, the cached values from an earlier call are returned;
        // before any event has been seen they are empty strings.
        if (className != null) {
            lastResumedAppClass = className;
        }
        if (packageName != null){
            lastResumedAppPackage = packageName;
        }
        KioskActiveAppInfo lastResumedApp = new KioskActiveAppInfo(lastResumedAppPackage, lastResumedAppClass);
        Log.d(TAG, "LastResumedApp: " + lastResumedApp);
        return lastResumedApp;
    }

    /**
     * Returns true when the app must be blocked, despite the name. Examples: an empty package, a
     * listed package, or Bluetooth inside settings gives false; an unlisted package whose class is
     * listed gives false and may start a close timer; otherwise it gives true.
     */
    private boolean isWhiteList(KioskActiveAppInfo app){
        String pkgName = app.getPkgName();
        String className = app.getClassName();

        if(pkgName != null && !pkgName.equals("") && !whitelist.contains(pkgName) && !isInsideBluetooth(pkgName)){
            if(className != null && !className.equals("")) {
                // Class-level entries let single settings screens through. Temporary pages,
                // password pages and the Android 10 Wi-Fi page also start a timer that returns to
                // the launcher.
                if (whitelist.contains(className)) {
                    if (AppManager.isTempWhiteListedClass(className)) {
                        closeSettings(DEFAULT_SETTINGS_CLOSE_INTERVAL);
                    } else if (AppManager.isPasswordSettingsClass(className)){
                        isPasswordPageShowing = true;

                        closeSettings(KioskUtil.getPwdPageCloseInterval(context));
                    } else if (AppManager.isAndroid10WifiPage(className)){
                        closeSettings(KioskUtil.getWifiPageTimeout(context));
                    }
                    return false;
                }
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && className == null
                    && "com.android.settings".equals(pkgName)){
                return false;
            }
            else {
                // An unlisted package with an empty class name, or a null class outside the Q
                // settings case, is blocked.
                return true;
            }

        } else {
            return false;
        }
        // A non-empty class that is not listed is blocked too.
        return true;
    }


    /**
     * Duplicates are checked against extraWhitelistItems only. Items reach the live whitelist at
     * once whatever shouldWhitelistSettingsPanel says; only the rebuilds apply that check.
     */
    public static void addToWhiteList(List<String> items){
        for (String item : items) {
            if (!extraWhitelistItems.contains(item)) {
                extraWhitelistItems.add(item);
                if(whitelist != null) whitelist.add(item);
            }
        }
        Log.d(TAG, "addToWhiteList: whitelist.size="+(whitelist == null ? null : whitelist.size()));
    }

    /**
     * Removes from the live whitelist only items that had been added as extras; List.remove drops
     * just the first matching entry.
     */
    public static void removeFromWhiteList(List<String> items){
        if(whitelist == null) {
            extraWhitelistItems.removeAll(items);
            Log.d(TAG, "removeFromWhiteList: whitelist="+null);
        } else {
            int prevSize = whitelist.size();
            for (String item : items){
                if(extraWhitelistItems.contains(item)){
                    extraWhitelistItems.remove(item);
                    whitelist.remove(item);
                }
            }
            Log.d(TAG, (prevSize - (whitelist == null ? 0 : whitelist.size()))
                    + " items removed from WhiteList: size="
                    + (whitelist == null ? 0 : whitelist.size()));
        }
    }

    /**
     * Unboxes the static flag.
     */
    public static boolean isPasswordPageShowing() {
        return isPasswordPageShowing;
    }
    public boolean isScreenOn(){
        return isScreenOn;
    }

    /**
     * Blocks the current app when isWhiteList returns true: it relaunches the launcher, clears the
     * settings guard, and stores a flag in preferences.
     */
    public void handleKioskMode(){
        KioskActiveAppInfo activeApp = getActiveApp();
        if(isWhiteList(activeApp)){
            if(Util.equals(activeApp.getPkgName(),remoteLaunchedApp))
                isRemoteAppBlocked = true;
            restoreApp(activeApp.getPkgName());
            isSettingsOpened = false;
            PrefManager.getInstance(context).put("setClearFlagForBlockedApps",true);
            // Send the blocked broadcast only for blocked apps, not for settings panels
            if(!Constants.settingsPanelClasses.contains(activeApp.getClassName())) {
                sendBlockingBroadcast(activeApp.getPkgName());
            } else{
                Log.d(TAG, "handleKioskMode: blocked app package");
            }
        }
    }

    /**
     * Called with a package when blocking an app, which shows the overlay, and with null when a
     * timed settings page expires, which skips showing it.
     */
    private void restoreApp(@Nullable String lastBlockedPackage){
        if(blockingOverlay != null && Build.VERSION.SDK_INT >= 29) {
            blockingOverlay.setLastBlockedPackage(lastBlockedPackage);
            if(lastBlockedPackage != null) blockingOverlay.show();
            // Status bar expansion is blocked when policy disallows it or remote lockdown is on.
            if(!KioskUtil.isStatusBarExpansionEnabled(context) || isLockDownEnabled)
                context.sendBroadcast(new Intent("com.velvivel.mdm.events.BLOCK_STATUS_BAR"));
        }
        try {
            Intent i = new Intent(context, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tries to send a PendingIntent first and starts the activity directly if that throws.
            try {
                 PendingIntent.getActivity(context, 0, i, 0).send();
            } catch (Exception e){
                context.startActivity(i);
            }
            // Recorded only when launching did not throw; any exception in this block is
            // swallowed.
            PrefManager.getInstance(context).put("lastBlockedTime", System.currentTimeMillis());
        } catch (Exception e) {
        }
    }

    private boolean isInsideBluetooth(String packageName) {
        // Lets the settings app through only while KioskUtil reports a Bluetooth activity.
        return KioskUtil.isInsideBluetoothActivity(context) && "com.android.settings".equals(packageName);
    }

    /**
     * The wake lock keeps the screen bright and wakes it when acquired. It is rebuilt on each call
     * so only one is held, and it has no timeout, hence the lint suppression.
     */
    @SuppressLint("WakelockTimeout")
    private void keepScreenOn() {
        try {
            Log.e(TAG, "keepScreenOn");
            if (KioskUtil.isKeepScreenOn(context) || KioskUtil.isDisablePowerButton(context)) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Velvivel:MyWakelockTag");
                    wakeLock.acquire();
                    // With the power button disabled the device password is also cleared, through
                    // Util.clearPassword.
                    if (KioskUtil.isDisablePowerButton(context)) {
                        Util.clearPassword(context);
                    }
                }

            } else {
                // When the policy is off the lock is released but the reference is kept; terminate
                // drops it.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "KeepScreenOn Exception ", e);
        }
    }

    /**
     * Schedules one return to the launcher. Example: an interval of 5 posts the runnable 5000 ms
     * later on the main thread. Calls made while one is pending are ignored, so a second settings
     * page does not restart the timer.
     */
    private void closeSettings(int intervalInSeconds) {
        if(!isSettingsOpened) {
            isSettingsOpened = true;
            restoreHandler = new Handler(Looper.getMainLooper());
            restoreRunnable = new Runnable() {
                @Override
                public void run() {
                    // The guard is cleared first, so a later visit can schedule a new timer. The
                    // launcher comes back only if a timed settings page is still in front.
                    isSettingsOpened = false;
                    KioskActiveAppInfo activeApp = getActiveApp();
                    String className = activeApp.getClassName();
                    if (className != null && (AppManager.isTempWhiteListedClass(className) || AppManager.isPasswordSettingsClass(className))
                            || AppManager.isAndroid10WifiPage(className)) {
                        restoreApp(null);
                    }
                }
            };
            restoreHandler.postDelayed(restoreRunnable, intervalInSeconds * 1000);
        }
    }

    private void sendBlockingBroadcast(String pckg){
        try {
            // Unboxes isLockDownEnabled; the blocked-package broadcast is sent only outside
            // lockdown.
            if(!isLockDownEnabled){
                Intent intent = new Intent();
                intent.putExtra("pkg_name", pckg);
                intent.setAction("com.velvivel.mdm.PACKAGE_BLOCKED");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.velvivel.launcher.stop");
        intentFilter.addAction("com.velvivel.RESET_TEMP_APP_CLOSE_TIMER");
        // On API 33 and up the receiver is registered as not exported, so other apps cannot send
        // it the custom actions; system screen broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver,intentFilter);
        }
    }

    /**
     * Handles screen state, user unlock, launcher-stop (rebuilds the whitelist and refreshes
     * policies) and reset of the settings close timer.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
                isScreenOn = true;
            } else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                isScreenOn = false;
                // Taking the wake lock again here wakes the screen straight back up when a keep-on
                // or power-button policy is active.
                keepScreenOn();
            }
            else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
                // Signage takes priority over the screensaver after the user unlocks.
                if(signageScheduler != null)
                    signageScheduler.scheduleSignage();
                else if(screensaverScheduler != null){
                    screensaverScheduler.scheduleScreensaver();
                }
            }
            else if("com.velvivel.launcher.stop".equals(intent.getAction())){
                keepScreenOn();
                if(isScreenOn) LauncherActivity.startAutoLaunchApp();
                Log.d(TAG, "onReceive: whitelist re-initiated");
                AppManager mAppManger = new AppManager(context);
                // Rebuilds the whitelist the same way as initialize, merging extras only when
                // settings panels may be listed.
                List<String> list = mAppManger.getWhiteList(context, isLockDownEnabled);
                if(Util.shouldWhitelistSettingsPanel(context)){
                    list.addAll(extraWhitelistItems);
                    Log.d(TAG, "onReceive: added extraItems");
                } else {
                    Log.d(TAG, "onReceive: added nothing to whitelist");
                }
                whitelist = list;
                // Policies are read again; the screensaver is checked only when no signage policy
                // is present.
                isSignagePolicyActive = Util.isSignagePolicyPresent();
                if(isSignagePolicyActive) {
                    if (signageScheduler == null) signageScheduler = SignageScheduler.getInstance();
                    signageScheduler.scheduleSignage();
                } else {
                    isScreensaverPolicyActive = Util.isScreensaverPolicyPresent();
                    if(isScreensaverPolicyActive){
                        if (screensaverScheduler == null) screensaverScheduler = ScreensaverScheduler.getInstance();
                        screensaverScheduler.scheduleScreensaver();
                    }
                }
                // Asks the launcher to refresh when mandatory apps are enforced or their dialog
                // interval is positive.
                if(KioskUtil.enforceMandatoryAppsInstallationInKiosk(context) || KioskUtil.getMandatoryAppsDialogInterval(context) > 0) {
                    context.sendBroadcast(new Intent("com.velvivel.mdm.REFRESH_LAUNCHER"));
                }
            } else if ("com.velvivel.RESET_TEMP_APP_CLOSE_TIMER".equals(intent.getAction())){
                // Cancels the pending restore and clears the guard, so the open settings page
                // stays until closeSettings schedules a new timer.
                if (restoreHandler != null && restoreRunnable != null)
                    restoreHandler.removeCallbacks(restoreRunnable);
                isSettingsOpened = false;
            }
        }
    };
}
