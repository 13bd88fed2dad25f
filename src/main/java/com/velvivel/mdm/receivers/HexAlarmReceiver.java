/*
 * Routes alarm and pending-intent broadcasts by their action string to one handler each. Those
 * handlers cover disabling the work profile, password prompts, the kiosk lockdown check, VPN
 * activation, screensaver and signage refresh, the mandatory-apps dialog, the browser's scheduled
 * data clearing, and replies to log-sharing notifications. The whole of onReceive sits in one try
 * block, so a failure in any branch is logged and the receiver returns normally. An action that
 * matches none of the strings, or a null action, does nothing.
 */
package com.velvivel.mdm.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.HexVpnService;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.MandatoryAppsDialogActivity;

import app.kiosk.util.RestrictionHelper;
import app.agent.task.AppItem;
import app.log.AppLogger;
import app.action.ActionManager;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.RingDevice;
import app.util.DeviceUtil;
import app.util.AfwUtil;
import app.util.PrefKeys;
import app.action.DeviceCommand;
import app.action.WallpaperManager2;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle pending intents
 */
public class HexAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        try {
            action = intent.getAction();
            AppLogger.debug("HexAlarmReceiver", "onReceive: action=", action);

            if (action == null) {
                return;
            }

            // The scheduled flag is cleared before any check, so it is reset whether or not the
            // work profile is disabled below.
            if (action.equals("com.velvivel.work.disable")) {
                new PreferenceStore(context.getApplicationContext()).putBoolean("AfDisableScheduled", false);
                Context directContext = context.getApplicationContext();
                SharedPreferences directSp = null;
                boolean disable = false;
                // Device-protected storage exists only from API 24. Below that, directSp stays
                // null and the credential-encrypted store is read instead.
                if (Build.VERSION.SDK_INT >= 24) {
                    directSp = PreferenceManager.getDefaultSharedPreferences(
                            context.getApplicationContext()
                                    .createDeviceProtectedStorageContext());
                }
                // sp is null while the user is locked, because credential-encrypted preferences
                // can't be read then. If directSp is also unavailable, disable stays false.
                SharedPreferences sp = DeviceUtil.isUserLocked(directContext)
                        ? null : PreferenceManager.getDefaultSharedPreferences(directContext);
                // Device-protected storage is used only when PrefKeys lists the key and that
                // storage exists; otherwise the value comes from sp.
                if (PrefKeys.isKnownKey("AfDisableWork") && directSp != null) {
                    disable = directSp.getBoolean("AfDisableWork", false);
                } else {
                    if (sp != null)
                        disable = sp.getBoolean("AfDisableWork", false);
                }
                // A configured password blocks disabling, so both conditions must hold.
                if (disable && !RestrictionPolicyUtil.getInstance().isPasswordConfigured(context)) {
                    AppLogger.debug("HexAlarmReceiver", "hex alaarm disable workk");
                    AfwUtil.disableWork(context);
                }
                // Returning here keeps the later action checks from running for this broadcast.
                return;
            }
            if (action.equals("com.velvivel.mdm.PASSWORD_PROMPT")) {

                // The prompt alarm is cleared instead of raising the alert when any one of three
                // cases holds: a password is set and none is needed, kiosk lockdown is on with
                // kiosk mode, or kiosk mode is on and its password prompt hasn't been shown.
                if ((RestrictionPolicyUtil.getInstance().isPasswordConfigured(context) && !DeviceUtil.isPasswordNeeded())
                        || (KioskUtil.isKioskLockDownEnabled(context) && KioskUtil.getInstance().isKioskModeEnabled2(context))
                        || (KioskUtil.getInstance().isKioskModeEnabled2(context) && !KioskUtil.isKioskPasswordPromptShown(context))) {
                    DeviceUtil.clearAlarmForPasswordPrompt(context);
                } else {
                    VelvivelApplication.showAlert(1);
                }
            } else if (action.equals("com.velvivel.mdm.KIOSK_LOCKDOWN")) {
                String lockDownSettings = KioskUtil.getGlobalLockDownSettings(context);
                // With no stored lockdown settings there is nothing to evaluate, and nothing
                // happens.
                if (lockDownSettings != null) {
                    JSONObject lockDownPolicy = new JSONObject(lockDownSettings);
                    boolean lockDownEnabled = DeviceUtil.getJsonBoolean(lockDownPolicy, "EnableKioskLockDown", false);

                    if (lockDownEnabled) {
                        // getInt throws if LockDownDays is missing; the outer catch logs it and no
                        // lockdown change is made.
                        int lockDownDays = lockDownPolicy.getInt("LockDownDays");
                        // Idle time counts from the last reported time, and integer division
                        // floors it to whole days. For example, with LockDownDays 3 and 3.9 days
                        // idle, 3 >= 3, so lockdown is saved and the launcher enabled; at 2.9
                        // days, 2 < 3, so applyKioskLockDown runs instead.
                        long deviceIdleTime = System.currentTimeMillis() - DeviceUtil.getLsatReported(context);
                        // This works out to 86,400,000 ms per day.
                        long milliSecToDays = 24 * 60 * 60 * 1000L;
                        if ((deviceIdleTime / milliSecToDays) >= lockDownDays) {
                            KioskUtil.saveKioskLockDown(context, true, lockDownPolicy);
                            KioskUtil.getInstance().enableLauncherActivity(context);
                        } else {
                            DeviceUtil.applyKioskLockDown(context);
                        }
                    }

                }
            } else if (action
                    .equals("com.velvivel.mdm.RESET_UNINSTALL_ADV_RESTRICTION")) {
                new RestrictionPolicyUtil()
                        .resetAllowUninstallAdvRestriction(context);
            } else if (action.equals("com.velvivel.mdm.REMOTE_RING")) {
                RingDevice.getInstance().stopRinging();
            } else if (action.equals("com.velvivel.mdm.RESTART_SYNC_SERVICE")) {
                DeviceUtil.syncOrScheduleAutoSync(context);
            } else if (action.equals("com.velvivel.mdm.RESTART_KIOSK_SERVICE")) {
                if (!LauncherActivity.activityInForeground &&
                        KioskUtil.getInstance().isKioskModeEnabled2(context))
                    LauncherActivity.startKioskServices();
            } else if (action.equals("com.velvivel.mdm.ACTIVATE_VPN")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Nothing happens unless a restriction payload is stored.
                    if (RestrictionHelper.getRestrictionPayload(context) != null) {
                        // VpnService.prepare returns an Intent while user consent is still needed,
                        // and then activation goes through checkVpnActivation. A null result means
                        // consent is already granted, so the service is started directly.
                        Intent vpnIntent = VpnService.prepare(context);
                        if (vpnIntent != null) {
                            RestrictionHelper.checkVpnActivation(context);
                        } else
                            HexVpnService.sendStartCommand(context);
                    }

                }
            } else if ("com.velvivel.mdm.REFRESH_SCREENSAVER".equals(intent.getAction())) {
                WallpaperManager2.getScreensaverInstance().reapplyPayload();
            } else if ("com.velvivel.mdm.REFRESH_SIGNAGE".equals(intent.getAction())) {
                WallpaperManager2.getSignageInstance().reapplyPayload();
            } else if ("com.velvivel.mdm.MANDATORY_APPS_DIALOG".equals(intent.getAction())) {
                if (KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                    ArrayList<AppItem> apps = (ArrayList<AppItem>) DeviceUtil.getNotInstalledMandatoryApps(context);
                    // The dialog opens only when mandatory apps are missing and neither kiosk
                    // lockdown nor the kiosk-allowed flag is set. FLAG_ACTIVITY_NEW_TASK is
                    // required to start an activity from a receiver's context.
                    if (apps.size() > 0 && !KioskUtil.isKioskLockDownEnabled(context) && !KioskUtil.isKioskModeAllowed(context)) {
                        Intent dialogIntent = new Intent(context, MandatoryAppsDialogActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dialogIntent);
                        AppLogger.debug("HexAlarmReceiver", "onReceive MandatoryAppsDialogActivity launched");
                    }
                }
            } else if (action.equals("com.velvivel.browser.SEND_CLEAR_DATA")) {
                PreferenceStore applySharedPreferences = PreferenceStore.getInstance();
                // The stored days are compared against Calendar.DAY_OF_WEEK, where Sunday is 1 and
                // Saturday is 7. For example, stored days {2, 4} match on Monday and Wednesday.
                int[] scheduleDays = KioskUtil.parseIntArray(applySharedPreferences.getString("scheduleClearDays", null));
                boolean shouldClear = false;

                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_WEEK);
                // The loop stops at the first match, so repeated days change nothing.
                for (int scheduleDay : scheduleDays) {

                    if (scheduleDay == today) {
                        shouldClear = true;
                        break;
                    }
                }

                if (shouldClear) {
                    Intent clearDataIntent = new Intent("com.velvivel.browser.CLEAR_DATA");
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets this explicit broadcast reach the browser
                    // even while it is in the stopped state. The permission argument limits
                    // delivery to receivers that hold that permission.
                    clearDataIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    clearDataIntent.setClassName("com.velvivel.browser", "org.chromium.chrome.browser.services.DataClearReceiver");
                    // The clear types and the downloads flag come from the same preference store
                    // as the schedule days.
                    clearDataIntent.putExtra("scheduleClearTypes",
                            KioskUtil.parseIntArray(applySharedPreferences.getString("scheduleClearTypes", null)));
                    clearDataIntent.putExtra("scheduleClearDownloads", applySharedPreferences.getBoolean("scheduleClearDownloads", false));
                    context.sendBroadcast(clearDataIntent, "com.velvivel.browser.CLEAR_DATA_PERMISSION");
                }
                // The next clear alarm is set on every run, whether or not today matched, so the
                // weekly schedule keeps going.
                KioskUtil.setBrowserClearAlarm();
            } else if ("com.velvivel.mdm.LOG_SHARING_DENIED".equals(intent.getAction())) {
                // The notification id defaults to 0 when the extra is absent.
                int notificationId = intent.getIntExtra("notificationId", 0);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.cancel(notificationId);
                // The "action" extra carries the originating command as JSON. Without it, the
                // notification is dismissed and nothing is reported.
                String commandAction = intent.getStringExtra("action");
                if (commandAction != null) {
                    try {
                        JSONObject actionTask = new JSONObject(commandAction);
                        DeviceCommand dc = new DeviceCommand(actionTask);
                        // The command is marked with status 2 and error 1009, and the reason goes
                        // in responseExtra before the result is sent.
                        dc.status = 2;
                        dc.setError(1009);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status", "user denied log sharing");
                        } catch (JSONException ignored) {
                        }
                        dc.responseExtra = jsonObject;
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName deviceAdmin = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
                        DeviceUtil.sendActionResult(dc.getActionResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("com.velvivel.mdm.LOG_SHARED".equals(intent.getAction())) {
                // This branch dismisses the notification the same way as the denied case, then
                // uploads logs for the command instead of reporting an error.
                int notificationId = intent.getIntExtra("notificationId", 0);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.cancel(notificationId);
                String commandAction = intent.getStringExtra("action");
                if (commandAction != null) {
                    try {
                        JSONObject actionTask = new JSONObject(commandAction);
                        DeviceCommand dc = new DeviceCommand(actionTask);
                        // The upload runs in the background through ActionManager, so the receiver
                        // doesn't wait for it.
                        ActionManager actionManager = new ActionManager(context);
                        actionManager.uploadLogsInBackground(dc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            // JSON parse errors, a null list and any other exception from a branch all end here
            // and are only logged.
            AppLogger.error("HexAlarmReceiver", "onReceive", ex);
        }
    }
}
