/*
 * Runs device syncs in a loop on whatever thread executes it, as long as the job service's
 * isRunning flag stays true. It pauses syncInterval between syncs, then reports the job finished
 * once the flag is cleared.
 */
package app.sync;

import android.app.job.JobParameters;
import android.util.Log;

import com.velvivel.mdm.jobService.SyncDeviceJobService;

import app.util.DeviceUtil;

public class SyncDeviceRunnable implements Runnable {
    public final JobParameters params;
    public final SyncDeviceJobService service;

    public SyncDeviceRunnable(SyncDeviceJobService syncDeviceJobService, JobParameters params) {
        this.service = syncDeviceJobService;
        this.params = params;
    }

    // Syncs repeatedly while the job service is running, then finishes the job
    @Override
    public void run() {
        // The flag is checked only between cycles, so a stop takes effect after the current sync
        // and sleep.
        while (service.isRunning) {
            DeviceUtil.syncDevice();
            try {
                Thread.sleep(SyncDeviceJobService.syncInterval);
            } catch (InterruptedException e) {
                // An interrupt is only logged and does not end the loop.
                Log.e("SyncDeviceJobService", "run: ", e);
            }
        }
        // false tells the job scheduler not to reschedule this job.
        service.jobFinished(params, false);
    }
}
