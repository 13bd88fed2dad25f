package com.velvivel.mdm.service;

import android.app.Notification;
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
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvivel.mdm.R;
import com.velvivel.mdm.receivers.KioskEventReceiver;
import com.velvivel.mdm.ui.SplashActivity;
import com.velvivel.mdm.util.KioskServiceUtil;
import com.velvivel.mdm.util.KioskUtil;

import java.lang.reflect.Method;

/***
* Lockdown service for Android Q+ devices
* use 'startForegroundService(Intent intent)' to start service
*/

@RequiresApi(api = Build.VERSION_CODES.Q)
public class KioskServiceQ extends Service {
    public static final String TAG = "KioskServiceQ";
    private static final long INTERVAL = 300L;
    public static final int REQUEST_CODE = 8712;
    public static final int NOTIFICATION_ID = 2387;
    public static final String NOTIFICATION_CHANNEL_ID = "KioskServiceNotification";

    private KioskServiceUtil serviceUtil;
    private Thread appBlocker = null;
    private Thread statusBarHider = null;
    private boolean appBlockerIsRunning = false;
    private volatile boolean statusHiderIsRunning = false;
    public static boolean isKioskServiceRunning = false;

    public static final String ACTIVITY_RESUMED = "com.velvivel.mdm.events.ACTIVITY_RESUMED";
    public static final String ACTIVITY_PAUSED = "com.velvivel.mdm.events.ACTIVITY_PAUSED";
    public static final String BLOCK_STATUS_BAR = "com.velvivel.mdm.events.BLOCK_STATUS_BAR";
    public static final String ALLOW_STATUS_BAR = "com.velvivel.mdm.events.ALLOW_STATUS_BAR";

    protected KioskEventReceiver kioskEventReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, getNotification());
        serviceUtil = KioskServiceUtil.getInstance(this);
        serviceUtil.initialize();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTIVITY_PAUSED);
        intentFilter.addAction(ACTIVITY_RESUMED);
        intentFilter.addAction(BLOCK_STATUS_BAR);
        intentFilter.addAction(ALLOW_STATUS_BAR);
        registerReceiver(pauseResumeReceiver, intentFilter);
        statusHiderIsRunning = true;
        hideStatusBar();
        isKioskServiceRunning = true;
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "'KioskService' onStartCommand");
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification getNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.putExtra("from", NOTIFICATION_CHANNEL_ID);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, REQUEST_CODE,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Device Lockdown")
                .setContentText("Device lockdown mode is active")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_hex_notification);
        notification.setPriority(NotificationCompat.PRIORITY_MAX);
        return notification.build();
    }

    private void createNotificationChannel() {
        try {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Lockdown Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(serviceChannel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* register broadcast receiver which listen to lock related events */
    private void registerEventReceiver(Intent intent) {
        try {
            Boolean alreadyRegistered = null;
            if (intent.getExtras()!=null) {
                alreadyRegistered = intent.getExtras().getBoolean("haveRecentClass");
            }
            if(alreadyRegistered != null && !alreadyRegistered && kioskEventReceiver == null) {
                kioskEventReceiver = new KioskEventReceiver();
                KioskUtil.registerKioskBroadcast(this, kioskEventReceiver, KioskUtil.isRemoteKioskLockEnabled(this));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    private void unRegisterEventReceiver() {
         if(kioskEventReceiver != null) {
             try {
                 unregisterReceiver(kioskEventReceiver);
             } catch (Exception ignored) { }
             kioskEventReceiver = null;
         }
    }


    private synchronized void runKioskUsageThread(){
        if(appBlocker!=null){
            return;
        }else{
            Log.d(TAG, "runKioskUsageThread: started");
            appBlocker = new Thread(() -> {
                    do {
                        try{
                            Thread.sleep(INTERVAL);
                        }   catch (InterruptedException e) {
                            Log.i(TAG, "Thread interrupted: 'KioskService'");
                        }
                        if (serviceUtil.isScreenOn()) {
                            serviceUtil.handleKioskMode();
                        }
                    } while (appBlockerIsRunning);
                Log.d(TAG, "runKioskUsageThread: stopped");
                synchronized (KioskServiceQ.this) {
                    appBlocker = null;
                    if (appBlockerIsRunning) {
                        runKioskUsageThread();
                        return;
                    }
                    if(KioskServiceUtil.blockingOverlay != null){
                        KioskServiceUtil.blockingOverlay.hide();
                    }
                }
                }
            );
            appBlocker.start();
        }
    }


    private void hideStatusBar() {
        if(statusBarHider != null) {
            return;
        } else {
            Log.d(TAG, "hideStatusBar: started");
            statusBarHider = new Thread(()-> {
                do {
                    Log.d(TAG, "disable status bar");
                    try {
                        Object statusBarService = getSystemService("statusbar");
                        Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                        Method collapseStatusBar = statusbarManager.getMethod("collapsePanels");
                        collapseStatusBar.setAccessible(true);
                        collapseStatusBar.invoke(statusBarService);
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Thread interrupted ", e);
                    } catch (Exception e) {
                        Log.i(TAG, "exception ", e);
                    }
                } while (statusHiderIsRunning);
                Log.d(TAG, "hideStatusBar: stopped");
                statusBarHider = null;
            });
            statusBarHider.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        try {
            serviceUtil.terminate();
            if(kioskEventReceiver != null) {
                try { unregisterReceiver(kioskEventReceiver); } catch (Exception ignored) { }
            }
            appBlockerIsRunning = false;
            statusHiderIsRunning = false;
            if (appBlocker != null) {
                appBlocker.interrupt();
            }
            if(statusBarHider!=null){
                statusBarHider.interrupt();
            }
            if(KioskServiceUtil.blockingOverlay != null){
                KioskServiceUtil.blockingOverlay.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            appBlockerIsRunning = false;
            appBlocker = null;
            statusBarHider = null;
            statusHiderIsRunning = false;
            isKioskServiceRunning = false;
            synchronized (this) {
                KioskServiceUtil.blockingOverlay = null;
            }
        }
        try {unregisterReceiver(pauseResumeReceiver);} catch (Exception ignored) {}
        stopForeground(true);
        super.onDestroy();
    }

    private BroadcastReceiver pauseResumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null){
                return;
            }
            Log.d(TAG, "onReceive: "+action);
            switch (action){
                case ACTIVITY_PAUSED:
                    appBlockerIsRunning=true;
                    runKioskUsageThread();// foreground package changed so run kiosk thread to find out the reason
                    registerEventReceiver(intent);
                    break;
                case ACTIVITY_RESUMED:
                    appBlockerIsRunning = false;
                    if(appBlocker != null){
                        appBlocker.interrupt();
                    }
                    unRegisterEventReceiver();
                    break;
                case BLOCK_STATUS_BAR:
                    statusHiderIsRunning = true;
                    hideStatusBar();
                    break;
                case ALLOW_STATUS_BAR:
                    statusHiderIsRunning = false;
                    if(statusBarHider != null){
                        statusBarHider.interrupt();
                    }
                    break;
            }
        }
    };
}
