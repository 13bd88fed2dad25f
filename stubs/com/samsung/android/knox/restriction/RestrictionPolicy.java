// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {

    public enum USBInterface {
        AUD(1), CDC(2), COM(4), HID(8), MAS(16), MIS(32), OFF(0), STI(64), VEN(128), WIR(256);

        private final int value;

        USBInterface(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Every flag the app sets, by the SDK method name that set it; unset flags read as allowed. */
    public final Map<String, Boolean> state = new HashMap<>();
    public final Map<Integer, Boolean> lockScreenViews = new HashMap<>();
    private int usbExceptionList = 0;

    private boolean set(String name, boolean value) {
        state.put(name, value);
        return true;
    }

    public boolean get(String name) {
        Boolean value = state.get(name);
        return value == null || value;
    }

    public boolean allowAirplaneMode(boolean allow) { return set("allowAirplaneMode", allow); }
    public boolean allowAndroidBeam(boolean allow) { return set("allowAndroidBeam", allow); }
    public boolean allowBluetooth(boolean allow) { return set("allowBluetooth", allow); }
    public boolean allowDeveloperMode(boolean allow) { return set("allowDeveloperMode", allow); }
    public boolean allowFactoryReset(boolean allow) { return set("allowFactoryReset", allow); }
    public boolean allowGoogleAccountsAutoSync(boolean allow) { return set("allowGoogleAccountsAutoSync", allow); }
    public boolean allowKillingActivitiesOnLeave(boolean allow) { return set("allowKillingActivitiesOnLeave", allow); }
    public boolean allowPowerOff(boolean allow) { return set("allowPowerOff", allow); }
    public boolean allowPowerSavingMode(boolean allow) { return set("allowPowerSavingMode", allow); }
    public boolean allowSafeMode(boolean allow) { return set("allowSafeMode", allow); }
    public boolean allowSettingsChanges(boolean allow) { return set("allowSettingsChanges", allow); }
    public boolean allowShareList(boolean allow) { return set("allowShareList", allow); }
    public boolean allowStatusBarExpansion(boolean allow) { return set("allowStatusBarExpansion", allow); }
    public boolean allowUsbHostStorage(boolean allow) { return set("allowUsbHostStorage", allow); }
    public boolean allowVpn(boolean allow) { return set("allowVpn", allow); }
    public boolean allowWiFi(boolean allow) { return set("allowWiFi", allow); }
    public boolean setAllowNonMarketApps(boolean allow) { return set("setAllowNonMarketApps", allow); }
    public boolean setBackgroundData(boolean enable) { return set("setBackgroundData", enable); }
    public boolean setBluetoothTethering(boolean enable) { return set("setBluetoothTethering", enable); }
    public boolean setCellularData(boolean enable) { return set("setCellularData", enable); }
    public boolean setClipboardEnabled(boolean enable) { return set("setClipboardEnabled", enable); }
    public boolean setHomeKeyState(boolean enable) { return set("setHomeKeyState", enable); }
    public boolean setLockScreenState(boolean enable) { return set("setLockScreenState", enable); }
    public boolean setMicrophoneState(boolean enable) { return set("setMicrophoneState", enable); }
    public boolean setMockLocation(boolean enable) { return set("setMockLocation", enable); }
    public boolean setScreenCapture(boolean enable) { return set("setScreenCapture", enable); }
    public boolean setTethering(boolean enable) { return set("setTethering", enable); }
    public boolean setUsbDebuggingEnabled(boolean enable) { return set("setUsbDebuggingEnabled", enable); }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("setUsbMediaPlayerAvailability", enable); }
    public boolean setUsbTethering(boolean enable) { return set("setUsbTethering", enable); }
    public boolean setWifiTethering(boolean enable) { return set("setWifiTethering", enable); }

    public boolean allowLockScreenView(int view, boolean allow) {
        lockScreenViews.put(view, allow);
        return true;
    }

    public boolean isFactoryResetAllowed() {
        return get("allowFactoryReset");
    }

    public int getUsbExceptionList() {
        return usbExceptionList;
    }

    public boolean setUsbExceptionList(int exceptionList) {
        usbExceptionList = exceptionList;
        return true;
    }
}
