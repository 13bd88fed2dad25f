/*
 * Runs a timed background sync: onCreate sets the interval from DeviceUtil.getAutoSyncTime and
 * posts an IdleSyncRunner, given this service, on a Handler bound to the creating thread's looper.
 * onStartCommand only refreshes the shared interval.
 */
package com.velvivel.mdm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.service.IdleSyncRunner;
import app.util.DeviceUtil;

/**
 * The static interval keeps its last value, so onCreate recalculates it before the first
 * sync is scheduled.
 */
public class SyncDeviceService extends Service {

    /**
     * Static and in milliseconds, so it is shared by all instances; it starts at one minute.
     */
    public static int syncInterval = 60 * 1000;
    /**
     * Set true in onCreate and false in onDestroy; nothing in this class reads it.
     */
    public Boolean running;
    public android.os.Handler handler = null;

    public SyncDeviceService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through start
        // requests.
        return null;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SyncDeviceService", "onCreate");
        Context context = VelvivelApplication.context;
        running = true;
        handler = new Handler();
        try {
            // onCreate runs before onStartCommand, so the interval is recalculated here for the
            // first delay.
            updateSyncInterval();
            // This class posts the runner only this once.
            handler.postDelayed(new IdleSyncRunner(this), syncInterval);

        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SyncDeviceService", "onDestroy");
        running = false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SyncDeviceService", "onStartCommand");
        updateSyncInterval();
        // START_NOT_STICKY: the system does not recreate the service after killing it. No runner
        // is posted here.
        return START_NOT_STICKY;
    }

    /**
     * Examples: a time of 15 gives 900000 ms, -1 gives 60000 ms, and 0 gives a zero delay.
     */
    private static void updateSyncInterval() {
        int time = DeviceUtil.getAutoSyncTime();
        syncInterval = 60 * 1000;
        if (time == -1) {
            syncInterval *= 1;

        } else {
            syncInterval *= time;
        }
    }

}
