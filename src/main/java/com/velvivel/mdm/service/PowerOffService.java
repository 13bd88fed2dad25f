package com.velvivel.mdm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.boot.RestrictionPolicy2;
import app.service.PowerOffWatcher;
import app.util.DeviceUtil;

/**
 * Service twin of PowerOffJobService (below the job scheduler): while running, PowerOffWatcher
 * keeps the power-off block applied and closes the system dialogs (the power menu) every
 * sleepIntervalMs.
 */
public class PowerOffService extends Service {

    public static long sleepIntervalMs = 300;
    public volatile boolean running = false;

    /** Blocks the power-off option through the device maker's agent, when there is one. */
    public static void disablePowerOff() {
        RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
        if (restrictionPolicy != null) {
            restrictionPolicy.setAllowPowerOff(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PowerOffService", "onStartCommand");
        if (!running) {
            running = true;
            new Thread(new PowerOffWatcher(this)).start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
