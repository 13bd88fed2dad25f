/*
 * Keeps a foreground service alive during device lockdown and runs three background loops from it.
 * onCreate posts the ongoing notification and initializes the shared KioskServiceUtil. It then
 * registers eventReceiver for the app's block/allow and activity paused/resumed broadcasts, and
 * starts the status-bar and system-dialog loops if current settings call for them. The receiver
 * runs on the main thread and sets flags that the worker threads poll. statusBarBlocked ends the
 * panel-collapsing loop, and usageRunning ends the loop that calls handleKioskMode every 300 ms
 * while a kiosk activity is paused. onDestroy clears the flags, interrupts the threads and resets
 * the static state.
 */
package com.velvivel.mdm.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.SplashActivity;

import app.kiosk.KioskState;
import app.receiver.CloseDialogsReceiver;
import app.service.SystemDialogCloser;
import app.util.DeviceUtil;
import app.util.KioskServiceUtil;
import app.util.KioskUtil;

import java.lang.reflect.Method;

public class KioskForegroundService extends Service {
    public static final String TAG = KioskForegroundService.class.getSimpleName();
    /**
     * Static flags read by other components: serviceCreated is set once the foreground
     * notification is posted, and kioskModeActive is set at the end of onCreate; onDestroy clears
     * both in its finally block.
     */
    public static boolean serviceCreated = false;
    public static boolean kioskModeActive = false;
    public KioskServiceUtil kioskController;
    /**
     * Each field is checked for null before a thread is started, so a repeated block or pause
     * request does not start a second loop of that kind.
     */
    public Thread usageThread = null;
    public Thread statusBarThread = null;
    public Thread lockdownThread = null;
    public boolean usageRunning = false;
    public boolean lockdownActive = false;
    /**
     * Volatile because the main thread writes it and the status-bar loop polls it from its own
     * thread.
     */
    public volatile boolean statusBarBlocked = false;
    public CloseDialogsReceiver usageReceiver;

    /**
     * Lockdown setting as last seen, so ACTIVITY_RESUMED re-initializes the whitelist only when
     * the setting has changed.
     */
    public boolean lastKioskState = false;

