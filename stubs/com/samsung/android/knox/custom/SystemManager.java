// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.custom;

import android.os.ParcelFileDescriptor;

import java.util.HashSet;
import java.util.Set;

public class SystemManager {
    /** Animation types that have a custom animation set (1 = booting, 2 = shutting down here). */
    public final Set<Integer> customAnimations = new HashSet<>();
    public boolean lockScreenRemoved = false;
    public boolean usbMassStorageEnabled = true;
    public int forceAutoShutDownState = 0;
    public int forceAutoStartUpState = 0;
    /** Counts power-off requests; nothing powers off behind this stand-in. */
    public int powerOffRequests = 0;

    public int powerOff() {
        powerOffRequests++;
        return 0;
    }

    public boolean clearAnimation(int animationType) {
        return customAnimations.remove(animationType);
    }

    public boolean setBootingAnimation(ParcelFileDescriptor animationZip, ParcelFileDescriptor loopZip, ParcelFileDescriptor soundFile, int delay) {
        customAnimations.add(1);
        return true;
    }

    public boolean setShuttingDownAnimation(ParcelFileDescriptor animationZip, ParcelFileDescriptor soundFile) {
        customAnimations.add(2);
        return true;
    }

    public int removeLockScreen() {
        lockScreenRemoved = true;
        return 0;
    }

    public int setUsbMassStorageState(boolean enable) {
        usbMassStorageEnabled = enable;
        return 0;
    }

    public int setForceAutoShutDownState(int state) {
        forceAutoShutDownState = state;
        return 0;
    }

    public int setForceAutoStartUpState(int state) {
        forceAutoStartUpState = state;
        return 0;
    }
}
