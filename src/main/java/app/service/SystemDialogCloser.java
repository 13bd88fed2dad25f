package app.service;

import android.content.Intent;
import android.util.Log;

import com.velvivel.mdm.service.KioskForegroundService;

public class SystemDialogCloser implements Runnable {

    public final KioskForegroundService kioskForegroundService;

    public SystemDialogCloser(KioskForegroundService kioskForegroundService) {
        this.kioskForegroundService = kioskForegroundService;
    }

    @Override
    public void run() {

        // Broadcasts a close-system-dialogs intent every 300 ms while lockdown is active. The
        // do-while sends at least once even if lockdown is already off.
        do {

            try {
                kioskForegroundService.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Thread.sleep(300L);

            } catch (InterruptedException e) {
                Log.i(KioskForegroundService.TAG, "Thread interrupted ", e);
            } catch (Exception e) {
                Log.i(KioskForegroundService.TAG, "exception ", e);
            }

        } while (kioskForegroundService.lockdownActive);

        // Clears the service's thread reference once the loop has ended.
        kioskForegroundService.lockdownThread = null;
    }
}
