/*
 * Application entry point that keeps the process-wide context and the most recent dialogs in
 * static fields and starts the app's subsystems. onCreate stores the application context first,
 * because getPolicyNames, setCrashReportKeys and showAlert read it. It then handles direct boot,
 * returning early while the user is locked and migration is pending. After that it starts
 * singletons, creates notification channels and reapplies startup restrictions. The static
 * showAlert and showDefaultLauncherAlert build dialogs from one shared layout and keep the latest
 * one in alertDialog or defaultLauncherDialog. The class also supplies the WorkManager
 * configuration and the crash-report keys.
 */
package com.velvivel.mdm;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.PermissionsListActivity;
import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.action.WallpaperManager2;
import app.boot.LgPolicy;
import app.boot.SystemAppAgent;
import app.ui.dialog.DialogController;
import app.log.AppLogger;
import app.receiver.UserUnlockReceiver;
import app.remote.RemoteManager;
import app.util.DeviceUtil;
import app.util.KioskServiceUtil;
import app.util.KioskUtil;
import app.util.PackageLists;
import app.util.PolicyController;
import app.util.PreferenceStore;

import java.util.List;

public class VelvivelApplication extends Application implements Configuration.Provider {
    /**
     * Null until onCreate runs, so static helpers that read it must not run before the application
     * is created.
     */
    public static Context context;
    /**
     * Set in onCreate when the user is locked on Android N or later. While it is true, onCreate
     * skips initializeApp and the device-owner and kiosk steps.
     */
    public static boolean directBootMode = false;
    public static DeviceCommand callback;
    public static DialogController defaultLauncherDialog;
    public static DialogController alertDialog;

    public static Context getContext() {
        return VelvivelApplication.context;
    }

    /**
     * Joins every policy title with a trailing comma; for example, titles Wifi and VPN give
     * Wifi,VPN, with the last comma kept. With no policies nothing is appended, and on an
     * exception the titles gathered so far are returned.
     */
    public static String getPolicyNames() {
        String policyNames = "";
        try {
            List<PolicyDataManager.PolicyInfo> policyList = PolicyDataManager.getInstance(context).getPolicyList();
            for(PolicyDataManager.PolicyInfo policyInfo : policyList) {
                policyNames += policyInfo.getTitle() + ",";
            }
        } catch (Exception e) {
            Log.e("VelvivelApplication", "getPolicyNames: ", e);
        }
        return policyNames;
    }

    /**
     * Tags crash reports with the server URL as the user id, the stored DeviceId preference, and
     * the comma-joined policy titles from getPolicyNames.
     */
    public static void setCrashReportKeys() {
        PreferenceStore preferenceStore = PreferenceStore.create(VelvivelApplication.context);
        FirebaseCrashlytics.getInstance().setUserId(DeviceUtil.getMdmServerUrl());
        FirebaseCrashlytics.getInstance().setCustomKey("Device ID", preferenceStore.getString("DeviceId", ""));
        FirebaseCrashlytics.getInstance().setCustomKey("Applied policies", getPolicyNames());
    }

    public static void setCallback(DeviceCommand command) {
        callback = command;
    }

