package dpc.support;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.apps.work.dpcsupport.*;

/**
 * A task that fails its download monitor with a timeout error.
 */
public class DownloadTimeoutTask implements Runnable {

  public final DownloadMonitor monitor;

  public DownloadTimeoutTask(final DownloadMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    // Fails unconditionally; this task has no check of its own for a download that already
    // completed.
    monitor.fail(ProvisioningError.PLAY_STORE_DOWNLOAD_TIMEOUT);
  }

}
