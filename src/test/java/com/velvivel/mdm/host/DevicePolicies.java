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

/**
 * The device's policy manager: as Robolectric's, and for a device owner a reboot restarts the device (counted) and a
 * bug report is taken, shared by the user and handed to the owner's admin receiver (BUGREPORT_SHARE).
 */
@Implements(DevicePolicyManager.class)
public class DevicePolicies extends ShadowDevicePolicyManager {
    public static int reboots;

    @Implementation(minSdk = 24)
    protected void reboot(ComponentName admin) {
        if (!admin.getPackageName().equals(getDeviceOwner())) throw new SecurityException("Admin " + admin + " does not own the device");
        reboots++;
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
    }
}
