package com.velvivel.mdm.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The device's policy manager: as Robolectric's, and a device owner's reboot restarts the device (counted). */
@Implements(DevicePolicyManager.class)
public class DevicePolicies extends ShadowDevicePolicyManager {
    public static int reboots;

    @Implementation(minSdk = 24)
    protected void reboot(ComponentName admin) {
        if (!admin.getPackageName().equals(getDeviceOwner())) throw new SecurityException("Admin " + admin + " does not own the device");
        reboots++;
    }

    @Resetter
    public static void reset() {
        ShadowDevicePolicyManager.reset();
        reboots = 0;
    }
}
