/*
 * Shows a read-only list of agent and device facts and an options menu for FCM registration,
 * permissions and root access. loadSettingValues fills settingValues so that each index lines up
 * with settingLabels, and both arrays go to SettingsListAdapter. A hidden gesture on the "Has Root
 * Access" row counts taps through registerTapSequence and, when eight taps fall within 3500 ms,
 * starts the root access update task behind a progress dialog.
 */
package com.velvivel.mdm.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.kiosk.util.VelvivelHelper;
import app.action.SettingsListAdapter;
import app.location.LocationUtil;
import app.gcm.FcmRegistrar;
import app.ui.handlers.MdmSettingsDismissListener;
import app.ui.handlers.MdmSettingsConfirmListener;
import app.ui.handlers.MdmRootAccessTask;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.DeviceUtil;
import app.boot.SystemAppAgent;

import org.json.JSONObject;

public class MdmSettingsActivity extends VelvivelBaseActivity {

    /**
     * Fifteen labels matched by position with settingValues; the empty labels at 0 and 8 mark
     * section headers whose values hold the heading text.
     */
    public String[] settingLabels = { "", "MDM Server", "Enrolled Time", "Admin Enabled", "FCM Registered", "Location Tracking Enabled", "Version", "Device ID", "", "Device Name", "Model", "OS Version", "Rooted", "Has Root Access", "Device Type"};
    /**
     * Sized to match settingLabels; loadSettingValues sets every slot before the adapter is built.
     */
    public String[] settingValues = new String[15];
    public SettingsListAdapter settingsAdapter;
    public ListView settingsList;
    /**
     * Taps counted in the current sequence, from 0 up to 7; reset to 0 after the eighth tap or
     * after more than 3500 ms since the first tap.
     */
    public int tapCount = 0;
    /**
     * Copy of lastTapTime taken on the final tap, to measure how long the sequence took.
     */
    public long previousTapTime = 0;
    /**
     * Uptime of the first tap of the current sequence, replaced by the final tap's time when the
     * sequence ends.
     */
    public long lastTapTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdm_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadSettingValues();
        settingsAdapter = new SettingsListAdapter(this, settingLabels, settingValues);
        settingsList = (ListView) findViewById(R.id.settings_list);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 13 is "Has Root Access"; taps on other rows, or when DeviceUtil reports that
                // root access cannot be updated, are ignored.
                if (position == 13 && DeviceUtil.canUpdateRootAccess(MdmSettingsActivity.this)) {
                    try {
                        // Uptime is monotonic, so wall-clock changes do not affect the timing.
                        if (SystemClock.uptimeMillis() > lastTapTime) {
                            // More than 3500 ms since the sequence's first tap starts a fresh
                            // sequence, and this tap becomes its first tap.
                            if (SystemClock.uptimeMillis() - lastTapTime > 3500L) {
                                Log.d("MdmSettingsActivity", "touch event resetting tapCount to 0");
                                tapCount = 0;
                            }
                            if (registerTapSequence(MdmSettingsActivity.this)) {
                                startPermissionUpdate(MdmSettingsActivity.this);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("MdmSettingsActivity", "exception in touchEvent() " + e);
                    }
                }
            }
        });
    }

    public static void startPermissionUpdate(MdmSettingsActivity activity) {
        // The progress dialog is shown before the task runs; the activity is passed as both
        // arguments of MdmRootAccessTask.
        activity.showProgress("Updating Permission...", true);
        new MdmRootAccessTask(activity, activity).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.config_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Once registered, the item stays visible but disabled.
        if(LocationUtil.isGcmRegistered(this)) {
            menu.findItem(R.id.action_update_gcm).setEnabled(false);
        }
        // The root access item appears only on a rooted device that lacks root access.
        if (!RestrictionPolicyUtil.getInstance().isDeviceRooted() || KioskUtil.hasRootAccess(this)) {
            menu.findItem(R.id.action_update_root_access).setVisible(false);
        }
        // The permissions item is hidden for a kiosk policy without the permission page, below API
        // 18, or when the app is profile owner.
        if ((KioskUtil.getInstance().isHasKioskPolicy(this) && !KioskUtil.isPermissionPageEnabled(this)) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || DeviceUtil.isProfileOwner(this)) {
            menu.findItem(R.id.action_permissions).setVisible(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_update_gcm:
                if (LocationUtil.isGcmRegistered(this)) {
                    showToast("FCM already registered");
                } else {
                    showToast("FCM registration initiated");
                    FcmRegistrar.startRegistration(getApplicationContext());
                }
                break;
            case R.id.action_permissions:
                startActivity(new Intent(this, PermissionsListActivity.class));
                break;
            case R.id.action_update_root_access:
                // Non-cancelable, so only OK or CANCEL closes the dialog.
                ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
                builder.setMessage(R.string.update_root_access_message)
                        .setPositiveButton("OK", new MdmSettingsConfirmListener(this))
                        .setNegativeButton("CANCEL", new MdmSettingsDismissListener(this))
                        .setCancelable(false)
                        .create()
                        .show();
                break;
            default:
                break;
        }
        // Every case still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    public void loadSettingValues() {
        PreferenceStore pref = PreferenceStore.create(getApplicationContext());
        settingValues[0] = "About MDM";
        settingValues[1] = DeviceUtil.getServerName();
        // 0 goes to formatDate when no enrollment time is stored.
        settingValues[2] = formatDate(pref.getLong("enrolledTime", 0L));
        settingValues[3] = VelvivelDeviceAdminReceiver.isAdminEnabled(getApplicationContext()) ? "Yes" : "No";
        settingValues[4] = pref.getBoolean("gcmRegistered", false) ? "Yes" : "No";
        PreferenceStore appPref = PreferenceStore.create(VelvivelApplication.context);
        // Only the exact string "false" reports tracking as enabled.
        String trackingDisabled = "true";
        try {
            trackingDisabled = new JSONObject(appPref.getString("LocationSettings", null)).getString("locationTrackingDisabled");
        } catch (Exception e) {
            // missing or invalid settings count as tracking disabled
        }
        settingValues[5] = trackingDisabled.equals("false") ? "Yes" : "No";
        // Stays empty if the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MdmSettingsActivity", "getAppVersion: ", e);
        }
        settingValues[6] = version;
        settingValues[7] = pref.getString("DeviceId", "");
        settingValues[8] = "About Phone";
        // Falls back to the manufacturer when no device name is stored.
        settingValues[9] = pref.getString("DeviceName", Build.MANUFACTURER);
        settingValues[10] = Build.MODEL;
        settingValues[11] = Build.VERSION.RELEASE;
        settingValues[12] = RestrictionPolicyUtil.getInstance().isDeviceRooted() ? "Yes" : "No";
        settingValues[13] = KioskUtil.hasRootAccess(this) ? "Yes" : "No";
        // The first matching check wins: system-app agent, then install permission, then vendor
        // checks, else "General Android". An owner suffix is added afterwards, so a generic device
        // that is device owner shows "General Android (Device Owner) " with a trailing space.
        String deviceType = "";
        if (SystemAppAgent.isAgentReady(this)) {
            deviceType = "System App Agent Enabled";
        } else if (KioskUtil.hasInstallPermission(this)) {
            deviceType = "Device with Acme MDM as system app";
        } else {
            if (VelvivelHelper.isKnoxDevice()) {
                deviceType = "KNOX";
            } else if (DeviceUtil.isLg()) {
                deviceType = "LG";
            } else if (DeviceUtil.isKyocera()) {
                deviceType = "Kyocera";
            } else {
                deviceType = "General Android";
            }
        }
        if (DeviceUtil.isDeviceOwner(this)) {
            deviceType = deviceType + " (Device Owner) ";
        } else if (DeviceUtil.isProfileOwner(this)) {
            deviceType = deviceType +" (Profile Owner) ";
        }
        settingValues[14] = deviceType;
    }

    /**
     * registers a tap sequence on the device
     * @return true if tap sequence done else false
     */
    public static Boolean registerTapSequence(MdmSettingsActivity activity) {
        // Stays false unless this is the eighth tap and it lands within 3500 ms of the first.
        Boolean tapSequenceSuccess = false;
        Log.d("MdmSettingsActivity", " touch event tap count " + activity.tapCount);
        try {
            // first tap: register it
            if (activity.tapCount == 0) {
                // Start time of the sequence; taps two to seven do not update it.
                activity.lastTapTime = SystemClock.uptimeMillis();
                activity.tapCount++;
            }
            // minimum previous 6 taps should be completed for activation
            else if (activity.tapCount < 7) {
                // Taps two to seven only count, so tapCount is 7 after the seventh.
                activity.tapCount++;
            } else {
                // The eighth tap is compared with the first. Example: a first tap at 1000 ms and
                // an eighth at 4200 ms give 3200, which is within 3500 and succeeds; at 4600 ms
                // the gap is 3600 and the count resets without success.
                activity.previousTapTime = activity.lastTapTime;
                activity.lastTapTime = SystemClock.uptimeMillis();
                // tap sequence success and have done with the touch sequence
                if ((activity.lastTapTime > activity.previousTapTime) && (activity.lastTapTime - activity.previousTapTime <= 3500L)) {
                    tapSequenceSuccess = true;
                    activity.tapCount = 0;
                } else {
                    // A slow sequence starts over, and lastTapTime now holds this tap's time.
                    activity.tapCount = 0;
                }
            }
        } catch (Exception e) {
            Log.d("MdmSettingsActivity", "exception in tapCount() " + e);
        }
        return tapSequenceSuccess;
    }
}
