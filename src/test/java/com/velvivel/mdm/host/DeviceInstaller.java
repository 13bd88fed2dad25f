package com.velvivel.mdm.host;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's package installer: as Robolectric's, but a committed session installs the APK written to it (the
 * package its manifest names) and an uninstall removes the package; each tells the app's status receiver and the
 * package listeners (PACKAGE_ADDED / PACKAGE_REMOVED), as the system does.
 */
@Implements(PackageInstaller.class)
public class DeviceInstaller extends ShadowPackageInstaller {

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        super.uninstall(packageName, statusReceiver);
        Application app = RuntimeEnvironment.getApplication();
        boolean installed = info(packageName) != null;
        if (installed) {
            shadowOf(app.getPackageManager()).removePackage(packageName);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
        }
        status(statusReceiver, installed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE, packageName);
    }

    private static PackageInfo info(String packageName) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void status(IntentSender receiver, int status, String packageName) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        try {
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session keeps the bytes written to it; its commit installs them. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowSession {
        private File apk;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            OutputStream session = super.openWrite(name, offsetBytes, lengthBytes);
            apk = File.createTempFile("session", ".apk");
            return new FilterOutputStream(new FileOutputStream(apk)) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    super.close();
                    session.close();
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            super.commit(statusReceiver);
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo parsed = apk == null ? null : app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            if (parsed == null) {
                status(statusReceiver, PackageInstaller.STATUS_FAILURE_INVALID, null);
                return;
            }
            boolean replacing = info(parsed.packageName) != null;
            shadowOf(app.getPackageManager()).installPackage(parsed);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + parsed.packageName))
                    .putExtra(Intent.EXTRA_REPLACING, replacing));
            status(statusReceiver, PackageInstaller.STATUS_SUCCESS, parsed.packageName);
        }
    }
}
