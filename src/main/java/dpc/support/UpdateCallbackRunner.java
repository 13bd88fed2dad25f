package dpc.support;

import com.google.android.apps.work.dpcsupport.*;

/**
 * A runnable that asks a {@link PackageUpdateWaiter} to start an update with the given options.
 */
public class UpdateCallbackRunner implements Runnable {

  public final PackageUpdateWaiter listener;
  public final ProvisioningOptions options;

  public UpdateCallbackRunner(final PackageUpdateWaiter listener,
                              final ProvisioningOptions options) {
    this.listener = listener;
    this.options = options;
  }

  @Override
  public void run() {
    // The update starts on whichever thread runs this task, such as the thread of a handler it was
    // posted to.
    listener.startUpdate(options);
  }
}
