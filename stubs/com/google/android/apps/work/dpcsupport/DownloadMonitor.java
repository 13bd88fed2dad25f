// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): downloads a Play Store APK through DownloadManager and reports the end of the download
// to its listener. The library's download locations are not known, so both URIs are null and the
// provisioning task reports a failure before anything is enqueued.
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.concurrent.TimeUnit;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

public class DownloadMonitor extends BroadcastReceiver {
    public static final IntentFilter DOWNLOAD_FILTER = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    public static final Uri PRIMARY_DOWNLOAD_URI = null;
    public static final Uri SECONDARY_DOWNLOAD_URI = null;
    public static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

    public interface DownloadProgressListener {
        void onDownloadComplete(File apkFile);

        void onDownloadFailed(ProvisioningError error);
    }

    public final Context context;
    public final Handler handler;
    public final PackageManager packageManager;
    public final DownloadManager downloadManager;
    public DownloadProgressListener listener;
    public File apkFile;
    public long downloadId = -1;
    public boolean finished = false;

    public DownloadMonitor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.packageManager = context.getPackageManager();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != downloadId || finished) {
            return;
        }
        int status = DownloadManager.STATUS_FAILED;
        android.database.Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            finish();
            listener.onDownloadComplete(apkFile);
        } else {
            fail(ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED);
        }
    }

    private void finish() {
        finished = true;
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public void fail(ProvisioningError error) {
        if (finished) {
            return;
        }
        finish();
        if (downloadId != -1) {
            downloadManager.remove(downloadId);
        }
        listener.onDownloadFailed(error);
    }

    public void notifyFailure(ProvisioningError error) {
        fail(error);
    }
}
