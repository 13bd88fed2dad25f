// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): passes the Play Store download's end to the provisioning callback. Installing the
// downloaded APK needs the library itself, so a finished download is reported as an outdated Play
// Store.
package com.google.android.apps.work.dpcsupport;

import android.util.Log;

import java.io.File;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

public class DownloadProgressForwarder implements DownloadMonitor.DownloadProgressListener {
    public final ProvisioningContext owner;

    public DownloadProgressForwarder(ProvisioningContext owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadComplete(File apkFile) {
        Log.e("dpcsupport", "Play Store downloaded to " + apkFile + ", installing it is not supported here.");
        owner.callback.onError(ProvisioningError.PLAY_STORE_OUTDATED);
    }

    @Override
    public void onDownloadFailed(ProvisioningError error) {
        owner.callback.onError(error);
    }
}
