package com.velvivel.mdm.jobService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.util.Log;

import app.receiver.CloseDialogsReceiver;
import app.util.KioskServiceUtil;
import app.util.KioskUtil;
import app.util.DeviceUtil;

import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class KioskJobServices extends JobService {
    private static final String TAG = KioskJobServices.class.getSimpleName();
    private Thread thread = null;
    private boolean running = false;
    CloseDialogsReceiver kioskEventReceiver;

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
                kioskEventReceiver = new CloseDialogsReceiver();
                KioskUtil.registerSystemDialogReceiver(this, kioskEventReceiver, KioskUtil.isKioskLockDownEnabled(this));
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

        DeviceUtil.setAlarmToRestartKioskService();
        return false;
    }
}
