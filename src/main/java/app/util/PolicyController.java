/*
 * Applies device and work-profile policies through DevicePolicyManager, acting as the
 * VelvivelDeviceAdminReceiver admin component. Covered areas include user restrictions, global and
 * secure settings, app visibility, runtime permissions and factory reset protection. Several
 * methods first check device or profile ownership or the API level, and most catch and log
 * exceptions so a failed policy does not reach the caller. applyNoInstallAppsRestriction and
 * applyDefaultSettings have no catch. The constructor's context supplies the package name for
 * ownership checks and the context for broadcasts.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.log.AppLogger;
import app.receiver.AfwInstallReceiver;
import com.google.android.apps.work.dpcsupport.SystemAppsEnabler;

public class PolicyController {

    public ComponentName adminComponent;
    public Context context;
    public DevicePolicyManager devicePolicyManager;


    static {
        Integer.toString(7);
    }

    public PolicyController(Context context) {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(
                this.context,VelvivelDeviceAdminReceiver.class);
    }


    @TargetApi(Build.VERSION_CODES.O)
    public void  setBackupEnabled(Boolean backupEnable){
        try {
            // The Boolean is unboxed here, so a null argument throws a NullPointerException, which
            // the catch logs.
            devicePolicyManager.setBackupServiceEnabled(adminComponent,backupEnable);
        }catch (Exception e){
            AppLogger.debug("AfwTask","allowBackUp",e);
        }
    }




    @TargetApi(Build.VERSION_CODES.R)
    public void applyGlobalRestriction(Context pContext, String name, boolean value) {
        // Only the device owner passes this check. From API 30 only the names auto_time and
        // auto_time_zone (any case) are acted on, through dedicated setters, and other names are
        // dropped; below 30 any name goes to setGlobalSetting, e.g. ("auto_time", true) writes
        // "1". Only SecurityException is caught.
        if (DeviceUtil.isApiAtLeastLollipop() && devicePolicyManager.isDeviceOwnerApp(pContext.getPackageName())) {
            try {
                if(Build.VERSION.SDK_INT >= 30) {
                    if(name.equalsIgnoreCase("auto_time")) {
                        devicePolicyManager.setAutoTimeEnabled(adminComponent, value);
                    }
                    else if (name.equalsIgnoreCase("auto_time_zone")){
                        devicePolicyManager.setAutoTimeZoneEnabled(adminComponent, value);
                    }
                }
                else {
                    devicePolicyManager.setGlobalSetting(adminComponent, name, String.valueOf(value ? 1 : 0));
                }
            } catch (SecurityException e) {
                AppLogger.debug("AfwTask", "applyGlobalRestrictionPolicy", e);
            }
        }
    }
    public void setNonMarketAppsAllowed(boolean allowed) {
        if (DeviceUtil.isApiAtLeastLollipop() && (devicePolicyManager.isProfileOwnerApp(this.context.getPackageName()) || devicePolicyManager.isDeviceOwnerApp(this.context.getPackageName()))) {
            try {
                // Applied only on API 25 and lower; on newer versions the method does nothing.
                if (Build.VERSION.SDK_INT <= 25) {
                    devicePolicyManager.setSecureSetting(adminComponent, "install_non_market_apps", allowed ? "1" : "0");
                }
            } catch (SecurityException e) {
                AppLogger.debug("AfwTask", "applyInstallMarketAppSettings", e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyUserRestriction(Context pContext, String name, boolean value) {
        // Needs profile or device owner; true adds the named restriction and false clears it.
        if (DeviceUtil.isApiAtLeastLollipop() && (devicePolicyManager.isProfileOwnerApp(pContext.getPackageName()) || devicePolicyManager.isDeviceOwnerApp(pContext.getPackageName()))) {
            try {
                if (value) {
                    devicePolicyManager.addUserRestriction(adminComponent, name);
                } else {
                    devicePolicyManager.clearUserRestriction(adminComponent, name);
                }
            } catch (SecurityException e) {
                AppLogger.error("AfwTask", "applyUserRestrictionPolicy", e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void clearRestriction(String userRestriction) {
        try {
            // Unlike applyUserRestriction, no ownership check is made first; any failure is only
            // logged.
            devicePolicyManager.clearUserRestriction(this.adminComponent, userRestriction);
        } catch (Exception e) {
            AppLogger.debug("AfwTask", "clearRestrictionPolicy", e);
        }
    }




    @TargetApi(Build.VERSION_CODES.M)
    public void disableStatusBar(boolean isEnabled){
        try {
            // Passing true disables the status bar and false re-enables it; Throwable is caught,
            // so errors as well as exceptions are only logged.
            devicePolicyManager.setStatusBarDisabled(adminComponent,isEnabled);
            AppLogger.info("AfwTask","disableStatusBar para:",isEnabled);
        } catch (Throwable e) {
            AppLogger.error("AfwTask","disableStatusBar",e);
        }
    }







    public void applyNoInstallAppsRestriction(){
        String mPackageName = context.getPackageName();
        // Because && binds tighter than ||, the condition reads (Lollipop and device owner) or
        // profile owner, so the profile-owner case skips the API check; a SecurityException here
        // reaches the caller.
        if(DeviceUtil.isApiAtLeastLollipop() && devicePolicyManager.isDeviceOwnerApp(mPackageName) ||
                devicePolicyManager.isProfileOwnerApp(mPackageName)) {
            devicePolicyManager.addUserRestriction(adminComponent,
                    UserManager.DISALLOW_INSTALL_APPS);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enforceAutoTime(boolean value) {
        try {
            // Below API 30 auto time is only required; from 30 it is switched on or off directly,
            // and DISALLOW_CONFIG_DATE_TIME is added when value is true and cleared when it is
            // false.
            if (Build.VERSION.SDK_INT < 30) {
                devicePolicyManager.setAutoTimeRequired(adminComponent, value);
            }
            else{
                devicePolicyManager.setAutoTimeEnabled(adminComponent, value);
                if(value)
                    devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME);
                else devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME);
            }
        } catch (Exception e) {
            AppLogger.debug("AfwTask", "enforceAutoTime", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enforceGps(Boolean enforceGps) {
        try {
            // Only a true value changes anything; false leaves the location mode as it is, and a
            // null Boolean throws on unboxing and is logged.
            if (enforceGps) {
                devicePolicyManager.setSecureSetting(adminComponent, "location_mode", String.valueOf(3));
            }
        } catch (Exception e) {
            AppLogger.debug("AfwTask", "enforceGPS", e);
        }
    }



    public void enforceInitialWorkCompliance() {
        String mPackageName = context.getPackageName();
        if(DeviceUtil.isApiAtLeastLollipop() && (devicePolicyManager.isProfileOwnerApp(mPackageName) ||
                devicePolicyManager.isDeviceOwnerApp(mPackageName))) {
            try {
                // The two restrictions are added in order, so if the first throws a
                // SecurityException the second is not applied.
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_DEBUGGING_FEATURES);
                AppLogger.info("AfwTask","enforceInitialWorkCompliance appleid");
            }
            catch (SecurityException ex) {
                AppLogger.warn("AfwTask","enforceInitialWorkCompliance", ex);
            }
        }
    }

    public int getPermissionState(String packageName, String permission) {

        try {
            // Returns -1 below API 23 or on any exception, a value that is none of the grant
            // states getPermissionGrantState returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return devicePolicyManager.getPermissionGrantState(adminComponent,packageName,permission);
            }
        } catch(Exception ex) {
            AppLogger.error("AfwTask", "permissionStateCheck", ex);
        }
        return -1;
    }


    public void applyDefaultSettings() {
        SystemAppsEnabler systemAppsEnabler = new SystemAppsEnabler(context,adminComponent);
        // Enabling system apps is delegated to the dpcsupport SystemAppsEnabler with the same
        // admin component; exceptions reach the caller.
        systemAppsEnabler.enableSystemApps();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAppHidden(String packageName, boolean hidden) {
        try {
            // Hiding a package clears its skipped mark in AfwInstallReceiver and unhiding sets it;
            // this happens before the exception-case check, so it applies to every package.
            if (hidden)
                AfwInstallReceiver.unmarkSkipped(packageName);
            else
                AfwInstallReceiver.markSkipped(packageName);

            // these packages are only ever unhidden, never hidden
            boolean isExceptionCase = "com.android.settings".equals(packageName)
                    || packageName.startsWith("com.samsung.android.timezone")
                    || packageName.contains("com.google.android.ext.services");

            // For these packages a hide request only updates the skipped mark; e.g.
            // ("com.android.settings", true) calls unmarkSkipped but never setApplicationHidden.
            if (isExceptionCase) {
                if (!hidden) {
                    devicePolicyManager.setApplicationHidden(adminComponent, packageName, hidden);
                    AppLogger.info("AfwTask", "setAppHidden: app: param:", packageName, hidden);
                }
            } else {
                devicePolicyManager.setApplicationHidden(adminComponent, packageName, hidden);
                AppLogger.info("AfwTask", "setAppHidden: app: param:", packageName, hidden);
            }
        } catch (Exception e) {
            AppLogger.error("AfwTask", "setAppHidden", e);
        }
    }

    public void setAppPermission(String appPackageName, String permission, int state){

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The state is passed through unchanged; below API 23 nothing is done.
                devicePolicyManager.setPermissionGrantState(
                        adminComponent,
                        appPackageName,
                        permission,
                        state);
            }
        } catch (Exception e) {
            Log.e("AfwTask","setAppPermission:exception ",e);
        }

    }

    public void setAppRunTimePolicy(int policy) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                devicePolicyManager.setPermissionPolicy(adminComponent, policy);
            }
        } catch (Exception e) {
            AppLogger.debug("AfwTask", "setAppRunTimePolicy", e);
        }
    }



    @TargetApi(Build.VERSION_CODES.M)
    public void setFactoryResetProtection(int frpType, String[] accounts)  {
        try {
            Bundle bundle = new Bundle();
            // frpType 1 stores the given accounts and enables FRP admin; any other value disables
            // it and ignores accounts. The bundle becomes the application restrictions of the
            // Google Play services package, and FRP_CONFIG_CHANGED is broadcast only after that
            // call succeeds.
            if (frpType == 1) {
                bundle.putStringArray("factoryResetProtectionAdmin", accounts);
                bundle.putBoolean("disableFactoryResetProtectionAdmin", false);
            }else {
                bundle.putBoolean("disableFactoryResetProtectionAdmin", true);
            }
            devicePolicyManager.setApplicationRestrictions(adminComponent, "com.google.android.gms", bundle);
            AppLogger.info("AfwTask","setFactoryResetProtection: frpType:",frpType);
            Intent intent = new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED");
            context.sendBroadcast(intent);
        }catch (Exception e) {
            AppLogger.debug("AfwTask", "setFactoryResetProtection", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setScreenCaptureDisabled(boolean disabled) {
        try {
            devicePolicyManager.setScreenCaptureDisabled(adminComponent, disabled);
        } catch (Exception e) {
            AppLogger.debug("AfwTask", "setScreenCaptureDisabled", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStayOnConnected(String supportedPlugs) {
        try {
                // The plug value is written to stay_on_while_plugged_in as given; failures log
                // only the exception message.
                devicePolicyManager.setGlobalSetting(adminComponent, "stay_on_while_plugged_in", supportedPlugs);
        } catch (Exception e) {
            Log.e("AfwTask", "stayOnConnected: " + e.getMessage());
        }
    }



}
