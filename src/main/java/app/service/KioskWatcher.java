package app.service;

import android.util.Log;

import com.velvivel.mdm.service.KioskServices;

import app.util.KioskServiceUtil;

public class KioskWatcher implements Runnable {

    public final KioskServices kioskServices;

    public KioskWatcher(KioskServices kioskServices) {
        this.kioskServices = kioskServices;
    }

    @Override
    public void run() {

        // Stops when kioskManager becomes null, when interrupted, or, after a sleep, when running turns false.
        while (kioskServices.kioskManager != null) {
            // Kiosk mode is enforced only while the screen is on.
            if (KioskServiceUtil.isScreenOn) {
                kioskServices.kioskManager.handleKioskMode();
            }
            try {
                Thread.sleep(KioskServices.POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Log.i(KioskServices.TAG, "Thread interrupted: 'KioskService'");
                Thread.currentThread().interrupt();
                break;
            }
            if (!kioskServices.running) {
                break;
            }

        }
    }
}
