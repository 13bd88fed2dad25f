/*
 * Runs the setup screen where the user grants device admin and a set of special-access permissions
 * before moving to the next step of enrolment. onCreate binds one row, switch and companion view
 * per permission, hides rows that the API level, device type or package name rule out, and
 * attaches a change handler to each switch. updateToggles reads each permission's current state
 * back into its switch on creation and on every resume, and onActivityResult ticks the admin and
 * password-token switches when their system screens return OK. gotoNext either scrolls to the
 * first unchecked switch or, once enrolment and storage checks pass, shows the notification and
 * battery dialogs and then calls openNextActivity to launch the following screen.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.views.ArrowButton;

import app.common.StringUtils;
import app.gcm.FcmRegistrar;
import app.log.AppLogger;
import app.ui.handlers.AdminCheckedListener;
import app.ui.handlers.AdminEnableListener;
import app.ui.handlers.AdminDisableListener;
import app.ui.handlers.AdminOverlayToggleListener;
import app.ui.handlers.AdminSettingsToggleListener;
import app.ui.handlers.AdminUnknownSourceToggleListener;
import app.ui.handlers.AdminDeviceAdminToggleListener;
import app.ui.handlers.AdminAccessToggleListener;
import app.ui.handlers.AdminStorageToggleListener;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Screen that walks the user through granting device admin and the special access permissions.
 */
public class AdminActivationActivity extends VelvivelBaseActivity {

    private static final String TAG = "AdminActivationActivity";

    /**
     * Row containers, one per permission; onCreate hides some of them and gotoNext scrolls to them
     * by their Y position.
     */
    public LinearLayout adminLayout;
    public LinearLayout usageLayout;
    public LinearLayout overlayLayout;
    public LinearLayout writeSettingsLayout;
    public LinearLayout notificationLayout;
    public LinearLayout unknownSourceLayout;
    public LinearLayout passwordTokenLayout;
    public LinearLayout batteryOptimisationLayout;
    public LinearLayout appLogsLayout;
    public LinearLayout manageExternalStorageLayout;

    /**
     * One switch per permission; checked means the permission is currently held, and a checked
     * switch is made non-clickable in onResume and onActivityResult.
     */
    public SwitchCompat adminSwitch;
    public SwitchCompat usageSwitch;
    public SwitchCompat overlaySwitch;
    public SwitchCompat writeSettingsSwitch;
    public SwitchCompat notificationSwitch;
    public SwitchCompat unknownSourceSwitch;
    public SwitchCompat passwordTokenSwitch;
    public SwitchCompat batteryOptimisationSwitch;
    public SwitchCompat appLogsSwitch;
    public SwitchCompat manageExternalStorageSwitch;

    /**
     * Disabled in openNextActivity once the screen starts moving on.
     */
    public ArrowButton nextButton;

    /**
     * Companion views hidden together with their rows when a permission does not apply.
     */
    public View usageView;
    public View overlayView;
    public View writeSettingsView;
    public View notificationView;
    public View unknownSourceView;
    public View passwordTokenView;
    public View batteryOptimisationView;
    public View manageExternalStorageView;
    public ScrollView scrollContainer;


    /**
     * Maps a switch id to its row layout so the focus listener can highlight the row of the switch
     * that gained focus; rows missing from this map are never highlighted.
     */
    public Map<Integer,LinearLayout> layoutsById;

    /**
     * True on television devices; it hides the admin row and makes activateAdmin do nothing.
     */
    public boolean adminPreset = false;

