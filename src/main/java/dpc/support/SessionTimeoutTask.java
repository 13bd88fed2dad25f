package dpc.support;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

/**
 * A task that reports a failure if no install session for the updated package has been seen.
 */
public class SessionTimeoutTask implements Runnable {

  public final PlayServicesUpdater updater;

  public SessionTimeoutTask(final PlayServicesUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    // After a successful update the list is also empty, but notifyFailure then returns early
    // because finished is set.
    if (updater.sessionIds.isEmpty()) {
      updater.notifyFailure(ProvisioningError.PLAY_SERVICES_SESSION_NOT_FOUND);
    }
  }
}
