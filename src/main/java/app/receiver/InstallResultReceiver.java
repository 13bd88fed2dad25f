/*
 * Handles results of silent package installs, but only while the app is device owner. Each result
 * removes its package from AppManager.pendingApps. Once that set is empty, the no-install
 * restriction is reapplied if preferences disallow installs, and the receiver unregisters itself.
 * Failed results are mapped to numeric error codes and removed from the launcher's downloaded
 * packages. They are also reported as state 2, and in kiosk mode announced by broadcast.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velvivel.mdm.ui.LauncherActivity;

import app.agent.task.AppManager;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PolicyController;
import app.util.PrefKeys;

/**
 * To receive silent installation result
 */
public class InstallResultReceiver extends BroadcastReceiver {

    /**
     * onReceive unregisters whatever this field holds once no installs are pending.
     */
    public static InstallResultReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        //Check if current app is running in device owner mode
        if (DeviceUtil.isDeviceOwner(context)) {
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                // getInt returns 0 when the status is absent, and 0 equals STATUS_SUCCESS, so such
                // a result is not treated as a failure.
                int status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
                String messageStr = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                String pkg = bundle.getString(PackageInstaller.EXTRA_PACKAGE_NAME);

                AppLogger.debug("InstallReceiver", "onReceive: ", pkg, status, messageStr);

                //Remove received app from pending list
                if(pkg != null)
                    AppManager.pendingApps.remove(pkg);

                //Unregister receiver if all installations are completed
                if(AppManager.pendingApps.isEmpty()) {
                    //reapply restrictions if `appInstallAllowed` is false
                    Context applicationContext = context.getApplicationContext();
                    // Lookup order: device-protected storage when PrefKeys knows the key and the
                    // API level is N or higher, else credential storage if the user is unlocked.
                    // With neither available, installs count as allowed.
                    SharedPreferences newPrefs = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        newPrefs = PreferenceManager.getDefaultSharedPreferences(
                                applicationContext.createDeviceProtectedStorageContext());
                    }
                    SharedPreferences oldPrefs = null;
                    if (!DeviceUtil.isUserLocked(applicationContext)) {
                        oldPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    }
                    boolean isAppInstallAllowed = true;
                    if (PrefKeys.isKnownKey("appInstallAllowed") && newPrefs != null) {
                        isAppInstallAllowed = newPrefs.getBoolean("appInstallAllowed", true);
                    } else if (oldPrefs != null) {
                        isAppInstallAllowed = oldPrefs.getBoolean("appInstallAllowed", true);
                    }

                    if (!isAppInstallAllowed) {
                        PolicyController policyController = new PolicyController(context);
                        policyController.applyNoInstallAppsRestriction();
                    }
                    // Unregistering happens before failure handling, so a failed last result is
                    // still reported below.
                    context.unregisterReceiver(instance);
                    instance = null;
                }


                if(status != PackageInstaller.STATUS_SUCCESS){
                    int errorCode = -1;
                    // For example, STATUS_FAILURE_CONFLICT becomes 1026; any non-success status
                    // not listed here keeps -1.
                    switch (status) {
                        case PackageInstaller.STATUS_FAILURE_BLOCKED:
                            errorCode = 1023;
                            break;
                        case PackageInstaller.STATUS_FAILURE_ABORTED:
                            errorCode = 1024;
                            break;
                        case PackageInstaller.STATUS_FAILURE_INVALID:
                            errorCode = 1025;
                            break;
                        case PackageInstaller.STATUS_FAILURE_CONFLICT:
                            errorCode = 1026;
                            break;
                        case PackageInstaller.STATUS_FAILURE_STORAGE:
                            errorCode = 1027;
                            break;
                        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                            errorCode = 1028;
                            break;
                    }
                    // The failure broadcast carries the package name as identifier and is sent
                    // only in kiosk mode.
                    if (KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                        Intent intentFailed = new Intent("com.velvivel.APP_INSTALL_FAILED");
                        intentFailed.putExtra("identifier", pkg);
                        context.sendBroadcast(intentFailed);
                    }
                    LauncherActivity.downloadedPackages.remove(pkg);
                    AppLogger.debug("InstallReceiver", "onReceive: installation failed error code " + errorCode);
                    // 2: installation failed
                    DeviceUtil.reportAppState(context, pkg, 2, errorCode);
                }
            }
        }
    }
}
