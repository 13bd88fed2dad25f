// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): how the DPC manages the device, read from DevicePolicyManager.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

public class ManagementMode {
    public final boolean deviceOwner;
    public final boolean profileOwner;

    public ManagementMode(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        this.deviceOwner = dpm != null && dpm.isDeviceOwnerApp(packageName);
        this.profileOwner = dpm != null && dpm.isProfileOwnerApp(packageName);
    }

    public boolean isDeviceOwner() {
        return deviceOwner;
    }

    /** A profile owner that is not device owner manages a work profile. */
    public boolean isWorkProfile() {
        return profileOwner && !deviceOwner;
    }

    /** Only a device or profile owner may grant runtime permissions. */
    public boolean canGrantPermissions() {
        return deviceOwner || profileOwner;
    }
}
