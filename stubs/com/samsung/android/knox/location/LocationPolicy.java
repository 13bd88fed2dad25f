// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.location;

import java.util.HashMap;
import java.util.Map;

public class LocationPolicy {
    public boolean gpsStateChangeAllowed = true;
    public boolean gpsStarted = false;
    public final Map<String, Boolean> providerStates = new HashMap<>();

    public boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public boolean setLocationProviderState(String provider, boolean enable) {
        providerStates.put(provider, enable);
        return true;
    }

    public boolean startGPS(boolean start) {
        gpsStarted = start;
        return true;
    }
}
