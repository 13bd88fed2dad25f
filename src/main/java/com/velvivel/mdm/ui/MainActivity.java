/*
 * MainActivity is the home screen of an enrolled device management agent. It shows cards for the
 * setup steps still open (device and work passcode, VPN, kiosk, remote app, work account, password
 * reset token, OS upgrade and location accuracy), and each card's button calls the helper that
 * performs that step. onCreate binds the views and wires the buttons. onStart sends unenrolled
 * devices to SplashActivity and requests runtime permissions. onResume recomputes the cards, shows
 * the storage and battery dialogs and registers actionReceiver, and onPause unregisters it, so
 * service broadcasts refresh the screen only while it is in front. Work account setup runs as a
 * chain: getAfwUserToken, then the service result in onResult, then WorkAccountCreator, whose
 * callbacks close the progress dialog. VPN consent and credential confirmation come back through
 * onActivityResult, matched by the request codes that startVpn and activatePasswordToken use.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.navigation.NavigationView;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.service.HexVpnService;
import com.velvivel.mdm.views.ArrowButton;
import com.samsung.android.knox.EnterpriseDeviceManager;

import app.common.StringUtils;
import app.action.ResultCallbackReceiver;
import app.ui.callback.StatusListener;
import app.gcm.FcmRegistrar;
import app.location.LocationUtil;
import app.log.AppLogger;
import app.agent.task.AppManager;
import app.ui.handlers.VelvivelBaseActivity;
import app.ui.handlers.MainDialogCancelClickListener;
import app.ui.handlers.DialogCancelClickListener;
import app.ui.handlers.LocationSettingsCallback;
import app.ui.handlers.MainDrawerToggle;
import app.ui.handlers.MainNavigationListener;
import app.ui.handlers.MainRequestClickListener;
import app.ui.handlers.MainPrimaryClickListener;
import app.ui.handlers.PolicyReinstallRunnable;
import app.ui.handlers.UnknownSourcesClickListener;
import app.ui.handlers.MainViewClickListener;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.OtaUpdater;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.WorkAccountCreator;
import com.google.android.apps.work.dpcsupport.AccountCreationCallbacks;
import com.google.android.apps.work.dpcsupport.ProvisioningCallback;
import app.kiosk.util.RestrictionHelper;
import app.kiosk.util.VelvivelHelper;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own ResultCallbackReceiver listener, so the enrollment service's reply
 * reaches onResult. It is also the WorkAccountCreator listener and callback, so account creation
 * reports back here. Most fields are public, and the static helpers below take the activity as a
 * parameter and read fields such as isWorkManaged and locationResolutionListener through it.
 */
public class MainActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener, WorkAccountCreator.WorkAccountListener, WorkAccountCreator.WorkAccountCallback {

    /**
     * Set only in onResult from the "token" field of an acknowledged server response, and then
     * passed straight to createWorkAccount.
     */
    public String workUserToken = null;
    /**
     * Held so that onPause can dismiss it. onResume builds a new one each time the battery
     * optimisation conditions still hold.
     */
    public AlertDialog batteryOptimisationDialog = null;

    /**
     * onResume checks this reference before building a dialog, so a second storage dialog is not
     * stacked on one that is still showing.
     */
    public AlertDialog storageAccessDialog;
    public Status resolutionStatus;
    /**
     * Assigned in onCreate from DeviceUtil.isTelevision. When it is true: the certificates drawer
     * item is removed, location requests open the TV location settings, kiosk activation goes
     * through enableLauncherActivity, and the work passcode card is never shown.
     */
    public boolean isWorkManaged = false;

    public LinearLayout kioskLayout;
    public LinearLayout gcmTryLayout;

    public LinearLayout remoteLayout;

    public LinearLayout passwordPromptLayout;
    public LinearLayout workPasscodeLayout;

    public LinearLayout workAccountLayout;

    public LinearLayout passwordTokenLayout;

    public LinearLayout upgradeLayout;

    public LinearLayout locationEnforceLayout;
    /**
     * Shared singleton. Its status field follows the token request: getAfwUserToken sets 1, an
     * acknowledged response sets 2, and failures set 0. Its canSafelyAddAccount decides both
     * whether the work account card shows and whether createWorkAccount is called.
     */
    public WorkAccountCreator workTokenManager = WorkAccountCreator.getInstance();

    public ArrowButton kioskButton, remoteViewButton, vpnButton, locationEnforceButton;
    public Button workPasscodeButton, workAccountButton, gcmRetryButton;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public Toolbar toolbar;
    public TextView ownerNameView, remoteAppTitle, remoteInstallMessage, emailView, lastReportedView, headerUserName, headerUserEmail, locationEnforceContent, passwordTokenContent;
    /**
     * ownerName and email hold the full stored values. The short variants are what the views
     * display, and they differ only when loadUserInfo shortened them.
     */
    public String ownerName, email, shortOwnerName, shortEmail;
    public Button passwordButton, passwordTokenButton, upgradeButton;
    /**
     * Only loadUserInfo sets this, and only to true. While it is false, both tap handlers above
     * leave the text as it is.
     */
    public Boolean truncated = false;
    public Boolean ownerNameExpanded = false;
    public Boolean emailExpanded = false;
    /**
     * Armed by the first back press and cleared by a runnable posted 3000 ms later, so only a
     * second press inside that window closes the activity.
     */
    public Boolean backPressedOnce = false;


    public LinearLayout vpnEnableLayout;
    /**
     * Dividers between the home cards. updateVisibility hides all of them and then shows each one
     * whose neighbouring cards are visible.
     */
    public View separatorLine1, separatorLine2, separatorLine3, separatorLine4, separatorLine5, separatorLine6;

    /**
     * Each call swaps between the full and the shortened address. If only the owner name was too
     * long, truncated is still true but shortEmail equals email, so the swap changes nothing
     * visible.
     */
    public void ShowFullEmailAddress(View view) {
        if (truncated) {
            if (!emailExpanded) {
                emailView.setText(email);
                emailExpanded = true;
            } else {
                emailView.setText(shortEmail);
                emailExpanded = false;
            }
        }
    }

