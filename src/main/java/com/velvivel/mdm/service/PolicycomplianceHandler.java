/*
 * Re-enforces device restrictions after the system or the app reports a change. Each non-null
 * intent goes to the static processIntent, which branches on the action string into Bluetooth,
 * Wi-Fi, hotspot, secure-settings, ringer, volume or MIUI-region handling. Restriction values are
 * read from PolicyDataManager as strings and turned into booleans by parseBoolean, where an empty
 * or unrecognised value falls back to a default chosen per restriction. The actual enforcement is
 * handed to RestrictionPolicyUtil, DeviceUtil, the Knox WifiPolicy, SamsungAgent and KioskUtil.
 * Any exception that escapes a branch is caught at the top of processIntent and logged at debug
 * level rather than propagated.
 */
package com.velvivel.mdm.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import app.util.DeviceUtil;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.DeviceUtil;
import app.util.PackageLists;
import app.util.KioskServiceUtil;
import app.ui.dialog.DialogController;
import app.boot.RestrictionPolicy2;
import app.boot.SamsungAgent;
import app.policy.PolicyDataManager;
import app.agent.task.ProfileManager;

import java.util.Timer;
import java.util.TimerTask;

public class PolicycomplianceHandler extends IntentService {

    public PolicycomplianceHandler() {
        super(PolicycomplianceHandler.class.getName());
    }

