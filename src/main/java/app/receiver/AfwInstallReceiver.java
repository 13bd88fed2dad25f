/*
 * Hides apps as they are installed, using a whitelist and a hidden-app list kept in preferences.
 * register attaches one shared receiver for package install and package added broadcasts.
 * onReceive takes the package name from the intent data and lets a one-shot skip list bypass it.
 * It exempts four fixed packages, then hides the app through PolicyController when it is not
 * whitelisted or is already listed as hidden. The collected hidden set is written back to
 * PreferenceStore as a JSON array after each handled event.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PolicyController;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This Receiver disable blacklisted app upon installation.
 */
public class AfwInstallReceiver extends BroadcastReceiver {

  public static final String TAG = AfwInstallReceiver.class.getSimpleName();
  public static AfwInstallReceiver instance;
  /**
   * Packages whose next install event must not hide them. All access goes through the class
   * monitor, which the static synchronized methods and the block in onReceive share.
   */
  public static HashSet<String> skippedPackages = new HashSet<>();

  public static synchronized void markSkipped(String pkg) {
    skippedPackages.add(pkg);
  }

  public static void register(Context context) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    intentFilter.addDataScheme("package");
    // The static instance prevents a second registration; when one already exists, the filter
    // built above is discarded.
    if (instance == null) {
      instance = new AfwInstallReceiver();
      context.registerReceiver(instance, intentFilter);
      AppLogger.debug(TAG, "registered");
    } else {
      AppLogger.debug(TAG, "already registered");
    }
  }

  public static synchronized boolean unmarkSkipped(String pkg) {
    return skippedPackages.remove(pkg);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_PACKAGE_INSTALL.equals(action) ||
      Intent.ACTION_PACKAGE_ADDED.equals(action)) {
      // pkg is installed, for which we get the notification
      Uri data = intent.getData();
      if (data == null)
        return;
      // For data package:com.example.app this yields com.example.app.
      String pkg = data.getEncodedSchemeSpecificPart();

      synchronized (AfwInstallReceiver.class) {
        // check if separate skip list contains this pkg
        if (skippedPackages.remove(pkg)) {
          // yes, skip this pkg
          AppLogger.debug(TAG, "onReceive:enabled by acme; Skipping this pkg: ", pkg);
          return;
        }
      }

      // load list of hidden apps
      HashSet<String> hiddenApps;
      try {
        // Starts from the stored list so that saving later keeps apps hidden earlier. Malformed
        // JSON falls back to an empty set, which then replaces the stored value when saved.
        hiddenApps = new HashSet<>();
        JSONArray hiddenAppsJson = new JSONArray(PreferenceStore.getInstance().getString("AfwHiddenApps", "[]"));
        for (int i = 0; i < hiddenAppsJson.length(); i++) {
          hiddenApps.add(hiddenAppsJson.getString(i));
        }
      } catch (JSONException e) {
        hiddenApps = new HashSet<>();
      }

      try {
        AppLogger.debug(TAG, "onReceive: newly installed ", pkg);

        // Returning here still runs the finally block, so the unchanged set is saved.
        if (isProtected(pkg))
          return;

        PolicyController policyController = new PolicyController(context);

        if (!isWhitelisted(context, pkg)) {
          policyController.setAppHidden(pkg, true);
          hiddenApps.add(pkg);
          AppLogger.debug(TAG, "disabled: (not in whitelist) upon installation pkg:", pkg);
        }

        // Both checks can hide the same package; the set absorbs the duplicate.
        if (isHidden(context, pkg)) {
          policyController.setAppHidden(pkg, true);
          hiddenApps.add(pkg);
          AppLogger.debug(TAG, "disabled (blacklisted app) upon installation pkg:", pkg);
        }
      } catch (Exception e) {
        AppLogger.error(TAG, "onReceive: ", e);
      } finally {
        // Runs on every outcome, including the exceptions caught above.
        saveHiddenApps(hiddenApps);
      }
    }
  }

  /**
   * Fixed package names that are never hidden, whatever the lists contain.
   */
  public final boolean isProtected(String pkg) {
    return "com.velvivel.mdm.work".equals(pkg) ||
      "com.velvivel.hexnoderemote".equals(pkg) ||
      "com.velvivel.hexnodemdm".equals(pkg) ||
      "com.velvivel.browser".equals(pkg);
  }

  // returns whether the pkg is a hidden app
  public final boolean isHidden(Context context, String pkg) {
    try {
      context = context.getApplicationContext();
      SharedPreferences newPrefs = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        newPrefs = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
      SharedPreferences oldPrefs = null;
      if (!DeviceUtil.isUserLocked(context))
        oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      String hiddenAppsJson = "[]";
      // Device-protected storage is read only when PrefKeys knows the key and the API level is N
      // or higher. Otherwise credential storage is used if the user is unlocked; with neither, the
      // list stays empty.
      if (PrefKeys.isKnownKey("AfwHiddenApps") && newPrefs != null)
        hiddenAppsJson = newPrefs.getString("AfwHiddenApps", hiddenAppsJson);
      else if (oldPrefs != null)
        hiddenAppsJson = oldPrefs.getString("AfwHiddenApps", hiddenAppsJson);
      JSONArray hiddenApps = new JSONArray(hiddenAppsJson);
      for (int i = 0; i < hiddenApps.length(); i++) {
        if (hiddenApps.getString(i).equals(pkg))
          return true;
      }
    } catch (Exception e) {
      // Any failure, including malformed JSON, counts as not hidden.
      AppLogger.error(TAG, "onReceive: ", e);
    }
    return false;
  }

  // returns whether the pkg is a whitelisted app
  public final boolean isWhitelisted(Context context, String pkg) {
    try {
      context = context.getApplicationContext();
      SharedPreferences newPrefs = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        newPrefs = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
      SharedPreferences oldPrefs = null;
      if (!DeviceUtil.isUserLocked(context))
        oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      String whitelist = "[]";
      // Same storage choice as isHidden, applied to the whitelist key.
      if (PrefKeys.isKnownKey("AfwWhitelistedApps") && newPrefs != null)
        whitelist = newPrefs.getString("AfwWhitelistedApps", whitelist);
      else if (oldPrefs != null)
        whitelist = oldPrefs.getString("AfwWhitelistedApps", whitelist);
      JSONArray whitelistedApps = new JSONArray(whitelist);
      // An empty or missing whitelist allows every package; for example, a stored [] makes every
      // install whitelisted.
      if (whitelistedApps.length() == 0)
        return true;
      for (int i = 0; i < whitelistedApps.length(); i++) {
        if (whitelistedApps.getString(i).equals(pkg))
          return true;
      }
    } catch (Exception e) {
      // just log the exception
      AppLogger.error(TAG, "onReceive: ", e);
      // Unlike in isHidden, a failure here counts as whitelisted, so an unreadable whitelist hides
      // nothing.
      return true;
    }
    return false;
  }

  /**
   * Rewrites the stored hidden list from the set; the order follows HashSet iteration, so it is
   * not stable between saves.
   */
  public final void saveHiddenApps(HashSet<String> hiddenApps) {
    JSONArray hiddenAppsJson = new JSONArray();
    for (String s : hiddenApps) {
      hiddenAppsJson.put(s);
    }
    PreferenceStore.getInstance().putString("AfwHiddenApps", hiddenAppsJson.toString());
  }
}
