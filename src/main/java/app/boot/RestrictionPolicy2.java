package app.boot;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device maker's restriction agent, as returned by DeviceUtil.getRestrictionPolicy() /
 * getPolicyManager(). SamsungAgent implements it over the Knox SDK. Each method is named after
 * what it does (the log tag of its implementation).
 */
public abstract class RestrictionPolicy2 {

    // Device actions and state
    public abstract void powerOff();
    public abstract void reboot();
    public abstract boolean isSupported();
    public abstract boolean isSystemAppInstalled();
    public abstract boolean isVpnActive();
    public abstract boolean isFactoryResetAllowed();
    public abstract int getCredentialStorageStatus();
    public abstract void wipeAppData(String packageName);

    // App white/black lists (type 1 = white list), certificates, VPN, domain filter
    public abstract void setPackagePolicies(int type, JSONArray apps);
    public abstract void applyAppList(int type, JSONArray appList);
    public abstract void applyJsonPolicy(JSONObject json);
    public abstract void applyPasswordPolicy(JSONObject json);
    public abstract void applyJsonConfig(JSONObject json);
    public abstract void applyNetworkPolicy(JSONObject json);
    public abstract void applyAppWhitelist(JSONArray whitelist, JSONArray exception);
    public abstract void clearRestrictions();

    // Restrictions
    public abstract void resetAllRestrictions();
    public abstract void setAllowGPSLocation(boolean enabled);
    public abstract void setEnforceGpsLocation(boolean value);
    public abstract void setAllowBluetooth(boolean enabled);
    public abstract void setAllowUsb(boolean enabled);
    public abstract void setAllowUsbMtp(boolean enabled);
    public abstract void setAllowMockLocations(boolean enabled);
    public abstract void setAllowRemoveDeviceAdmin(String packageName, boolean enabled);
    public abstract void setAllowTethering(boolean enabled);
    public abstract void setAllowUsbTethering(boolean enabled);
    public abstract void setAllowBluetoothTethering(boolean enabled);
    public abstract void setAllowWifiTethering(boolean enabled);
    public abstract void setAllowDataRoaming(boolean enabled);
    public abstract void setAllowHomeKey(boolean enabled);
    public abstract boolean setAllowPowerOff(boolean enabled);
    public abstract void setAllowSafeMode(boolean enabled);
    public abstract void setAllowAirplaneMode(boolean enabled);
    public abstract void setAllowLockScreenWidget(boolean enabled);
    public abstract void setAllowLockScreenShortcut(boolean enabled);
    public abstract void setAllowWifi(boolean enabled);
    public abstract void setWifiEnforced(boolean value);
    public abstract void setAllowMobileNetwork(boolean enabled);
    public abstract void setAllowAppUninstallation(boolean enabled);

    // Advanced restrictions
    public abstract void resetAllAdvancedRestrictions();
    public abstract boolean setAllowFactoryReset(boolean enabled);
    public abstract void setAllowDeveloperMode(boolean enabled);
    public abstract void setAllowMicrophone(boolean enabled);
    public abstract void setAllowEnableNFC(boolean enabled);
    public abstract void setAllowUsbDebuggingEnabled(boolean enabled);
    public abstract void setHideStatusBar(boolean enabled);
    public abstract void setHideSystemBar(boolean enabled);
    public abstract void setHideNavigationBar(boolean enabled);
    public abstract void setAllowScreenCapture(boolean enabled);
    public abstract void setAllowAppInstallation(boolean enabled);
    public abstract void setAllowPowerSavingMode(boolean enabled);
    public abstract void setAllowKillingActivitiesOnLeave(boolean enabled);
    public abstract void setAllowAndroidBeam(boolean enabled);
    public abstract void setAllowShareList(boolean enabled);
    public abstract void setAllowIncomingSms(boolean enabled);
    public abstract void setAllowOutgoingSms(boolean enabled);
    public abstract void setAllowIncomingCalls(boolean enabled);
    public abstract void setMultiUserCreation(boolean enabled);
    public abstract void setMultiUserRemoval(boolean enabled);
    public abstract void setAllowMultipleUsers(boolean enabled);
    public abstract void setAllowUsbHostStorage(boolean enabled);
    public abstract void setAllowVpn(boolean enabled);
    public abstract void setAllowBackgroundData(boolean enabled);
    public abstract void setAllowAndroidMarket(boolean enabled);
    public abstract void setAllowMultiWindow(boolean enabled);
    public abstract void setAllowSettingsChanges(boolean enabled);
    public abstract void setAllowClipboardEnabled(boolean enabled);
    public abstract void setMinimumWifiSecurity(int securityLevel);
    public abstract void setHotspotSettingUserModification(boolean enabled);
    public abstract void setAllowGoogleAccountsAutoSync(boolean enabled);
    public abstract void setLockScreenMenuState(boolean enabled);
    public abstract void setNonMarketAppInstall(boolean enabled);
    public abstract void setAllowBluetoothDataTransfer(boolean enabled);
    public abstract void setEnforceAutoShutdown(boolean enabled);
    public abstract void setEnforceAutoStartUp(boolean enabled);
    public abstract void setUsbExceptions(JSONArray usbInterfaces);
}
