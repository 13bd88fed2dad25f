/*
 * Looks up the installed Play Services and Play Store packages through PackageManager and compares
 * their version codes with required minimums. The version getters throw IllegalArgumentException
 * when the package is absent, so the up-to-date checks throw rather than return false. The account
 * tasks here therefore check installation first.
 */
package dpc.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * An object responsible for fetching and validating versions of Play Services and the Play Store.
 */
public class PlayStoreVersionChecker {

  public PackageManager packageManager;

  public PlayStoreVersionChecker(Context context) {
    packageManager = context.getPackageManager();
  }

  public boolean isPlayServicesInstalled() {
    try {
      packageManager.getPackageInfo("com.google.android.gms", 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  public boolean isPlayServicesUpToDate(int minVersion) {
    int playServicesVersion = getPlayServicesVersion();
    // The caller's minVersion can only raise the fixed floor: minVersion 0 requires 11200000,
    // while 12000000 requires 12000000.
    int requiredVersion = Math.max(11_200_000, minVersion);
    Log.i("dpcsupport", String.format("Play Services required version %d, actual version %d.", requiredVersion, playServicesVersion));
    return playServicesVersion >= requiredVersion;
  }

  public boolean isPlayStoreUpToDate() {
    int playStoreVersion = getPlayStoreVersion();
    // The Play Store threshold is fixed and takes no input from the caller.
    int requiredVersion = 80_711_100;
    Log.i("dpcsupport", String.format("Play Store required version %d, actual version %d.", requiredVersion, playStoreVersion));
    return playStoreVersion >= requiredVersion;
  }

  public final int getPlayServicesVersion() {
    try {
      return packageManager.getPackageInfo("com.google.android.gms", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Services not installed", e);
    }
  }

  public final int getPlayStoreVersion() {
    try {
      return packageManager.getPackageInfo("com.android.vending", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Store not installed", e);
    }
  }
}
