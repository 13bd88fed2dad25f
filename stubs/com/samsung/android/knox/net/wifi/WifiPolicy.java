// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {
    public boolean wifiStateChangeAllowed = true;
    public int minimumRequiredSecurity = 0;
    public boolean wifiApSettingUserModificationAllowed = true;

    public boolean setWifiStateChangeAllowed(boolean allow) {
        wifiStateChangeAllowed = allow;
        return true;
    }

    public boolean setMinimumRequiredSecurity(int type) {
        minimumRequiredSecurity = type;
        return true;
    }

    public boolean allowWifiApSettingUserModification(boolean allow) {
        wifiApSettingUserModificationAllowed = allow;
        return true;
    }
}
