/*
 * Drives an update of the package named in packageName and reports one outcome to callback.
 * startUpdate records the installed versionCode, starts a PlayServicesUpdater that either finds
 * existing installer sessions for the package or binds to the Play Store update service, and
 * schedules VersionCheckRunnable polling. The updated flag is shared by the polling, retry and
 * timeout paths; whichever path reports first sets it, so later results are ignored. packageName
 * and callback must be assigned before startUpdate runs.
 */
package dpc.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import com.google.android.apps.work.dpcsupport.*;

public class PackageUpdateWaiter {
    /** Delay between consecutive checks of the package version. */
    public static final long VERSION_CHECK_DELAY = TimeUnit.SECONDS.toMillis(10);

    public static final long UPDATE_DEADLINE = TimeUnit.HOURS.toMillis(20);

    public static final long SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis(2);

    /** Time to wait following an error before retrying. */
    public static final long RETRY_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    public final Context context;
    public final PlayStoreVersionChecker packageHelper;
    public final Handler handler;
    /**
     * Set once an outcome has been delivered; each success, error and timeout path checks it
     * before calling callback, so only the first outcome is reported, while onProgress is still
     * forwarded.
     */
    public boolean updated = false;
    public ProvisioningCallback callback;
    /**
     * Absolute SystemClock.uptimeMillis value after which an update error is reported instead of
     * retried; it must be set on that clock before errors can arrive.
     */
    public long deadline;
    public String packageName;

    public PackageUpdateWaiter(Context context, Handler handler) {
        this.context = context;
        this.packageHelper = new PlayStoreVersionChecker(context);
        this.handler = handler;
    }

    /**
     * Called from both the update callback and VersionCheckRunnable; only the first call logs and
     * reports success, and later calls see updated and do nothing.
     */
    public static void onUpdateSuccess(PackageUpdateWaiter packageUpdateWaiter) {
        if (!packageUpdateWaiter.updated) {
            String name = String.valueOf(packageUpdateWaiter.packageName);
            Log.i("dpcsupport", name.length() != 0 ? "Package successfully updated: ".concat(name) : new String("Package successfully updated: "));
            packageUpdateWaiter.updated = true;
            packageUpdateWaiter.callback.onSuccess();
        }
    }

    public final void startUpdate(final ProvisioningOptions options) {
        ProvisioningCallback updateCallback = new ProvisioningCallback() {
            public void onSuccess() {
                onUpdateSuccess(PackageUpdateWaiter.this);
            }

            public void onProgress(float progress) {
                PackageUpdateWaiter.this.callback.onProgress(progress);
            }

            public void onError(ProvisioningError error) {
                if (!PackageUpdateWaiter.this.updated) {
                    // Errors before the deadline are retried after RETRY_INTERVAL (10 s) by
                    // posting an UpdateCallbackRunner with the same options; only an error
                    // arriving after the deadline reaches callback.onError.
                    if (SystemClock.uptimeMillis() > PackageUpdateWaiter.this.deadline) {
                        if (!PackageUpdateWaiter.this.updated) {
                            PackageUpdateWaiter.this.updated = true;
                            PackageUpdateWaiter.this.callback.onError(error);
                        }
                    } else {
                        String name = String.valueOf(PackageUpdateWaiter.this.packageName);
                        Log.i("dpcsupport", name.length() != 0 ? "Retrying Package update: ".concat(name) : new String("Retrying Package update: "));
                        PackageUpdateWaiter.this.handler.postDelayed(new UpdateCallbackRunner(PackageUpdateWaiter.this, options), PackageUpdateWaiter.RETRY_INTERVAL);
                    }
                }
            }
        };
        PlayStoreVersionChecker packageHelper = this.packageHelper;
        String str = this.packageName;
        if (packageHelper == null) {
            throw null;
        }
        // Remember the version installed before the update starts.
        int initialVersion = -1;
        try {
            initialVersion = packageHelper.packageManager.getPackageInfo(str, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Package not installed; keep -1.
        }
        PlayServicesUpdater playServicesUpdater = new PlayServicesUpdater(this.context, this.handler);
        playServicesUpdater.listener = updateCallback;
        playServicesUpdater.packageName = str;
        playServicesUpdater.installer.registerSessionCallback(playServicesUpdater.sessionCallback, new Handler(Looper.getMainLooper()));
        // If installer sessions for this package already exist, their ids are collected and the
        // update service is not bound.
        for (PackageInstaller.SessionInfo sessionInfo : playServicesUpdater.installer.getAllSessions()) {
            if (str.equals(sessionInfo.getAppPackageName())) {
                playServicesUpdater.sessionIds.add(Integer.valueOf(sessionInfo.getSessionId()));
            }
        }
        if (!playServicesUpdater.sessionIds.isEmpty()) {
            Log.i("dpcsupport", "packageUpdateSessions is not empty");
        } else {
            Intent intent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
            intent.setPackage("com.android.vending");
            // A failed bind is reported through notifyFailure, and the connect timeout below is
            // still posted.
            if (!playServicesUpdater.context.bindService(intent, playServicesUpdater.new ServiceConnector(options), Context.BIND_AUTO_CREATE)) {
                Log.e("dpcsupport", "Unable to connect to service");
                playServicesUpdater.notifyFailure(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
            }
            playServicesUpdater.handler.postDelayed(new ServiceTimeoutTask(playServicesUpdater), PlayServicesUpdater.CONNECT_TIMEOUT_MS);
        }
        // Version polling starts whichever branch ran above, with the first check after
        // VERSION_CHECK_DELAY (10 s).
        this.handler.postDelayed(new VersionCheckRunnable(this, initialVersion), VERSION_CHECK_DELAY);
    }
}
