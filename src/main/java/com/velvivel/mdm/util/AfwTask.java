/*
 * Wraps DevicePolicyManager calls that set up a managed profile, toggle user restrictions, global
 * and secure settings, hide apps, and push lock task, reboot, backup and factory reset protection
 * policy. Each instance builds the manager and the admin component once in its constructor, and
 * every later call passes that component to identify this app as the admin. Most setters first
 * check that the app is profile or device owner and that Util.isAtLeastL() holds. Failures are
 * caught and printed or logged rather than thrown, so callers get no signal that a policy was not
 * applied.
 */
package com.velvivel.mdm.util;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.velvivel.mdm.R;
import com.velvivel.mdm.receivers.AppInstallEventReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

public class AfwTask {
    private DevicePolicyManager dpm;
    /**
     * Admin component for VelvivelDeviceAdminReceiver; every policy call below is made on its
     * behalf.
     */
    private ComponentName localComponent;
    private Context context;

    private static final String TAG = "AFWTASK";
    /**
     * String forms of values for the "stay_on_while_plugged_in" global setting that
     * stayOnConnected writes: "0" turns it off.
     */
    private static final String DONT_STAY_ON = "0";
    /**
     * OR of the three plug types, giving "7" (1 AC | 2 USB | 4 wireless), meaning the screen stays
     * on for any charger.
     */
    private static final String Battery_PLUGGED_ANY = Integer.toString(
            BatteryManager.BATTERY_PLUGGED_AC |
                    BatteryManager.BATTERY_PLUGGED_USB |
                    BatteryManager.BATTERY_PLUGGED_WIRELESS);

