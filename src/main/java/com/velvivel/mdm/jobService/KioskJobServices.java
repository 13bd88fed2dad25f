package com.velvivel.mdm.jobService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.velvivel.mdm.receivers.KioskEventReceiver;
import com.velvivel.mdm.util.KioskServiceUtil;
import com.velvivel.mdm.util.KioskUtil;
import com.velvivel.mdm.util.Util;

import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class KioskJobServices extends JobService {
    private static final String TAG = KioskJobServices.class.getSimpleName();
    private Thread thread = null;
    private boolean running = false;
    KioskEventReceiver kioskEventReceiver;

    private static final long INTERVAL = TimeUnit.MILLISECONDS.toMillis(300);
    private KioskServiceUtil serviceUtil;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob: ");
        serviceUtil = KioskServiceUtil.getInstance(KioskJobServices.this);
        serviceUtil.initialize();
        running = true;

        try {
            Boolean alreadyRegistered = params.getExtras().getBoolean("haveRecentClass");
            if(!alreadyRegistered) {
                kioskEventReceiver = new KioskEventReceiver();
                KioskUtil.registerKioskBroadcast(this, kioskEventReceiver, KioskUtil.isRemoteKioskLockEnabled(this));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        runKioskUsageThread(params);

        return true;
    }

    private void runKioskUsageThread(final JobParameters params){
        thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        if(serviceUtil.isScreenOn()) {
                            serviceUtil.handleKioskMode();
                        }

                        try {
                            Thread.sleep(INTERVAL);
                        } catch (InterruptedException e) {
                            Log.i(TAG, "Thread interrupted: 'KioskService'");
                        }
                    } while(running);

                    jobFinished(params, false);
                }
            }
        );
        thread.start();

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try
        {
            Log.d(TAG, "onStopJob: ");
            serviceUtil.terminate();
            if(kioskEventReceiver != null) {
                unregisterReceiver(kioskEventReceiver);
            }
            running = false;
            if(thread != null) {
                thread.interrupt();
            }
        } catch(Exception exception)
        {
            exception.printStackTrace();
        }

        Util.setAlarmToRestartKioskService();
        return false;
    }
}
