/*
 * Handles device-admin callbacks for an MDM agent. Bug report results are copied and uploaded, or
 * reported as errors, through ActionManager and the application's shared callback. Disabling the
 * admin triggers a checkout. A password change updates the password non-compliance entry and the
 * work profile, then queues a compliance check. A password success reapplies the wipe threshold
 * once when asked to, and profile provisioning runs post-provisioning tasks. The static helpers
 * give other code this receiver's component name and whether the admin is active.
 */
package com.velvivel.mdm.receivers;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.PolicyComplianceJobHandler;
import com.velvivel.mdm.service.PolicycomplianceHandler;

import app.log.AppLogger;
import app.action.ActionManager;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.DeviceUtil;
import app.util.AfwUtil;
import app.util.PrefKeys;
import app.policy.PolicyDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Receiver which class to notify when admin component is enabled.
 */

public class VelvivelDeviceAdminReceiver extends DeviceAdminReceiver {
    /**
     * Builds the admin component from the application context; DevicePolicyManager calls use it to
     * identify this receiver.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), VelvivelDeviceAdminReceiver.class);
    }

    /**
     * Returns false when DevicePolicyManager is unavailable, and otherwise whether this component
     * is an active admin.
     */
    public static boolean isAdminEnabled(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isEnabled = true;
        if (manager == null) {
            isEnabled = false;
        } else {
            ComponentName deviceAdminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
            isEnabled = manager.isAdminActive(deviceAdminComponent);
        }
        return isEnabled;
    }

    /**
     * Sends error 1011 with the platform failure code appended, through the application's shared
     * callback.
     */
    public static void reportBugreportFailed(Context context, int failureCode) {
        ActionManager actionManager = new ActionManager(context);
        actionManager.sendError(VelvivelApplication.callback, 1011, "Failed to collect bug report,  error code : " + failureCode);
    }

    /**
     * Sends error 1010 through the same shared callback when the user declines sharing.
     */
    public static void reportSharingDenied(Context context) {
        ActionManager actionManager = new ActionManager(context);
        actionManager.sendError(VelvivelApplication.callback, 1010, "user denied log sharing");
    }

    @Override
    public void onBugreportFailed(Context context, Intent intent, int failureCode) {
        super.onBugreportFailed(context, intent, failureCode);
        // Reporting runs on a new thread because receiver callbacks run on the main thread, where
        // network work is not allowed.
        new Thread(() -> VelvivelDeviceAdminReceiver.reportBugreportFailed(context, failureCode)).start();
    }

