package com.velvivel.mdm.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The device's policy manager: as Robolectric's, a device owner's reboot restarts the device (counted), and an owner's
 * CA certificates go to the user's trust store.
 */
@Implements(DevicePolicyManager.class)
public class DevicePolicies extends ShadowDevicePolicyManager {
    public static int reboots;
    public static final List<String> caCerts = new ArrayList<>();
    /** Wrong passwords entered on the lock screen since the last right one. */
    public static int failedPasswordAttempts;

    @Implementation(minSdk = 24)
    protected void reboot(ComponentName admin) {
        if (!admin.getPackageName().equals(getDeviceOwner())) throw new SecurityException("Admin " + admin + " does not own the device");
        reboots++;
    }

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        return failedPasswordAttempts;
    }

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] cert) {
        owner(admin);
        if (!caCerts.contains(Base64.getEncoder().encodeToString(cert))) caCerts.add(Base64.getEncoder().encodeToString(cert));
        return true;
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] cert) {
        owner(admin);
        caCerts.remove(Base64.getEncoder().encodeToString(cert));
    }

    @Implementation
    protected void uninstallAllUserCaCerts(ComponentName admin) {
        owner(admin);
        caCerts.clear();
        failedPasswordAttempts = 0;
    }

    private void owner(ComponentName admin) {
        String pkg = admin.getPackageName();
        if (!pkg.equals(getDeviceOwner()) && !pkg.equals(getProfileOwner() == null ? null : getProfileOwner().getPackageName())) {
            throw new SecurityException("Admin " + admin + " does not own the device or profile");
        }
    }

    @Resetter
    public static void reset() {
        ShadowDevicePolicyManager.reset();
        reboots = 0;
        caCerts.clear();
        failedPasswordAttempts = 0;
    }
}
