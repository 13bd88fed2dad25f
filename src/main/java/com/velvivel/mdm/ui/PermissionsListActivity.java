/*
 * Shows special-access and runtime permissions as rows, each with a granted state, and requests
 * runtime permissions when the adapter asks through PermissionRequestCallback. buildPermissionList
 * fills three parallel lists of titles, messages and states, filtered by API level and device
 * checks, then zips them into PermissionItem rows. onCreate builds the rows once, and onResume
 * rebuilds them into the adapter so the states refresh when the user comes back.
 * onRequestPermissionsResult records which permissions stay denied, and the next requestAccess
 * call shows a rationale before asking again.
 */
package com.velvivel.mdm.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.handlers.PermissionItem;
import app.ui.handlers.PermissionsListAdapter;
import app.util.DeviceUtil;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PermissionsListActivity extends AppCompatActivity implements PermissionsListAdapter.PermissionRequestCallback {
    /**
     * Every requestPermissions call in requestAccess passes 124, the same value, so
     * onRequestPermissionsResult picks up those results.
     */
    private static final int PERMISSION_REQUEST_CODE = 124;
    private static final String TAG = "PermissionsListActivity";
    public PermissionsListAdapter adapter;
    /**
     * Index i of permissionMessages, permissionTitles and permissionStates describes the same row,
     * because each block in buildPermissionList appends exactly one entry to each list.
     */
    public ArrayList<Integer> permissionMessages;
    public ArrayList<PermissionItem> permissionItems;
    public ListView permissionsList;
    public ArrayList<Integer> permissionTitles;
    public ArrayList<Boolean> permissionStates;
    /**
     * Set in onCreate before the first build; while it is still 0, buildPermissionList adds no
     * rows.
     */
    public int sdkVersion;
    /**
     * Holds the permissions still missing after the last request result. Each result replaces the
     * set, and requestAccess reads it to decide whether to show a rationale. It is empty until the
     * first result arrives.
     */
    public HashSet<String> deniedPermissions = new HashSet<>();
    public View selectedView;

    /**
     * Adds the permission only when checkSelfPermission returns something other than 0
     * (PERMISSION_GRANTED), so the list collects just the missing ones.
     * Context.checkSelfPermission exists from API 23.
     */
    @TargetApi(23)
    public final void addPermission(List<String> permissionsList, String permission) {
        Log.d(TAG, "addPermission");
        if (checkSelfPermission(permission) != 0) {
            permissionsList.add(permission);
        }
    }

    /**
     * Each call creates all four lists anew, so a rebuild replaces the old rows instead of
     * appending to them. The order of the blocks sets the display order, and each state is read
     * from the device at call time.
     */
    public final void buildPermissionList() {
        this.permissionTitles = new ArrayList<>();
        this.permissionMessages = new ArrayList<>();
        this.permissionStates = new ArrayList<>();
        this.permissionItems = new ArrayList<>();
        if (this.sdkVersion >= 21) {
            this.permissionTitles.add(Integer.valueOf(R.string.permission_usage_access));
            this.permissionMessages.add(Integer.valueOf(R.string.usage_access_msg));
            this.permissionStates.add(Boolean.valueOf(DeviceUtil.hasUsageStatsAccess(this)));
        }
        if (this.sdkVersion >= 23) {
            if (DeviceUtil.isLegacyStorageAllowed(this)) {
                this.permissionTitles.add(Integer.valueOf(R.string.permission_overlay));
                this.permissionMessages.add(Integer.valueOf(R.string.overlay_msg));
                this.permissionStates.add(Boolean.valueOf(DeviceUtil.canDrawOverlays(this) || !DeviceUtil.isLegacyStorageAllowed(this)));
            }
            this.permissionTitles.add(Integer.valueOf(R.string.permission_write_settings));
            this.permissionMessages.add(Integer.valueOf(R.string.write_settings_msg));
            this.permissionStates.add(Boolean.valueOf(DeviceUtil.canWriteSettings(this)));
            this.permissionTitles.add(Integer.valueOf(R.string.dangerous_permission));
            this.permissionMessages.add(Integer.valueOf(R.string.dangerous_permission_msg));
            // Location counts as granted only when both the coarse and the fine permission are
            // held.
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
            boolean hasFineLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
            boolean hasLocation = hasCoarseLocation && hasFineLocation;
            // Below API 29 there is no separate background permission, so it counts as granted.
            boolean hasBackgroundLocation = Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
            // Below API 30 this row ignores background location. For example, on API 29 the
            // foreground grants plus the other dangerous permissions are enough to show the row as
            // granted.
            if (Build.VERSION.SDK_INT < 30) {
                this.permissionStates.add(Boolean.valueOf(DeviceUtil.hasDangerousPermissions(this) && hasLocation));
            } else {
                this.permissionStates.add(Boolean.valueOf(DeviceUtil.hasDangerousPermissions(this) && hasLocation && hasBackgroundLocation));
            }
        }
        if (this.sdkVersion >= 18) {
            this.permissionTitles.add(Integer.valueOf(R.string.permission_notification_access));
            this.permissionMessages.add(Integer.valueOf(R.string.permission_notification_access_msg));
            this.permissionStates.add(Boolean.valueOf(DeviceUtil.hasNotificationAccess(this)));
        }
        if (this.sdkVersion >= 26 && !DeviceUtil.isManagedDevice(this)) {
            this.permissionTitles.add(Integer.valueOf(R.string.permission_unknown_source));
            this.permissionMessages.add(Integer.valueOf(R.string.unknown_source_msg));
            this.permissionStates.add(Boolean.valueOf(DeviceUtil.canInstallUnknownApps(this)));
        }
        if (this.sdkVersion > 22 && DeviceUtil.shouldShowBatteryOptimisation(this)) {
            this.permissionTitles.add(Integer.valueOf(R.string.permission_battery_optimisation));
            this.permissionMessages.add(Integer.valueOf(R.string.battery_optimisation_message));
            this.permissionStates.add(Boolean.valueOf(DeviceUtil.isIgnoringBatteryOptimisations(this)));
        }
        if (this.sdkVersion >= 30 && !DeviceUtil.isTvDevice(getApplicationContext())) {
            this.permissionTitles.add(Integer.valueOf(R.string.permission_manage_external_storage));
            this.permissionMessages.add(Integer.valueOf(R.string.manage_external_storage_message));
            this.permissionStates.add(Boolean.valueOf(DeviceUtil.isExternalStorageManager()));
        }
        // Zips the three lists by index, which depends on every block having added one entry to
        // each list.
        for (int i2 = 0; i2 < this.permissionTitles.size(); i2++) {
            PermissionItem item = new PermissionItem(this.permissionTitles.get(i2).intValue(), this.permissionMessages.get(i2).intValue(), this.permissionStates.get(i2).booleanValue());
            this.permissionItems.add(item);
        }
    }

    /**
     * Requests only the missing permissions, in one batch with code 124, and does nothing when all
     * are granted. If the previous result left some denied, a non-cancelable dialog explains why
     * first, and the request goes out when its button is tapped.
     */
    @Override
    public void requestAccess() {
        List<String> permissionsList = new ArrayList<>();
        addPermission(permissionsList, "android.permission.ACCESS_FINE_LOCATION");
        addPermission(permissionsList, "android.permission.WRITE_EXTERNAL_STORAGE");
        addPermission(permissionsList, "android.permission.READ_PHONE_STATE");
        addPermission(permissionsList, "android.permission.WRITE_CONTACTS");
        if (Build.VERSION.SDK_INT >= 26) {
            addPermission(permissionsList, "android.permission.READ_CONTACTS");
        }
        // On API 29 background location may be requested together with the foreground permissions,
        // so it joins the same batch.
        if (Build.VERSION.SDK_INT == 29) {
            addPermission(permissionsList, "android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        if (Build.VERSION.SDK_INT >= 26) {
            addPermission(permissionsList, "android.permission.READ_PHONE_NUMBERS");
        }
        // From API 30 the platform takes background location only in a request of its own. It is
        // therefore added only when every other permission is already granted, which is when the
        // list is still empty here.
        if (Build.VERSION.SDK_INT >= 30 && permissionsList.isEmpty() && DeviceUtil.needsBackgroundLocation(this)) {
            addPermission(permissionsList, "android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        if (permissionsList.size() > 0) {
            if (!this.deniedPermissions.isEmpty()) {
                try {
                    String message = DeviceUtil.buildPermissionRationale(this.deniedPermissions);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog))
                            .setMessage(message)
                            .setPositiveButton("Got it!", (DialogInterface dialog1, int which) -> {
                                requestPermissions(permissionsList.toArray(new String[0]), 124);
                            })
                            .setCancelable(false);
                    dialog.create().show();
                    return;
                } catch (InvalidObjectException e2) {
                    requestPermissions(permissionsList.toArray(new String[0]), 124);
                    Log.wtf(TAG, "getPermissions: ", e2);
                    return;
                }
            }
            requestPermissions(permissionsList.toArray(new String[0]), 124);
        }
    }

    /**
     * sdkVersion must be set before buildPermissionList runs, and the rows must exist before the
     * adapter is created with permissionItems.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_list);
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.permissionsList = findViewById(R.id.permissionsList);
        buildPermissionList();
        this.adapter = new PermissionsListAdapter(this, R.layout.single_permission_row, this.permissionItems);
        this.permissionsList.setAdapter(this.adapter);
        // TV devices are driven by D-pad focus, so the selected row is tracked for the key
        // listener below.
        if (DeviceUtil.isTvDevice(this)) {
            this.permissionsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    PermissionsListActivity.this.selectedView = view;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // D-pad center release turns on the switch of the selected row
            this.permissionsList.setOnKeyListener((v, keyCode, event) -> {
                // keyCode 23 is KEYCODE_DPAD_CENTER and action 1 is ACTION_UP. The switch is only
                // ever turned on here, and every path returns false, so the key event is never
                // consumed.
                if (PermissionsListActivity.this.selectedView != null && keyCode == 23 && event.getAction() == 1) {
                    SwitchCompat permissionSwitch = PermissionsListActivity.this.selectedView.findViewById(R.id.permission_toggle);
                    if (!permissionSwitch.isChecked()) {
                        permissionSwitch.setChecked(true);
                        return false;
                    }
                    return false;
                }
                return false;
            });
        }
    }

    /**
     * Below API 23 nothing is recorded. Each requested permission is rechecked with
     * checkSelfPermission instead of reading grantResults, and the new set replaces the old one.
     * An empty permissions array leaves the set empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Log.d(TAG, "permission request results received");
            HashSet<String> denied = new HashSet<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != 0) {
                    Log.e(TAG, "denied " + permission);
                    denied.add(permission);
                }
            }
            this.deniedPermissions = denied;
        }
    }

    /**
     * Rebuilds the rows so that grants made in settings screens show when the user returns; on
     * first start this repeats the build that onCreate just did. The adapter's permissions list is
     * emptied and refilled, and then the list is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        buildPermissionList();
        this.adapter.permissions.clear();
        this.adapter.permissions.addAll(this.permissionItems);
        this.adapter.notifyDataSetChanged();
    }
}
