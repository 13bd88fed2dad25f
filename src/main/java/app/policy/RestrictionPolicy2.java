/*
 * Parses a restriction payload from JSON into one field per setting, then applies those settings
 * through several channels chosen by device mode and API level. The channels are
 * RestrictionPolicyUtil helpers, Android user restrictions, an app.boot restriction object when
 * DeviceUtil returns one, and a PolicyController when the app is device or profile owner. Several
 * choices are also written to PreferenceStore or watched through content observers that share one
 * MdmContentObserver. getSummary lists only the restrictive settings for display. uninstall resets
 * device state, unregisters the observer, removes the stored keys and finally deletes the saved
 * payload.
 */
package app.policy;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.kiosk.util.VelvivelHelper;
import app.boot.SamsungAgent;
import app.util.DeviceUtil;
import app.receiver.DeviceEventReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Restriction payload. Most Boolean fields default to the permissive value when the key is absent.
 * gpsLocationEnforced, gpsLocServiceAllowed and mdmAdminAllowed default to null, so the null
 * checks in install leave those settings untouched when their keys are missing.
 */
public class RestrictionPolicy2 extends BasePayload {

    public Boolean bluetoothAllowed;
    public Boolean cameraAllowed;
    public Boolean dataNetworkAllowed;
    public Boolean usbMtpAllowed;
    public Boolean nonMarketAppAllowed;
    public Boolean verifyAppsEnsured;
    public Boolean mockLocationAllowed;
    public Boolean dataRoamingAllowed;
    public Boolean powerOffAllowed;
    public Boolean deviceEncryptionEnforced;
    // 0: Wi-Fi off, 1: Wi-Fi on, 2: Wi-Fi on and enforced
    public int wifiState;
    /**
     * Field initializers run after the BasePayload constructor returns and before the constructor
     * body. So context is set when the body reads the kiosk global password, but is still null
     * while super(jsonObject) runs.
     */
    public Context context = VelvivelApplication.context;
    /**
     * Shared by every content-observer registration made in install.
     */
    public MdmContentObserver observer = MdmContentObserver.getInstance(null);
    public Boolean gpsLocationEnforced;
    public Boolean gpsLocServiceAllowed;
    public Boolean mdmAdminAllowed;
    public Boolean safeModeAllowed;
    public Boolean bluetoothTetheringAllowed;
    public Boolean tetheringAllowed;
    public Boolean usbTetheringAllowed;
    public Boolean homeKeyAllowed;
    public Boolean airplaneModeAllowed;
    public Boolean lockScreenWidgetAllowed;
    public Boolean lockScreenShortcutAllowed;
    public Boolean usbMassStorageAllowed;
    public Boolean wifiTetheringAllowed;
    public Boolean bluetoothEnforced;
    /**
     * Stored as the safe-mode password only on the pre-API-24 non-owner path in install; when the
     * key is absent it falls back to the kiosk global password, read at parse time rather than at
     * install time.
     */
    public String safePassword;
    public int wifiTetheringState;
    /**
     * Saved to PreferenceStore under wifiPromptDelay on every install; defaults to 500 when the
     * key is absent.
     */
    public long wifiPromptDelay;
    /**
     * Unlike most flags this one defaults to false, so on owner devices running API 26 or later an
     * absent allowBackup turns backup off.
     */
    public Boolean backupAllowed;
    /**
     * 0 means no rotation restriction. Any other value starts the rotation observer and adds a
     * summary entry, and both happen only outside profile-owner mode.
     */
    public int screenRotation;
    public int screenTimeout;

