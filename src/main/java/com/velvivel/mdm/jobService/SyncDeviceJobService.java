package com.velvivel.mdm.jobService;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import app.sync.SyncDeviceRunnable;
import app.util.DeviceUtil;

/**
 * Job-scheduler twin of SyncDeviceService: while the job runs, SyncDeviceRunnable syncs every
 * syncInterval (the auto-sync time in minutes; -1 means one minute).
 */
@TargetApi(21)
public class SyncDeviceJobService extends JobService {

    public static long syncInterval = 60 * 1000;
    public boolean isRunning = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("SyncDeviceJobService", "onStartJob");
        int time = DeviceUtil.getAutoSyncTime();
        syncInterval = 60 * 1000L * (time == -1 ? 1 : time);
        isRunning = true;
        new Thread(new SyncDeviceRunnable(this, params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("SyncDeviceJobService", "onStopJob");
        isRunning = false;
        return false;
    }
}
