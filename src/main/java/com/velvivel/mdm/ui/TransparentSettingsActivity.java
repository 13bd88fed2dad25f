/*
 * Shows a transparent activity that hosts a bottom-sheet menu of kiosk quick settings.
 * startSettingsActivity launches it with a "parent" origin tag and a fromLauncher flag, which
 * onCreate reads back. onCreate also finds the activities for mobile-data and
 * preferred-network-type settings, then after 100 ms builds either the lost-mode menu or the kiosk
 * menu. The kiosk menu drops items that policy, preferences, device type or OS version do not
 * allow. Clicks and dismissals go to separate listener classes that receive this activity. While
 * resumed it hides the floating icon and finishes on two broadcast actions; onPause may show the
 * icon again.
 */
package com.velvivel.mdm.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.cocosw.bottomsheet.BottomSheet;
import app.ui.handlers.TransparentSettingsDismissListener;
import app.ui.handlers.TransparentSettingsDismissFinisher;
import app.ui.handlers.TransparentMenuClickListener;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.PackageLists;
import app.policy.PolicyDataManager;

import java.util.HashMap;

import org.json.JSONObject;

public class TransparentSettingsActivity extends AppCompatActivity{
    public ConstraintLayout rootLayout;
    public boolean launchPending = false, pendingSettings = false, fromLauncher = false;
    /**
     * Origin tag taken from the "parent" extra; the code compares it with "lostModeOptions",
     * "statusBar", "floatingIcon" and "customSettings".
     */
    public String parentType = "statusBar";
    /**
     * Null when no mobile-data settings activity was found, which removes the mobile-data menu
     * item.
     */
    public HashMap<String,String> mobileDataSettings = null;
    /**
     * Holds "package" and "class" of the preferred-network-type activity, or null when none was
     * found, which removes the network-type item.
     */
    public HashMap<String,String> networkTypeSettings = null;
    /**
     * True on televisions; it removes the mobile data, network type, hotspot, brightness, torch
     * and airplane items.
     */
    public boolean restricted = false;

