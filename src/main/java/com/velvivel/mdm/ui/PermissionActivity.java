package com.velvivel.mdm.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.views.ArrowButton;

import app.ui.callback.StatusListener;
import app.location.LocationUtil;
import app.location.LocationDialogClickListener;
import app.ui.handlers.VelvivelBaseActivity;
import app.ui.handlers.PermissionGrantListener;
import app.ui.handlers.LocationPermissionListener;
import app.util.DeviceUtil;
import app.util.PrefKeys;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This {@code class} is used to request dangerous runtime permissions.
 *
 */
public class PermissionActivity extends VelvivelBaseActivity {

    /**UI object of danger permissions button**/
    public ArrowButton dangerPermissionsButton;

    /** Set of permissions denied in the last request**/
    public HashSet<String> deniedPermissions = new HashSet<>();

    public AlertDialog locationDialog;
    public AlertDialog backgroundLocationDialog;
    public boolean backgroundPromptDismissed = false;
    /**
     * Layout element on which snack bar is to be shown.
     */
    public CoordinatorLayout rootLayout;


    /**
     * Used to add the permission to permission list.
     *
     * @param permissionsList {@link ArrayList<String>} reference of permissionList.
     * @param permission      name of permission to be added to list.
     */
    @SuppressLint("NewApi")
    public final void addPermission(List<String> permissionsList, String permission) {
        // Only ungranted permissions are added, so an empty list means nothing is left to request.
        Log.d("PermissionActivity", "addPermission");
        // Activity.checkSelfPermission needs API 23; every caller here runs inside an API 23
        // guard, which is why NewApi is suppressed.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    /**
     * Disables back navigation.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content layout to the activity_permission.xml
        setContentView(R.layout.activity_permission);
        //Get UI object of danger permission button.
        dangerPermissionsButton = findViewById(R.id.btn_dngr_permissions);
        rootLayout = findViewById(R.id.permissionLayout);

        // Remove status bar in the parent activity
        hideStatusBar();

        // On R and above the storage option is shown only on TV, matching the storage request in
        // getDangerPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !DeviceUtil.isTelevision(this)) {
            findViewById(R.id.external_storage_permission).setVisibility(View.GONE);
        }

        dangerPermissionsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_black_24dp, 0);

        // Prepare the location accuracy dialog when high accuracy location is enforced
        if (DeviceUtil.isLocationHighAccuracyEnforced() &&
                DeviceUtil.isActionAvailable(Settings.ACTION_LOCATION_SOURCE_SETTINGS, PermissionActivity.this)) {

            // The listener is only created and used when high accuracy is enforced and the
            // location settings screen exists.
            final StatusListener statusListener = new StatusListener() {
                @Override
                public void onStatusResult(Status status) {
                    try {
                        // Show the resolution dialog.
                        status.startResolutionForResult(PermissionActivity.this, 1);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("PermissionActivity", "onCreate: ", e);
                    }
                }
            };
            
            String enableString = getResources().getString(R.string.enable_accuracy_btn);
            String locString;
            locString = getResources().getString(R.string.loc_with_gplay);

            // The checks below run in order and later ones overwrite earlier strings. On pre-P
            // devices a location-without-GPS state takes precedence over the final branch.
            if (DeviceUtil.isMiuiDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                if (LocationUtil.isLocationEnabled(this) && !LocationUtil.isHighAccuracyMode(this)) {
                    locString = getResources().getString(R.string.loc_enabled_without_gplay);
                    enableString = getResources().getString(R.string.improve_accuracy_btn);

                }
            }

            if (!LocationUtil.isPlayServicesAvailable(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                locString = getResources().getString(R.string.loc_without_gplay);

            if (LocationUtil.isOnlyGpsEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            {   //If location is enabled but GPS is disabled
                locString = getResources().getString(R.string.loc_enabled_without_gplay);
                enableString = getResources().getString(R.string.improve_accuracy_btn);

            }

            else if (DeviceUtil.isSamsung() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            {
                locString = getResources().getString(R.string.loc_with_gplay);
            }
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setCancelable(false);
            builder.setTitle("Location");
            builder.setMessage(locString);

            builder.setPositiveButton(enableString, new LocationDialogClickListener(this, statusListener));
            locationDialog = builder.create();
            // Not cancelable, so it can only be left through its single button.
            locationDialog.setCancelable(false);

        }
    }

    /**
     * If all permissions are granted then it will start the main activity.
     * otherwise {@code getDangerPermission} method will be called on tapping danger permission button.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // locationDialog exists only when high accuracy is enforced. While it is already showing,
        // this block is skipped and the flow continues to the background prompt.
        if (DeviceUtil.hasRequiredPermissions(this)) {
            //Open up Home Screen only if high accuracy location is enabled otherwise show alert.
            if (locationDialog != null && (!locationDialog.isShowing())) {
                if (LocationUtil.isHighAccuracyMode(PermissionActivity.this))
                    openMainActivity();
                else {
                    locationDialog.show();
                }
                // The location dialog gates everything else: neither the background prompt nor the
                // second openMainActivity call is reached on this path.
                return;
            }
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A shown prompt returns here; the main screen opens on a later resume.
                if (showBackgroundLocationPrompt()) {
                    return;
                }
            }

            openMainActivity();
        } else {
            boolean requestPermission = false;

            // Permanent permission denial is only tracked on R and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Context applicationContext = getApplicationContext();
                SharedPreferences preferences = null;
                SharedPreferences deviceProtectedPreferences;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceProtectedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext.createDeviceProtectedStorageContext());
                } else {
                    deviceProtectedPreferences = null;
                }
                // Credential-protected preferences cannot be read before the user unlocks, so they
                // are skipped and the flag defaults to false.
                if (!DeviceUtil.isUserLocked(applicationContext)) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                }
                // Keys marked device-protected are read from device-protected storage, which is
                // available before unlock.
                if (PrefKeys.isKnownKey("permanentPermissionDenial") && deviceProtectedPreferences != null) {
                    requestPermission = deviceProtectedPreferences.getBoolean("permanentPermissionDenial", false);
                } else if (preferences != null) {
                    requestPermission = preferences.getBoolean("permanentPermissionDenial", false);
                }
            }

            if ( requestPermission ) {
                showPermissionDeniedSnackbar();
            }
        }
    }

    /**
     * Requests the runtime permissions that are not granted yet.
     *
     * @param view current View reference
     */
    public void getDangerPermissions(View view) {
        Log.d("PermissionActivity", "getDangerPermissions");

        // For R and above, show the optional background location permission prompt before requesting for all permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The background prompt runs before the bulk request; a shown prompt ends this call.
            if (showBackgroundLocationPrompt()) {
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionsNeeded = new ArrayList<>();
            // Check for fine location permission
            addPermission(permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION);

            // Check if READ_PHONE_STATE is granted
            addPermission(permissionsNeeded, Manifest.permission.READ_PHONE_STATE);

            addPermission(permissionsNeeded, Manifest.permission.WRITE_CONTACTS);

            // Below R always request storage access. For R and above request it only on TV
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || DeviceUtil.isTelevision(this)) {
                addPermission(permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // For devices with API level >= 26 check for read contacts permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addPermission(permissionsNeeded, Manifest.permission.READ_CONTACTS);
            }

            // On Android 10 request background location together with the other permissions
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

                addPermission(permissionsNeeded, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            // For devices with API level >= 26 check for phone numbers permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addPermission(permissionsNeeded, Manifest.permission.READ_PHONE_NUMBERS);
            }

            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                boolean retry = !deniedPermissions.isEmpty();
                if (retry) {
                    String message;
                    try {
                        message = DeviceUtil.buildPermissionRationale(deniedPermissions);
                        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog))
                                .setMessage(message)
                                .setPositiveButton("Got it!", (dialog, which) -> requestPermissions(permissionsNeeded.toArray(new String[0]), 125))
                                .setCancelable(false)
                                .create();
                        alertDialog.show();
                    } catch (InvalidObjectException e) {
                        // If the rationale cannot be built, the request is still made with the
                        // retry code.
                        requestPermissions(permissionsNeeded.toArray(new String[0]), 125);
                        Log.wtf("PermissionActivity", "getPermissions: ", e);
                    }
                }

                // We happen to be coming here for first time
                else {
                    // Code 124 marks the first request; results for it are only collected into
                    // deniedPermissions.
                    requestPermissions(permissionsNeeded.toArray(new String[0]), 124);
                }

            }

        }
    }

    /**
     * Shows background location prompt, if location is granted but background location is not.
     * Returns true if this method shows the prompt.
     */
    public final boolean showBackgroundLocationPrompt() {
        // Skip if the user has already dismissed the background location prompt.
        if (backgroundPromptDismissed) {
            return false;
        }

        // Check location permission.
        boolean locationPermissionStatus = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!locationPermissionStatus) {
            return false;
        }

        // Background location as a separate grant applies only above Q. At or below Q, or when it
        // is already granted, no prompt is needed.
        boolean hideBackgroundLoc = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ||
                (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (!hideBackgroundLoc) {
            // If the dialog is already showing, this returns false and callers carry on as if no
            // prompt was needed.
            if (backgroundLocationDialog == null || !backgroundLocationDialog.isShowing()) {

                PackageManager pm = getPackageManager();
                // getBackgroundPermissionOptionLabel needs API 30, which every caller guarantees
                // by checking for R first.
                String backgroundPermissionOptionLabel = pm.getBackgroundPermissionOptionLabel().toString();
                String message = getString(R.string.background_loc_request_androidR, backgroundPermissionOptionLabel);
                String title = getString(R.string.background_loc_request_title);
                String enableString = getString(R.string.grant_access);
                String cancelString = getString(R.string.not_now);

                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(enableString, new LocationPermissionListener(this));
                builder.setNegativeButton(cancelString,new PermissionGrantListener(this));
                builder.setCancelable(false);

                backgroundLocationDialog = builder.create();
                backgroundLocationDialog.show();
                return true;
            }
        }
        return false;
    }



    /**
     * Callback method on dangerous permission requested.
     *
     * @param requestCode  request code for particular set of permission requested.
     *                     Based on request code will differentiate, Single or Multiple permission
     *                     is requested
     * @param permissions  set of requested permissions.
     * @param grantResults holds either {@code PERMISSION_GRANTED} or {@code PERMISSION_DENIED}
     *                     with respect to the requested permission.
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // checkSelfPermission below is API 23 only.
        if (Build.VERSION.SDK_INT < 23)
            return;

        // Callback on dismissing background location dialog.
        if (requestCode == 126) {
            if ( checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                backgroundPromptDismissed = true;
            }
        } else {
            Log.d("PermissionActivity", "permission request results received");

            // On R and above, a denial in any request other than the first (124) is treated as
            // permanent. Fine location is exempt because its grant can be partial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requestCode != 124) {

                int index = 0;
                // If permission is denied and it is not a foreground location permission, it will be a permanent denial in R+ devices.
                for (int permission : grantResults) {
                    // grantResults and permissions are parallel arrays, so index must advance on
                    // every element. The first qualifying denial ends the loop.
                    if (permission == PackageManager.PERMISSION_DENIED && !permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        DeviceUtil.setPermanentPermissionDenial(this, true);
                        showPermissionDeniedSnackbar();
                        break;
                    }
                    index++;
                }
            } else {
                // The set is rebuilt from current grant state, not from grantResults, so
                // permissions granted meanwhile drop out.
                deniedPermissions = new HashSet<>();
                for (String permission : permissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        // Location permissions never enter the denied set, so they never trigger
                        // the rationale dialog.
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ||
                                Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission) ||
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                            // Location permissions are not tracked as denied here.
                            continue;
                        }
                        Log.e("PermissionActivity", "denied " + permission);
                        deniedPermissions.add(permission);
                    }
                }
            }
        }
    }

    /**
     * Open main activity after checking permission
     */
    public void openMainActivity() {
        Class serviceClass = DeviceUtil.getSyncServiceClass();

        // With no service class only finish() runs, and this screen closes without opening
        // anything.
        if(serviceClass != null) {
            Intent intent = new Intent(PermissionActivity.this, serviceClass);
            startActivity(intent);
        }

        finish();
    }

    public final void showPermissionDeniedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootLayout, "Permission denied", Snackbar.LENGTH_INDEFINITE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        };

        snackbar.setAction("SETTINGS", onClickListener);
        snackbar.show();
    }
}
