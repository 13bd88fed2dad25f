/*
 * When run, reports PLAY_SERVICES_UPDATE_TIMEOUT to the waiter's callback unless the waiter has
 * already delivered an outcome, and sets updated first so later success or error paths stay
 * silent.
 */
package dpc.support;

import com.google.android.apps.work.dpcsupport.*;

public class UpdateTimeoutRunnable implements Runnable {

    public final PackageUpdateWaiter updater;

    /**
     * Timeout handler for the update process.
     */
    public UpdateTimeoutRunnable(PackageUpdateWaiter updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        ProvisioningCallback.ProvisioningError playServicesUpdateTimeout = ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_TIMEOUT;
        if (!updater.updated) {
            updater.updated = true;
            updater.callback.onError(playServicesUpdateTimeout);
        }
    }
}