    /**
     * Type 1 is the password prompt, 2 the kiosk permission alert, 3 the battery optimisation
     * alert, and any other type returns before a dialog is built. Any exception is logged at debug
     * level and swallowed.
     */
    public static void showAlert(final int type) {
        AppLogger.debug("VelvivelApplication", "showAcmeAlert: type=", type);
        // Stays -1 except for type 3, and only then is setFeature called on the builder.
        int feature = -1;
        try {
            // Nothing is shown while another DialogController dialog is on screen or a screensaver
            // or signage is active.
            if (!DialogController.isCurrentShowing() &&
                    !WallpaperManager2.isScreensaverActive() &&
                    !WallpaperManager2.isSignageActive()) {
                LayoutInflater inflater = LayoutInflater.from(context);
                String positiveButtonText = "";
                String negativeButtonText = "";
                View view = inflater.inflate(R.layout.dialog_generic_msg, null);
                TextView alertTitle = view.findViewById(R.id.pTitle);
                TextView textView = view.findViewById(R.id.pMessage);
                textView.setTypeface(null, Typeface.NORMAL);
                DialogController.Builder alertDialogBuilder = new DialogController.Builder(
                        new ContextThemeWrapper(context, R.style.Theme_AlertDialog));
                alertDialogBuilder.setView(view);

                switch (type) {
                    case 1:
                        alertTitle.setText(R.string.password_prompt_title);
                        textView.setText(R.string.password_prompt_text);
                        positiveButtonText = "Continue";
                        negativeButtonText = "Ask Later";
                        break;
                    case 2:
                        alertTitle.setText(R.string.kiosk_permission_alert_tittle);
                        textView.setText(R.string.kiosk_permission_alert_message);
                        // Type 2 gets no negative label, and its negative button is also hidden
                        // after show below.
                        negativeButtonText = "";
                        positiveButtonText = "Grant Permission";
                        break;
                    case 3:
                        alertTitle.setText(R.string.permission_battery_optimisation);
                        textView.setText(R.string.battery_optimisation_message);
                        feature = 3;
                        positiveButtonText = "OK";
                        negativeButtonText = "IGNORE";
                        break;
                    default:
                        return;
                }

                // The dialog cannot be cancelled from outside, so it closes only through its
                // buttons.
                alertDialogBuilder.setCancelable(false);
                if (feature != -1) {
                    alertDialogBuilder.setFeature(feature);
                }
                final int actionType = type;
                alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogController.DialogCallback() {
                    @Override
                    public void onClick(DialogController dialog) {
                        AppLogger.debug("VelvivelApplication", "onClick: positive");
                        // The state is checked again at click time: if kiosk lockdown, a
                        // screensaver or signage has become active, the dialog is cancelled
                        // instead of asking for a password.
                        if (actionType == 1) {
                            boolean isKioskLockDownEnabled = KioskUtil.isKioskLockDownEnabled(VelvivelApplication.context);
                            if (isKioskLockDownEnabled || WallpaperManager2.isScreensaverActive() || WallpaperManager2.isSignageActive()) {
                                dialog.cancel();
                            } else {
                                DeviceUtil.askForPassword(context);
                            }
                        } else if (actionType == 2) {
                            Intent intent = new Intent(context, PermissionsListActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (actionType == 3) {
                            // In kiosk mode, the packages in PackageLists.highPowerActivities are
                            // added to the kiosk whitelist first. The exemption is then requested
                            // whether or not kiosk mode is on.
                            if(KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                                KioskServiceUtil.addToWhitelist(PackageLists.highPowerActivities);
                            }
                            DeviceUtil.requestBatteryOptimizationExemption(context);
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogController.DialogCallback() {
                    @Override
                    public void onClick(DialogController dialog) {
                        // Declining the battery prompt stores isBatteryOptimizationSkipped as
                        // true; other types simply cancel.
                        if (type == 3) {
                            PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
                            prefs.putBoolean("isBatteryOptimizationSkipped", true);
                        }
                        dialog.cancel();
                    }
                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The button is looked up through currentDialog after show. For type 2 the
                // negative button is hidden, leaving only Grant Permission.
                if(type == 2 && DialogController.currentDialog != null) {
                    Button negativeButton = DialogController.currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppLogger.debug("VelvivelApplication", "showAcmeAlert: type=", type, e);
        }
    }

    /**
     * Uses the caller's context rather than the static one. A null packageName means the kiosk
     * launcher still has to be set as default; a non-null one names a wrong launcher whose app
     * details are opened so its defaults can be cleared. Errors are logged and swallowed.
     */
    public static void showDefaultLauncherAlert(final Context context,final String packageName){
        try{
            // dismissCurrent acts on whichever DialogController dialog is showing, but only once a
            // launcher dialog has been created before.
            if(defaultLauncherDialog != null && DialogController.isCurrentShowing()) {
                DialogController.dismissCurrent();
            }
            AppLogger.debug("VelvivelApplication", "showMakeAcmeDefaultLauncherAlert: packageName=", packageName);
            LayoutInflater inflater = LayoutInflater.from(context);
            String positiveButtonText, negativeButtonText;
            View view = inflater.inflate(R.layout.dialog_generic_msg, null);
            TextView alertTitle = view.findViewById(R.id.pTitle);
            TextView textView = view.findViewById(R.id.pMessage);
            textView.setTypeface(null, Typeface.NORMAL);
            DialogController.Builder alertDialogBuilder = new DialogController.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_AlertDialog));
            alertDialogBuilder.setView(view);
            if(packageName == null) {
                alertTitle.setText(R.string.kiosk_activation_incomplete_title);
                textView.setText(R.string.set_hex_launcher_message);
                positiveButtonText = "Set Default";
            } else {
                alertTitle.setText(R.string.wrong_launcher_selected_title);
                textView.setText(R.string.wrong_launcher_selected_message);
                positiveButtonText = "Clear Defaults";
            }
            negativeButtonText = "Cancel";

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogController.DialogCallback() {
                @Override
                public void onClick(DialogController dialog)
                {
                    if(packageName != null) {
                        DeviceUtil.openAppDetailsSettings(context, packageName);
                    } else {
                        // Above API 28, launcher settings are enabled and the system Home settings
                        // screen opens in a new, cleared task. On API 28 and below,
                        // launchHomeScreen is called instead.
                        if(Build.VERSION.SDK_INT > 28){
                            KioskUtil.enableLauncherSettings();
                            Intent intent = new Intent("android.settings.HOME_SETTINGS", null);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        else {
                            KioskUtil.launchHomeScreen(context);
                        }
                    }
                }
            });

            alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogController.DialogCallback() {
                @Override
                public void onClick(DialogController dialog) {
                    dialog.cancel();
                }
            });

            defaultLauncherDialog = alertDialogBuilder.create();
            defaultLauncherDialog.show();
            // With no package name the Cancel button is hidden, so Set Default is the only way
            // out.
            if(packageName == null && DialogController.currentDialog != null) {
                Button negativeButton = DialogController.currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setVisibility(View.GONE);
            }
            AppLogger.debug("VelvivelApplication", "showMakeAcmeDefaultLauncherAlert: done");
        }catch (Exception e){
            AppLogger.error("VelvivelApplication", "showMakeAcmeDefaultLauncherAlert", e);
        }
    }

    @Override
    public Configuration getWorkManagerConfiguration(){
        Configuration.Builder uttyloggerConfig = new Configuration.Builder();
        // Level 4 equals Log.INFO, so WorkManager logs info, warning and error messages only.
        uttyloggerConfig.setMinimumLoggingLevel(4);
        return uttyloggerConfig.build();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before anything else, because every later step and the static helpers read it.
        context = getApplicationContext();
        // On N or later with the user still locked, the rest of onCreate is skipped until
        // direct-boot migration is current, including channels and sync. Once migration is
        // current, a UserUnlockReceiver is registered for ACTION_USER_UNLOCKED.
        if(DeviceUtil.isUserLocked(VelvivelApplication.context) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("VelvivelApplication", "onCreate: in direct boot mode");
            directBootMode = true;
            if(!DeviceUtil.isDirectBootVersionCurrent(VelvivelApplication.context)){
                Log.d("VelvivelApplication", "onCreate: waiting for direct boot migration");
                return; // wait for direct boot migration
            } else {
                registerReceiver(new UserUnlockReceiver(), new IntentFilter(Intent.ACTION_USER_UNLOCKED));
            }
        }
        // Once the user is unlocked on N or later, migrateToDirectBoot runs on every start.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !DeviceUtil.isUserLocked(VelvivelApplication.context)) {
            DeviceUtil.migrateToDirectBoot(VelvivelApplication.context);
        }
        // Each getInstance call here is made only to create the singleton at startup; the returned
        // instance is not kept.
        if(DeviceUtil.isLg()) { // initialize lg service
            Log.d("lghexmdm", "Initialising LG service");
            LgPolicy.getInstance();
        }
        // initialise remote manager
        RemoteManager.getInstance();
        // start system app agent
        SystemAppAgent.getInstance();

        //creating notification channel
        try{
            NotificationChannel serviceChannel, locationChannel, syncChannel, messagingChannel;
            // Notification channels exist only on Android O and later. Creating a channel whose id
            // already exists keeps the user's settings for it, so repeating this on every start is
            // harmless.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                serviceChannel = new NotificationChannel(
                        "serviceChannel",
                        "Acme MDM Service",
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                locationChannel = new NotificationChannel(
                        "HexLocationNotificationChannel",
                        "Location services",
                        NotificationManager.IMPORTANCE_LOW
                );
                syncChannel = new NotificationChannel(
                        "VelvivelSyncChannel",
                        "Periodic Sync Service",
                        NotificationManager.IMPORTANCE_LOW);
                messagingChannel = new NotificationChannel(
                        "VelvivelMessagingChannel",
                        "Messaging Channel",
                        NotificationManager.IMPORTANCE_HIGH
                );
                // The sync channel makes no sound and shows no badge.
                syncChannel.setSound(null, null);
                syncChannel.setShowBadge(false);
                if (manager != null) {
                    manager.createNotificationChannel(serviceChannel);
                    manager.createNotificationChannel(locationChannel);
                    manager.createNotificationChannel(syncChannel);
                    manager.createNotificationChannel(messagingChannel);
                }
            }
        }catch (Exception e) {
            Log.e("VelvivelApplication", "createNotificationChannel: ", e);
        }

        // initializeApp is skipped in direct boot mode, while the sync or its scheduling below
        // runs in both modes.
        if(!directBootMode) {
            DeviceUtil.initializeApp();
        }
        DeviceUtil.syncOrScheduleAutoSync(VelvivelApplication.context);
        if(!directBootMode && DeviceUtil.isDeviceOwner(VelvivelApplication.context)) {
            PreferenceStore preferenceStore = PreferenceStore.create(VelvivelApplication.context);
            // appInstallAllowed defaults to true, so the no-install restriction is reapplied at
            // startup only when the preference was explicitly stored as false, and only for a
            // device owner.
            if(!preferenceStore.getBoolean("appInstallAllowed", true)) {
                PolicyController controller = new PolicyController(VelvivelApplication.context);
                controller.applyNoInstallAppsRestriction();
            }
        }
        // Only on Samsung devices that support kiosk mode and have it enabled is the launcher
        // activity re-enabled at startup.
        if( !directBootMode && DeviceUtil.isSamsung() && DeviceUtil.isKioskSupported() && KioskUtil.getInstance().isKioskModeEnabled2(VelvivelApplication.context)) {
            KioskUtil.getInstance().enableLauncherActivity(VelvivelApplication.context);
        }
    }
}
