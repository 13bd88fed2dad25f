package com.velvivel.mdm.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: plays an Android device for the app inside Robolectric. It launches the manifest's launcher
 * activity, runs what the app starts (activities, services, jobs given work, alarms that come due, broadcasts), lets
 * time pass,
 * and prints each screen that shows. User steps: "tap:&lt;id or text&gt;", "type:&lt;id&gt;=&lt;text&gt;", "back", "scroll",
 * "wait:&lt;seconds&gt;", "home" (the Home key), "open:&lt;package&gt;" (another app comes to the front), "broadcast:&lt;action&gt;", "notification:&lt;button or title&gt;", "touch" (a touch on the
 * screen, delivered to the top activity); host events:
 * "launch:&lt;JSON extras&gt;" (the launcher
 * activity started with extras, as a setup wizard starts the app), "provision:&lt;JSON admin extras&gt;" (the
 * system's managed provisioning).
 */
public class DeviceRunner {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final StringBuilder log = new StringBuilder();
    private String lastScreen = "";
    /** The app's device-admin receiver (its manifest's BIND_DEVICE_ADMIN receiver). */
    private static final String ADMIN_RECEIVER = "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver";
    private static final ComponentName VPN_CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private static final ComponentName PROVISIONING = new ComponentName("com.android.managedprovisioning",
            "com.android.managedprovisioning.preprovisioning.PreProvisioningActivity");
    private Object answeredRequest;
    private final Set<Integer> runningJobs = ConcurrentHashMap.newKeySet();
    private final Map<Activity, Activity> callers = new HashMap<>();
    /** The services running, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The device's position (setting location), and the location listeners that have had it. */
    private Location fix;
    private final Set<LocationListener> fixed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Device settings a real device would have: screen (qualifiers, e.g. w411dp-h891dp), manufacturer, model,
     * deviceOwner=true, profileOwner=true, gsfAndroidId=&lt;decimal id of Google services&gt;, permissions=a|b,
     * access=a|b (special access the user has given in the system settings, see {@link #grant}), provisioned=false
     * (the setup wizard has not finished), phoneNumber, location=&lt;latitude&gt;,&lt;longitude&gt; (the position the
     * GPS and network providers find), locationProviders=gps|network (the location providers that are on; none:
     * location is off).
     */
    public DeviceRunner(Map<String, String> settings) {
        // a new device, a new app process: no work enqueuers kept from an earlier one
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // its network statistics service, with no traffic yet; no app has been allowed a VPN
        DeviceNetworkStats.install();
        ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONSENT));
        // nor file-provider roots of an earlier device's storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // the app's own uid belongs to its package, as on a device
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // and it has a shared storage volume, mounted
        ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // with free space (16 of 32 GB) on its data partition
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8_000_000, 4_000_000, 4_000_000);
        if (settings.containsKey("screen")) RuntimeEnvironment.setQualifiers("+" + settings.get("screen"));
        if (settings.containsKey("manufacturer")) ShadowBuild.setManufacturer(settings.get("manufacturer"));
        if (settings.containsKey("model")) ShadowBuild.setModel(settings.get("model"));
        ComponentName admin = new ComponentName(app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");
        if ("true".equals(settings.get("deviceOwner"))) {
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        }
        if ("true".equals(settings.get("profileOwner"))) {
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(admin);
        }
        if (settings.containsKey("gsfAndroidId")) {
            Robolectric.setupContentProvider(Gservices.class, "com.google.android.gsf.gservices").androidId =
                    settings.get("gsfAndroidId");
        }
        // the platform's normal permissions are granted at install (Robolectric knows no protection levels)
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.WAKE_LOCK", "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.FOREGROUND_SERVICE", "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        if (settings.containsKey("permissions") && !settings.get("permissions").isEmpty()) {
            shadowOf(app).grantPermissions(settings.get("permissions").split("\\|"));
        }
        if (settings.containsKey("phoneNumber")) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(settings.get("phoneNumber"));
        }
        // the device's clock shows the date (the app reads it through System.currentTimeMillis)
        long now = java.time.Instant.now().toEpochMilli();
        if (SystemClock.uptimeMillis() < now / 2) ShadowSystemClock.advanceBy(Duration.ofMillis(now - SystemClock.uptimeMillis()));
        // a default ringtone, and a media player that plays what it is given
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        LocationManager locations = app.getSystemService(LocationManager.class);
        if (settings.containsKey("locationProviders")) switchLocation(settings.get("locationProviders"));
        if (settings.containsKey("location")) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(settings.get("location").split(",")[0]));
            fix.setLongitude(Double.parseDouble(settings.get("location").split(",")[1]));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        }
        // a bind to one of the app's own services creates it (once, shared with a start of it), as the system does
        System.setProperty("robolectric.bindRealServices", "true");
        if (settings.containsKey("access")) {
            for (String access : settings.get("access").split("\\|")) if (!access.isEmpty()) grant(access);
        }
        if (settings.containsKey("provisioned")) {
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED,
                    "true".equals(settings.get("provisioned")) ? 1 : 0);
        }
        // the system's provisioning app, which handles an app's PROVISION_MANAGED_DEVICE/PROFILE request
        IntentFilter provisioning = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        provisioning.addAction(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        provisioning.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(PROVISIONING);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PROVISIONING, provisioning);
        // the system settings' location page
        ComponentName locationPage = new ComponentName("com.android.settings", "com.android.settings.LocationSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(locationPage);
        IntentFilter location = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        location.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(locationPage, location);
    }

    /** The user switches the location providers (gps|network) on, the others off; none: location off. */
    public void switchLocation(String providers) {
        LocationManager locations = app.getSystemService(LocationManager.class);
        List<String> on = java.util.Arrays.asList(providers.split("\\|"));
        shadowOf(locations).setLocationEnabled(!providers.isEmpty());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on.contains(LocationManager.GPS_PROVIDER));
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on.contains(LocationManager.NETWORK_PROVIDER));
    }

    /** The system's settings pages, by action, and the access each gives. */
    private static final Map<String, String> SETTINGS_PAGES = Map.of(
            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, "admin",
            Settings.ACTION_USAGE_ACCESS_SETTINGS, "usage",
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "overlay",
            Settings.ACTION_MANAGE_WRITE_SETTINGS, "writeSettings",
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "unknownSources",
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "allFiles",
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, "notifications",
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "batteryExempt",
            Settings.ACTION_LOCATION_SOURCE_SETTINGS, "highAccuracy");

    /**
     * The user gives the app a special access in the system settings: admin, usage, overlay, writeSettings,
     * unknownSources, allFiles, notifications, batteryExempt, highAccuracy (location on in high-accuracy mode).
     */
    public void grant(String access) {
        int uid = android.os.Process.myUid();
        String pkg = app.getPackageName();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        switch (access) {
            case "admin":
                shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                        new ComponentName(app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver"));
                break;
            case "usage":
                shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg, AppOpsManager.MODE_ALLOWED);
                break;
            case "overlay":
                ShadowSettings.setCanDrawOverlays(true);
                break;
            case "writeSettings":
                shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, pkg, AppOpsManager.MODE_ALLOWED);
                break;
            case "unknownSources":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "allFiles":
                shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, pkg, AppOpsManager.MODE_ALLOWED);
                break;
            case "notifications":
                Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                        new ComponentName(app, "com.velvivel.mdm.service.NotificationListenerServices").flattenToString());
                break;
            case "batteryExempt":
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
                break;
            case "highAccuracy":
                switchLocation(LocationManager.GPS_PROVIDER + "|" + LocationManager.NETWORK_PROVIDER);
                break;
            default:
                throw new IllegalArgumentException("unknown access " + access);
        }
    }

    /** Launches the launcher activity with the launcher intent and plays the device until it is idle. */
    public String start() {
        startActivity(launchIntent());
        return settle(Duration.ofSeconds(5));
    }

    private Intent launchIntent() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, "com.velvivel.mdm.ui.SplashActivity");
        }
        return launch;
    }

    /** Starts the app's process again (a new Application, as after a reboot or a kill) and plays until idle. */
    public String startProcess() {
        try {
            Application second = app.getClass().getDeclaredConstructor().newInstance();
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(second, app.getBaseContext());
            second.onCreate();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return settle(Duration.ofSeconds(5));
    }

    /** Runs one user step and returns the screen shown after it. */
    public String step(String step) {
        log.append("> ").append(step).append('\n');
        if (step.equals("back")) {
            Activity top = top();
            if (top != null) top.onBackPressed();
        } else if (step.startsWith("tap:")) {
            View view = find(step.substring(4));
            if (view == null) throw new IllegalStateException("no view " + step.substring(4) + " on\n" + screen());
            // a touch on a label goes to the clickable view that holds it, or to the row of a list
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isEnabled()) {
                log.append("(disabled)\n"); // a disabled view takes no touch
            } else if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            View view = find(parts[0]);
            if (!(view instanceof EditText)) throw new IllegalStateException("no field " + parts[0] + " on\n" + screen());
            ((EditText) view).setText(parts[1]);
        } else if (step.equals("touch")) {
            long now = SystemClock.uptimeMillis();
            top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            top().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        } else if (step.equals("scroll")) {
            View list = scrollable(top().getWindow().getDecorView());
            if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(list.getHeight() / 2);
            else if (list != null) list.scrollBy(0, list.getHeight() / 2);
        } else if (step.startsWith("wait:")) {
            return settle(Duration.ofSeconds(Long.parseLong(step.substring(5))));
        } else if (step.startsWith("open:")) {
            // the user opens another app (from the recents or a notification): it covers the app's screen and the
            // system records it coming to the front
            Activity covered = top();
            if (covered != null && !ReflectionHelpers.<Boolean>getField(covered, "mStopped")) {
                activities.get(activities.size() - 1).pause().stop();
            }
            shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(step.substring(5),
                    ShadowSystem.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        } else if (step.equals("home")) {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        } else if (step.startsWith("broadcast:")) {
            app.sendBroadcast(new Intent(step.substring(10)));
        } else if (step.startsWith("notification:")) {
            tapNotification(step.substring(13));
        } else if (step.startsWith("launch:")) {
            Intent launch = launchIntent();
            PersistableBundle extras = bundle(step.substring(7));
            for (String key : extras.keySet()) launch.putExtra(key, (java.io.Serializable) extras.get(key));
            startActivity(launch);
        } else if (step.startsWith("provision:")) {
            provision(bundle(step.substring(10)), 0);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return settle(Duration.ofSeconds(5));
    }

    /** Lets time pass while running what the app started, then prints the screen if it changed. */
    public String settle(Duration time) {
        long waited = 0;
        long jobsEnd = System.currentTimeMillis() + 90000;
        long loopersEnd = System.currentTimeMillis() + 5000;
        for (int round = 0; round < 60; round++) {
            // each frame is drawn, as on a screen: views that animate by scrolling (drawers, pagers) move on
            for (int frame = 0; frame < 30; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                for (View root : roots()) root.draw(new Canvas());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            waited += 500;
            // the app's threads with a message loop (HandlerThread) run what they were given (up to 5 s)
            while (busyLooper() && System.currentTimeMillis() < loopersEnd) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            boolean ran = runStarted() | giveFix();
            // a job at work, or a background task, runs on its own thread: wait for it (up to 90 s in all: the first TLS handshake of a run is slow) without
            // moving the clock on
            while (backgroundBusy() && System.currentTimeMillis() < jobsEnd) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (!ran && waited >= time.toMillis()) break;
        }
        String screen = screen();
        if (!screen.equals(lastScreen)) {
            log.append(screen);
            lastScreen = screen;
        }
        return screen;
    }

    private static boolean busyLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            ShadowPausedLooper loop = Shadow.extract(looper);
            // (ExoPlayer's frame-release thread runs a Choreographer: a frame is due every 16 ms, it is never idle; a
            // thread that made itself a looper but never runs it, as the kiosk service's usage thread, never idles either)
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !loop.isIdle()
                    && ReflectionHelpers.<Boolean>getField(looper, "mInLoop")
                    && !looper.getThread().getName().equals("ExoPlayer:FrameReleaseChoreographer")) return true;
        }
        return false;
    }

    private boolean backgroundBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return !runningJobs.isEmpty() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private boolean runStarted() {
        boolean ran = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            startActivity(next);
            ran = true;
        }
        while ((next = shadowApp.getNextStartedService()) != null) {
            startService(next);
            ran = true;
        }
        // a service the app stops, or that stops itself, is destroyed
        while ((next = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = next.getComponent() == null ? null : services.remove(next.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
            ran = true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> s : new ArrayList<>(services.entrySet())) {
            if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
                services.remove(s.getKey()).destroy();
                ran = true;
            }
        }
        ran |= runJobs();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
                ran = true;
            }
        }
        Activity asking = top();
        ShadowActivity.PermissionsRequest request = asking == null ? null : shadowOf(asking).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            // the system's permission dialog: the user allows every permission asked for
            answeredRequest = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            log.append("allowed: ").append(String.join(", ", request.requestedPermissions)).append('\n');
            ActivityController<? extends Activity> shown = activities.get(activities.size() - 1);
            shown.pause();
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shown.resume();
            ran = true;
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                returnResult(c.get());
                // one that is stopped already (covered by another) is only destroyed
                if (ReflectionHelpers.<Boolean>getField(c.get(), "mStopped")) c.destroy();
                else c.pause().stop().destroy();
                activities.remove(c);
                Activity top = top();
                if (top != null && top.isDestroyed() == false) resume(top);
                ran = true;
            }
        }
        return ran;
    }

    /** An activity started for a result hands its result to the activity that started it. */
    private void returnResult(Activity finished) {
        Activity caller = callers.remove(finished);
        if (caller == null || caller.isDestroyed()) return;
        try {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException e) {
            // not started for a result
        }
    }

    private void resume(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == activity) c.restart().resume();
        }
    }

    /**
     * The system's managed provisioning with the given admin extras: it asks the app's GET_PROVISIONING_MODE activity
     * for the mode (mode 0; else the mode the app asked for), makes the app's admin device owner (or profile owner), lets the
     * app's ADMIN_POLICY_COMPLIANCE activity run, tells the admin receiver (PROFILE_PROVISIONING_COMPLETE) and starts
     * the app's PROVISIONING_SUCCESSFUL activity; each with the admin extras.
     */
    private void provision(PersistableBundle adminExtras, int mode) {
        if (mode == 0) {
            Activity modeActivity = startAppActivity(new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE), adminExtras);
            Intent result = modeActivity == null ? null : shadowOf(modeActivity).getResultIntent();
            if (result != null) mode = result.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, 0);
        }
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mode == DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE) {
            shadowOf(dpm).setProfileOwner(new ComponentName(app, ADMIN_RECEIVER));
        } else {
            shadowOf(dpm).setDeviceOwner(new ComponentName(app, ADMIN_RECEIVER));
        }
        startAppActivity(new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE), adminExtras);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(new ComponentName(app, ADMIN_RECEIVER))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras));
        startAppActivity(new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL), adminExtras);
    }

    /** Starts the app's activity that handles the action, with the admin extras; null when none handles it. */
    private Activity startAppActivity(Intent intent, PersistableBundle adminExtras) {
        ResolveInfo handler = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        if (handler == null) return null;
        startActivity(intent.setClassName(app, handler.activityInfo.name)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras));
        return activities.get(activities.size() - 1).get();
    }

    /** A bundle from a JSON object, with JSON's value types (as a provisioning QR code's admin extras). */
    private static PersistableBundle bundle(String json) {
        PersistableBundle bundle = new PersistableBundle();
        try {
            JSONObject values = new JSONObject(json);
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.get(key);
                if (value instanceof Integer) bundle.putInt(key, (Integer) value);
                else if (value instanceof Long) bundle.putLong(key, (Long) value);
                else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
                else bundle.putString(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE.equals(intent.getAction())
                    || DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(intent.getAction())) {
                log.append("provisioning: ").append(intent).append('\n');
                PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                provision(extras == null ? new PersistableBundle() : extras,
                        DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE.equals(intent.getAction())
                                ? DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
                                : DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
                return;
            }
            if (VPN_CONSENT.equals(component)) {
                // the system's VPN consent dialog: the user allows the app's VPN
                log.append("VPN allowed\n");
                ShadowVpnService.setPrepareResult(null);
                Activity top = top();
                if (top != null) shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null);
                return;
            }
            ResolveInfo resolved = component == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
            if (resolved != null && app.getPackageName().equals(resolved.activityInfo.packageName)) {
                component = new ComponentName(app, resolved.activityInfo.name); // the app's own intent filter
            }
            if (component == null) {
                log.append("started (outside the app): ").append(intent.toUri(0)).append('\n');
                String access = SETTINGS_PAGES.get(intent.getAction());
                Activity top = top();
                if (access != null && top != null) {
                    // the user switches the access on in the system's page and comes back
                    activities.get(activities.size() - 1).pause().stop();
                    grant(access);
                    resume(top);
                }
                return;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (bringToFront(component, intent)) return;
            Activity top = top();
            if (top != null && !top.isFinishing()) activities.get(activities.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            if (top != null) callers.put(controller.get(), top);
            controller.setup();
        } catch (ClassNotFoundException e) {
            log.append("started (not in this build): ").append(intent.toUri(0)).append('\n');
        }
    }

    /** The location providers give the device's position to each listener that asks for updates (once each). */
    private boolean giveFix() {
        if (fix == null) return false;
        boolean gave = false;
        LocationManager locations = app.getSystemService(LocationManager.class);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            List<LocationListener> waiting = new ArrayList<>(shadowOf(locations).getLocationUpdateListeners(provider));
            waiting.removeAll(fixed);
            if (waiting.isEmpty() || !locations.isProviderEnabled(provider)) continue;
            fixed.addAll(waiting);
            Location position = new Location(fix);
            position.setProvider(provider);
            shadowOf(locations).simulateLocation(provider, position);
            gave = true;
        }
        return gave;
    }

    /**
     * A singleTask (or singleInstance) activity that is running takes the intent itself, as on a device: the
     * activities above it in its task are closed and it gets onNewIntent and comes to the front (paused for it if it was in front). False when none runs.
     */
    private boolean bringToFront(ComponentName component, Intent intent) {
        int mode;
        try {
            mode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        if (mode != ActivityInfo.LAUNCH_SINGLE_TASK && mode != ActivityInfo.LAUNCH_SINGLE_INSTANCE) return false;
        // not yet for a link (data): the enrolment screen reads a sign-in redirect only in onCreate
        if (intent.getData() != null) return false;
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            if (a.getClass().getName().equals(component.getClassName()) && !a.isFinishing()) running = c;
        }
        if (running == null) return false;
        if (running.get() == top()) {
            // a resumed activity is paused for its new intent and resumed after it
            running.pause().newIntent(intent).resume();
            return true;
        }
        activities.get(activities.size() - 1).pause().stop();
        while (activities.get(activities.size() - 1) != running) {
            ActivityController<? extends Activity> above = activities.remove(activities.size() - 1);
            above.get().finish();
            above.destroy();
        }
        running.newIntent(intent).restart().resume();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component == null) return;
            Service bound = boundService(component);
            if (bound != null) {
                bound.onStartCommand(intent, 0, 1);
                return;
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            ServiceController<? extends Service> running = services.get(cls.getName());
            // a running service is handed the new start; else it is created first
            services.put(cls.getName(), running != null ? running.withIntent(intent).startCommand(0, 1)
                    : Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            log.append("service (not in this build): ").append(intent).append('\n');
        }
    }

    /** The device shuts down: the app's started services end (and with them the threads they run). */
    public void shutDown() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** The instance of the app's service that a bind created and that is still bound, or null. */
    private static Service boundService(ComponentName component) {
        Object instrumentation = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
        Map<ComponentName, Object> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
        Object record = records.get(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    /** Runs each job that was given work, as the system does: it binds the job's service and hands it the work. */
    @SuppressWarnings("unchecked")
    private boolean runJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        DeviceJobScheduler jobs = Shadow.extract(scheduler);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (runningJobs.contains(job.getId()) || !jobs.hasWork(job.getId())) continue;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(job.getService().getClassName());
                IBinder engine = Robolectric.buildService(cls).create().get().onBind(new Intent().setComponent(job.getService()));
                runningJobs.add(job.getId());
                IJobService.Stub.asInterface(engine).startJob(new JobParameters(jobCallback(jobs, job.getId()), null,
                        job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
                ran = true;
            } catch (Exception e) {
                runningJobs.remove(job.getId());
                log.append("job ").append(job.getService()).append(" not run: ").append(e).append('\n');
            }
        }
        return ran;
    }

    /** The system's side of a running job: hands out its work; the job ends when no work is left or it says so. */
    private IBinder jobCallback(DeviceJobScheduler jobs, int jobId) {
        Binder binder = new Binder();
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "dequeueWork":
                            JobWorkItem item = jobs.dequeueWork(jobId);
                            if (item == null) runningJobs.remove(jobId);
                            return item;
                        case "jobFinished":
                            runningJobs.remove(jobId);
                            return null;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        binder.attachInterface(callback, IJobCallback.Stub.DESCRIPTOR);
        return binder;
    }

    /** The user taps a button of a posted notification (by its title), or the notification itself (by its title). */
    private void tapNotification(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            try {
                for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                    if (title.contentEquals(action.title)) {
                        action.actionIntent.send();
                        return;
                    }
                }
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    n.contentIntent.send();
                    return;
                }
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no notification " + title);
    }

    /** Google services' settings provider on a device with Google services: it gives their android_id. */
    public static class Gservices extends ContentProvider {
        String androidId;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] keys, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            for (String key : keys) cursor.addRow(new Object[]{key, key.equals("android_id") ? androidId : null});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    /** A view of the top window: by id name ("id/next" or "next") or by its visible text. */
    public View find(String key) {
        for (View root : roots()) {
            String name = key.startsWith("id/") ? key.substring(3) : key;
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id != 0) {
                View v = root.findViewById(id);
                if (v != null && v.isShown()) return v;
            }
            View v = findByText(root, key);
            if (v != null) return v;
        }
        return null;
    }

    /** The first view of the screen that can scroll down. */
    private View scrollable(View view) {
        if (view.isShown() && view.canScrollVertically(1)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findByText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.isClickable() && text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Windows from the top down: overlay windows and dialogs, then the top activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity top = top();
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            // activity windows below the top one are covered by it
            boolean activityWindow = view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (view.isShown() && !activityWindow && (top == null || view != top.getWindow().getDecorView())) roots.add(view);
        }
        if (top != null) roots.add(top.getWindow().getDecorView());
        return roots;
    }

    /** The screen as text: the top activity with its title, then each visible text, button and field. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("=== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName());
        if (top != null && top.getTitle() != null) out.append(" \"").append(top.getTitle()).append('"');
        out.append('\n');
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (top == null || roots.get(i) != top.getWindow().getDecorView()) out.append("--- window\n");
            describe(roots.get(i), out);
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " id/" + app.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // a view id that is no resource
            }
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("  [field").append(id).append("] ").append(field.getText())
                    .append(field.getHint() != null ? " (hint: " + field.getHint() + ")" : "").append('\n');
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            out.append("  [").append(box.isChecked() ? "x" : " ").append("]").append(id).append(' ')
                    .append(box.getText()).append('\n');
        } else if (view instanceof Button || (view instanceof TextView && view.hasOnClickListeners())) {
            out.append("  [button").append(id).append("] ").append(((TextView) view).getText()).append('\n');
        } else if (!(view instanceof TextView) && view.isClickable() && view.getContentDescription() != null) {
            out.append("  [button").append(id).append("] ").append(view.getContentDescription()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // a pager shows only its current page (pages lie side by side, one page width apart)
                if (group instanceof ViewPager && child.getLeft() / Math.max(1, group.getWidth())
                        != ((ViewPager) group).getCurrentItem()) continue;
                describe(child, out);
            }
        }
    }
}