    /**
     * Binds the views, hides rows that do not apply to this device, wires the switch handlers and
     * then fills the switches from the live permission state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_activation);
        // Computed before any row is hidden because the admin-row visibility check below reads it.
        adminPreset = DeviceUtil.isTelevision(AdminActivationActivity.this);

        nextButton = findViewById(R.id.btn_next);

        adminSwitch = findViewById(R.id.toggle_admin);
        usageSwitch = findViewById(R.id.toggle_usage);
        overlaySwitch = findViewById(R.id.toggle_overlay);
        writeSettingsSwitch = findViewById(R.id.toggle_write_settings);
        notificationSwitch = findViewById(R.id.toggle_notification_access);
        unknownSourceSwitch = findViewById(R.id.toggle_unknown_source);
        passwordTokenSwitch = findViewById(R.id.toggle_password_token);
        batteryOptimisationSwitch = findViewById(R.id.toggle_battery_optimisation);
        appLogsSwitch = findViewById(R.id.toggle_app_logs);
        manageExternalStorageSwitch = findViewById(R.id.toggle_manage_external_storage);

        adminLayout = findViewById(R.id.layout_admin);
        writeSettingsLayout = findViewById(R.id.layout_write_settings);
        usageLayout = findViewById(R.id.layout_usage_access);
        overlayLayout = findViewById(R.id.layout_overlay);
        notificationLayout = findViewById(R.id.layout_notification_access);
        unknownSourceLayout = findViewById(R.id.layout_unknown_source);
        passwordTokenLayout = findViewById(R.id.layout_password_token);
        batteryOptimisationLayout = findViewById(R.id.layout_battery_optimisation);
        appLogsLayout = findViewById(R.id.layout_app_logs);
        manageExternalStorageLayout = findViewById(R.id.layout_manage_external_storage);

        // Keys are switch ids, not layout ids, because the focus listener looks rows up with the
        // id of the view that changed focus.
        layoutsById = new HashMap<>();
        layoutsById.put(R.id.toggle_admin, adminLayout);
        layoutsById.put(R.id.toggle_usage, usageLayout);
        layoutsById.put(R.id.toggle_write_settings, writeSettingsLayout);
        layoutsById.put(R.id.toggle_overlay, overlayLayout);
        layoutsById.put(R.id.toggle_notification_access, notificationLayout);
        layoutsById.put(R.id.toggle_unknown_source, unknownSourceLayout);
        layoutsById.put(R.id.toggle_password_token, passwordTokenLayout);
        layoutsById.put(R.id.toggle_battery_optimisation, batteryOptimisationLayout);
        layoutsById.put(R.id.toggle_app_logs, appLogsLayout);


        usageView = findViewById(R.id.view_usage_access);
        overlayView = findViewById(R.id.view_overlay);
        writeSettingsView = findViewById(R.id.view_write_settings);
        notificationView = findViewById(R.id.view_notification_access);
        unknownSourceView = findViewById(R.id.view_unknown_source);
        passwordTokenView = findViewById(R.id.password_token);
        batteryOptimisationView = findViewById(R.id.view_battery_optimisation);
        findViewById(R.id.view_apps_logs);
        manageExternalStorageView = findViewById(R.id.view_manage_external_storage);

        scrollContainer = findViewById(R.id.scrollView);

        // Each check below hides a row whose permission cannot be granted here, mostly because the
        // API level predates it; the checks are independent, so a row may be hidden by more than
        // one.
        if(adminPreset){
            adminLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            usageView.setVisibility(View.GONE);
            usageLayout.setVisibility(View.GONE);
        }
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            overlayView.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
            writeSettingsView.setVisibility(View.GONE);
            writeSettingsLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            notificationView.setVisibility(View.GONE);
            notificationLayout.setVisibility(View.GONE);
        }
        // On API levels before O, or when the running package name equals the work-profile
        // package, the unknown-sources row is hidden.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                || getPackageName().equals("com.velvivel.mdm.work")) {
            unknownSourceView.setVisibility(View.GONE);
            unknownSourceLayout.setVisibility(View.GONE);
        }
        // The password-token row shows only on O or later when this app is device owner, since
        // requestPasswordToken needs both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                (!DeviceUtil.isDeviceOwner(AdminActivationActivity.this))) {
            passwordTokenView.setVisibility(View.GONE);
            passwordTokenLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            batteryOptimisationView.setVisibility(View.GONE);
            batteryOptimisationLayout.setVisibility(View.GONE);
        }
        // When legacy storage is not allowed the overlay row is hidden, and updateToggles reports
        // the overlay switch as checked, so gotoNext does not stop on it.
        if(!DeviceUtil.isLegacyStorageAllowed(AdminActivationActivity.this)) {
            overlayLayout.setVisibility(View.GONE);
        }
        // The battery row is shown only when DeviceUtil reports battery optimisation as
        // admin-disabled; the same flag decides whether gotoNext and onResume require the
        // exemption.
        if(!DeviceUtil.isBatteryOptAdminDisabled(this)) {
            batteryOptimisationLayout.setVisibility(View.GONE);
        }
        // All-files access exists from R onward and is not offered on televisions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || DeviceUtil.isTelevision(getApplicationContext())) {
            manageExternalStorageView.setVisibility(View.GONE);
            manageExternalStorageLayout.setVisibility(View.GONE);
        }

        // Each handler receives this activity so it can call back into the static helpers such as
        // activateAdmin, requestPasswordToken or showSpecialAccessDialog.
        adminSwitch.setOnCheckedChangeListener(new AdminCheckedListener(this));
        usageSwitch.setOnCheckedChangeListener(new AdminEnableListener(this));
        overlaySwitch.setOnCheckedChangeListener(new AdminDisableListener(this));
        writeSettingsSwitch.setOnCheckedChangeListener(new AdminOverlayToggleListener(this));
        notificationSwitch.setOnCheckedChangeListener(new AdminSettingsToggleListener(this));
        unknownSourceSwitch.setOnCheckedChangeListener(new AdminUnknownSourceToggleListener(this));
        passwordTokenSwitch.setOnCheckedChangeListener(new AdminDeviceAdminToggleListener(this));
        batteryOptimisationSwitch.setOnCheckedChangeListener(new AdminAccessToggleListener(this));
        // The app-logs switch only flips silent log sending in AppLogger and is not read by
        // gotoNext.
        appLogsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppLogger.setSendLogsSilently(isChecked));
        manageExternalStorageSwitch.setOnCheckedChangeListener(new AdminStorageToggleListener(this));


        // Focus changes matter for D-pad navigation; the listener tints the row behind the focused
        // switch.
        adminSwitch.setOnFocusChangeListener(focusHighlightListener);
        usageSwitch.setOnFocusChangeListener(focusHighlightListener);
        overlaySwitch.setOnFocusChangeListener(focusHighlightListener);
        writeSettingsSwitch.setOnFocusChangeListener(focusHighlightListener);
        notificationSwitch.setOnFocusChangeListener(focusHighlightListener);
        unknownSourceSwitch.setOnFocusChangeListener(focusHighlightListener);
        passwordTokenSwitch.setOnFocusChangeListener(focusHighlightListener);
        batteryOptimisationSwitch.setOnFocusChangeListener(focusHighlightListener);
        appLogsSwitch.setOnFocusChangeListener(focusHighlightListener);
        // Handlers are attached before this call, so any switch that updateToggles changes from
        // unchecked to checked fires its change handler here.
        updateToggles();
    }

    /**
     * Re-reads permissions on every return, since most grants happen in system settings screens
     * outside this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateToggles();
        // A checked switch becomes unclickable so a granted permission cannot be toggled off here,
        // while unchecked switches stay clickable to start the grant.
        adminSwitch.setClickable(!adminSwitch.isChecked());
        usageSwitch.setClickable(!usageSwitch.isChecked());
        overlaySwitch.setClickable(!overlaySwitch.isChecked());
        writeSettingsSwitch.setClickable(!writeSettingsSwitch.isChecked());
        notificationSwitch.setClickable(!notificationSwitch.isChecked());
        unknownSourceSwitch.setClickable(!unknownSourceSwitch.isChecked());
        passwordTokenSwitch.setClickable(!passwordTokenSwitch.isChecked());
        batteryOptimisationSwitch.setClickable(!batteryOptimisationSwitch.isChecked());
        // The all-files switch is only refreshed on R and later, matching updateToggles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manageExternalStorageSwitch.setClickable(!manageExternalStorageSwitch.isChecked());
        }
        // Auto-advances when the device is already fully enrolled and the battery requirement is
        // met or skipped, so a returning user does not have to press Next.
        if (DeviceUtil.isEnrolled(this) && DeviceUtil.isFullyEnrolled(this) &&
                (!DeviceUtil.isBatteryOptAdminDisabled(this) || DeviceUtil.isIgnoringBatteryOptimizations(this) || DeviceUtil.isBatteryOptimizationSkipped(this))) {
            gotoNext(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Intentionally empty: back navigation is blocked on this screen.
    }

    /**
     * Only RESULT_OK results are handled; a cancelled admin or credential screen leaves the switch
     * as updateToggles set it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 comes from activateAdmin and 1001 from requestPasswordToken; any
            // other code is ignored.
            if (requestCode == 1) {
                adminSwitch.setChecked(true);
                adminSwitch.setClickable(false);
            } else if (requestCode == 1001) {
                passwordTokenSwitch.setChecked(true);
                passwordTokenSwitch.setClickable(false);
            }
        }
    }

    /**
     * Static so that switch handlers holding the activity can start the admin-activation flow.
     */
    public static void activateAdmin(AdminActivationActivity activity){
        try {
            if(!activity.adminPreset) {
                // Opens the system screen that asks the user to activate this app's device-admin
                // receiver; the result comes back to onActivityResult with code 1.
                Intent activateAdi = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                activateAdi.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, VelvivelDeviceAdminReceiver.class));
                activity.startActivityForResult(activateAdi, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "activateAdministration: ", e);
        }
    }

    /**
     * Creates a reset-password token and then asks the user to confirm the current lock-screen
     * credential so the token can become active.
     */
    public static void requestPasswordToken(AdminActivationActivity activity) {
        // The token is created before the version check, so it runs on every API level even though
        // confirmation is only requested on O and later.
        DeviceUtil.createPasswordResetToken(activity);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
                // Null title and description leave the system defaults; if the device has no
                // secure lock the returned intent is null, and the resulting failure is caught and
                // logged below.
                Intent passwordConfirmationIntent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
                activity.startActivityForResult(passwordConfirmationIntent, 1001);
            }
        } catch (Exception e) {
            StringUtils.logError(e, StringUtils.builderOf("activatePasswordToken: "), TAG);
        }
    }

    /**
     * Copies the live permission state into each switch; it is called from onCreate, onResume and
     * the special-access dialog's cancel handler.
     */
    public final void updateToggles(){
        adminSwitch.setChecked(VelvivelDeviceAdminReceiver.isAdminEnabled(AdminActivationActivity.this));
        usageSwitch.setChecked(DeviceUtil.hasUsageStatsAccess(AdminActivationActivity.this));
        // Checked when overlays are allowed or when legacy storage is disallowed, which matches
        // the overlay row being hidden in onCreate.
        overlaySwitch.setChecked(DeviceUtil.canDrawOverlays(AdminActivationActivity.this)||!DeviceUtil.isLegacyStorageAllowed(AdminActivationActivity.this));
        writeSettingsSwitch.setChecked(DeviceUtil.canWriteSettings(AdminActivationActivity.this));
        notificationSwitch.setChecked(DeviceUtil.isNotificationAccessGranted(AdminActivationActivity.this));
        unknownSourceSwitch.setChecked(DeviceUtil.canInstallUnknownSources(AdminActivationActivity.this));
        passwordTokenSwitch.setChecked(DeviceUtil.isPasswordTokenActive(AdminActivationActivity.this));
        batteryOptimisationSwitch.setChecked(DeviceUtil.isIgnoringBatteryOptimizations(AdminActivationActivity.this));
        // All-files access is only queried on R and later, so on older versions this switch keeps
        // its layout default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manageExternalStorageSwitch.setChecked(DeviceUtil.hasAllFilesAccess());
        }
    }

    /**
     * Created with the activity, but it reads layoutsById only on focus events, which happen after
     * onCreate has filled the map.
     */
    public View.OnFocusChangeListener focusHighlightListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The id of the focused view is the map key, so only switches registered in
            // layoutsById get a highlight.
            int viewId = v.getId();
            if(layoutsById.get(viewId)!=null) {
                // Context.getColor(int) requires API level M, so older devices get no focus
                // highlight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (hasFocus) {
                        layoutsById.get(viewId).setBackgroundColor(getColor(R.color.light_white));
                    } else {
                        layoutsById.get(viewId).setBackgroundColor(getColor(R.color.white));
                    }
                }
            }
        }
    };

    /**
     * Joins the three parts with single spaces and bolds only the middle part; a null argument
     * causes an exception.
     */
    public final SpannableStringBuilder buildBoldMessage(String message1,
                                                    String boldMessage1,
                                                    String message2) {
        String message = message1 + " " + boldMessage1 + " " + message2;
        // Example: message1 "Go to" gives start 6, and a 33-character bold part such as "Special
        // app access > usage access" gives end 39, covering exactly that middle text.
        int start = message1.length() + 1;
        int end = start + boldMessage1.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
        // Exclusive-exclusive bounds keep text inserted at either edge of the span from turning
        // bold.
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Shows an instruction dialog for a special-access permission, where permission 0 to 4 selects
     * usage, overlay, write-settings, notification or energy-optimisation text.
     */
    public static void showSpecialAccessDialog(AdminActivationActivity activity, int permission){
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        // Any other value leaves the builder empty, so the dialog opens with no message.
        switch (permission){
            case 0:
                spannableString = activity.buildBoldMessage("Go to", "Special app access > usage access",
                        "and grant usage access permission for Fleetwise.");
                break;
            case 1:
                spannableString = activity.buildBoldMessage("Go to", "Special app access > Display over other apps",
                        "and grant overlay permission for Fleetwise.");
                break;
            case 2:
                spannableString = activity.buildBoldMessage("Go to", "Special app access > Modify system settings",
                        "and grant write settings permission for Fleetwise.");
                break;
            case 3:
                spannableString = activity.buildBoldMessage("Go to", "Special app access > notification access",
                        "and grant notification access permission for Fleetwise.");
                break;
            case 4:
                spannableString = activity.buildBoldMessage("Go to", "Special app access > energy optimization",
                        "and disable energy optimization for Fleetwise.");
                break;
        }
        // Wraps the activity in the alert-dialog theme so the dialog gets that styling.
        final Context context = new ContextThemeWrapper(activity, R.style.Theme_AlertDialog);
        // OK opens the television app-settings screen; the switch state is refreshed in onResume
        // when the user returns.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(spannableString)
                .setPositiveButton("OK", (dialog, which) -> DeviceUtil.openTvAppsSettings(activity)).create();

        alertDialog.show();

        // Cancelling the dialog refreshes the switches right away; it is set after show, which
        // still takes effect because cancelling happens later.
        alertDialog.setOnCancelListener(dialog -> activity.updateToggles());

    }

    /**
     * Next-button handler, also called from onResume with a null view; it either advances through
     * the dialogs or scrolls to the first missing permission.
     */
    public void gotoNext(View view){
        // Moving on needs full enrolment plus all-files access, except on televisions, where
        // all-files access is not offered.
        if(DeviceUtil.isFullyEnrolled(this) &&
                (DeviceUtil.hasAllFilesAccess() ||
                        DeviceUtil.isTelevision(getApplicationContext()))){
            // Notification access is asked for once; after the user chooses Proceed the skip flag
            // lets later calls pass this step.
            if(!DeviceUtil.isNotificationAccessGranted(AdminActivationActivity.this)&&!DeviceUtil.isNotificationPermissionSkipped(this)){
                final Context context = new ContextThemeWrapper(AdminActivationActivity.this, R.style.Theme_AlertDialog);
                new android.app.AlertDialog.Builder(context)
                        .setTitle(R.string.notification_permission_alert_title)
                        .setMessage(R.string.notification_permission_alert_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DeviceUtil.requestNotificationAccess(AdminActivationActivity.this);
                            }
                        })
                        .setNegativeButton("Proceed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceStore preferenceStore = PreferenceStore.create(AdminActivationActivity.this);
                                // The preference key must match what
                                // DeviceUtil.isNotificationPermissionSkipped reads, otherwise this
                                // dialog would reappear.
                                preferenceStore.putBoolean("isNotificationPermissionSkipped",true);
                                // Re-enters gotoNext so the battery check runs next instead of
                                // leaving the screen directly.
                                gotoNext(view);
                            }
                        })
                        .create()
                        .show();
            }else if(!DeviceUtil.isBatteryOptAdminDisabled(this)||DeviceUtil.isIgnoringBatteryOptimizations(this)||DeviceUtil.isBatteryOptimizationSkipped(this)){
                openNextActivity();
            }else{
                // Reached only when battery optimisation is admin-disabled, the app is not exempt,
                // and the user has not skipped this step.
                final Context context = new ContextThemeWrapper(AdminActivationActivity.this, R.style.Theme_AlertDialog);
                new android.app.AlertDialog.Builder(context)
                        .setTitle(R.string.notification_permission_alert_title)
                        .setMessage(R.string.battery_dialog_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("DISABLE BATTERY OPTIMIZATION", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DeviceUtil.requestBatteryOptimizationExemption(AdminActivationActivity.this);
                            }
                        })
                        .setNegativeButton("PROCEED", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceStore preferenceStore = PreferenceStore.create(AdminActivationActivity.this);
                                // Saves the skip so later calls, including the auto-advance in
                                // onResume, no longer ask for the exemption.
                                preferenceStore.putBoolean("isBatteryOptimizationSkipped",true);
                                openNextActivity();
                            }
                        })
                        .create()
                        .show();
            }
        }else{
            // Order of this list sets which missing permission is shown first; the admin switch
            // goes first except on televisions, where its row is hidden.
            List<SwitchCompat> switchList = new ArrayList<>(Arrays.asList(usageSwitch, overlaySwitch, writeSettingsSwitch, notificationSwitch, unknownSourceSwitch, passwordTokenSwitch,manageExternalStorageSwitch));
            if(!DeviceUtil.isTelevision(getApplicationContext())) {
                // Inserted at index 0 so admin is checked before every other permission.
                switchList.add(0, adminSwitch);
            }
            Iterator iterator = switchList.iterator();
            SwitchCompat ncs = null;
            boolean flagToBreak = false;
            // Stops at the first unchecked switch; if all are checked the loop ends with
            // flagToBreak false and nothing is scrolled or focused.
            while(iterator.hasNext() && !flagToBreak){
                ncs = (SwitchCompat) iterator.next();
                // Hidden rows can still have unchecked switches, so the scroll can target a row
                // with no visible content.
                if(!ncs.isChecked()){
                    flagToBreak = true;
                    switch (ncs.getId()) {
                        case R.id.toggle_admin:
                            // Scrolls so the row's top lines up with the top of the scroll view,
                            // using the row's Y position inside the scrolled content.
                            scrollContainer.scrollTo(0, (int) adminLayout.getY());
                            break;
                        case R.id.toggle_usage:
                            scrollContainer.scrollTo(0, (int) usageLayout.getY());
                            break;
                        case R.id.toggle_overlay:
                            scrollContainer.scrollTo(0, (int) overlayLayout.getY());
                            break;
                        case R.id.toggle_write_settings:
                            scrollContainer.scrollTo(0, (int) writeSettingsLayout.getY());
                            break;
                        case R.id.toggle_manage_external_storage:
                            scrollContainer.scrollTo(0, (int) manageExternalStorageLayout.getY());
                            break;
                        case R.id.toggle_notification_access:
                            scrollContainer.scrollTo(0, (int) notificationLayout.getY());
                            break;
                        case R.id.toggle_unknown_source:
                            scrollContainer.scrollTo(0, (int) unknownSourceLayout.getY());
                            break;
                        case R.id.toggle_password_token:
                            scrollContainer.scrollTo(0, (int) passwordTokenLayout.getY());
                            break;
                        case R.id.toggle_battery_optimisation:
                            scrollContainer.scrollTo(0, (int) batteryOptimisationLayout.getY());
                            break;
                    }
                }
            }
            // Only focus the first switch that is still unchecked.
            if(flagToBreak && DeviceUtil.isTelevision(getApplicationContext()))
            {
                // On televisions the D-pad focus is moved to that switch so the user can act on it
                // at once.
                ncs.requestFocus();
            }


        }
    }

    /**
     * Launches the following screen after an optional storage-permission grant and enrolment sync,
     * then finishes this activity.
     */
    public void openNextActivity(){
        // Prevents a second tap from starting the transition again while this method runs.
        nextButton.setEnabled(false);
        PolicyController policyController = new PolicyController(AdminActivationActivity.this);
        // Only on R or later, on Android Go devices, and for the work-profile package name does it
        // grant the storage permissions through the policy controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (DeviceUtil.isAndroidGoDevice(this)) {
                if (getPackageName().equals("com.velvivel.mdm.work")) {
                    boolean isAccessDisabled = false;
                    try {
                        // Both read and write must be in the default grant state; if either is
                        // already set, or the query fails, nothing is granted.
                        if (policyController.getPermissionState(getPackageName(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT &&
                                policyController.getPermissionState(getPackageName(), Manifest.permission.READ_EXTERNAL_STORAGE) == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT) {
                            isAccessDisabled = true;
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "checkFilePermissionDefault", e);
                    }
                    // Each grant failure is logged and the method still goes on to start the next
                    // screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isAccessDisabled) {
                        try {
                            policyController.setAppPermission(getPackageName(), Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                            policyController.setAppPermission(getPackageName(), Manifest.permission.READ_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        } catch (Exception e) {
                            AppLogger.error(TAG, " Go enforceFilePermission", e);
                        }
                    }
                }
            }
        }

        // Zero-touch and QR enrolments trigger an immediate sync, set up auto-sync and start push
        // registration before leaving this screen.
        if (DeviceUtil.isZeroTouchEnrollment(this) || DeviceUtil.isQrCodeEnrolment(this)) {
            DeviceUtil.syncDevice();
            DeviceUtil.syncOrScheduleAutoSync(this);
            FcmRegistrar.startRegistration(this);
        }

        // The target activity class comes from DeviceUtil, so this screen does not choose the next
        // step itself.
        Class<?> klass = DeviceUtil.getSyncServiceClass();
        Intent intent = null;
        try {
            intent = new Intent(this, klass);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "startActivity: ", e);
        }
    }
}