    @Override
    public void onBugreportShared(final Context context, Intent intent, String hash) {
        final Uri bugreportUri = intent.getData();
        // goAsync keeps the broadcast alive after this method returns. Both exits of onPostExecute
        // call finish, which ends it.
        final PendingResult pendingResult = goAsync();
        new AsyncTask() {
            // Hands the copied file to ActionManager for upload through the shared callback.
            public static void sendBugreport(final Context context, File file) {
                ActionManager actionManager = new ActionManager(context);
                actionManager.uploadLogs(VelvivelApplication.callback, file);
            }

            protected Object doInBackground(Object[] params) {
                params = (Void[]) params;
                File file = null;
                try {
                    // Copies the shared report into the app's external files directory, named
                    // after the URI's last path segment. try-with-resources closes the descriptor
                    // and both streams even if the copy fails.
                    try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(bugreportUri, "r");
                         FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                        file = new File(context.getExternalFilesDir(null), bugreportUri.getLastPathSegment());
                        try (OutputStream outputStream = new FileOutputStream(file)) {
                            byte[] buf = new byte[1024];
                            int len;
                            // The copy moves up to 1024 bytes per read, and read returns -1 at end
                            // of stream.
                            while ((len = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                    }
                } catch (IOException e) {
                    // On an IOException, no file is returned, and the failure is reported instead
                    // of an upload.
                    Log.e("DeviceAdminReceiver", e.getMessage());
                    // A failed copy returns null, and onPostExecute then reports a failure instead
                    // of uploading.
                    file = null;
                }
                return file;
            }

            @Override
            protected void onPostExecute(Object o) {
                File paramFile = (File) o;
                if (paramFile == null) {
                    // A missing file is reported as BUGREPORT_FAILURE_FAILED_COMPLETING on a
                    // background thread.
                    new Thread(() -> reportBugreportFailed(context, BUGREPORT_FAILURE_FAILED_COMPLETING)).start();
                    pendingResult.finish();
                    return;
                }
                // The upload also runs on its own thread, because onPostExecute runs on the main
                // thread.
                new Thread(() -> sendBugreport(context, paramFile)).start();
                pendingResult.finish();
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onBugreportSharingDeclined(Context context, Intent intent) {
        super.onBugreportSharingDeclined(context, intent);
        new Thread(() -> reportSharingDenied(context)).start();
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d("DeviceAdminReceiver", " Device Admin: disabled");
        ActionManager actionManager = new ActionManager(context);
        // Losing admin rights triggers a checkout through ActionManager.
        actionManager.executeCheckOut();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d("DeviceAdminReceiver", "Admin enabled and calling main ");
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        super.onLockTaskModeEntering(context, intent, pkg);
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        super.onLockTaskModeExiting(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        final String action = intent.getAction();
        // A null or empty action is ignored entirely, so nothing below runs.
        if (action != null && action.length() > 0) {
            if (action.equalsIgnoreCase(
                    "android.app.action.ACTION_PASSWORD_CHANGED")) {
                RestrictionPolicyUtil restrictionPolicyUtil = RestrictionPolicyUtil.getInstance();
                PolicyDataManager policyDataManager = new PolicyDataManager();
                // A configured password removes the "passwordNonCompliant" entry and enables the
                // work profile. Without one, the entry is added to the list.
                if (restrictionPolicyUtil.isPasswordConfigured(context)) {
                    policyDataManager.removeFromNonCompliantList("passwordNonCompliant");
                    AfwUtil.enableWork(context);
                } else {
                    policyDataManager.updateNonCompliantList("passwordNonCompliant");
                }
            }

            // Certificate and VPN profiles are reapplied for any non-empty action, not only the
            // password-changed action.
            DeviceUtil.applyCertificateAndVpnProfiles();

            // The received intent is reused for the compliance check. On API 26 and up it is
            // queued to the job handler; earlier, its target class is changed and it is started as
            // a service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                JobIntentService.enqueueWork(context,
                        PolicyComplianceJobHandler.class,
                        927540,
                        intent);
            else {
                intent.setClass(context, PolicycomplianceHandler.class);
                context.startService(intent);
            }
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
        try {
            // Without a password policy, nothing is changed.
            JSONObject policyObject = DeviceUtil.getPasswordPolicy();
            if (policyObject != null) {
                Context directContext = context.getApplicationContext();
                SharedPreferences directSp = null;
                boolean refreshPasswordFailedAttempt = false;
                if (Build.VERSION.SDK_INT >= 24) {
                    directSp = PreferenceManager.getDefaultSharedPreferences(
                            context.getApplicationContext()
                                    .createDeviceProtectedStorageContext());
                }

                SharedPreferences sp = DeviceUtil.isUserLocked(directContext) ? null : PreferenceManager.getDefaultSharedPreferences(directContext);

                // The flag is read from device-protected storage when the key is known and that
                // storage exists, and otherwise from credential storage only while the user is
                // unlocked. If neither can be read, it stays false.
                if (PrefKeys.isKnownKey("refreshPasswordFailedAttempt") && directSp != null) {
                    refreshPasswordFailedAttempt = directSp.getBoolean("refreshPasswordFailedAttempt", false);
                } else {

                    if (sp != null)
                        refreshPasswordFailedAttempt = sp.getBoolean("refreshPasswordFailedAttempt", false);
                }
                if (refreshPasswordFailedAttempt) {
                    DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName name = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
                    // maxFailedAttempts defaults to 0 when absent, and DevicePolicyManager treats
                    // 0 as no wipe limit.
                    int maxFailedAttempts = DeviceUtil.getJsonInt(policyObject, "maxFailedAttempts", 0);
                    if (manager != null)
                        manager.setMaximumFailedPasswordsForWipe(name, maxFailedAttempts);
                    // Resetting the flag means the limit is reapplied only once for each refresh
                    // request.
                    new PreferenceStore(context.getApplicationContext())
                            .putBoolean("refreshPasswordFailedAttempt", false);
                }
            }
        } catch (Exception exception) {
            AppLogger.error("DeviceAdminReceiver", "onPasswordSucceeded: ex ", exception);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        PersistableBundle extras = null;
        // The admin extras bundle can be null when provisioning supplied none; it is passed on
        // unchanged.
        extras = intent
                .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The launch intent is fetched only after the post-provisioning tasks succeed, and it is
        // started only when it isn't null.
        boolean result = AfwUtil.executePostProvisioningTask(context, extras);
        if (result) {
            Intent launchIntent = AfwUtil.getPostProvisioningLaunchIntent(
                    context, extras);
            if (launchIntent != null)
                context.startActivity(launchIntent);
        }
    }
}
