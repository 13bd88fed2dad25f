package dpc.support;

import android.util.Log;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

/**
 * A task that will notify a listener if the connection timed out.
 */
public class ServiceTimeoutTask implements Runnable {

  public final PlayServicesUpdater updater;

  public ServiceTimeoutTask(final PlayServicesUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    // Fails only if the service never connected. Once finished is set, notifyFailure ignores
    // repeated calls.
    if (!updater.connected) {
      Log.e("dpcsupport", "Timed out while connecting to service.");
      updater.notifyFailure(ProvisioningError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
    }
  }
}
