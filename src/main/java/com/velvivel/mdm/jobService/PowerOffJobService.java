package com.velvivel.mdm.jobService;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import app.util.KioskUtil;

import java.util.concurrent.TimeUnit;

@TargetApi(21)
public class PowerOffJobService extends JobService {

    Thread thread ;
    Boolean running = false;
    private static String TAG = "PowerOffJobService";
    private static final long INTERVAL = TimeUnit.MILLISECONDS.toMillis(300);

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob");
        running = true;
        broadcastCloseIntent(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");
        running = false;
        if(thread != null){
            thread.interrupt();
        }

        Boolean needReschedule = !KioskUtil.isPowerOffAllowed(this) || KioskUtil.isCrashReportDisabled(this) ? true : false;
        jobFinished(params, needReschedule);
        return needReschedule;
    }

    private void broadcastCloseIntent(final JobParameters params) {
        thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        do {
                            Log.d(TAG, "disable power off");
                            try {
                                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                                Thread.sleep(INTERVAL);
                            } catch (InterruptedException e) {
                                Log.i(TAG, "Thread interrupted ", e);
                            } catch (Exception e) {
                                Log.i(TAG, "exception ", e);
                            }
                        } while (running);
                    }

                }
        );

        thread.start();
    }

}
