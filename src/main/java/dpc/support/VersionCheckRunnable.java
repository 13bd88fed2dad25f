package dpc.support;

import android.content.pm.PackageManager;

/**
 * Polls the package version until it is newer than the version seen when the update started.
 */
public class VersionCheckRunnable implements Runnable {

  public final PackageUpdateWaiter updater;
  public final int targetVersion;

  /**
   * @param targetVersion the package version seen when the update started.
   */
  public VersionCheckRunnable(PackageUpdateWaiter updater, int targetVersion) {
    this.updater = updater;
    this.targetVersion = targetVersion;
  }

  @Override
  public void run() {
    // Stops polling once success, a final error or a timeout has set updated.
    if (updater.updated) {
      return;
    }
    PlayStoreVersionChecker packageHelper = updater.packageHelper;
    String packageName = updater.packageName;
    if (packageHelper != null) {
      int actualVersion = -1;
      try {
        actualVersion = packageHelper.packageManager.getPackageInfo(packageName, 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        // Package not installed; keep -1.
      }
      // Strictly newer is required. An unchanged version keeps polling, and -1 against -1 never
      // succeeds.
      if (actualVersion > targetVersion) {
        // Package is now newer than the starting version.
        PackageUpdateWaiter.onUpdateSuccess(updater);
      } else {
        // Not yet there, keep waiting..
        updater.handler.postDelayed(
            new VersionCheckRunnable(updater, targetVersion),
            PackageUpdateWaiter.VERSION_CHECK_DELAY);
      }
    } else {
      throw null;
    }
  }
}
