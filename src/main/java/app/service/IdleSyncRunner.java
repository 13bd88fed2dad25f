package app.service;

import com.velvivel.mdm.service.SyncDeviceService;

import app.util.DeviceUtil;

public class IdleSyncRunner implements Runnable {
    public final SyncDeviceService syncDeviceService;

    public IdleSyncRunner(SyncDeviceService syncDeviceService) {
        this.syncDeviceService = syncDeviceService;
    }

    @Override
    public void run() {
        // Reschedules itself after each sync. Once running is false, pending posts are removed and
        // the chain ends.
        if (syncDeviceService.running) {
            DeviceUtil.syncDevice();
            syncDeviceService.handler.postDelayed(this, SyncDeviceService.syncInterval);
        } else {
            syncDeviceService.handler.removeCallbacks(this);
        }
    }
}
