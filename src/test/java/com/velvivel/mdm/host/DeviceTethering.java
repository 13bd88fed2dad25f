package com.velvivel.mdm.host;

import android.net.ConnectivityManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The device's tethering service, as Robolectric's connectivity manager plus the system's (hidden) start and stop of
 * the Wi-Fi hotspot: the hotspot comes up or goes down ({@link DeviceWifi}) and the start callback is told.
 */
@Implements(ConnectivityManager.class)
public class DeviceTethering extends ShadowConnectivityManager {

    @Implementation(minSdk = 24)
    protected void startTethering(int type, boolean showProvisioningUi, ConnectivityManager.OnStartTetheringCallback callback,
            Handler handler) {
        if (type != ConnectivityManager.TETHERING_WIFI) return;
        DeviceWifi.setApState(DeviceWifi.AP_ENABLED);
        // the app's generated callback class can't be loaded on this host (no dex runtime): it hands in none
        if (callback != null) callback.onTetheringStarted();
    }

    @Implementation(minSdk = 24)
    protected void stopTethering(int type) {
        if (type == ConnectivityManager.TETHERING_WIFI) DeviceWifi.setApState(DeviceWifi.AP_DISABLED);
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
    }
}