    /**
     * Mirrors ShowFullEmailAddress for the owner name, with its own ownerNameExpanded flag, so the
     * two fields expand independently.
     */
    public void ShowFullOwnerName(View view) {
        if (truncated) {
            if (!ownerNameExpanded) {
                ownerNameView.setText(ownerName);
                ownerNameExpanded = true;
            } else {
                ownerNameView.setText(shortOwnerName);
                ownerNameExpanded = false;

            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtil.isWorkApp(MainActivity.this)) {
            setTitle(R.string.title_activity_main_work);
        } else {
            setTitle(R.string.title_activity_main);
        }

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        Log.e(getLogTag(), "checkProvisionStatus: ");
        // finish() does not return from onCreate. The remaining setup still runs, and the
        // framework then goes straight to onDestroy without calling onStart or onResume.
        if (!AfwUtil.isProvisioned(this))
            finish();

        ownerNameView = findViewById(R.id.user_name);
        emailView = findViewById(R.id.user_email);
        lastReportedView = findViewById(R.id.user_reported);

        navigationView = findViewById(R.id.navigation_view);
        // The first drawer header holds a second copy of the user name and email, which
        // loadUserInfo fills alongside the main card.
        View headerView = navigationView.getHeaderView(0);
        headerUserName = headerView.findViewById(R.id.header_user_name);
        headerUserEmail = headerView.findViewById(R.id.header_user_email);

        // Must be assigned before initNavigationDrawer, which reads it to decide whether to remove
        // the certificates item.
        isWorkManaged = DeviceUtil.isTelevision(MainActivity.this);

        // initialise the navigation drawer
        initNavigationDrawer();

        if (DeviceUtil.wasPolicyAppliedBeforePermission(MainActivity.this)
                && AfwUtil.isProvisioned(MainActivity.this)) {

            // The preference is cleared before the reinstall starts, and PolicyReinstallRunnable
            // runs on a new thread so the work stays off the main thread.
            new PreferenceStore(getApplicationContext())
                    .putBoolean("isPolicyAppliedBeforePermission", false);

            PolicyReinstallRunnable reInstallRunnable = new PolicyReinstallRunnable(MainActivity.this);
            new Thread(reInstallRunnable).start();

        }

        kioskLayout = findViewById(R.id.kiosk_layout);
        gcmTryLayout = findViewById(R.id.layout_gcm_try);

        remoteLayout = findViewById(R.id.remoteLayout);
        remoteAppTitle = findViewById(R.id.remote_app_title);
        remoteInstallMessage = findViewById(R.id.remote_install_msg);

        passwordPromptLayout = findViewById(R.id.password_prompt_layout);
        workPasscodeLayout = findViewById(R.id.workpasscodeLayout);
        workAccountLayout = findViewById(R.id.workAccountLayout);
        passwordTokenLayout = findViewById(R.id.password_token_layout);
        upgradeLayout = findViewById(R.id.upgrade_layout);
        locationEnforceLayout = findViewById(R.id.location_enforce_layout);

        kioskButton = findViewById(R.id.btn_kiosk);
        workPasscodeButton = findViewById(R.id.btn_work_passcode);
        workAccountButton = findViewById(R.id.btn_work_account);
        remoteViewButton = findViewById(R.id.btn_remote_view);
        passwordButton = findViewById(R.id.btn_password);
        passwordTokenButton = findViewById(R.id.btn_password_token);
        upgradeButton = findViewById(R.id.btn_upgrade);
        gcmRetryButton = findViewById(R.id.gcm_retry);

        vpnEnableLayout = findViewById(R.id.vpn_enable_layout);
        vpnButton = findViewById(R.id.btn_vpn);
        locationEnforceButton = findViewById(R.id.btn_location_enforce);
        passwordTokenContent = findViewById(R.id.password_token_content);

        locationEnforceContent = findViewById(R.id.location_enforce_content);

        separatorLine1 = findViewById(R.id.separate_line);
        separatorLine2 = findViewById(R.id.separate_line1);
        separatorLine3 = findViewById(R.id.separate_line3);
        separatorLine4 = findViewById(R.id.separate_line4);
        separatorLine5 = findViewById(R.id.separate_line5);
        separatorLine6 = findViewById(R.id.separate_line6);

        // Needs locationEnforceButton and locationEnforceContent, so it can run only after both
        // were looked up above. onResume calls it again to pick up mode changes.
        updateLocationText();

        // Profile owners and other enrolment types get different explanatory text on the password
        // token card.
        if (DeviceUtil.isProfileOwner(MainActivity.this)) {
            passwordTokenContent.setText(getResources().getString(R.string.password_token_contant_profile_owner));
        } else {
            passwordTokenContent.setText(getResources().getString(R.string.password_token_contant));
        }

        kioskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateKiosk();
            }
        });

        // The retry card hides at once after the tap. A later GCM_FAILED broadcast or onResume can
        // show it again through updateGcmTryVisibility.
        gcmRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("FCM registration initiated");
                FcmRegistrar.startRegistration(getApplicationContext());
                gcmTryLayout.setVisibility(View.GONE);
            }
        });

        remoteViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRemoteView(MainActivity.this);
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtil.askForPassword(MainActivity.this);
            }
        });

        vpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVpn(MainActivity.this);
            }
        });

        // The card's visibility is checked again right after the token is created. If confirmation
        // is still needed, it is hidden later by onActivityResult with request code 1001.
        passwordTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activatePasswordToken(MainActivity.this);
                passwordTokenLayout.setVisibility(DeviceUtil.isPasswordTokenActive(MainActivity.this) ? View.GONE : View.VISIBLE);
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                final String toastText;
                // The message depends on OtaUpdater.isSystemAB(): A/B devices install the update
                // before rebooting, while other devices reboot first.
                if (OtaUpdater.isSystemAB()) {
                    message = "Device will reboot shortly to install the system updates. This might take a few minutes. Any unsaved work may be lost.";
                    toastText = "Update initiated...";
                } else {
                    message = "Device will reboot now to install updates. Any unsaved work may be lost.";
                    toastText = "Rebooting the device to install system updates...";
                }

                showConfirmDialog(MainActivity.this, message,
                        true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing isUpgradeAvailable makes updateVisibility keep the
                                // upgrade card hidden on later resumes, before the update is
                                // applied.
                                PreferenceStore.create(getApplicationContext()).putBoolean("isUpgradeAvailable", false);
                                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                                OtaUpdater.applyOtaUpdate();
                                upgradeLayout.setVisibility(View.GONE);
                            }
                        }
                );
            }
        });

        locationEnforceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enforceLocation(MainActivity.this);
                // The button stays disabled until updateLocationEnforcement enables it again,
                // which runs from updateVisibility or from the location broadcasts in
                // actionReceiver.
                locationEnforceButton.setEnabled(false);
            }
        });

        // Puts a right-hand chevron on each card button. The ArrowButton fields are not given one
        // here.
        passwordButton.setCompoundDrawablesWithIntrinsicBounds(null, null, loadDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        workAccountButton.setCompoundDrawablesWithIntrinsicBounds(null, null, loadDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        workPasscodeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, loadDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        passwordTokenButton.setCompoundDrawablesWithIntrinsicBounds(null, null, loadDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        locationEnforceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, loadDrawable(R.drawable.ic_navigate_next_gray_24dp), null);


        workPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSetNewPassword(MainActivity.this);
            }
        });


        // request a work user token if a work account can be added, otherwise refresh the cards
        workAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the account cannot be added safely, updateVisibility runs instead.
                // canSafelyAddAccount is part of that method's work account condition, so the card
                // is normally hidden.
                if (workTokenManager.canSafelyAddAccount()) {
                    getAfwUserToken(MainActivity.this);
                } else {
                    updateVisibility();
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_sync_now) {
            DeviceUtil.syncDevice();
            // Starts the rotate animation on the toolbar's sync item view as feedback. The sync
            // itself is left to DeviceUtil.syncDevice.
            findViewById(id).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_sync));
        }

        if (id == R.id.action_location) {
            try {
                Context ctx = getApplicationContext();
                // If not in High Accuracy mode and Play services are available, ask for the location settings,
                // otherwise prompt the user with the location note dialog

                if (!LocationUtil.isHighAccuracyMode(ctx) &&
                        LocationUtil.isPlayServicesAvailable(ctx)) {

                    // TV devices (isWorkManaged) open their location settings directly instead of
                    // using the Play services resolution dialog.
                    if (isWorkManaged) {
                        DeviceUtil.openTvLocationSettings(ctx);
                    } else {
                        LocationUtil.requestLocationSettings
                                (
                                        ctx,
                                        locationResolutionListener
                                );
                    }

                } else {

                    // Reached when high accuracy is already on or Play services are missing. A
                    // note dialog is shown instead of a settings request. Any exception in this
                    // block is only logged.
                    LocationUtil locationUtil = new LocationUtil();
                    locationUtil.showLocationNoteDialog(MainActivity.this);
                }
            } catch (Exception e) {
                Log.d("LocationUtil", "pushLocation Exception ", e);
            }
        }

        // Falls through to the superclass for every item, including the two handled above, so the
        // base activity can act on the same ids.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(getLogTag(), "onPause");

        try {

            unregisterReceiver(actionReceiver);

            // Visible dialogs are dismissed on pause. onResume builds them again if their
            // conditions still hold, so they are never left attached to a paused window.
            if (batteryOptimisationDialog != null && batteryOptimisationDialog.isShowing())
                batteryOptimisationDialog.dismiss();

            if (storageAccessDialog != null && storageAccessDialog.isShowing())
                storageAccessDialog.dismiss();

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d(getLogTag(), "onResume ");


        // The retry card is considered only after more than 3 stored attempts. For example, a
        // stored value of 3 skips the check and 4 calls updateGcmTryVisibility.
        if (PreferenceStore.create(getApplicationContext()).getInt("gcmEnableRetryAttempt", 0) > 3) {
            updateGcmTryVisibility();
        }

        // update the visibility of the cards on the home page
        updateVisibility();

        // show permission request dialog for switching storage permission to All Files access

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Needed only from Android R and not on TV devices, and only while all files access is
            // missing.
            if (!DeviceUtil.isTelevision(getApplicationContext()) && !DeviceUtil.hasAllFilesAccess()) {
                if (storageAccessDialog == null || !storageAccessDialog.isShowing()) {

                    String title = getString(R.string.permission_manage_external_storage);
                    String message = getString(R.string.manage_external_storage_message_home);
                    SpannableStringBuilder span = new SpannableStringBuilder(message);
                    try {
                        // The phrase is matched as literal text inside the localized message, so
                        // translations without it get no bold text.
                        String spanMessage = "All Files access";

                        if (message.contains(spanMessage)) {

                            int start = 0;

                            // Every match is made bold. For "Allow All Files access", indexOf
                            // returns 6, the span covers 6 to 22 (the phrase is 16 characters),
                            // and start moves to 22. The next indexOf returns -1 and the loop
                            // ends. Without moving start, the same match would be found forever.
                            while (true) {

                                start = message.indexOf(spanMessage, start);

                                if (start == -1)
                                    break;

                                span.setSpan(new StyleSpan(Typeface.BOLD), start,
                                        (start + spanMessage.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                start += spanMessage.length();
                            }
                        }
                    } catch (Exception e) {
                    }

                    String btnText = getString(R.string.grant_access);

                    Context dialogContext = new ContextThemeWrapper(MainActivity.this, R.style.Theme_AlertDialog);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);

                    // The dialog cannot be cancelled, so only the grant button closes it. An
                    // ignored dialog is dismissed in onPause and shown again on the next onResume.
                    dialogBuilder
                            .setTitle(title)
                            .setMessage(span)
                            .setPositiveButton(btnText, new MainRequestClickListener(MainActivity.this))
                            .setCancelable(false);

                    storageAccessDialog = dialogBuilder.create();
                    storageAccessDialog.show();
                }
            }
        }

        // load the user info shown on the home page
        loadUserInfo();

        try {

            /**
             * To receive broadcast from different background services
             */
            IntentFilter filter = new IntentFilter();
            // Each action here has a branch in actionReceiver. An action added to the filter
            // without a branch is received and ignored.
            filter.addAction("com.velvivel.mdm.GCM_FAILED");
            filter.addAction("com.velvivel.mdm.GLOBAL_SETTINGS_UPDATED");
            filter.addAction("com.velvivel.mdm.OS_UPDATE_CHANGED");
            filter.addAction("android.location.MODE_CHANGED");
            filter.addAction("com.velvivel.launcher.stop");
            filter.addAction("com.velvivel.IGNORE_BATTERY_OPT");
            filter.addAction("com.velvivel.mdm.vpn.service.stopped");
            filter.addAction("com.velvivel.mdm.WORK_ACCOUNT_ADDED");

            // An exception while registering is swallowed. onPause's own catch then absorbs the
            // failed unregister.
            // From API 33 a receiver for app broadcasts must say whether it is exported; before
            // that, dynamically registered receivers were exported.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(actionReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(actionReceiver, filter);
            }

        } catch (Exception e) {
        }

        updateLocationText();

        // ask the user to exempt the app from battery optimisation
        if (DeviceUtil.isBatteryOptAdminDisabled(MainActivity.this)
                && !DeviceUtil.isIgnoringBatteryOptimizations(MainActivity.this) &&
                !DeviceUtil.isBatteryOptimizationSkipped(MainActivity.this)) {
            View infoView  = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_generic_msg,null);
            TextView tvTitle, tvBody;
            tvTitle = infoView.findViewById(R.id.pTitle);
            tvBody = infoView.findViewById(R.id.pMessage);
            tvBody.setTypeface(null, Typeface.NORMAL);

            tvTitle.setText(R.string.permission_battery_optimisation);
            tvBody.setText(R.string.battery_optimisation_message);

            AlertDialog.Builder infoBuilder = new AlertDialog.Builder(MainActivity.this);

            infoBuilder
                    .setCancelable(false)
                    .setView(infoView)
                    .setPositiveButton("OK", (dialog, which) -> DeviceUtil.requestBatteryOptimizationExemption(MainActivity.this))
                    .setNegativeButton("IGNORE", (dialog, which) -> PreferenceStore.create(MainActivity.this).putBoolean("isBatteryOptimizationSkipped",true));

            batteryOptimisationDialog = infoBuilder.create();
            batteryOptimisationDialog.show();
            
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // There is no return after finish(), so on API 23 and above the overlay and permission
        // checks below still run before the activity closes.
        if (!DeviceUtil.isEnrolled(MainActivity.this)) {
            Intent splashIntent = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(splashIntent);
            finish();
        }

        // Below API 23, permissions are granted at install, so there is nothing to request at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // ask for the draw over other apps permission
        if (!DeviceUtil.canDrawOverlays(MainActivity.this)
                && DeviceUtil.isLegacyStorageAllowed(MainActivity.this)
                && !DeviceUtil.isProfileOwner(MainActivity.this)) {
            showMessageDialog("Please give draw over the other app permission for Velvivel MDM", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceUtil.requestOverlayPermission(MainActivity.this);
                }
            });
        }

        // Request dangerous runtime permissions
        HashSet<String> permissionsToExplain = new HashSet<>();
        // permissions collects what will be requested. permissionsToExplain collects the required
        // permissions for which collectPermission returned false.
        ArrayList<String> permissions = new ArrayList<>();


        ArrayList<String> requiredPermissions = new ArrayList<>();

        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add(Manifest.permission.WRITE_CONTACTS);

        // Storage write permission is required before Android R, and on TV devices at any level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || DeviceUtil.isTelevision(MainActivity.this))
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A required permission lands in permissionsToExplain when it is missing and the system
        // reports no rationale, or when it is the exempted storage permission. For example,
        // READ_PHONE_STATE asked for the first time goes into both lists. If it is granted, it
        // goes into neither.
        for (String permission : requiredPermissions) {
            if (!collectPermission(permissions, permission))
                permissionsToExplain.add(permission);
        }

        // READ_CONTACTS and READ_PHONE_NUMBERS from Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The return values are ignored here, so these two permissions are requested when
            // missing but never added to permissionsToExplain.
            collectPermission(permissions, Manifest.permission.READ_CONTACTS);

            collectPermission(permissions, Manifest.permission.READ_PHONE_NUMBERS);
        }

        // check if permission request is required
        if (permissions.size() > 0) {
            // explain the permissions that need a rationale before requesting them
            if (permissionsToExplain.size() > 0) {
                try {
                    // If buildPermissionRationale throws InvalidObjectException, the request goes
                    // ahead without the explanation and the failure is logged.
                    String msg = DeviceUtil.buildPermissionRationale(permissionsToExplain);

                    // The request starts only when the user taps "Got it!". The dialog cannot be
                    // cancelled, so the request always follows.
                    DialogInterface.OnClickListener gotIt = (dialog, which) -> requestRuntimePermissions(permissions);

                    Context dialogContext = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
                    new AlertDialog.Builder(dialogContext)
                            .setMessage(msg)
                            .setPositiveButton("Got it!", gotIt)
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (InvalidObjectException e) {
                    requestRuntimePermissions(permissions);
                    Log.wtf(getLogTag(), "getPermissions: ", e);
                }
            } else {
                // if there are no permissions require a rationale, proceed to the standard permission flow
                requestRuntimePermissions(permissions);
            }
        }
    }

    /**
     * Returns true when the permission is granted and false when it is exempt. Otherwise it
     * returns shouldShowRequestPermissionRationale and adds the permission to the list. The NewApi
     * suppression is needed because checkSelfPermission is an API 23 call, and onStart returns
     * before reaching it on older versions.
     */
    @SuppressLint("NewApi")
    public final boolean collectPermission(List<String> permissionList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE is not requested from a device owner enrolled by QR code or zero touch above Android P
            boolean isExempted = permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                    && (DeviceUtil.isQrCodeEnrolment(MainActivity.this)
                    || DeviceUtil.isZeroTouchEnrollment(MainActivity.this))
                    && DeviceUtil.isDeviceOwner(MainActivity.this);

            if (!isExempted) {
                permissionList.add(permission);
                return shouldShowRequestPermissionRationale(permission);
            }
            // An exempt permission is neither requested nor reported as having a rationale.
            return false;
        } else
            return true;
    }

    /**
     *  module to request dangerous runtime permissions
     *
     * @param permissions list of permissions
     */
    public final void requestRuntimePermissions(List<String> permissions) {
        // Request code 124 identifies this batch to whatever handles the permission results.
        String[] permissionArray = permissions.toArray(new String[0]);
        requestPermissions(permissionArray, 124);
    }

    /**
     * Static so that callers holding only the activity, such as the click handler in onCreate, can
     * open RemoteViewActivity.
     */
    public static void startRemoteView(MainActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), RemoteViewActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activates kiosk mode if the required permissions are granted, otherwise shows the permissions dialog
     */
    public void activateKiosk() {
        // Kiosk needs usage stats access and install permission. Overlay permission is required
        // only while legacy storage is allowed. If any of these is missing, the permissions dialog
        // at the end is shown instead.
        if (DeviceUtil.hasUsageStatsPermission(this)
                && (DeviceUtil.canDrawOverlays(this) || !DeviceUtil.isLegacyStorageAllowed(this))
                && DeviceUtil.canRequestPackageInstalls(this)) {
            // A device owner that is not a TV sets itself as launcher, and then falls through to
            // the current-launcher check below.
            if (DeviceUtil.isDeviceOwner(this) && !isWorkManaged) {
                KioskUtil.setLauncherForDeviceOwner(this, true);
            } else if (VelvivelHelper.isSafeConfigured()) {
                // When VelvivelHelper.isSafeConfigured() is true: if Knox kiosk is already on, the
                // home screen launches and the method returns. Otherwise Samsung kiosk is enabled
                // when EnterpriseDeviceManager.getAPILevel() is at least 15. Exceptions are logged
                // and control falls through.
                try {
                    if (KioskUtil.isKnoxKioskEnabled(this)) {
                        KioskUtil.launchHomeScreen(this);
                        return;
                    }
                    if (EnterpriseDeviceManager.getAPILevel() >= 15) {
                        KioskUtil.enableSamsungKiosk(this);
                    }
                } catch (Exception e) {
                    StringUtils.logException("activateKiosk exception ", e, getLogTag());
                }
            } else if (DeviceUtil.isSamsung() && DeviceUtil.isKioskSupported() || isWorkManaged) {
                KioskUtil.getInstance().enableLauncherActivity(this);
                finish();
                return;
            }

            // If this app is already the launcher, kiosk mode is stored in default preferences and
            // a HOME intent brings up the kiosk screen. This activity then finishes.
            if (KioskUtil.isCurrentLauncher(this)) {
                Log.d("kiosklock", "current launcher true");
                Log.d("kiosklock", "loading main activity");
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_kiosk_mode", true).apply();
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                finish();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                KioskUtil.getInstance().enableLauncherActivity(this);
            } else {
                Log.d("kiosklock", "current launcher false");
                String launcherPackage = KioskUtil.getLauncherPackageName(this);
                // A launcher package of "android" leads to launching the home screen and storing
                // isHexLauncherActivated. Any other package is named in the default launcher alert
                // so the user can change it.
                if (launcherPackage.equals("android")) {
                    KioskUtil.launchHomeScreen(this);
                    new PreferenceStore(getApplicationContext()).putBoolean("isHexLauncherActivated", true);
                } else {
                    VelvivelApplication.showDefaultLauncherAlert(this, launcherPackage);
                }
            }
            // All successful paths end here, so the permissions dialog below is built only when a
            // kiosk permission is missing.
            return;
        }

        View permissionView = LayoutInflater.from(this).inflate(R.layout.alert_permissions, null);
        AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(this);
        permissionBuilder.setView(permissionView);
        ArrowButton usageButton = permissionView.findViewById(R.id.btn_usage);
        ArrowButton overlayButton = permissionView.findViewById(R.id.btn_overlay);
        ArrowButton unknownSourceButton = permissionView.findViewById(R.id.btn_unknown_source);
        Button activateButton = permissionView.findViewById(R.id.btn_activate);
        Button cancelButton = permissionView.findViewById(R.id.btn_cancel);
        View overlayDivider = permissionView.findViewById(R.id.viewOverlay);
        View unknownSourceDivider = permissionView.findViewById(R.id.viewUnknownSource);
        LinearLayout overlayLayout = permissionView.findViewById(R.id.layoutOverlay);
        LinearLayout unknownSourceLayout = permissionView.findViewById(R.id.layoutUnknownSource);

        // Overlay settings exist only from API 23 and unknown-source install permission only from
        // API 26, so those rows are hidden on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            overlayDivider.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            unknownSourceDivider.setVisibility(View.GONE);
            unknownSourceLayout.setVisibility(View.GONE);
        }

        usageButton.setOnClickListener(new MainViewClickListener(this));
        overlayButton.setOnClickListener(new MainPrimaryClickListener(this));
        unknownSourceButton.setOnClickListener(new UnknownSourcesClickListener(this));

        // The dialog is created before the activate and cancel listeners because both need the
        // instance in order to dismiss it.
        AlertDialog permissionDialog = permissionBuilder.setCancelable(false).create();
        activateButton.setOnClickListener(new MainDialogCancelClickListener(this, permissionDialog));
        cancelButton.setOnClickListener(new DialogCancelClickListener(this, permissionDialog));
        permissionDialog.show();
    }

    public void updateGcmTryVisibility() {

        // If the registration check throws, the retry card keeps its current visibility.
        try {
            if (LocationUtil.isGcmRegistered(MainActivity.this)) {
                gcmTryLayout.setVisibility(View.GONE);
            } else {
                gcmTryLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }
    }

    /**
     * VpnService.prepare returns null when consent was already given. The code then calls
     * onActivityResult itself with request code 159 and RESULT_OK, which starts HexVpnService.
     */
    public static void startVpn(MainActivity activity) {
        Log.i(getLogTag(), "Switch on");
        Intent prepareIntent = VpnService.prepare(activity);
        if (prepareIntent == null) {
            Log.e(getLogTag(), "Prepare done");
            activity.onActivityResult(159, RESULT_OK, null);
        } else {
            Log.i(getLogTag(), "Start intent=" + prepareIntent);
            try {
                // If the consent screen cannot be started, the failure is fed back as
                // RESULT_CANCELED. onActivityResult hands that to the superclass, and the VPN is
                // not started.
                activity.startActivityForResult(prepareIntent, 159);
            } catch (Throwable e) {
                Log.e(getLogTag(), e.toString() + "\n" + Log.getStackTraceString(e));
                activity.onActivityResult(159, RESULT_CANCELED, null);
            }
        }
    }

    /** Update views with latest information from database */
    public static void refreshViews(MainActivity activity) {
        // Static entry point used by actionReceiver to recompute every card.
        activity.updateVisibility();
    }

    public static void refreshLocationLayout(MainActivity activity) {
        // Static entry point used by actionReceiver to recompute only the location card.
        activity.updateLocationEnforcement();
    }

    public static void activatePasswordToken(MainActivity activity) {
        // The reset token is created first. From Android O the user then confirms the device
        // credential under request code 1001, and onActivityResult hides the card when that
        // succeeds.
        DeviceUtil.createPasswordResetToken(activity);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = activity.getSystemService(KeyguardManager.class);
                Intent intent = km.createConfirmDeviceCredentialIntent(null, null);
                activity.startActivityForResult(intent, 1001);
            }
        } catch (Exception e) {
            // Any failure while building or launching the confirmation is logged, and the card is
            // left as the caller set it.
            StringUtils.logError(e, StringUtils.builder("activatePasswordToken: "), getLogTag());
        }
    }

    /**
     * Sets the default text and then overrides it. Later checks win over earlier ones. For
     * example, on API 27 without Play services and with only GPS on, the content first becomes
     * loc_without_gplay and then loc_enabled_without_gplay, and the button reads improve accuracy.
     */
    public final void updateLocationText() {
        Context ctx = getApplicationContext();
        locationEnforceButton.setText(getResources().getString(R.string.enable_accuracy_btn));
        locationEnforceContent.setText(getResources().getString(R.string.loc_with_gplay));
        // Applies only when DeviceUtil.isMiuiDevice() is true on Android P or later, with location
        // on but not in high accuracy mode.
        if (DeviceUtil.isMiuiDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (LocationUtil.isLocationEnabled(ctx) && !LocationUtil.isHighAccuracyMode(ctx)) {
                locationEnforceContent.setText(getResources().getString(R.string.loc_enabled_without_gplay));
                locationEnforceButton.setText(getResources().getString(R.string.improve_accuracy_btn));
            }
        }

        if (!LocationUtil.isPlayServicesAvailable(ctx) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            locationEnforceContent.setText(getResources().getString(R.string.loc_without_gplay));
        }

        if (LocationUtil.isOnlyGpsEnabled(ctx) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            locationEnforceContent.setText(getResources().getString(R.string.loc_enabled_without_gplay));
            locationEnforceButton.setText(getResources().getString(R.string.improve_accuracy_btn));
        }
        else if (DeviceUtil.isSamsung() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            locationEnforceContent.setText(getResources().getString(R.string.loc_with_gplay));
        }
    }

    // show dialog with action permissions as button options
    public static void showConfirmDialog(MainActivity activity, String message, boolean cancelable, DialogInterface.OnClickListener action) {
        activity.showMessageDialog(message, cancelable, action);
    }

    // module to load basic user info in the home page
    public void loadUserInfo() {
        // Empty strings are the defaults, so a missing name or email shows as blank and is never
        // truncated.
        PreferenceStore preferences = PreferenceStore.create(getApplicationContext());

        ownerName = preferences.getString("UserName", "");
        shortOwnerName = ownerName;

        email = preferences.getString("Email", "");
        shortEmail = email;

        // Names longer than 20 characters keep their first 19 followed by "...". A 25-character
        // name shows as 22 characters, while a name of exactly 20 is left whole.
        if (ownerName.length() > 20) {
            truncated = true;
            shortOwnerName = ownerName.substring(0, 19) + "...";
        }

        // Emails longer than 40 characters keep their first 39 followed by "...".
        if (email.length() > 40) {
            truncated = true;
            shortEmail = email.substring(0, 39) + "...";
        }

        ownerNameView.setText(shortOwnerName);
        emailView.setText(shortEmail);
        // The literal string "null" is treated as no email: the card row is hidden and the drawer
        // header shows a single space.
        if (email.equals("null")) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
        }
        // The stored key is read exactly as spelled. A missing value defaults to 0 and is passed
        // to formatDate.
        Long reportedTime = preferences.getLong("lsatReported", 0L);
        String lastReported = formatDate(reportedTime);
        lastReportedView.setText(lastReported);

        headerUserName.setText(shortOwnerName);
        headerUserEmail.setText(email.equals("null") ? " " : shortEmail);

    }

    // module to update view visibility through out app
    public final void updateVisibility() {

        // All dividers start hidden. They are shown again after every card has been decided,
        // because each divider depends on the cards above it.
        separatorLine1.setVisibility(View.GONE);
        separatorLine2.setVisibility(View.GONE);
        separatorLine3.setVisibility(View.GONE);
        separatorLine4.setVisibility(View.GONE);
        separatorLine5.setVisibility(View.GONE);
        separatorLine6.setVisibility(View.GONE);


        // Everything runs inside one try. An exception stops the method, so the remaining cards
        // keep their earlier visibility and the dividers stay hidden.
        try {

            // Shown when the device password does not meet policy or DeviceUtil.isPasswordNeeded()
            // reports one is needed.
            if (!RestrictionPolicyUtil.getInstance().isPasswordSufficient(MainActivity.this) || DeviceUtil.isPasswordNeeded()) {
                passwordPromptLayout.setVisibility(View.VISIBLE);
            } else {
                passwordPromptLayout.setVisibility(View.GONE);
            }

            // The VPN card needs all three: the vpnMandatory flag, a restriction payload, and the
            // VPN service not enabled yet.
            if (PreferenceStore.create(this).getBoolean("vpnMandatory", false) && RestrictionHelper.getRestrictionPayload(this) != null && !PreferenceStore.create(this).getBoolean("isVpnServiceEnabled", false)) {
                vpnEnableLayout.setVisibility(View.VISIBLE);
            } else {
                vpnEnableLayout.setVisibility(View.GONE);
            }

            // The work passcode card needs all of these: a profile owner on Nougat or later, a
            // work password that does not meet policy, and a device that is not a TV.
            if (DeviceUtil.isProfileOwner(this) &&
                    !RestrictionPolicyUtil.getInstance().isWorkPasswordSufficient(MainActivity.this) &&
                    DeviceUtil.isApiAtLeastNougat() &&
                    !isWorkManaged) {

                workPasscodeLayout.setVisibility(View.VISIBLE);
            } else {
                workPasscodeLayout.setVisibility(View.GONE);
            }

            // The remote card needs the remote flag, a device that is not profile owner, and the
            // assist package not installed. The title and message are set only for the two known
            // package names, so any other name keeps the previous text.
            if (PreferenceStore.create(MainActivity.this).getBoolean("keyEnableRemote", false) && !DeviceUtil.isProfileOwner(MainActivity.this)) {
                String packageName = VelvivelHelper.getInstallAssistPackage();

                if (!AppManager.isAppInstalled(packageName)) {
                    remoteLayout.setVisibility(View.VISIBLE);

                    if (packageName.equals("com.velvivel.hexnoderemote")) {
                        remoteAppTitle.setText(getResources().getString(R.string.title_download_remote_view));
                        remoteInstallMessage.setText(getResources().getString(R.string.remote_download_msg));
                    } else if (packageName.equals("com.velvivel.hexnodeassist")) {
                        remoteAppTitle.setText(getResources().getString(R.string.title_download_assist));
                        remoteInstallMessage.setText(getResources().getString(R.string.assist_download_msg));
                    }
                } else {
                    remoteLayout.setVisibility(View.GONE);
                }
            } else {
                remoteLayout.setVisibility(View.GONE);
            }

            // Follows the kiosk policy alone. Permission checks are left to activateKiosk when the
            // button is tapped.
            if (KioskUtil.getInstance().isHasKioskPolicy(MainActivity.this)) {
                kioskLayout.setVisibility(View.VISIBLE);
            } else {
                kioskLayout.setVisibility(View.GONE);
            }

            // Needs all of these: the work build's package name, a non-AFW enrolment, no existing
            // work account, and WorkAccountCreator able to add one safely.
            boolean isWorkAccPrerequisiteSatisfied = DeviceUtil.isApiAtLeastLollipop() &&
                    getPackageName().equals("com.velvivel.mdm.work") &&
                    !AfwUtil.isAfwType(MainActivity.this) &&
                    !DeviceUtil.hasWorkAccount(MainActivity.this) && WorkAccountCreator.getInstance().canSafelyAddAccount();

            if (isWorkAccPrerequisiteSatisfied) {
                workAccountLayout.setVisibility(View.VISIBLE);
            } else {
                workAccountLayout.setVisibility(View.GONE);
            }

            if (!DeviceUtil.isPasswordTokenActive(MainActivity.this)) {
                passwordTokenLayout.setVisibility(View.VISIBLE);
            } else {
                passwordTokenLayout.setVisibility(View.GONE);
            }

            // check if any OS upgrades are available
            boolean isUpgradeAvailable = PreferenceStore.create(getApplicationContext()).getBoolean("isUpgradeAvailable", false);
            if (isUpgradeAvailable) {
                upgradeLayout.setVisibility(View.VISIBLE);
            } else {
                upgradeLayout.setVisibility(View.GONE);
            }

            // show location layout if location high accuracy mode is enforced
            if (DeviceUtil.isLocationHighAccuracyEnforced()) {
                updateLocationEnforcement();
            } else {
                locationEnforceLayout.setVisibility(View.GONE);
            }

            // Each divider appears when its card and at least one card before it are visible. With
            // kiosk hidden and remote and password visible, only separatorLine2 shows.
            // separatorLine6 checks the same five cards as separatorLine5 and does not look at the
            // upgrade card.
            if (remoteLayout.getVisibility() == View.VISIBLE && kioskLayout.getVisibility() == View.VISIBLE) {
                separatorLine1.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE) && passwordPromptLayout.getVisibility() == View.VISIBLE) {
                separatorLine2.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE) && vpnEnableLayout.getVisibility() == View.VISIBLE) {
                separatorLine3.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE || vpnEnableLayout.getVisibility() == View.VISIBLE) && passwordTokenLayout.getVisibility() == View.VISIBLE) {
                separatorLine4.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE || vpnEnableLayout.getVisibility() == View.VISIBLE || passwordTokenLayout.getVisibility() == View.VISIBLE) && upgradeLayout.getVisibility() == View.VISIBLE) {
                separatorLine5.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE || vpnEnableLayout.getVisibility() == View.VISIBLE || passwordTokenLayout.getVisibility() == View.VISIBLE) && locationEnforceLayout.getVisibility() == View.VISIBLE) {
                separatorLine6.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {}
    }

    /**
     * module to add a drawer layout at the start view
     */
    private void initNavigationDrawer() {

        try {

            // Reads isWorkManaged, so onCreate assigns that field before calling this method.
            if (isWorkManaged) {
                navigationView.getMenu().removeItem(R.id.item_certificates);
            }
            // if non-touch device
            if ((!navigationView.isInTouchMode())) {
                // On non-touch devices the two menu groups are made non-checkable, so no item
                // stays highlighted after it is chosen.
                navigationView.getMenu().setGroupCheckable(R.id.group_items, false, true);
                navigationView.getMenu().setGroupCheckable(R.id.group_terms, false, true);
            }

            navigationView.setNavigationItemSelectedListener(new MainNavigationListener(MainActivity.this));

            // ActionBarDrawerToggle ties together the proper interactions
            // between the sliding drawer and the action bar app icon
            drawerLayout = findViewById(R.id.drawer);
            // The toggle links the drawer to the toolbar's home icon. syncState then matches the
            // icon to whether the drawer is open.
            ActionBarDrawerToggle mDrawerToggle = new MainDrawerToggle(this,
                    MainActivity.this,
                    drawerLayout,
                    toolbar,
                    R.string.drawer_open, /* "open drawer" description for accessibility */
                    R.string.drawer_close  /* "close drawer" description for accessibility */);
            drawerLayout.addDrawerListener(mDrawerToggle);

            // sync the toggle indicator with the drawer state
            mDrawerToggle.syncState();

        } catch (Exception e) {
            // A failure here is only logged. onBackPressed still calls drawerLayout, so the drawer
            // lookup must succeed for back handling to work.
            StringUtils.logException("initNavigationDrawer exception ", e, getLogTag());
        }
    }

    /**
     * module to enforce high accuracy mode to the user
     */
    public static void enforceLocation(MainActivity activity) {

        Context ctx = activity.getApplicationContext();

        // if OEM is not samsung devices, use Location settings API provided by Google to ask to turn on High Accuracy mode
        if (!DeviceUtil.isSamsung()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (LocationUtil.isPlayServicesAvailable(ctx)) {
                    if (activity.isWorkManaged) {
                        DeviceUtil.openTvLocationSettings(activity);
                    } else {
                        LocationUtil.requestLocationSettings(ctx, activity.locationResolutionListener);
                    }
                } else {
                    if (DeviceUtil.isActionAvailable(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity)) {
                        LocationUtil.goToLocationSettings(ctx);
                    } else {
                        Log.d(getLogTag(), "enforceLocation: location settings unavailable");
                    }
                }
            } else {
                if (!LocationUtil.isLocationEnabled(ctx)) {
                    LocationUtil.goToLocationSettings(ctx);
                }
            }
        }

        // on Samsung devices take the user to the location settings page
        if (DeviceUtil.isSamsung()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (!LocationUtil.isLocationEnabled(ctx)) {
                    LocationUtil.goToLocationSettings(ctx);
                }

            } else {
                if (!LocationUtil.isHighAccuracyMode(ctx)) {
                    LocationUtil.goToLocationSettings(ctx);
                }
            }
        }

    }

    public static void startSetNewPassword(MainActivity activity) {
        // Opens the system screen for setting a new device password.
        Intent passwordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        activity.startActivity(passwordIntent);
    }

    public final void updateLocationEnforcement() {
        Context ctx = getApplicationContext();
        // Enables the button again, since the click handler disabled it, and refreshes its text
        // before deciding whether the card shows.
        locationEnforceButton.setEnabled(true);
        updateLocationText();

        // if OEM is not Samsung devices, use Location settings API provided by Google to
        // ask to turn on High Accuracy mode
        if (!DeviceUtil.isSamsung()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                Context ctx1 = getApplicationContext();

                if (LocationUtil.isPlayServicesAvailable(ctx1)) {
                    // A TV already in high accuracy mode hides the card. Every other Play services
                    // case runs an asynchronous settings check and leaves the card to
                    // LocationSettingsCallback.
                    if (LocationUtil.isHighAccuracyMode(ctx1)
                            && isWorkManaged) {
                        locationEnforceLayout.setVisibility(View.GONE);
                    } else {
                        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(ctx1);
                        clientBuilder.addApi(LocationServices.API);
                        GoogleApiClient googleApiClient = clientBuilder.build();

                        googleApiClient.connect();

                        // Asks for high accuracy with a 10 s interval and a 5 s fastest interval.
                        // setAlwaysShow(true) requests the dialog even when settings can be
                        // resolved.
                        LocationRequest locationRequest = new LocationRequest();

                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(10 * 1000);
                        locationRequest.setFastestInterval(5 * 1000);
                        ArrayList<LocationRequest> locationRequests = new ArrayList<>();
                        locationRequests.add(locationRequest);
                        // settings request that always shows the dialog and does not need BLE
                        final LocationSettingsCallback settingsCallback = new LocationSettingsCallback(MainActivity.this);
                        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).setAlwaysShow(true).setNeedBle(false).build())
                                .setResultCallback(result -> {
                                    settingsCallback.onResult(result);
                                    // The client is disconnected in the callback, so each call
                                    // uses one client for exactly one settings check.
                                    googleApiClient.disconnect();
                                });
                    }
                } else {
                    if (LocationUtil.isHighAccuracyMode(MainActivity.this)) {
                        locationEnforceLayout.setVisibility(View.GONE);
                    } else {
                        // Without Play services the card shows only when the system location
                        // settings screen exists, because its button would lead nowhere otherwise.
                        if (DeviceUtil.isActionAvailable(Settings.ACTION_LOCATION_SOURCE_SETTINGS, MainActivity.this))
                            locationEnforceLayout.setVisibility(View.VISIBLE);
                        else
                            locationEnforceLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if (!LocationUtil.isLocationEnabled(ctx)) {
                    locationEnforceLayout.setVisibility(View.VISIBLE);
                } else {
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            }
        }

        // on Samsung devices show the location banner until the required location mode is on
        if (DeviceUtil.isSamsung()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (!LocationUtil.isLocationEnabled(ctx)) {
                    locationEnforceLayout.setVisibility(View.VISIBLE);
                } else {
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            } else {
                if (!LocationUtil.isHighAccuracyMode(ctx)) {
                    locationEnforceLayout.setVisibility(View.VISIBLE);
                } else {
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void showMessageDialog(String message, boolean cancelable, DialogInterface.OnClickListener positiveAction) {
        // Dialog with a single OK button. With cancelable set to false, only OK closes it.
        Context context = new ContextThemeWrapper(MainActivity.this, R.style.Theme_AlertDialog);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", positiveAction)
                .setCancelable(cancelable)
                .create()
                .show();
    }

    /** Observer to synchronise the dialog UI with the work account provisioning */
    @Override
    public void onAccountError(AccountCreationCallbacks.AddAccountError error) {
        // The progress dialog from getAfwUserToken is closed before the error is shown, and the
        // error is also written to the app log.
        dismissProgress();
        showAlert("Work account creation failed : "+error.toString());
        AppLogger.error("MainActivity", "Work account creation failed "+error.toString());
    }

    /** Observer to synchronise the dialog UI with the work account provisioning */
    @Override
    public void onCheckFailed(ProvisioningCallback.ProvisioningError error) {
        dismissProgress();
        // The button is enabled again so the user can retry after an unsupported-device error.
        workAccountButton.setEnabled(true);
        showAlert("Work account not supported : "+error.toString());
        AppLogger.error("MainActivity", "Work account not supported "+error.toString());
    }

    @Override
    public boolean shouldProceed() {
        // Always approves the account creation step and shows a toast while it starts.
        Toast.makeText(this, "Work account creation initialised", Toast.LENGTH_LONG).show();
        return true;
    }

    /** Observer to synchronise the dialog UI with the work account provisioning */    @Override
    public void onAccountAdded(Account account) {
        // Account modification goes back to what DeviceUtil.isModifyAccount reports, after
        // onResult allowed it to add the account.
        DeviceUtil.setAccountModificationAllowed(DeviceUtil.isModifyAccount(MainActivity.this), MainActivity.this);

        // Update the pref 'afwAccountConfigured'
        new PreferenceStore(getApplicationContext()).putBoolean("afwAccountConfigured", true);
        // androidIdUpdate is cleared before AfwUtil.updateAndroidId runs below.
        new PreferenceStore(getApplicationContext()).putBoolean("androidIdUpdate", false);

        // Hide the work account card
        workAccountLayout.setVisibility(View.GONE);

        AfwUtil.updateAndroidId(MainActivity.this);

        dismissProgress();
        Toast.makeText(this, "Work account successfully configured", Toast.LENGTH_LONG).show();

        // Called last, after the account is stored, the card is hidden and the progress dialog is
        // closed.
        DeviceUtil.registerGservicesObserver(MainActivity.this);
    }

    /**
     * Listener that starts the resolution of the location settings
     */
    public StatusListener locationResolutionListener = status -> {

        // show the resolution dialog for the location settings
        try {
            // Uses request code 1. onActivityResult handles only 159 and 1001, so this result goes
            // to the superclass.
            status.startResolutionForResult(MainActivity.this, 1);
        } catch (IntentSender.SendIntentException e) {
            Log.e(getLogTag(), "LocationResolutionListener - listener: ", e);
        }
    };

    /**
     * Broadcast receiver to add actions to be taken when broadcasts are sent from different
     * background services.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch redraws only what its broadcast affects. Settings and VPN-stop updates
            // also reload the user info, and location mode or launcher-stop changes recompute only
            // the location card.
            String action = intent.getAction();
            if ("com.velvivel.mdm.GCM_FAILED".equals(action)) {
                Log.e(getLogTag(), "GCM_FAILED..");
                updateGcmTryVisibility();
            } else if ("com.velvivel.mdm.vpn.service.stopped".equals(action) || "com.velvivel.mdm.GLOBAL_SETTINGS_UPDATED".equals(action)) {
                refreshViews(MainActivity.this);
                loadUserInfo();
            } else if ("com.velvivel.mdm.OS_UPDATE_CHANGED".equals(action)) {
                refreshViews(MainActivity.this);
            } else if ("com.velvivel.IGNORE_BATTERY_OPT".equals(action)) {
                // The alert id 3 is passed through to VelvivelApplication.showAlert.
                VelvivelApplication.showAlert(3);
            } else if ("com.velvivel.launcher.stop".equals(action) || "android.location.MODE_CHANGED".equals(action)) {
                if (DeviceUtil.isLocationHighAccuracyEnforced()) {
                    refreshLocationLayout(MainActivity.this);
                } else {
                    // If high accuracy is no longer enforced, the card is hidden directly without
                    // checking the location mode.
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            } else if ("com.velvivel.mdm.WORK_ACCOUNT_ADDED".equals(action)) {
                refreshViews(MainActivity.this);
            }
        }
    };

    /* --- Steps for work account creation -- */

    // Execution Sequence 1
    // send a request to server to create a work user token

    private void getAfwUserToken(final MainActivity observer) {
        try {
            // Status 1 marks a request in flight. The button is disabled and the progress dialog
            // cannot be cancelled until onResult or a failure callback runs.
            workTokenManager.status = 1;
            workAccountButton.setEnabled(false);
            showProgress("Configuring work account", false);
            // Handler() binds to the calling thread's looper. Here that is the main thread of the
            // click handler, so onResult runs where it can touch views.
            ResultCallbackReceiver resultReceiver = new ResultCallbackReceiver(new Handler());
            resultReceiver.listener = observer;
            Intent intent = new Intent("com.velvivel.mdm.GET_AFW_USER");
            intent.putExtra("receiver", resultReceiver);
            // From Android O the request goes through JobIntentService with a fixed job id. Older
            // versions start EnrollmentService with the same intent. Either way the reply comes
            // back through the ResultCallbackReceiver in the "receiver" extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                /**The work of the job is started with result receiver
                 * and once the work is completed, we get result in {@link MainActivity#onResult(int, Bundle)}**/
                JobIntentService.enqueueWork(observer, EnrollmentJobService.class, 927541, intent);
            } else {
                intent.setClass(observer, EnrollmentService.class);
                observer.startService(intent);
            }
        } catch (Exception e) {
            // If dispatch fails, status goes back to 0. The progress dialog and the disabled
            // button are left as they are.
            workTokenManager.status = 0;
            Log.e(getLogTag(), "getAfwUserToken: ", e);
        }
    }

    // Execution Sequence - continues ...
    // get result from service and create the work account with the received token
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Only resultCode 3 is handled. Any other resultCode returns without touching the status,
        // the dialog or the button.
        int statusCode = resultData.getInt("statusCode");
        if (resultCode == 3) {
            if (statusCode == 200) {
                try {
                    String responseString = resultData.getString("response");
                    JSONObject response = new JSONObject(responseString);
                    // A missing "Status" or "token" field throws a JSON exception, which the catch
                    // below turns into the same failure alert as a non-"Acknowledge" status.
                    if (response.getString("Status").equals("Acknowledge")) {
                        workUserToken = response.getString("token");
                        workTokenManager.status = 2;
                        // Account modification is allowed before creation, and onAccountAdded
                        // later sets it back according to isModifyAccount.
                        DeviceUtil.setAccountModificationAllowed(true, MainActivity.this);
                        if (workTokenManager.canSafelyAddAccount()) {
                            try {
                                workTokenManager.createWorkAccount(MainActivity.this, workUserToken, this, MainActivity.this);
                            } catch (Exception e) {
                                AppLogger.error("MainActivity", e);
                            }
                        }
                    } else {
                        workTokenManager.status = 0;
                        dismissProgress();
                        showAlert("Work user token creation failed");
                    }
                } catch (Exception e) {
                    workTokenManager.status = 0;
                    Log.e(getLogTag(), "onReceiveResult: ", e);
                    dismissProgress();
                    showAlert("Work user token creation failed");
                }
            } else if (statusCode == 500) {
                workTokenManager.status = 0;
                dismissProgress();
                showAlert("Connection error");
            }
            // Runs for every resultCode 3 reply, including one where createWorkAccount has just
            // been started.
            workAccountButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 159 comes from startVpn and code 1001 from activatePasswordToken. Cancelled results
        // and any other code go to the superclass.
        if (requestCode == 159 && resultCode == RESULT_OK) {
            HexVpnService.sendStartCommand(MainActivity.this);
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            passwordTokenLayout.setVisibility(View.GONE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the first back press. Otherwise, for example, a press at 0 s shows
        // the toast, one at 2 s finishes, and one at 4 s shows the toast again.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView, true);
        } else {
            if (backPressedOnce) {
                finish();
            } else {
                Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 3000);
            }
        }
    }

    /**
     * Static so the static helpers in this class can log under the same tag as the instance
     * methods.
     */
    public static String getLogTag() {
        return "MainActivity";
    }
}
