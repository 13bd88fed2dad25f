package com.velvivel.mdm.jobService;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import app.util.KioskUtil;
import app.util.DeviceUtil;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@TargetApi(21)
public class StatusBarJobService extends JobService {

    Thread thread ;
    volatile Boolean running = false;
    private static String TAG = "StatusBarJobService";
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

        Boolean result = false;
        if(KioskUtil.getInstance().isKioskModeEnabled2(this) && (!(KioskUtil.isStatusBarEnabled(this)) ||
                KioskUtil.isKioskLockDownEnabled(this))) {
           DeviceUtil.setAlarmToRestartStatusBarService();

        }

        return result;
    }



    private void broadcastCloseIntent(final JobParameters params) {
        thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        do {
                            Log.d(TAG, "disable status bar");
                            try {
                                Object statusBarService = getSystemService("statusbar");
                                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                                Method collapseStatusBar = null;

                                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                                    collapseStatusBar = statusbarManager.getMethod("collapse");
                                } else {
                                    collapseStatusBar = statusbarManager.getMethod("collapsePanels");
                                }

                                collapseStatusBar.setAccessible(true);
                                collapseStatusBar.invoke(statusBarService);
                                Thread.sleep(INTERVAL);
                            } catch (InterruptedException e) {
                                Log.i(TAG, "Thread interrupted ", e);
                            } catch (Exception e) {
                                Log.i(TAG, "exception ", e);
                            }
                        } while (running);

                        jobFinished(params, false);
                    }

                }
        );

        thread.start();
    }

}
