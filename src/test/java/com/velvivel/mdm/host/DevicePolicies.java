package com.velvivel.mdm.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The device's policy manager: as Robolectric's, and for a device owner a reboot restarts the device (counted) and a
 * bug report is taken, shared by the user and handed to the owner's admin receiver (BUGREPORT_SHARE); an owner's CA
 * certificates go to the user's trust store.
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

    @Implementation(minSdk = 24)
    protected boolean requestBugreport(ComponentName admin) throws IOException {
        if (!admin.getPackageName().equals(getDeviceOwner())) throw new SecurityException("Admin " + admin + " does not own the device");
        File report = File.createTempFile("bugreport-", ".zip");
        Files.write(report.toPath(), ("bug report of " + Build.MODEL).getBytes(StandardCharsets.UTF_8));
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.app.action.BUGREPORT_SHARE").setComponent(admin).setData(Uri.fromFile(report))
                        .putExtra("android.app.extra.BUGREPORT_HASH", Integer.toHexString(report.hashCode()))));
        return true;
    }

    @Resetter
    public static void reset() {
        ShadowDevicePolicyManager.reset();
        reboots = 0;
        caCerts.clear();
        failedPasswordAttempts = 0;
    }
}