    static {
        // Lets vector drawables referenced from resources, such as menu icons, load through
        // AppCompat on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * Starting from the application context rather than an activity requires
     * FLAG_ACTIVITY_NEW_TASK; any failure is only logged.
     */
    public static void startSettingsActivity(String parent, Boolean fromLauncher){
        try {
            Context context = VelvivelApplication.context;
            Intent intent = new Intent(context, TransparentSettingsActivity.class);
            intent.putExtra("parent", parent);
            intent.putExtra("fromLauncher", fromLauncher);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception e){
            Log.e("TransparentSettingsActy","startActivity: ", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public  void openSettingsActivity(Class activityClass) {
        try{
            Intent intent = new Intent(this, activityClass);
            // The task is cleared only when the menu came from custom settings or from the
            // launcher.
            if(parentType.equals("customSettings") || fromLauncher) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            this.startActivity(intent);
            // Runs after startActivity, so a launch that throws is not recorded; all exceptions
            // here are swallowed and a failed launch stays silent.
            KioskUtil.setLaunchedApp(TransparentSettingsActivity.this, activityClass.getName());
        }catch (Exception ignored){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 1 closes this activity, whatever the result code.
        if (requestCode == 1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent_settings);

        restricted = DeviceUtil.isTelevision(this);

        rootLayout = (ConstraintLayout)findViewById(R.id.transparentLayout);

        try{
            // A missing "parent" extra leaves parentType null, replacing the "statusBar" default.
            parentType = getIntent().getStringExtra("parent");
            fromLauncher = getIntent().getBooleanExtra("fromLauncher",false);
        }catch(Exception e){
        }
        mobileDataSettings = KioskUtil.getMobileDataPackage(TransparentSettingsActivity.this);
        // Find the activity used to pick the preferred network type
        HashMap<String,String> networkTypeMap;
        try {
            networkTypeMap = new HashMap<>();
            // Candidates are tried in order: settings package 2 with data-usage activity 2, then
            // the phone app's network-type preference, then settings package 2 with activity 6,
            // and finally whatever handles NETWORK_OPERATOR_SETTINGS.
            if (KioskUtil.isActivityAvailable(this, PackageLists.settingsPackages.get(2), PackageLists.dataUsageActivities.get(2))) {
                networkTypeMap.put("package", PackageLists.settingsPackages.get(2));
                networkTypeMap.put("class", PackageLists.dataUsageActivities.get(2));
            } else if (KioskUtil.isActivityAvailable(this, "com.android.phone", "com.android.phone.settings.PreferredNetworkTypeListPreference")) {
                networkTypeMap.put("package", "com.android.phone");
                networkTypeMap.put("class", "com.android.phone.settings.PreferredNetworkTypeListPreference");
            } else if (KioskUtil.isActivityAvailable(this, PackageLists.settingsPackages.get(2), PackageLists.dataUsageActivities.get(6))) {
                networkTypeMap.put("package", PackageLists.settingsPackages.get(2));
                networkTypeMap.put("class", PackageLists.dataUsageActivities.get(6));
            } else {
                Intent operatorIntent = new Intent("android.settings.NETWORK_OPERATOR_SETTINGS");
                // resolveActivity returns null when no activity handles the intent; the resulting
                // exception is caught below and leaves the map null, which hides the network-type
                // item.
                networkTypeMap.put("package", operatorIntent.resolveActivity(getPackageManager()).getPackageName());
                networkTypeMap.put("class", operatorIntent.resolveActivity(getPackageManager()).getClassName());
            }
        } catch (Exception e) {
            Log.d("KioskUtil", "isActivityPreferredNetworkPresent: ", e);
            networkTypeMap = null;
        }
        networkTypeSettings = networkTypeMap;
        // The menu is built on the main thread 100 ms after onCreate, posted through rootLayout.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (parentType.equals("lostModeOptions")) {
                    BottomSheet.Builder menuBuilder = new BottomSheet.Builder(TransparentSettingsActivity.this);
                    menuBuilder.sheet(R.menu.menu_lostmode);
                    // Lost mode needs a configuration JSON holding the booleans EnableWifi and
                    // EnableMobileData; if the configuration is null or a key is missing, the
                    // activity just finishes.
                    String config = KioskUtil.getLockDownConfigurationsData(TransparentSettingsActivity.this);
                    if(config != null){
                        try {
                            JSONObject jsonLostModeOptions = new JSONObject(config);
                            boolean isWifiEnabled = jsonLostModeOptions.getBoolean("EnableWifi");
                            boolean isMobileDataEnabled = jsonLostModeOptions.getBoolean("EnableMobileData");
                            if (!isWifiEnabled) { menuBuilder.build().getMenu().removeItem(R.id.menu_wifi); }
                            // Mobile data is kept only when lost mode enables it, a settings
                            // activity was found and the device is not a television.
                            if (!isMobileDataEnabled || mobileDataSettings == null || restricted) {
                                menuBuilder.build().getMenu().removeItem(R.id.menu_mobile_data);
                            }
                            menuBuilder.listener(new TransparentMenuClickListener(TransparentSettingsActivity.this));
                            // Lost mode uses TransparentSettingsDismissListener, while the kiosk
                            // menu below uses TransparentSettingsDismissFinisher.
                            menuBuilder.setOnDismissListener(new TransparentSettingsDismissListener(TransparentSettingsActivity.this));
                            menuBuilder.build().show();
                        } catch (Exception e) {
                            Log.e("TransparentSettingsActy","openLostModeBottomMenu: ",e);
                            finish();
                        }
                    } else {
                        finish();
                    }
                }else {

                    BottomSheet.Builder menuBuilder = new BottomSheet.Builder(TransparentSettingsActivity.this);

                    menuBuilder.sheet(R.menu.kiosk_menu);
                    // The airplane item's title and icon are set to match the current state only
                    // below API 17, or on a rooted device where root access is held; elsewhere
                    // they keep the menu resource values.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                            || (RestrictionPolicyUtil.getInstance().isDeviceRooted() && KioskUtil.hasRootAccess(TransparentSettingsActivity.this))) {
                        if (KioskUtil.isAirplaneModeOn(TransparentSettingsActivity.this)) {
                            menuBuilder.build().getMenu().findItem(R.id.menu_airplane).setTitle("Turn Airplane Mode OFF");
                            menuBuilder.build().getMenu().findItem(R.id.menu_airplane).setIcon(R.drawable.ic_airplanemode_inactive);
                        } else {
                            menuBuilder.build().getMenu().findItem(R.id.menu_airplane).setTitle("Turn Airplane Mode ON");
                            menuBuilder.build().getMenu().findItem(R.id.menu_airplane).setIcon(R.drawable.ic_airplane_mode);
                        }
                    }

                    try {
                        PolicyDataManager policyDataManager = new PolicyDataManager();
                        if (!KioskUtil.isKioskSyncDeviceEnabled(TransparentSettingsActivity.this)) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_sync);
                        }
                        // Wi-Fi is removed when disabling Wi-Fi is not allowed and the Wi-Fi list
                        // is not shown, or when the "allowWiFi" restriction is the string "false".
                        if ((!KioskUtil.isWifiDisableAllowed(TransparentSettingsActivity.this) && !KioskUtil.isWifiListShown(TransparentSettingsActivity.this)) || policyDataManager.getRestriction("allowWiFi").equals("false")) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_wifi);
                        }
                        if (!KioskUtil.isMobileDataEnabled(TransparentSettingsActivity.this) || mobileDataSettings == null || restricted) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_mobile_data);
                        }
                        if (!KioskUtil.isNetworkTypeEnabled(TransparentSettingsActivity.this) || networkTypeSettings == null || restricted) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_network_type);
                        }
                        if (KioskUtil.isHotspotEnabled(TransparentSettingsActivity.this)) {
                            boolean isTetheringAllowed = true;

                            Context appContext = TransparentSettingsActivity.this.getApplicationContext();
                            SharedPreferences deviceProtectedPref = null;
                            // Device-protected storage exists only from API 24, so before that
                            // this stays null.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                deviceProtectedPref = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
                            }
                            SharedPreferences userProtectedPref = null;
                            if(!DeviceUtil.isUserLocked(appContext)){
                                userProtectedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                            }

                            // When the key is a known key and device-protected prefs exist, they
                            // are read; otherwise the user prefs are read if the user is unlocked;
                            // with neither, tethering counts as allowed. The default true also
                            // allows it when the key is absent. Example: API 23, user unlocked,
                            // allowTethering=false removes the hotspot item.
                            if ( (PrefKeys.isKnownKey("allowTethering") && deviceProtectedPref!=null) ? !deviceProtectedPref.getBoolean("allowTethering", true) : (userProtectedPref!=null) ? !userProtectedPref.getBoolean("allowTethering", true) : false ){
                                isTetheringAllowed = false;
                            }
                            if(!isTetheringAllowed  || restricted){
                                menuBuilder.build().getMenu().removeItem(R.id.menu_hotspot);
                            }
                        } else {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_hotspot);
                        }
                        // Bluetooth appears only when "showBluetooth" is true and the
                        // "allowBluetooth" restriction is not "false".
                        if (!PreferenceStore.create(TransparentSettingsActivity.this.getApplicationContext()).getBoolean("showBluetooth", false) || policyDataManager.getRestriction("allowBluetooth").equals("false")) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_bluetooth);
                        }
                        if (!PreferenceStore.create(TransparentSettingsActivity.this.getApplicationContext()).getBoolean("KioskEnableLocationCheckIn", false)) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_loc_checkin);
                        }
                        if (!PreferenceStore.create(TransparentSettingsActivity.this.getApplicationContext()).getBoolean("allowBrightness", false) || restricted) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_brightness);
                        }
                        boolean isExitAllowed = false;
                        SharedPreferences deviceProtectedPref = null;
                        SharedPreferences userProtectedPref = null;
                        Context appContext = TransparentSettingsActivity.this.getApplicationContext();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            deviceProtectedPref = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
                        }
                        if(!DeviceUtil.isUserLocked(appContext)){
                            userProtectedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                        }

                        // Same lookup order as for tethering, but the default is false, so exit
                        // shows only when "KioskExit" is explicitly true; with neither prefs store
                        // available it stays hidden.
                        if(PrefKeys.isKnownKey("KioskExit") && deviceProtectedPref!=null) isExitAllowed = deviceProtectedPref.getBoolean("KioskExit", false);
                        else if(userProtectedPref != null) isExitAllowed = userProtectedPref.getBoolean("KioskExit",false);
                        if (!isExitAllowed) {
                            menuBuilder.build().getMenu().removeItem(R.id.kiosk_exit);
                        }
                        if (!PreferenceStore.create(TransparentSettingsActivity.this.getApplicationContext()).getBoolean("allowTorch", false) || restricted) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_torch);
                        }
                        // The permissions item needs API 18 or later as well as the permission
                        // page setting.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !KioskUtil.isPermissionPageEnabled(TransparentSettingsActivity.this)) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_permissions);
                        }
                        boolean isAboutPresent = true;
                        // About stays when it is set to appear in settings. Otherwise the
                        // status-bar origin drops it only for the triple-tap menu with the About
                        // app not shown, and the floating-icon and custom-settings origins always
                        // drop it. Example: parent "floatingIcon" with About not in settings
                        // removes it.
                        if (!KioskUtil.isAboutInSettings(TransparentSettingsActivity.this)) {
                            if (parentType.equals("statusBar")) {
                                if (KioskUtil.isTripleTapMenu(TransparentSettingsActivity.this)) {
                                    if (!KioskUtil.isAboutAppShown(TransparentSettingsActivity.this)) {
                                        isAboutPresent = false;
                                    }
                                }
                            } else if (parentType.equals("floatingIcon") || parentType.equals("customSettings")) {
                                isAboutPresent = false;
                            }
                        }
                        if (!isAboutPresent) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_about);
                        }
                        // Airplane mode is removed unless kiosk airplane mode is enabled and the
                        // device is not a television.
                        if (!KioskUtil.isKioskAirplaneMode(TransparentSettingsActivity.this) || restricted) {
                            menuBuilder.build().getMenu().removeItem(R.id.menu_airplane);
                        }

                        menuBuilder.listener(new TransparentMenuClickListener(TransparentSettingsActivity.this));
                        menuBuilder.setOnDismissListener(new TransparentSettingsDismissFinisher(TransparentSettingsActivity.this));

                        // If every item was removed, a toast is shown and the activity finishes,
                        // so the transparent screen does not stay open with nothing in it.
                        if (menuBuilder.build().getMenu().size() > 0)
                            menuBuilder.build().show();
                        else {
                            Toast.makeText(TransparentSettingsActivity.this, "No settings available. Please contact your administrator.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        // Any error while building the kiosk menu is logged and the activity
                        // finishes.
                        Log.e("TransparentSettingsActy","openKioskBottomMenu: ",e);
                        finish();
                    }
                }
            }

        },100);

    }


    @Override
    public void onPause() {
        super.onPause();

        // The floating icon comes back only when the launcher is not visible, floating settings
        // are on, crash reporting is not disabled and kiosk mode is on.
        if (!LauncherActivity.isLauncherVisible) {
            if (KioskUtil.isFloatingSettingsEnabled())
                if (!KioskUtil.isCrashReportDisabled(getApplicationContext()))
                    if (KioskUtil.getInstance().isKioskModeEnabled2(TransparentSettingsActivity.this))
                        KioskUtil.showFloatingIcon(true);
        }
        // Matches the registration in onResume.
        if (finishReceiver != null)
            unregisterReceiver(finishReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // hiding the floating Icon
        try{

            // Hides the floating icon while this menu is in front.
            KioskUtil.showFloatingIcon(false);
            IntentFilter filter = new IntentFilter();
            filter.addAction("BRIGHTNESS_SET");
            filter.addAction("LOCATION_DIALOG_CLOSED");
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(finishReceiver,filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(finishReceiver,filter);
        }catch(Exception e){}

        // When there is no kiosk policy flag, the "com.velvivel.launcher.stop" broadcast is sent
        // on every resume.
        if (!PreferenceStore.create(getApplicationContext()).getBoolean("hasKioskPolicy", false)) {
            Intent stopIntent = new Intent();
            stopIntent.setAction("com.velvivel.launcher.stop");
            sendBroadcast(stopIntent);
        }
    }

    /**
     * Any broadcast matching the filter set in onResume, "BRIGHTNESS_SET" or
     * "LOCATION_DIALOG_CLOSED", closes this activity.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
