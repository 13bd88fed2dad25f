// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
    public boolean roamingDataEnabled = true;

    public void setRoamingData(boolean enable) {
        roamingDataEnabled = enable;
    }
}