    /**
     * Re-checks the restrictions affected by the received broadcast and enforces them again.
     */
    public static void processIntent(Intent intent) {
        // Reused by every secure-settings check below; it holds whether the current system value
        // equals "1".
        Boolean restrictionValue;
        try {

            String action = intent.getAction();
            // The method is static, so it uses the application-wide context rather than a service
            // instance; callers can run it without the service.
            Context context = VelvivelApplication.context;
            PolicyDataManager policyData = new PolicyDataManager();
            RestrictionPolicyUtil policyUtility = new RestrictionPolicyUtil();
            // A null action makes this comparison throw; the outer catch logs the exception and
            // nothing is enforced.
            if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                String allowBluetooth = policyData.getRestriction("allowBluetooth");

                // An empty restriction means it is not configured and the branch is skipped. The
                // two checks run independently, so if allowBluetooth is "false" and
                // enforceBluetooth is "true", the second call runs last and leaves the Bluetooth
                // policy set to true.
                if (!(allowBluetooth.equals("")) && !parseBoolean(allowBluetooth, true)) {
                    policyUtility.setBluetoothPolicy(false);
                }
                String enforceBluetooth = policyData.getRestriction("enforceBluetooth");
                if (!(enforceBluetooth.equals("")) && parseBoolean(enforceBluetooth, false)) {
                    policyUtility.setBluetoothPolicy(true);
                }
            } else if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // When the Wi-Fi condition fails, the settings panel activities leave the kiosk
                // whitelist, a Knox lock may be applied, and any showing dialog is dismissed;
                // failures in this block are swallowed.
                if (!DeviceUtil.isWifiConditionMet(context)) {
                    KioskServiceUtil.removeFromWhitelist(PackageLists.settingsPanelActivities);
                    try {
                        if (VelvivelHelper.isKnoxElmReady()) {
                            final WifiPolicy wifiPolicy = EnterpriseDeviceManager.getInstance(context).getWifiPolicy();
                            if (DeviceUtil.isWifiConnected(context) && DeviceUtil.isWifiEnforced()) {
                                // The lock runs on a new thread and only if
                                // DeviceUtil.runIfServerReachable invokes the callback;
                                // processIntent does not wait for it.
                                Thread thread = new Thread(() -> {
                                            DeviceUtil.runIfServerReachable(() -> wifiPolicy.setWifiStateChangeAllowed(false));
                                        }
                                );
                                thread.start();
                            }

                        }
                        if (DeviceUtil.dialogController != null) {
                            if (DialogController.isCurrentShowing()) {
                                DialogController.dismissCurrent();
                            }
                        }

                    } catch (Exception e) {
                    }
                }
                // This sleep and the later 5 s sleeps block the IntentService worker thread, so
                // queued intents wait behind them. On pre-Q devices the disallow and enforce paths
                // each add another 5 s.
                DeviceUtil.sleepSafely(5000);
                RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
                String allowWifi = policyData.getRestriction("allowWiFi");
                boolean wifiPolicyApplied;
                // Only the exact string "false" disables Wi-Fi. On Q and later,
                // DeviceUtil.setWifiState switches it off; earlier versions wait first.
                // setWifiPolicy(context, false) is then called in both cases.
                if (!(allowWifi.equals("")) && !parseBoolean(allowWifi, true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DeviceUtil.setWifiState(context, false);
                    } else {
                        DeviceUtil.sleepSafely(5000);
                        policyUtility.setWifiPolicy(context, false);
                    }
                    policyUtility.setWifiPolicy(context, false);
                    if (restrictionPolicy != null) {
                        restrictionPolicy.setAllowWifi(false);
                    }
                    wifiPolicyApplied = true;
                } else {
                    wifiPolicyApplied = false;
                }
                // If allowWiFi is "false" and enforceWiFi is "true", the disable path runs first
                // and this enforce path runs after it, so Wi-Fi ends up enabled and enforced.
                String enforceWifi = policyData.getRestriction("enforceWiFi");
                if (!(enforceWifi.equals("")) && parseBoolean(enforceWifi, false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DeviceUtil.setWifiState(context, true);
                    } else {
                        DeviceUtil.sleepSafely(5000);
                        policyUtility.setWifiPolicy(context, true);
                    }
                    policyUtility.setWifiPolicy(context, true);
                    if (restrictionPolicy != null) {
                        restrictionPolicy.setWifiEnforced(true);
                    }
                    wifiPolicyApplied = true;
                }
                // The flag is false only when neither restriction fired. For example, allowWiFi ""
                // with enforceWiFi "false" resets the restriction policy to allowed and not
                // enforced.
                if (!wifiPolicyApplied && restrictionPolicy != null) {
                    restrictionPolicy.setAllowWifi(true);
                    restrictionPolicy.setWifiEnforced(false);
                }
            } else if (action.equalsIgnoreCase("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                try {
                    Log.d("Policycompliance", "onHandleIntent: hotspot ");
                    // A missing extra yields 0, which matches neither 13 nor 11, so with Wi-Fi
                    // enforced nothing is done.
                    int hotspotStatus = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE, 0);
                    Log.d("Policycompliance", "onHandleIntent: " + hotspotStatus);
                    // With Wi-Fi enforced, a value of 13 turns tethering off. A value of 11 turns
                    // Wi-Fi back on if it is off, through SamsungAgent when Knox is ready and
                    // through WifiManager otherwise.
                    if (DeviceUtil.isWifiEnforced()) {
                        RestrictionPolicyUtil policyUtil = RestrictionPolicyUtil.getInstance();
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (hotspotStatus == 13) {
                            policyUtil.setTethering(context, false);
                        } else if (hotspotStatus == 11) {
                            if (!wifiManager.isWifiEnabled()) {
                                if (VelvivelHelper.isKnoxElmReady()) {
                                    SamsungAgent samsungAgent = SamsungAgent.getInstance();
                                    samsungAgent.setAllowWifi(true);
                                    samsungAgent.setWifiEnforced(true);
                                } else {
                                    wifiManager.setWifiEnabled(true);
                                }
                            }
                        }
                    } else {
                        // Without Wi-Fi enforcement, the hotspot restriction is applied only when
                        // it is positive and the app is not profile owner.
                        int restriction = policyUtility.getHotspotSettings(context);
                        if (restriction > 0 && !DeviceUtil.isProfileOwner(context)) {
                            policyUtility.setWifiTethering(context, restriction, hotspotStatus);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.warn("Policycompliance", "processIntent", e);
                }
            } else if (action.equalsIgnoreCase("RESTRICTION_SECURE_SETTINGS_CHANGE")) {
                //Check again policy

                String allowMockLocation = policyData.getRestriction("allowMockLocations");
                // The default true means an empty or unrecognised restriction counts as allowed
                // and skips the check. Example: allowMockLocations "false" with mock_location "1"
                // adds the key to the non-compliant list, and any other setting value removes it.
                boolean status = parseBoolean(allowMockLocation, true);
                if (!status) {
                    String currentSetting = policyUtility.getCurrentAndroidSetting("mock_location");
                    // A null setting string throws here, and the remaining secure-settings checks
                    // are skipped via the outer catch.
                    restrictionValue = currentSetting.equals("1");
                    if (restrictionValue) {
                        //Put In Non Compliant List
                        policyData.updateNonCompliantList("allowMockLocations");

                    } else {
                        //Remove from Non Compliant List
                        policyData.removeFromNonCompliantList("allowMockLocations");

                    }
                }
                // Same pattern for install_non_market_apps: only a "false" restriction triggers
                // the check.
                String ALLOW_NON_PLAY_APP = policyData.getRestriction("allowNonGoogleplayApp");
                status = parseBoolean(ALLOW_NON_PLAY_APP, true);
                if (!status) {
                    String currentSetting = policyUtility.getCurrentAndroidSetting("install_non_market_apps");
                    restrictionValue = currentSetting.equals("1");
                    if (restrictionValue) {
                        //Put In Non Compliant List
                        policyData.updateNonCompliantList("allowNonGoogleplayApp");

                    } else {
                        //Remove from Non Compliant List
                        policyData.removeFromNonCompliantList("allowNonGoogleplayApp");

                    }
                }

                //Data Roaming
                String ALLOW_DATA_ROAMING = policyData.getRestriction("allowDataRoaming");
                // Same pattern for the data_roaming setting.
                status = parseBoolean(ALLOW_DATA_ROAMING, true);
                if (!status) {
                    String currentSetting = policyUtility.getCurrentAndroidSetting("data_roaming");
                    restrictionValue = currentSetting.equals("1");
                    if (restrictionValue) {
                        //Put In Non Compliant List
                        policyData.updateNonCompliantList("allowDataRoaming");

                    } else {
                        //Remove from Non Compliant List
                        policyData.removeFromNonCompliantList("allowDataRoaming");
                    }

                }
                // Same pattern for the show_password setting.
                String ALLOW_VISIBLE_PASSWORD = policyData.getRestriction("allowVisiblePassword");
                status = parseBoolean(ALLOW_VISIBLE_PASSWORD, true);
                if (!status) {
                    String currentSetting = policyUtility.getCurrentAndroidSetting("show_password");
                    restrictionValue = currentSetting.equals("1");
                    if (restrictionValue) {
                        //Put In Non Compliant List
                        policyData.updateNonCompliantList("allowVisiblePassword");

                    } else {
                        //Remove from Non Compliant List
                        policyData.removeFromNonCompliantList("allowVisiblePassword");

                    }
                }
            } else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) &&
                    KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                // Reached only for ringer-mode broadcasts while kiosk mode is enabled; otherwise a
                // ringer broadcast matches none of the later actions.
                KioskUtil.sendVolumeChange(context);
            } else if (action.equalsIgnoreCase("SYSTEM_VOLUME_CHANGE")) {
                try {
                    Log.e("Policycompliance", "SYSTEM_VOLUME_CHANGE");
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        int maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

                        int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                        int excpectedSystemVolume = KioskUtil.calculatePercent(maxSystemVolume, KioskUtil.getRingVolume(context));
                        // Expected levels come from KioskUtil.calculatePercent applied to each
                        // stream's maximum and the stored setting; music uses 75 when no
                        // musicVolume preference exists.
                        int excpectedMusicVolume = KioskUtil.calculatePercent(maxMusicVolume, PreferenceStore.create(context.getApplicationContext()).getInt("musicVolume", 75));

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // On Android N and later, setting the ring volume to 0 can enter Do Not
                        // Disturb, which throws SecurityException without notification-policy
                        // access, so 1 is used instead.
                        if (excpectedSystemVolume == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                            excpectedSystemVolume = 1;
                        }
                        // Flag 0 applies the volumes without showing the system volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, excpectedSystemVolume, 0);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, excpectedMusicVolume, 0);
                    }

                } catch (Exception e) {
                    AppLogger.warn("Policycompliance", "processIntent", e);
                }

            } else if ("miui.intent.action.MIUI_REGION_CHANGED".equals(action)) {
                //reinstall policies
                Log.w("Policycompliance", "processIntent: MIUI_REGION_CHANGED");
                // The reinstall runs on the Timer's own thread after 7000 ms; processIntent
                // returns at once and does not wait for it.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("Policycompliance", "processIntent: Re-installing policies");
                        new ProfileManager().reInstallAllPolicies(context);
                    }
                }, 7000);
            }
        } catch (Exception ex) {
            // Catches failures from any branch, including a null action or null restriction
            // strings, so the service keeps handling later intents.
            AppLogger.debug("Policycompliance", "processIntent", ex);
        }
    }

    /**
     * The comparison is exact and case-sensitive, so "TRUE" or "" returns defaultValue. A null
     * value throws NullPointerException, which processIntent's outer catch logs.
     */
    public static Boolean parseBoolean(String value, Boolean defaultValue) {
        if (value.equals("true")) {
            return true;
        } else if (value.equals("false")) {
            return false;
        }
        return defaultValue;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent, which is ignored.
        if (intent != null) {
            processIntent(intent);
        }

    }
}