    /**
     * Reads every key with a fallback, so a payload may omit any of them; each key maps to one
     * field, except the two Wi-Fi flags, which collapse into wifiState.
     */
    public RestrictionPolicy2(JSONObject jsonObject) {
        super(jsonObject);

        cameraAllowed = optBoolean(jsonObject, "allowCamera", true);
        usbMassStorageAllowed = optBoolean(jsonObject, "allowUsbMassstorage", true);
        usbMtpAllowed=optBoolean(jsonObject,"allowUsbMtp",true);
        if (optBoolean(jsonObject, "allowWiFi", true)) {
            // Example: allowWiFi true with enforceWiFi true gives 2, allowWiFi true alone gives 1,
            // and allowWiFi false gives 0 whatever enforceWiFi says.
            wifiState = optBoolean(jsonObject, "enforceWiFi", false) ? 2 : 1;
        } else {
            wifiState = 0;
        }
        bluetoothAllowed = optBoolean(jsonObject, "allowBluetooth", true);
        bluetoothEnforced = optBoolean(jsonObject, "enforceBluetooth",false);
        dataNetworkAllowed = optBoolean(jsonObject, "allowDataNetwork", true);
        mockLocationAllowed = optBoolean(jsonObject, "allowMockLocations", true);
        nonMarketAppAllowed = optBoolean(jsonObject, "allowNonGoogleplayApp", true);
        verifyAppsEnsured = optBoolean(jsonObject, "ensureVerifyApps", false);
        dataRoamingAllowed = optBoolean(jsonObject, "allowDataRoaming", true);
        deviceEncryptionEnforced = optBoolean(jsonObject, "enforceDeviceEncrypt", false);
        // install passes the GPS pair to the restriction object only when both of these keys are
        // present.
        gpsLocationEnforced = optBoolean(jsonObject, "enforceGpsLocation", null);
        gpsLocServiceAllowed = optBoolean(jsonObject, "allowGpsLocService", null);
        mdmAdminAllowed = optBoolean(jsonObject, "allowMdmAdmin", null);
        safePassword = optString(jsonObject, "safePassword", KioskUtil.getGlobalPassword(context));
        safeModeAllowed = optBoolean(jsonObject, "allowSafeMode", true);
        bluetoothTetheringAllowed = optBoolean(jsonObject, "allowBluetoothTethering", true);
        // -1 marks "not set"; install skips the hotspot step for it.
        wifiTetheringState = optInt(jsonObject, "wifiTethering", -1);
        wifiTetheringAllowed = optBoolean(jsonObject, "allowWifiTethering", true);
        tetheringAllowed = optBoolean(jsonObject, "allowTethering", true);
        usbTetheringAllowed = optBoolean(jsonObject, "allowUsbTethering", true);
        homeKeyAllowed = optBoolean(jsonObject, "allowHomeKey", true);
        powerOffAllowed = optBoolean(jsonObject, "allowPowerOff", true);
        airplaneModeAllowed = optBoolean(jsonObject, "allowAirplaneMode", true);
        lockScreenWidgetAllowed = optBoolean(jsonObject, "allowLockScreenWidget", true);
        lockScreenShortcutAllowed = optBoolean(jsonObject, "allowLockScreenShortCut", true);
        screenRotation = optInt(jsonObject, "screenRotation", 0);
        optBoolean(jsonObject, "allowCurrentRotation", true);
        // -1 means no timeout is configured. 0 means never turn off (see install). Any other
        // value is in seconds.
        screenTimeout =  optInt(jsonObject, "screenTimeout", -1);
        wifiPromptDelay = optInt(jsonObject,"wifiPromptDelay",500);
      backupAllowed = optBoolean(jsonObject,"allowBackup",false);
    }

