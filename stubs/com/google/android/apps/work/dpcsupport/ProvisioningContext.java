// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the state shared by the steps of the working-environment check (ProvisioningTask in
// the app's copy of the library). After Play Store is ready it makes sure Play Services is up to
// date (through the copy's PackageUpdateWaiter) and enables the work-account authenticator through
// the Play Services WorkAccount API; every failure goes to the callback.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import dpc.support.PackageUpdateWaiter;
import dpc.support.PlayStoreVersionChecker;

public class ProvisioningContext {
    /** Permissions the DPC's manifest must request before provisioning. */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.GET_ACCOUNTS",
            "android.permission.INTERNET"
    };

    public final Context appContext;
    public final ComponentName adminComponent;
    public final Handler handler;
    public final int minVersion;
    public final PlayStoreVersionChecker versionChecker;
    public final ManagementMode managementMode;
    public final DevicePolicyManager devicePolicyManager;
    public final EnrollerSyncDisabler syncDisabler;
    public final InstallerBlocker installerBlocker;
    public ProvisioningCallback callback;
    public ProvisioningOptions options;

    public ProvisioningContext(Context appContext, ComponentName adminComponent, Handler handler, int minVersion) {
        this.appContext = appContext;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.minVersion = minVersion;
        this.versionChecker = new PlayStoreVersionChecker(appContext);
        this.managementMode = new ManagementMode(appContext);
        this.devicePolicyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.syncDisabler = new EnrollerSyncDisabler(appContext, managementMode);
        this.installerBlocker = new InstallerBlocker(appContext, adminComponent);
    }

    public void onPlayStoreReady() {
        if (versionChecker.isPlayServicesUpToDate(minVersion)) {
            onPlayServicesReady();
            return;
        }
        Log.i("dpcsupport", "Updating Play Services.");
        PackageUpdateWaiter waiter = new PackageUpdateWaiter(appContext, handler);
        waiter.packageName = "com.google.android.gms";
        waiter.deadline = SystemClock.uptimeMillis() + PackageUpdateWaiter.UPDATE_DEADLINE;
        waiter.callback = new ProvisioningCallback() {
            @Override
            public void onSuccess() {
                onPlayServicesReady();
            }

            @Override
            public void onError(ProvisioningError error) {
                callback.onError(error);
            }

            @Override
            public void onProgress(float progress) {
                callback.onProgress(0.4F + progress * 0.4F);
            }
        };
        waiter.startUpdate(options);
    }

    public void onPlayServicesReady() {
        callback.onProgress(0.8F);
        AccountStore accountStore = new AccountStore(appContext);
        try {
            com.google.android.gms.tasks.Task<Void> task = accountStore.client.setWorkAuthenticatorEnabled(true);
            accountStore.awaitTask(task, 30);
            if (!task.isSuccessful()) {
                throw new IllegalStateException("Work account authenticator could not be enabled.", task.getException());
            }
            callback.onProgress(1.0F);
            callback.onSuccess();
        } catch (Exception e) {
            Log.e("dpcsupport", "Could not enable the work account authenticator.", e);
            callback.onException(ProvisioningCallback.ProvisioningError.FAILED_PRECONDITION, e);
        }
    }
}
