package com.velvivel.mdm.host;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

/** The device's Wi-Fi, as Robolectric's, with the hotspot's (hidden) state, which is broadcast on each change. */
@Implements(WifiManager.class)
public class DeviceWifi extends ShadowWifiManager {
    static final int AP_DISABLED = 11;
    static final int AP_ENABLED = 13;
    private static int apState = AP_DISABLED;

    static void setApState(int state) {
        apState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
    }

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return apState == AP_ENABLED;
    }

    @Resetter
    public static void reset() {
        apState = AP_DISABLED;
    }
}
