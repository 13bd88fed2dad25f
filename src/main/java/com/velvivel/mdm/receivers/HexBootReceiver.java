/*
 * Restores device policy state when the device boots and prepares for shutdown. On boot it
 * finishes direct-boot migration once, marks the device as booted, and starts policy
 * reinstallation on its own thread. It then reapplies, in order, the uninstall, Wi-Fi, VPN,
 * hotspot and system-UI settings, enrollment, kiosk launcher, safe-mode password and rotation
 * policy. On shutdown it hides the system UI again if it was shown for remote viewing, and it
 * stores the safe-mode password. The two actions are tested in separate if blocks; any other
 * action is only logged.
 */
package com.velvivel.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.service.HexVpnService;

import app.kiosk.util.RestrictionHelper;
import app.agent.task.AppManager;
import app.agent.task.PolicyReinstaller;
import app.agent.task.ProfileManager;
import app.log.AppLogger;
import app.service.MdmServiceUtil;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;

import org.json.JSONObject;

/**
 * Receiver class to notify the booting of device.
 */
public class HexBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("HexBootReceiver", "Hex boot receiver: Device boot complete ", intent.getAction());
        // From API 28 the system UI package is hidden, and on earlier versions it is disabled. The
        // chosen verb is spliced into the root commands below.
        String hideOrDisable = Build.VERSION.SDK_INT >= 28 ? "hide" : "disable";
        RestrictionPolicyUtil restrictionPolicyUtil = RestrictionPolicyUtil.getInstance();
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Migration and app initialization run only when the app started in direct boot mode.
            // The flag is cleared first, so a later boot broadcast skips this step.
            if (Build.VERSION.SDK_INT >= 24 && VelvivelApplication.directBootMode) {
                VelvivelApplication.directBootMode = false;
                DeviceUtil.migrateToDirectBoot(context);
                DeviceUtil.initializeApp();
            }
            new PreferenceStore(context.getApplicationContext())
                    .putBoolean("isDeviceBooted", true);

            ProfileManager profileManager = new ProfileManager();
            // Policy reinstallation runs on its own thread, and the steps below don't wait for it
            // to finish.
            new Thread(new PolicyReinstaller(profileManager, 1, context)).start();
            RestrictionPolicyUtil restrictionPolicyUtil1 = new RestrictionPolicyUtil();
            restrictionPolicyUtil1.resetAllowUninstallAdvRestriction(context);
            restrictionPolicyUtil1.applyPreferredWifiState(context);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // When restriction data exists, either the consent flow or the VPN start runs.
                    // A reminder is scheduled two minutes out (120,000 ms) in both cases.
                    if (RestrictionHelper.getRestrictionData() != null) {
                        Intent vpnIntent = VpnService.prepare(context);
                        if (vpnIntent != null) {
                            RestrictionHelper.checkVpnActivation(context);
                        } else
                            HexVpnService.sendStartCommand(context);
                        DeviceUtil.scheduleVpnReminder(context, 2 * 60 * 1000L);
                    }
                }
                // A hotspot setting of 2 turns tethering back on after boot.
                if (restrictionPolicyUtil.getHotspotSettings(context) == 2)
                    restrictionPolicyUtil.setTethering(context, true);

                // If the system bars should be hidden but the system UI was left enabled for
                // remote viewing, the stored state is set to false first. The system UI is then
                // hidden or disabled and the device rebooted, so the flag already reads false
                // after the restart.
                if (KioskUtil.hideSystemBars(context) && KioskUtil.getPrevBarStateChange(context) && KioskUtil.getSystemUiAppState(context)) {
                    AppLogger.debug("HexBootReceiver", "device booting: system ui enabled for remote view. disabling now.");
                    new PreferenceStore(context.getApplicationContext())
                            .putBoolean("SystemUiAppState", false);
                    AppManager.runRootCommandsIfAllowed("pm " + hideOrDisable + " com.android.systemui\n");
                    // reboot the device
                    AppManager.runRootCommandsIfAllowed("-c\nreboot\n");
                }

            } catch (Exception exception) {
                AppLogger.error("HexBootReceiver", "onReceive: ", exception);
            }

            Context contextC = VelvivelApplication.context;
            if (MdmServiceUtil.isServiceAllowed(context)) {
                // With a network connection, auto-enrollment is queued: through JobIntentService
                // on API 26 and up, and as a started service on older versions. Without a
                // connection, a lockdown policy that enables Wi-Fi and mobile data is saved and
                // the kiosk launcher is enabled.
                if (DeviceUtil.isNetworkConnected(context)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobIntentService.enqueueWork(context,
                                EnrollmentJobService.class,
                                927541,
                                new Intent("com.velvivel.mdm.AUTO_ENROLL"));
                    } else {
                        context.startService(new Intent("com.velvivel.mdm.AUTO_ENROLL", null, context, EnrollmentService.class));
                    }
                } else {
                    try {
                        Log.d("MdmServiceUtil", "rom enrollment not active");
                        JSONObject lockDownPolicy = new JSONObject();
                        lockDownPolicy.put("EnableWifi", true);
                        lockDownPolicy.put("EnableMobileData", true);
                        KioskUtil.saveKioskLockDown(context, true, lockDownPolicy);
                        KioskUtil.getInstance().enableLauncherActivity(context);
                    } catch (Exception e) {
                        Log.e("MdmServiceUtil", "startAutoEnrollment: ", e);
                    }
                }
            }
            // Kiosk lockdown takes priority. Otherwise a kiosk policy that isn't yet active either
            // activates the kiosk launcher, for a device owner not already in kiosk mode, or
            // enables the launcher activity when this app isn't the launcher or launcher setup is
            // required.
            if (KioskUtil.isKioskLockDownEnabled(context)) {
                KioskUtil.getInstance().enableLauncherActivity(context);
            } else if (KioskUtil.getInstance().isHasKioskPolicy(context) && !KioskUtil.enabled) {

                if (DeviceUtil.isDeviceOwner(context) && !KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                    KioskUtil.getInstance().activateKioskLauncher(context);
                } else if (!context.getPackageName().equals(
                        KioskUtil.getLauncherPackageName(context)) || DeviceUtil.isLauncherSetupRequired(context)) {

                    // Where launcher or kiosk support is missing and the device isn't a
                    // television, only the home screen is launched.
                    if ((DeviceUtil.isLauncherSupported() && DeviceUtil.isKioskSupported()) || DeviceUtil.isTelevision(context)) {
                        KioskUtil.getInstance().enableLauncherActivity(context);
                    } else {
                        AppLogger.info("HexBootReceiver", "kiosk " +
                                "configured in android tv");
                        KioskUtil.launchHomeScreen(context);
                    }
                }
            }

            // When safe mode isn't configured, the password is cleared with an empty string at
            // boot; the shutdown path below sets it again.
            if (!restrictionPolicyUtil.getSafeModeConfiugured(context)) {
                restrictionPolicyUtil.setPassword(context, "");
            }

            // The rotation observer is registered only for a non-zero rotation policy.
            if (RestrictionPolicyUtil.getRotationPolicy(context) != 0) {
                restrictionPolicyUtil.registerRotationObserver(context);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            // Unlike the boot path, the system UI is hidden here before the flag is saved, and no
            // reboot is issued.
            if (KioskUtil.hideSystemBars(context) && KioskUtil.getPrevBarStateChange(context) && KioskUtil.getSystemUiAppState(context)) {
                Log.d("HexBootReceiver", "device shutdown: system ui enabled for remote view. disabling now.");
                AppManager.runRootCommandsIfAllowed("pm " + hideOrDisable + " com.android.systemui\n");
                new PreferenceStore(context.getApplicationContext())
                        .putBoolean("SystemUiAppState", false);
            }
            AppLogger.error("HexBootReceiver", "shutdown receiver");
            if (!restrictionPolicyUtil.getSafeModeConfiugured(context)) {
                Context directContext = context.getApplicationContext();
                SharedPreferences directSp = null;

                if (Build.VERSION.SDK_INT >= 24) {
                    directSp = PreferenceManager.getDefaultSharedPreferences(
                            context.getApplicationContext()
                                    .createDeviceProtectedStorageContext());
                }

                SharedPreferences sp = DeviceUtil.isUserLocked(directContext) ? null : PreferenceManager.getDefaultSharedPreferences(directContext);

                // The global password is the fallback when safeModePassword is missing from
                // whichever store is read.
                String pin = KioskUtil.getGlobalPassword(context);
                // Device-protected storage is preferred when the key is known and the API level
                // allows it. Credential storage is used only while the user is unlocked; otherwise
                // the global password stays.
                if (PrefKeys.isKnownKey("safeModePassword") && directSp != null) {
                    pin = directSp.getString("safeModePassword", pin);
                } else {


                    if (sp != null) {
                        pin = sp.getString("safeModePassword", pin);
                    }
                }
                restrictionPolicyUtil.setPassword(context, pin);
            }
        }
    }
}
