/*
 * Runs a worker thread that assesses network data usage for the life of this service. onCreate
 * wraps the service in a DataUsageRunner and starts it on the static dataUsageThread, and
 * onStartCommand moves the service to the foreground. isFetchDue and getFetchIntervalMillis decide
 * from a stored timestamp whether a new fetch is due, and restartThread interrupts the worker.
 */
package com.velvivel.mdm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.service.DataUsageRunner;
import app.util.DeviceUtil;
import app.util.DataUsageUtil;
import app.util.PreferenceStore;

import java.util.concurrent.TimeUnit;

public class DataUsageService extends Service {
    /**
     * Static, so restartThread can reach the worker without a service reference; each onCreate
     * replaces it.
     */
    public static Thread dataUsageThread;
    public static DataUsageUtil usageAssessor;
    public Context context;
    /**
     * True from onCreate until onDestroy, so it tracks whether the service is alive.
     */
    public boolean running = false;

    public static boolean isFetchDue(DataUsageService dataUsageService) {
        long lastFetchTime = PreferenceStore.create(DataUsageUtil.context).getLong("lastDataUsageFetchTime", 0);
        // A stored time of 0 means no fetch has happened yet, so one is due at once; otherwise a
        // fetch is due when the interval has passed, e.g. 30 minutes after the last one when the
        // interval is 30.
        if (lastFetchTime == 0 || System.currentTimeMillis() - lastFetchTime >= getFetchIntervalMillis()) {
            return true;
        } else {
            return false;
        }
    }

    public static long getFetchIntervalMillis() {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // Converting milliseconds to milliseconds leaves the value unchanged, so the result is
        // intervalMinutes times 60000, e.g. 30 gives 1,800,000.
        return timeUnit.toMillis(DataUsageUtil.config.intervalMinutes * 60000L);
    }

    public static void restartThread() {
        if (dataUsageThread != null) {
            // Only interrupts the current worker; no new thread is created here.
            dataUsageThread.interrupt();
        }
        AppLogger.debug("DataUsageService", "restartThread: thread waiting interrupted");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("DataUsageService", "onCreate");
        this.context = VelvivelApplication.context;
        this.running = true;
        usageAssessor = DataUsageUtil.getInstance();
        dataUsageThread = new Thread(new DataUsageRunner(this));
        dataUsageThread.start();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("DataUsageService", "onDestroy");
        this.running = false;
        if (dataUsageThread != null) {
            dataUsageThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("DataUsageService", "onStartCommand");
        try {
            Log.d("DataUsageService", "startForeground");
            // The foreground start is tried only on API 26 and above; if it fails, the error is
            // logged and the method still refreshes usageAssessor and returns.
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(92753, DeviceUtil.buildServiceNotification(this, "Assessing Network Data Usage", "Acme MDM is assessing your network data usage."));
            }
        } catch (Exception e) {
            Log.e("DataUsageService", "startForeground: ", e);
        }
        usageAssessor = DataUsageUtil.getInstance();
        return 3;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        try {
            // When the user removes the task, the service is started again with an intent for this service.
            ContextCompat.startForegroundService(VelvivelApplication.context, new Intent(VelvivelApplication.context, DataUsageService.class));
        } catch (Exception e) {
            Log.e("DataUsageService", "onTaskRemoved: ", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
