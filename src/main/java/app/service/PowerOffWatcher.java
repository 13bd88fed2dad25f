package app.service;

import android.content.Intent;
import android.util.Log;

import com.velvivel.mdm.service.PowerOffService;

public class PowerOffWatcher implements Runnable {

    public final PowerOffService powerOffService;

    public PowerOffWatcher(PowerOffService powerOffService) {
        this.powerOffService = powerOffService;
    }

    @Override
    public void run() {

        // Re-applies the power-off block and closes system dialogs every sleepIntervalMs while
        // running. The do-while runs at least once.
        do {
            PowerOffService.disablePowerOff();
            Log.d("PowerOffService", "disable power off");

            try {
                powerOffService.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Thread.sleep(PowerOffService.sleepIntervalMs);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.i("PowerOffService", "Thread interrupted: 'PowerOffService'");
            } catch (Exception e) {
                Log.i("PowerOffService", "exception");
            }

        } while (powerOffService.running);

        // Stops the service once the loop ends.
        powerOffService.stopSelf();
    }
}