    public BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) return;
            Log.d(TAG, "onReceive: " + action);
            switch (action) {
                case "com.velvivel.mdm.events.BLOCK_STATUS_BAR":
                    statusBarBlocked = true;
                    hideStatusBar();
                    break;

                case "com.velvivel.mdm.events.ALLOW_STATUS_BAR":
                    statusBarBlocked = false;
                    // Interrupting cuts the loop's 300 ms sleep short, so it re-checks
                    // statusBarBlocked at once and exits instead of waiting out the pause.
                    if (statusBarThread != null) {
                        statusBarThread.interrupt();
                    }
                    break;

                case "com.velvivel.mdm.events.ACTIVITY_PAUSED":
                    // The start check and clearUsageThread share this lock, so a pause that
                    // arrives while the loop is finishing either keeps the old thread looping or
                    // finds usageThread already null and starts a new one; the flag is never left
                    // set with no thread.
                    synchronized (KioskForegroundService.this) {
                        usageRunning = true;
                        if (usageThread == null) {
                            Log.d(TAG, "runKioskUsageThread: started");
                            usageThread = new Thread(() -> runKioskUsage());
                            usageThread.start();
                        }
                    }

                    try {
                        Boolean haveClass = null;
                        // getBoolean returns false for a missing key, so extras without
                        // "haveRecentClass" count as false; with no extras at all haveClass stays
                        // null and nothing is registered.
                        if (intent.getExtras() != null)
                            haveClass = intent.getExtras().getBoolean("haveRecentClass");
                        // register the dialog receiver once, when no recent class is reported
                        if (haveClass != null && !haveClass && usageReceiver == null) {
                            // The non-null check limits this to one registration until
                            // ACTIVITY_RESUMED or onDestroy unregisters it.
                            usageReceiver = new CloseDialogsReceiver();
                            KioskUtil.registerSystemDialogReceiver(KioskForegroundService.this, usageReceiver, KioskUtil.isKioskLockDownEnabled(KioskForegroundService.this));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "registerEventReceiver: ", e);
                    }
                    break;

                case "com.velvivel.mdm.events.ACTIVITY_RESUMED":
                    boolean kioskState = KioskUtil.isKioskLockDownEnabled(KioskForegroundService.this);
                    if (kioskState != lastKioskState) {
                        // The two values differ, so flipping lastKioskState makes it equal
                        // kioskState; for example, lockdown turned on while paused gives false ->
                        // true and initWhitelist(true).
                        lastKioskState = !lastKioskState;
                        kioskController.initWhitelist(lastKioskState);
                    }
                    usageRunning = false;
                    if (usageThread != null) {
                        // The interrupt only shortens the current sleep; the loop still calls
                        // handleKioskMode once more if the screen is on, then exits through
                        // clearUsageThread.
                        usageThread.interrupt();
                    }

                    if (usageReceiver != null) {
                        try {
                            // Unregistering can throw if registration had failed; the field is
                            // cleared either way so the next pause can register again.
                            unregisterReceiver(usageReceiver);
                        } catch (Exception ignored) {
                        }
                        usageReceiver = null;
                    }
                    break;

                case "com.velvivel.mdm.events.BLOCK_POWER_OFF":
                    lockdownActive = true;
                    if (lockdownThread == null) {
                        // SystemDialogCloser runs on its own thread; ALLOW_POWER_OFF only clears
                        // lockdownActive and interrupts that thread.
                        lockdownThread = new Thread(new SystemDialogCloser(KioskForegroundService.this));
                        lockdownThread.start();
                    }
                    break;

                case "com.velvivel.mdm.events.ALLOW_POWER_OFF":
                    lockdownActive = false;
                    if (lockdownThread != null) {
                        lockdownThread.interrupt();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public final void hideStatusBar() {
        // At most one collapsing loop runs, and televisions are skipped. The thread clears
        // statusBarThread when it exits, so a later block request can start a new one.
        if (statusBarThread != null || DeviceUtil.isTelevision(this)) {
            return;
        }
        Log.d(TAG, "hideStatusBar: started");
        statusBarThread = new Thread(() -> {
            do {
                Log.d(TAG, "disable status bar");
                try {
                    // StatusBarManager.collapsePanels is not public API, so it is looked up and
                    // invoked by reflection; failures are logged and the call is retried every 300
                    // ms while statusBarBlocked holds.
                    @SuppressLint("WrongConstant") Object statusBarService = getSystemService("statusbar");
                    Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                    Method collapse = statusbarManager.getMethod("collapsePanels");
                    collapse.setAccessible(true);
                    collapse.invoke(statusBarService);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Thread interrupted ", e);
                    // The loop still ends only when statusBarBlocked is false.
                } catch (Exception e) {
                    Log.i(TAG, "exception ", e);
                }
            } while (statusBarBlocked);
            Log.d(TAG, "hideStatusBar: stopped");
            statusBarThread = null;
        });
        statusBarThread.start();
    }

    public void runKioskUsage() {
        do {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.i(TAG, "Thread interrupted: 'KioskService'");
            }
            // The kiosk policy is applied only while the screen is on; with the screen off the
            // loop just sleeps and re-checks.
            boolean isScreenOn = kioskController.isScreenOn();
            if (isScreenOn) {
                kioskController.handleKioskMode();
            }
        } while (usageRunning || !clearUsageThread());
        Log.d(TAG, "runKioskUsageThread: stopped");
        // The stop callback is signalled only on Android 10 and later or on televisions.
        if (KioskServiceUtil.stopCallback != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceUtil.isTelevision(this))) {
            KioskServiceUtil.stopCallback.onStopped();
        }
    }

    private synchronized boolean clearUsageThread() {
        if (usageRunning) return false;
        usageThread = null;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8.0 and later a notification must name an existing channel, so the channel is
        // created before startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager manager = getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel("KioskServiceNotification",
                        "Lockdown Service", NotificationManager.IMPORTANCE_LOW);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
                Log.e(TAG, "createNotificationChannel: ", e);
            }
        }
        Intent resultIntent = new Intent(this, SplashActivity.class);
        resultIntent.putExtra("from", "KioskServiceNotification");
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 8712, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "KioskServiceNotification")
                .setContentTitle("Device Lockdown")
                .setContentText("Device lockdown mode is active")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_hex_notification);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Running as a foreground service with this ongoing notification makes the system much
        // less likely to kill the service while lockdown is active.
        startForeground(2387, builder.build());
        serviceCreated = true;
        KioskState statusPublisher = LauncherActivity.statusObservable;
        if (statusPublisher != null) {
            statusPublisher.setActive(serviceCreated);
        }
        // Seeds lastKioskState so the first ACTIVITY_RESUMED re-initializes the whitelist only if
        // the setting changed after creation.
        lastKioskState = KioskUtil.isKioskLockDownEnabled(KioskForegroundService.this);
        kioskController = KioskServiceUtil.getInstance(this);
        kioskController.initialize();
        IntentFilter blockFilter = new IntentFilter();
        blockFilter.addAction("com.velvivel.mdm.events.ACTIVITY_PAUSED");
        blockFilter.addAction("com.velvivel.mdm.events.ACTIVITY_RESUMED");
        blockFilter.addAction("com.velvivel.mdm.events.BLOCK_STATUS_BAR");
        blockFilter.addAction("com.velvivel.mdm.events.ALLOW_STATUS_BAR");
        blockFilter.addAction("com.velvivel.mdm.events.ALLOW_POWER_OFF");
        blockFilter.addAction("com.velvivel.mdm.events.BLOCK_POWER_OFF");
        // On API 33 and later, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this
        // app, so other apps cannot toggle the loops with these actions.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(eventReceiver, blockFilter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(eventReceiver, blockFilter);
        // Status-bar collapsing starts at once if the status bar is disabled or kiosk lockdown is
        // on, without waiting for a BLOCK_STATUS_BAR broadcast.
        if (!KioskUtil.isStatusBarEnabled(this) || KioskUtil.isKioskLockDownEnabled(this)) {
            statusBarBlocked = true;
            hideStatusBar();
        }
        if (!KioskUtil.isPowerOffAllowed(this) || KioskUtil.isCrashReportDisabled(this)) {
            lockdownActive = true;
            if (lockdownThread == null) {
                lockdownThread = new Thread(new SystemDialogCloser(this));
                lockdownThread.start();
            }
        }
        kioskModeActive = true;
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        try {
            kioskController.terminate();
            if (usageReceiver != null) {
                try {
                    unregisterReceiver(usageReceiver);
                } catch (Exception ignored) {
                }
            }
            // The flags are cleared before the interrupts, so each woken loop sees false on its
            // next check and exits.
            usageRunning = false;
            statusBarBlocked = false;
            lockdownActive = false;
            if (usageThread != null) {
                usageThread.interrupt();
            }
            if (statusBarThread != null)
                statusBarThread.interrupt();

            if (lockdownThread != null)
                lockdownThread.interrupt();

            if (KioskServiceUtil.stopCallback != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceUtil.isTelevision(this))) {
                KioskServiceUtil.stopCallback.onStopped();
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: ", e);
        } finally {
            // Runs even if terminate or an unregister call throws, so the static state that other
            // components read is always reset.
            usageThread = statusBarThread = null;
            usageRunning = statusBarBlocked = false;
            kioskModeActive = false;
            KioskServiceUtil.stopCallback = null;
            serviceCreated = false;
        }
        try {
            // Any exception is ignored so that stopForeground and super.onDestroy still run.
            unregisterReceiver(eventReceiver);
        } catch (Exception ignore) {

        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "'KioskService' onStartCommand");
        // START_REDELIVER_INTENT asks the system to recreate the service and redeliver the last
        // start intent if the process is killed.
        return START_REDELIVER_INTENT;
    }
}
