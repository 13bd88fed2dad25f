/*
 * Runs a long-lived background service that passes intents to a shared worker and keeps a periodic
 * sync loop going. Callers go through dispatchIntent, which either hands the intent to the running
 * instance or starts the service with it, and onStartCommand then feeds it to handleIntent. The
 * START_AUTO_SYNC action moves the service to the foreground and starts one polling thread. Any
 * other action is queued on a single-thread executor for MdmServiceHandler.processIntent. The
 * static serviceInstance field both routes dispatches and keeps the polling loop alive.
 */
package com.velvivel.mdm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CommunicationService extends Service {
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy; the polling loop runs only
     * while it is non-null.
     */
    public static CommunicationService serviceInstance;
    /**
     * Created lazily and shared, so queued intents run one at a time in the order they were
     * submitted.
     */
    public static Executor executor;
    public static final String simpleName = CommunicationService.class.getSimpleName();
    public static final Intent gtalkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
    public static final Intent mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    public static long lastHeartbeatTime = 0;
    public static long heartbeatIntervalMillis = 120000;
    /**
     * Minutes from DeviceUtil converted to milliseconds, e.g. 15 becomes 900000; recomputed each
     * time START_AUTO_SYNC is handled.
     */
    public static long autoSyncIntervalMillis = (((long) DeviceUtil.getAutoSyncTime()) * 60000);
    /**
     * Read from preferences when the class loads, so a sync time saved before a process restart
     * still counts.
     */
    public static long lastAutoSyncTime = PreferenceStore.getInstance().getLong("lastAutoSyncTime", 0);
    public NotificationCompat.Builder notificationBuilder;
    public volatile Thread syncThread = null;

    public static void dispatchIntent(Intent intent) {
        // Read once into a local so that onDestroy clearing the field cannot cause a null
        // dereference between the check and the call.
        CommunicationService instance = serviceInstance;
        if (instance == null) {
            intent.setClass(VelvivelApplication.context, CommunicationService.class);
            // handleIntent calls startForeground for this action, so it is started as a foreground
            // service; other actions use a plain start, and failures are only logged.
            if ("com.velvivel.action.START_AUTO_SYNC".equals(intent.getAction())) {
                ContextCompat.startForegroundService(VelvivelApplication.context, intent);
                return;
            }
            try {
                VelvivelApplication.context.startService(intent);
                return;
            } catch (Exception e) {
                AppLogger.error(simpleName, "consume: ", e);
                return;
            }
        } else {
            // With a live instance the intent is handled on the caller's thread, skipping
            // onStartCommand.
            instance.handleIntent(intent);
        }
    }

    public static void setLastAutoSyncTime(long l) {
        lastAutoSyncTime = l;
        // Keeps the in-memory value and the stored value in step, so the next class load resumes
        // the schedule.
        PreferenceStore.getInstance().putLong("lastAutoSyncTime", l);
    }

    public final NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this, "VelvivelSyncChannel").setContentTitle("Periodic Sync").setContentText("Syncing with Acme MDM").setColor(getResources().getColor(R.color.primary_green_darker)).setSound(null).setSmallIcon(R.drawable.ic_hex_notification);
        }
        return this.notificationBuilder;
    }

    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.velvivel.action.START_AUTO_SYNC")) {
                // Runs before the thread check, so the notification is posted every time this
                // action arrives, even when the thread is already running.
                startForeground(2098, getNotificationBuilder().build());
                synchronized (this) {
                    // Re-reads the setting so that a changed auto-sync time takes effect on the
                    // next START_AUTO_SYNC.
                    autoSyncIntervalMillis = ((long) DeviceUtil.getAutoSyncTime()) * 60000;
                    // Allows one polling thread at a time: a new one is made only if none exists
                    // or the last one has ended.
                    if (this.syncThread == null || !this.syncThread.isAlive()) {
                        // Polls for a due auto-sync and heartbeat broadcasts while the service is alive.
                        this.syncThread = new Thread(() -> {
                            // The thread holds the service monitor for the whole loop; wait(10)
                            // releases it on every pass, which lets handleIntent enter its
                            // synchronized block.
                            synchronized (this) {
                                while (serviceInstance != null) {
                                    try {
                                        wait(10);
                                    } catch (InterruptedException unused) {
                                        Thread.currentThread().interrupt();
                                    }
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // Example: with the last sync at 1,000,000 and a 900,000 ms
                                    // interval, a sync is queued once the clock passes 1,900,000;
                                    // the time is saved first so the next pass does not queue it
                                    // again.
                                    if (lastAutoSyncTime + autoSyncIntervalMillis < currentTimeMillis) {
                                        setLastAutoSyncTime(currentTimeMillis);
                                        executeInBackground(new Intent("com.velvivel.mdm.SYNC_DEVICE"));
                                    }
                                    if (lastHeartbeatTime + heartbeatIntervalMillis < currentTimeMillis) {
                                        lastHeartbeatTime = currentTimeMillis;
                                        sendBroadcast(new Intent(gtalkHeartbeatIntent));
                                        sendBroadcast(new Intent(mcsHeartbeatIntent));
                                    }
                                }
                            }
                        });
                        this.syncThread.start();
                    }
                }
                return;
            }
            // Every other non-null action goes to the background worker; an intent with a null
            // action is ignored.
            executeInBackground(intent);
        }
    }

    public final void executeInBackground(final Intent intent) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        try {
            // Only queues the work, and processIntent runs later on the executor thread; an
            // exception from execute is logged at debug level.
            executor.execute(() -> MdmServiceHandler.processIntent(intent));
        } catch (Exception e) {
            AppLogger.debug(simpleName, "exception in execute: ", e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getNotificationBuilder();
        serviceInstance = this;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Starting the clock now delays the first heartbeat broadcasts by 120000 ms, instead of
        // sending them on the first loop pass.
        lastHeartbeatTime = System.currentTimeMillis();
        Log.d(simpleName, "onCreate:");
    }

    @Override
    public void onDestroy() {
        // Clearing this ends the polling loop on its next pass and makes dispatchIntent start the
        // service again.
        serviceInstance = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing builder only restores the builder and the instance field; the
        // intent is not handled, so no polling thread is started here.
        if (intent == null || this.notificationBuilder == null) {
            getNotificationBuilder();
            serviceInstance = this;
            return 1;
        }
        handleIntent(intent);
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