    public AfwTask(Context context) {
        this.context = context;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        localComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void enableProfile() {
        // The name is set before the profile is enabled, then managed configuration support is
        // switched on for the same admin.
        dpm.setProfileName(localComponent, context.getString(R.string.profile_name));
        dpm.setProfileEnabled(localComponent);

        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(context, localComponent);
        managedConfigurationsSupport.enableManagedConfigurations();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAppHidden(final String packageName, boolean hidden) {
        try {
            if (hidden) {
                // The AppInstallEventReceiver bookkeeping is updated before the Settings check, so
                // it runs even when hiding is skipped below.
                AppInstallEventReceiver.removePkgEnabledByHex(packageName);
            } else {
                AppInstallEventReceiver.addPkgEnabledByHex(packageName);
            }

            // Hiding Settings is never applied: for "com.android.settings" with hidden true the
            // method returns, while unhiding it still goes through.
            if ("com.android.settings".equals(packageName) && hidden) {
                return;
            }

            // Any exception, including a SecurityException when the app is not owner, is printed
            // and swallowed.
            dpm.setApplicationHidden(localComponent, packageName, hidden);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void enableSystemApp(String packageName) {
        try {
            dpm.enableSystemApp(localComponent, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enforceInitialWorkCompliance() {
        String packageName = context.getPackageName();
        // Restrictions are only added when the app is profile or device owner; otherwise the call
        // is silently a no-op.
        if ((Util.isAtLeastL()) &&
                (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName))) {
            try {
                // Both restrictions share one try, so a SecurityException on the first leaves the
                // second unapplied.
                dpm.addUserRestriction(localComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                dpm.addUserRestriction(localComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearInitialWorkCompliance() {
        try {
            String packageName = context.getPackageName();
            if ((Util.isAtLeastL()) &&
                    (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName))) {
                try {
                    dpm.clearUserRestriction(localComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                    dpm.clearUserRestriction(localComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void enableUnknownPermissionForRemote() {
        String packageName = context.getPackageName();
        if ((Util.isAtLeastL()) &&
                (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName))) {
            try {
                // Only the unknown sources restriction is lifted; the debugging restriction set by
                // enforceInitialWorkCompliance stays.
                dpm.clearUserRestriction(localComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void disableAppInstallRestriction() {
        String packageName = context.getPackageName();
        // By operator precedence a profile owner passes regardless of Util.isAtLeastL(), while a
        // device owner also needs it; no exception is caught here.
        if ((Util.isAtLeastL() && dpm.isDeviceOwnerApp(packageName)) || dpm.isProfileOwnerApp(packageName)) {
            dpm.clearUserRestriction(localComponent, UserManager.DISALLOW_INSTALL_APPS);
        }

    }

    public void enableAppInstallRestriction() {
        String packageName = context.getPackageName();
        if ((Util.isAtLeastL() && dpm.isDeviceOwnerApp(packageName)) || dpm.isProfileOwnerApp(packageName)) {
            dpm.addUserRestriction(localComponent, UserManager.DISALLOW_INSTALL_APPS);
        }
    }

    public void initialiseManagedConfiguration() {
        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(context, localComponent);
        managedConfigurationsSupport.enableManagedConfigurations();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyUserRestrictionPolicy(Context mContext, String restriction, boolean enforced) {
        // The owner check uses the passed context's package name rather than the stored context.
        if (Util.isAtLeastL() &&
                (dpm.isProfileOwnerApp(mContext.getPackageName()) || dpm.isDeviceOwnerApp(mContext.getPackageName()))) {
            try {
                if (enforced) {
                    // enforced true adds the named restriction, false clears it; the restriction
                    // string is passed through unchecked.
                    dpm.addUserRestriction(localComponent, restriction);
                } else {
                    dpm.clearUserRestriction(localComponent, restriction);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyGlobalRestrictionPolicy(Context mContext, String policy, boolean enabled) {
        // Global settings need device owner; a profile owner passes nothing here.
        if (Util.isAtLeastL() &&
                dpm.isDeviceOwnerApp(mContext.getPackageName())) {
            try {
                // The boolean becomes "1" or "0", so enabled true writes "1" to the named global
                // setting.
                dpm.setGlobalSetting(localComponent, policy, String.valueOf(enabled ? 1 : 0));
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void applyInstallMarketAppSettings(boolean isUnkownSourcesAllowed) {
        if (Util.isAtLeastL() &&
                (dpm.isProfileOwnerApp(context.getPackageName()) || dpm.isDeviceOwnerApp(context.getPackageName()))) {
            try {
                // The secure setting is only written up to N_MR1 (API 25); on later releases the
                // call does nothing even for an owner.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    dpm.setSecureSetting(localComponent, Settings.Secure.INSTALL_NON_MARKET_APPS, isUnkownSourcesAllowed ? "1" : "0");
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void clearRestrictionPolicy(Context mContext, String policy) {
        try {
            // Unlike applyUserRestrictionPolicy there is no owner or version check; a
            // SecurityException is printed instead.
            dpm.clearUserRestriction(localComponent, policy);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void disableStatusBar(Context mContext, boolean disable) {
        try {
            // Catching Error as well means even linkage failures from this call never reach the
            // caller.
            dpm.setStatusBarDisabled(localComponent, disable);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            // errors are ignored
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enforceAutoTime(Context mContext, boolean enable) {
        try {
            dpm.setAutoTimeRequired(localComponent, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAppRunTimePolicy(Context context, int policy) {
        try {
            // The runtime permission policy is only set from M onward; below that the value is
            // dropped.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                dpm.setPermissionPolicy(localComponent, policy);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setScreenCaptureDisabled(boolean disabled) {
        try {
            dpm.setScreenCaptureDisabled(localComponent, disabled);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the packages allowed to run in lock task mode
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enableLockTaskPackages(String[] packages) {
        try {
            // The given array replaces the whole list of packages allowed in lock task mode.
            dpm.setLockTaskPackages(localComponent, packages);
        } catch (SecurityException e) {
            Log.d("AFWTASK", "Exception when setting lock task packages", e);
        }
    }

    /**
     * Reboot the device
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void reboot() {

        try {
            dpm.reboot(localComponent);
        } catch (SecurityException e) {
            Log.d("AFWTASK", "Exception in reboot", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setFactoryResetProtection(int frpPolicy, String[] gmail) {
        try {
            Bundle bundle = new Bundle();
            // Only frpPolicy 1 supplies the account list and keeps protection on; any other value,
            // such as 0 or 2, sets the disable flag to true and sends no accounts.
            if (frpPolicy == 1) {
                bundle.putStringArray("factoryResetProtectionAdmin", gmail);
                bundle.putBoolean("disableFactoryResetProtectionAdmin", false);
            } else {
                bundle.putBoolean("disableFactoryResetProtectionAdmin", true);
            }

            // The bundle is stored as application restrictions for the Google Play services
            // package, replacing what was there before.
            dpm.setApplicationRestrictions(localComponent, "com.google.android.gms", bundle);
            // The broadcast is sent after the restrictions are stored, so receivers of this action
            // see the new values.
            Intent intent = new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED");
            this.context.sendBroadcast(intent);
        } catch(Exception ex) {
            Log.d(TAG, "factory reset protection " + ex.getMessage());
        }
    }


    /**
     * Forces the location mode to high accuracy
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enforceGPS(Boolean enforceGps) {
        try {
            // Passing false changes nothing and does not restore the previous location mode; a
            // null Boolean fails on unboxing and is logged by the catch.
            if (enforceGps) {
                dpm.setSecureSetting(localComponent, Settings.Secure.LOCATION_MODE, String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
            }
        } catch (Exception ex) {
            Log.d(TAG, "enforce gps " + ex.getMessage());
        }
    }

    /**
     * Enables or disables the backup service
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void allowBackUp(Boolean allow) {
        try {
            // A null Boolean throws on unboxing, which the catch logs, leaving the backup service
            // unchanged.
            dpm.setBackupServiceEnabled(localComponent, allow);
        } catch (Exception ex) {
            Log.d(TAG, "allow backup " + ex.getMessage());
        }
    }

    /**
     * Sets the stay on while plugged in global setting
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stayOnConnected(String stayOnWhenPluggedIn) {
        try {
            // The string is written as is, for example Battery_PLUGGED_ANY ("7") to stay on with
            // any charger or DONT_STAY_ON ("0") to turn it off.
            dpm.setGlobalSetting(localComponent, "stay_on_while_plugged_in", stayOnWhenPluggedIn);
        } catch (Exception e) {
            Log.d(TAG, "stayOnConnected: " + e.getMessage());
        }
    }
}