    /**
     * Builds a display list with one entry per restrictive setting, each keyed by a localized
     * label with an empty value. Permissive settings add nothing, so a payload that restricts
     * nothing yields an empty list, and the order of the checks sets the display order.
     */
    @Override
    public List<PolicyDataManager.KeyValue> getSummary() {

        List<PolicyDataManager.KeyValue> keyValues = new ArrayList<>();

        if (!cameraAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_camera_disabled), ""));
        }

        if (!usbMtpAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_usb_filetransfer_disabled), ""));
        }

        if (!usbMassStorageAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_usbmassstorage_disabled), ""));

        }

        // Only state 0 is reported; states 1 and 2 both leave Wi-Fi on.
        if (wifiState == 0) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_wifi_disabled), ""));
        }

        if (!bluetoothAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_bluetooth_disabled), ""));
        }

        if (!dataNetworkAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_cellular_data_disabled), ""));
        }

        if (!mockLocationAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_mocklocation_disabled), ""));
        }

        if (!nonMarketAppAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_non_marketapp_disabled), ""));
        }

        // This check and the encryption check report when the flag is true, because these flags
        // enforce something rather than allow it.
        if (verifyAppsEnsured) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_ensure_verify_app), ""));
        }

        if (!dataRoamingAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_data_roaming_disabled), ""));
        }

        if (deviceEncryptionEnforced) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_device_encryption_enforced), ""));
        }

        if (!usbTetheringAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.usb_tethering_disabled), ""));
        }

        if (!bluetoothTetheringAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.bluetooth_tethering_disabled), ""));
        }

        // A profile owner with Wi-Fi tethering disallowed falls through to the else branch, so it
        // reports always-on instead when wifiTetheringState is 2.
        if (!wifiTetheringAllowed && !DeviceUtil.isProfileOwner(context)) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.wifi_tethering_disabled), ""));

        } else if (wifiTetheringState == 2) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.wifi_tethering_always_on), ""));
        }

        if (!tetheringAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.key_tethering_disabled), ""));
        }

        if (!homeKeyAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.home_key_disabled), ""));
        }

        if (!powerOffAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.power_off_disabled), ""));
        }

        if (!safeModeAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.safe_mode_disabled), ""));
        }

        if (!airplaneModeAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.airplane_mode_disabled), ""));
        }

        if (!lockScreenWidgetAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.lock_screen_widget_disabled), ""));
        }


        if (!lockScreenShortcutAllowed) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.lock_screen_shortcuts_disabled), ""));

        }

        // Rotation is reported only outside profile-owner mode, matching the condition install
        // uses to apply it.
        if (!DeviceUtil.isProfileOwner(context) && screenRotation != 0) {
            keyValues.add(new PolicyDataManager.KeyValue(context.getResources().getString(R.string.rotation_disabled), ""));
        }

        return keyValues;


    }


    /**
     * Applies settings in a fixed sequence: receiver registration, direct helpers and observers,
     * Lollipop user restrictions, screen timeout and rotation, the restriction object, then
     * owner-mode restrictions. Most steps sit behind a null check, so keys that default to null
     * are skipped when absent.
     */
    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug("RestrictionPolicy", "install: ");

        // Registered before any setting is applied; uninstall unregisters the same singleton.
        DeviceEventReceiver.register(DeviceEventReceiver.getInstance());

        RestrictionPolicyUtil restrictionPolicyUtil = new RestrictionPolicyUtil();
        PreferenceStore preferenceStore = PreferenceStore.getInstance();

        preferenceStore.putLong("wifiPromptDelay", wifiPromptDelay);

        if (cameraAllowed != null) {
            restrictionPolicyUtil.setCameraPolicy(context, cameraAllowed);
        }

        // The body runs for states 0 and 2. On API 29 or later it asks DeviceUtil to turn Wi-Fi
        // off for 0 and on for 2, while state 1 makes no request.
        if (wifiState == 2 || wifiState != 1) {

            if (Build.VERSION.SDK_INT >= 29) {
                boolean enabled = (wifiState == 2);
                DeviceUtil.requestWifiStateChange(context, enabled);
            }
        }

        // Stored for every state, including 1.
        PreferenceStore.getInstance().putInt("preferredWiFiState", wifiState);

        // Runs when Bluetooth is disallowed or enforced; with the defaults (allowed, not enforced)
        // it is skipped.
        if (!bluetoothAllowed || bluetoothEnforced) {
            restrictionPolicyUtil.setBluetoothPolicy(bluetoothAllowed);
        }

        // These three observers watch the underlying Secure or Global setting, so the shared
        // observer hears when a user changes it; each is registered only when its feature is
        // disallowed.
        if (mockLocationAllowed != null && !mockLocationAllowed) {
            AppLogger.debug("RestrictionPolicy", "registering mocklocation  content  resolver");
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ALLOW_MOCK_LOCATION), false, observer);
        }

        if (nonMarketAppAllowed != null && !nonMarketAppAllowed) {
            AppLogger.debug("RestrictionPolicy", "allowNonGoogleplayApp  content  resolver");
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS), false, observer);
        }

        if (dataRoamingAllowed != null && !dataRoamingAllowed) {
            AppLogger.debug("RestrictionPolicy", "allowDataRoaming  content  resolver");
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DATA_ROAMING), false, observer);
        }

        // Applied for both true and false, so a payload with enforceDeviceEncrypt false still
        // calls setEncryptionPolicy with false.
        if (deviceEncryptionEnforced != null) {
            restrictionPolicyUtil.setEncryptionPolicy(context, deviceEncryptionEnforced);
        }

        // Safe-mode values go to preferences only below API 24, when the app is neither device nor
        // profile owner and Knox ELM is not ready; beginBatch and commit group the two writes.
        if (!VelvivelHelper.isKnoxElmReady() && !DeviceUtil.isDeviceOwner(context)
                && !DeviceUtil.isProfileOwner(context)
                && safeModeAllowed != null && Build.VERSION.SDK_INT < 24) {
            PreferenceStore preferenceStores = PreferenceStore.create(context);
            preferenceStores.beginBatch();
            preferenceStores.putBoolean("isSafeModeConfigured", safeModeAllowed);
            preferenceStores.putString("safeModePassword", safePassword);
            preferenceStores.commit();
        }

        // Skipped when the key is absent (-1), when Wi-Fi is enforced on (state 2), or in
        // profile-owner mode; the allowTethering write that follows happens in every case.
        if (wifiTetheringState != -1 && wifiState != 2 && !DeviceUtil.isProfileOwner(context)) {
            PreferenceStore.create(context).putInt("hotspotSettings", wifiTetheringState);
            restrictionPolicyUtil.setWifiTethering(context, wifiTetheringState, -1);
        }
        PreferenceStore.create(context).putBoolean("allowTethering", wifiTetheringAllowed);


        // Gated on API 21. Each flag becomes its inverted restriction, except verifyAppsEnsured,
        // which is passed as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mockLocationAllowed != null) {
                // Disallowing mock locations sets DISALLOW_DEBUGGING_FEATURES, not a restriction
                // specific to mock locations.
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.DISALLOW_DEBUGGING_FEATURES, !mockLocationAllowed);
            }

            if (nonMarketAppAllowed != null) {
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, !nonMarketAppAllowed);
            }

            if (verifyAppsEnsured != null) {
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.ENSURE_VERIFY_APPS, verifyAppsEnsured);
            }

            // DISALLOW_AIRPLANE_MODE exists only from API 28, hence the nested check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.DISALLOW_AIRPLANE_MODE, !airplaneModeAllowed);
            }
        }

        if (screenTimeout != -1) {
            // The timeout is written only when DeviceUtil.isInactivityExceeded returns false for
            // it, but the observer below is registered either way.
            if (!DeviceUtil.isInactivityExceeded(screenTimeout)) {
                // Example: 30 becomes 30000 ms and 0 becomes Integer.MAX_VALUE; the product fits
                // in an int only for values up to 2147483 seconds.
                int timeoutMilli = (screenTimeout == 0) ? Integer.MAX_VALUE : (screenTimeout * 1000);
                DeviceUtil.setScreenOffTimeout(context, timeoutMilli);
            }

            // Passing true watches every System setting under CONTENT_URI, not only the timeout
            // key.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        }


        if (!DeviceUtil.isProfileOwner(context)) {
            // allowRotation is stored even when screenRotation is 0, but the observer starts only
            // for non-zero values.
            PreferenceStore.create(context).putInt("allowRotation", screenRotation);
            if (screenRotation != 0) {
                restrictionPolicyUtil.registerRotationObserver(context);
            }
        }
//restrictions
        AppLogger.debug("hexoem: hexoem enforceAdvancedRestriction");



        // Fully qualified because this class has the same simple name; everything in the block
        // runs only when DeviceUtil returns an instance.
        app.boot.RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
        if (restrictionPolicy != null) {

            // Example: allowed true and enforced false calls setAllowGPSLocation(true) and then
            // setEnforceGpsLocation(false). Allowed true and enforced true calls only
            // setEnforceGpsLocation(true). Allowed false calls only setAllowGPSLocation(false) and
            // leaves enforcement unchanged.
            if (gpsLocServiceAllowed != null && gpsLocationEnforced != null) {
                if (gpsLocServiceAllowed) {
                    if (!gpsLocationEnforced) {
                        restrictionPolicy.setAllowGPSLocation(gpsLocServiceAllowed);
                    }
                    restrictionPolicy.setEnforceGpsLocation(gpsLocationEnforced);
                }else{
                    restrictionPolicy.setAllowGPSLocation(gpsLocServiceAllowed);
                }

            }



            if (dataNetworkAllowed != null) {
                // The data network choice is not applied here, only saved to preferences, and only
                // when the restriction object exists.
                PreferenceStore.create(context).putBoolean("dataNetworkToggleStateOnEndSync", dataNetworkAllowed);
            }
            if (bluetoothAllowed != null) {
                restrictionPolicy.setAllowBluetooth(bluetoothAllowed);
            }
            if (usbMassStorageAllowed != null) {
                restrictionPolicy.setAllowUsb(usbMassStorageAllowed);
            }
            if (usbMtpAllowed != null) {
                restrictionPolicy.setAllowUsbMtp(usbMtpAllowed);
            }
            if (mockLocationAllowed != null) {
                restrictionPolicy.setAllowMockLocations(mockLocationAllowed);
            }
            if (mdmAdminAllowed != null) {
                // Passes this app's own package name, so the setting governs removal of this app's
                // admin.
                restrictionPolicy.setAllowRemoveDeviceAdmin(context.getPackageName(), mdmAdminAllowed);
            }
            if (tetheringAllowed != null) {
                restrictionPolicy.setAllowTethering(tetheringAllowed);
            }
            if (usbTetheringAllowed != null) {
                restrictionPolicy.setAllowUsbTethering(usbTetheringAllowed);
            }
            if (bluetoothTetheringAllowed != null) {
                restrictionPolicy.setAllowBluetoothTethering(bluetoothTetheringAllowed);
            }
            if (wifiTetheringAllowed != null) {
                restrictionPolicy.setAllowWifiTethering(wifiTetheringAllowed);
            }
            if (dataRoamingAllowed != null) {
                restrictionPolicy.setAllowDataRoaming(dataRoamingAllowed);
            }
            if (homeKeyAllowed != null) {
                restrictionPolicy.setAllowHomeKey(homeKeyAllowed);
            }
            if (powerOffAllowed != null) {
                restrictionPolicy.setAllowPowerOff(powerOffAllowed);
            }
            if (safeModeAllowed != null) {
                restrictionPolicy.setAllowSafeMode(safeModeAllowed);
            }

            if (airplaneModeAllowed != null) {
                restrictionPolicy.setAllowAirplaneMode(airplaneModeAllowed);
            }
            if (lockScreenWidgetAllowed != null) {
                restrictionPolicy.setAllowLockScreenWidget(lockScreenWidgetAllowed);
            }
            if (lockScreenShortcutAllowed != null) {
                restrictionPolicy.setAllowLockScreenShortcut(lockScreenShortcutAllowed);
            }
        }




        // These flags are unboxed without null checks, so they must be non-null here; their
        // constructor defaults supply that.
        if (DeviceUtil.isDeviceOwner(context) || DeviceUtil.isProfileOwner(context)) {

            PolicyController policyController = new PolicyController(context);

            // DISALLOW_DATA_ROAMING needs API 24 and DISALLOW_SAFE_BOOT needs API 23, hence the
            // version checks.
            if (DeviceUtil.isApiAtLeastNougat()) {
                policyController.applyUserRestriction(context, UserManager.DISALLOW_DATA_ROAMING, !dataRoamingAllowed);
            }


            if (DeviceUtil.isApiAtLeastMarshmallow()) {
                policyController.applyUserRestriction(context, UserManager.DISALLOW_SAFE_BOOT, !safeModeAllowed);
            }

            // In owner mode, USB file transfer follows usbMtpAllowed alone; usbMassStorageAllowed
            // reaches only the restriction object.
            policyController.applyUserRestriction(context, UserManager.DISALLOW_USB_FILE_TRANSFER, !usbMtpAllowed);

            if (gpsLocServiceAllowed != null) {
                policyController.applyUserRestriction(context, UserManager.DISALLOW_SHARE_LOCATION, !gpsLocServiceAllowed);
            }

            if (gpsLocationEnforced != null) {
                PreferenceStore.create(context).putBoolean("restrictionEnforceGps", gpsLocationEnforced);
                policyController.enforceGps(gpsLocationEnforced);
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                policyController.setBackupEnabled(backupAllowed);
            }


        }

        // Stored in every device mode, unlike the owner-only share-location restriction above.
        if (gpsLocServiceAllowed != null) {
            PreferenceStore.create(context).putBoolean("allowGps", gpsLocServiceAllowed);
        }

    }


    /**
     * Deletes the saved data for this payload type and identifier; uninstall calls it last.
     */
    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.restriction", payloadIdentifier);
    }

    /**
     * Some resets are unconditional: the camera, the airplane-mode restriction, the restriction
     * object and the owner-mode restrictions are cleared whatever the payload held. The Lollipop
     * user restrictions and encryption follow the stored fields.
     */
    @Override
    public void uninstall() {
        DeviceEventReceiver velvivelEventReceiver = DeviceEventReceiver.getInstance();
        if (velvivelEventReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the empty catch lets uninstall continue.
            try {
                VelvivelApplication.context.unregisterReceiver(velvivelEventReceiver);
            } catch (Exception e) {
            }

        }

        RestrictionPolicyUtil restrictionPolicyUtil = new RestrictionPolicyUtil();
        // The camera is re-enabled even when the payload never disabled it.
        restrictionPolicyUtil.setCameraPolicy(context, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Each user restriction is cleared only when the payload carried its key, mirroring
            // the null checks in install.
            if (mockLocationAllowed != null) {
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.DISALLOW_DEBUGGING_FEATURES, false);
            }

            if (nonMarketAppAllowed != null) {
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, false);
            }

            if (verifyAppsEnsured != null) {
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.ENSURE_VERIFY_APPS, false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Cleared on API 28 or later regardless of the payload.
                restrictionPolicyUtil.applyUserRestriction(context, UserManager.DISALLOW_AIRPLANE_MODE, false);
            }
        }

        // Only a payload that enforced encryption turns it back off.
        if (deviceEncryptionEnforced != null && deviceEncryptionEnforced) {
            restrictionPolicyUtil.setEncryptionPolicy(context, false);
        }


        // Unregistering the shared instance removes every Secure, Global and System watch that
        // install registered.
        context.getContentResolver().unregisterContentObserver(observer);

        // The batch groups these removals into one commit; allowGps is removed separately near the
        // end.
        PreferenceStore preferenceStore = PreferenceStore.create(context);
        preferenceStore.beginBatch();
        preferenceStore.remove("isSafeModeConfigured");
        preferenceStore.remove("allowRotation");
        preferenceStore.remove("hotspotSettings");
        preferenceStore.remove("allowTethering");
        preferenceStore.commit();

        try {
            // Writing 1 turns auto-rotate back on; writing System settings can throw
            // SecurityException, which is logged rather than stopping uninstall.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 1);

        } catch (Exception e) {
            AppLogger.error("RestrictionPolicy", "Exception in removing rotation", e);
        }

        try {
            if (!DeviceUtil.isProfileOwner(context)) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        } catch (Exception e) {
            Log.e("RestrictionPolicy", "removePolicy: ", e);
        }

        app.boot.RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
        if (restrictionPolicy != null) {
            restrictionPolicy.resetAllRestrictions();
        }

        if (!VelvivelHelper.isKnoxElmReady() && VelvivelHelper.isElmActive()) {
            SamsungAgent.getInstance().resetAllRestrictions();
        }
        // Clears the same owner-mode restrictions install applies, behind the same API-level
        // guards.
        if (DeviceUtil.isDeviceOwner(context) || DeviceUtil.isProfileOwner(context)) {

            PolicyController policyController = new PolicyController(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                policyController.clearRestriction(UserManager.DISALLOW_DATA_ROAMING);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                policyController.clearRestriction(UserManager.DISALLOW_SAFE_BOOT);
            }
            policyController.clearRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);

            // Cleared whether or not the payload held allowGpsLocService, while install sets it
            // only when the key is present.
            policyController.clearRestriction(UserManager.DISALLOW_SHARE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing false here matches the allowBackup default.
                policyController.setBackupEnabled(false);
            }

        }

        PreferenceStore.create(context).remove("allowGps");
        // Runs last, after device state has been reset.
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }


}
