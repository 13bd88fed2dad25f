/*
 * Enrolls the device with the server and, on work builds, sets up a managed Google work account
 * afterwards. enroll hands a ResultCallbackReceiver to an enrollment service, and replies come
 * back through onResult. A code-1 reply stores the server settings and then either asks for a work
 * user token, adds a work account or moves on. A code-3 reply carries that token into
 * addWorkAccount, whose callbacks retry once, skip or finish. Success and fallback paths lead to
 * proceedToNextScreen, and failures bring back the continue button with an alert or dialog.
 */
package com.velvivel.mdm.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.CommunicationService;
import com.velvivel.mdm.service.EnrollmentService;

import com.google.android.apps.work.dpcsupport.AccountCreationCallbacks;
import com.google.android.apps.work.dpcsupport.ProvisioningCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesUtil;

import app.action.ResultCallbackReceiver;
import app.log.AppLogger;
import app.gcm.FcmRegistrar;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;
import app.util.WorkAccountCreator;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterDeviceActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener, WorkAccountCreator.WorkAccountListener, WorkAccountCreator.WorkAccountCallback {
    private static final String TAG = "RegisterDeviceActivity";
    public Button continueButton;
    public ProgressBar progressBar;
    /**
     * A new receiver is created before each service request and placed in the intent's receiver
     * extra. Its listener is this activity, so replies arrive in onResult through a Handler on the
     * thread that created it.
     */
    public ResultCallbackReceiver resultReceiver;
    public TextView statusText;
    /**
     * The creator's status is set to 1 when a token request is sent, to 2 when the token arrives,
     * and back to 0 when the request fails.
     */
    public WorkAccountCreator accountCreator;
    /**
     * Null until a code-3 reply acknowledges the request; addWorkAccount then passes it to
     * createWorkAccount.
     */
    public String workUserToken = null;
    /**
     * Starts at 0 and becomes 1 on the first account error, so a second error moves on instead of
     * retrying.
     */
    public int workAccountStep = 0;

    public RegisterDeviceActivity() {
        this.accountCreator = WorkAccountCreator.getInstance();
    }

    /**
     * Lets the AutoGrantTask subclass in enroll start the service on this activity.
     */
    public static void startEnrollment(RegisterDeviceActivity activity) {
        activity.startEnrollmentService();
    }

    /**
     * Shows the enrolling state. When pushMode is 1, it stops unless Google Play services report 0
     * (SUCCESS).
     */
    public void enroll() {
        Log.i(TAG, "enroll  device.");
        showEnrollingStatus();
        int pushType = PreferenceStore.create(getApplicationContext()).getInt("pushMode", 0);
        if (pushType == 1) {
            boolean isPlayServiceActive = true;
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int resultCode = availability.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if (resultCode != 0) {
                // A code accepted by isUserRecoverableError gets the dialog with request code 9000. Either way
                // enrollment stops with the connection error and alert.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    availability.getErrorDialog(this, resultCode, 9000).show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
                isPlayServiceActive = false;
            }
            if (!isPlayServiceActive) {
                dismissProgress();
                showConnectionError();
                showAlert("This device is not supported");
                return;
            }
        }
        // Must exist before startEnrollmentService runs, because the receiver goes into the
        // intent; it replaces any receiver from an earlier attempt.
        this.resultReceiver = new ResultCallbackReceiver(new Handler());
        this.resultReceiver.listener = this;
        Log.i(TAG, "play  service  active");
        // Below API 23, or when the app is neither profile owner nor device owner, enrollment
        // starts at once. As an owner, the app first runs AutoGrantTask and starts enrollment from
        // onPostExecute. While AfwUtil.autoGranting is already true, this call starts nothing.
        if (Build.VERSION.SDK_INT < 23 || (!DeviceUtil.isProfileOwner(this) && !DeviceUtil.isDeviceOwner(this))) {
            startEnrollmentService();
        } else if (!AfwUtil.autoGranting) {
            new AfwUtil.AutoGrantTask(this) {
                @Override
                public void onPostExecute(Void result) {
                    RegisterDeviceActivity.startEnrollment(RegisterDeviceActivity.this);
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Asks the service for a work user token, but only on a managed device whose creator can
     * safely add an account. Status becomes 1 before the request is sent and goes back to 0 if
     * sending throws; the answer comes back as result code 3. On API 26+ the work is queued with
     * the same job id, 927541, as startEnrollmentService, because JobIntentService expects one id
     * per service class.
     */
    public void requestAfwUserToken() {
        if (DeviceUtil.isManagedDevice(this) && this.accountCreator.canSafelyAddAccount()) {
            this.accountCreator.status = 1;
            try {
                this.resultReceiver = new ResultCallbackReceiver(new Handler());
                this.resultReceiver.listener = this;
                Intent getTokenIntent = new Intent("com.velvivel.mdm.GET_AFW_USER");
                getTokenIntent.putExtra("receiver", this.resultReceiver);
                if (Build.VERSION.SDK_INT >= 26) {
                    JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, getTokenIntent);
                } else {
                    getTokenIntent.setClass(this, EnrollmentService.class);
                    startService(getTokenIntent);
                }
            } catch (Exception e2) {
                this.accountCreator.status = 0;
                Log.e(TAG, "getAfwUserToken: ", e2);
            }
        }
    }

    /**
     * Shows a success toast, opens the next activity and finishes. During work profile, managed
     * device or account provisioning, the target is the step-3 class. Otherwise the enrollment
     * flags are reset, post-enrollment services start and FCM registration begins first.
     */
    public void proceedToNextScreen() {
        Class<?> cls = DeviceUtil.getNextActivityClass();
        Toast.makeText(getApplicationContext(), R.string.enroll_success, Toast.LENGTH_SHORT).show();
        if (AfwUtil.isAfwType(this)) {
            DeviceUtil.configureAfwProfile(this);
        }
        if (DeviceUtil.isWorkProfileProvisioning(this) || DeviceUtil.isManagedDeviceProvisioning(this) || DeviceUtil.isAccountProvisioning(this)) {
            cls = DeviceUtil.getActivityClassForStep(3);
        } else {
            DeviceUtil.resetEnrollmentFlags();
            DeviceUtil.startPostEnrollmentServices(this);
            FcmRegistrar.startRegistration(getApplicationContext());
        }
        startActivity(new Intent(this, cls));
        finish();
    }

    public final void showConnectionError() {
        this.statusText.setText(R.string.server_connection_failed);
        this.statusText.setTextColor(getResources().getColor(R.color.primary));
        // The continue button replaces the spinner and
        // lets the user run enroll again.
        this.continueButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Locks orientation and hides the continue button while a request is in flight;
     * showConnectionError brings the button back.
     */
    public final void showEnrollingStatus() {
        lockOrientation();
        this.statusText.setText("Enrolling...");
        this.statusText.setTextColor(getResources().getColor(R.color.monsoon));
        this.continueButton.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the ENROLL action with the current resultReceiver. On API 26+ it is queued to
     * EnrollmentJobService; below that, EnrollmentService is started.
     */
    public final void startEnrollmentService() {
        Intent enrollIntent = new Intent("com.velvivel.mdm.ENROLL");
        enrollIntent.putExtra("receiver", this.resultReceiver);
        if (Build.VERSION.SDK_INT >= 26) {
            JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, enrollIntent);
        } else {
            enrollIntent.setClass(this, EnrollmentService.class);
            startService(enrollIntent);
        }
    }

    /**
     * The views must be found before enroll or showEnrollingStatus use them. A device owner
     * outside any provisioning flow passes the packages from getInstalledPackageNames to
     * setApplicationsEnabled with false. Provisioning flows go straight to the token request;
     * other starts enroll, and the continue button runs enroll again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);
        this.continueButton = (Button) findViewById(R.id.btn_continue);
        this.statusText = (TextView) findViewById(R.id.enroll_status);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_enroll);
        if (DeviceUtil.isDeviceOwner(this) && !DeviceUtil.isAccountProvisioning(this) && !DeviceUtil.isWorkProfileProvisioning(this) && !DeviceUtil.isManagedDeviceProvisioning(this)) {
            ArrayList<String> appsToDisable = (ArrayList) AfwUtil.getInstalledPackageNames(this);
            AfwUtil.setApplicationsEnabled(this, appsToDisable, false, true);
        }
        if (DeviceUtil.isWorkProfileProvisioning(this) || DeviceUtil.isManagedDeviceProvisioning(this) || DeviceUtil.isAccountProvisioning(this)) {
            showEnrollingStatus();
            requestAfwUserToken();
        } else {
            enroll();
        }
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterDeviceActivity.this.enroll();
            }
        });
        hideStatusBar();
    }

    /**
     * Allows account modification, then asks the creator to add the account with workUserToken.
     * This activity is both listener and callback, so results come back through shouldProceed,
     * onCheckFailed, onAccountAdded and onAccountError. Exceptions are only logged.
     */
    public void addWorkAccount() {
        DeviceUtil.setAccountModificationAllowed(true, this);
        WorkAccountCreator creator = WorkAccountCreator.getInstance();
        if (creator.canSafelyAddAccount()) {
            try {
                creator.createWorkAccount(getApplicationContext(), this.workUserToken, this, this);
            } catch (Exception e2) {
                AppLogger.error(TAG, e2);
            }
        } else {
            AppLogger.debug(TAG, "Not adding work account. Account creator returned status " + creator.status);
        }
    }

    /**
     * Shows a non-cancelable dialog whose links can be tapped. Linkify mask 15 covers web, email,
     * phone and map links, and LinkMovementMethod can only be set once show has created the
     * message view. OK opens AccountActivity and finishes this screen, while Cancel only
     * dismisses. Any exception is swallowed, so no dialog appears.
     */
    public final void showErrorDialog(String message) {
        try {
            SpannableString messageStr = new SpannableString(message);
            Linkify.addLinks(messageStr, 15);
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog)).setTitle(getResources().getString(R.string.app_name)).setMessage(messageStr).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    Intent accountActivityIntent = new Intent(RegisterDeviceActivity.this.getApplicationContext(), AccountActivity.class);
                    RegisterDeviceActivity.this.startActivity(accountActivityIntent);
                    RegisterDeviceActivity.this.finish();
                    dialogInterface.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                }
            }).create();
            dialog.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e2) {
        }
    }

    /**
     * The first error sets workAccountStep to 1 and calls addWorkAccount again; a second error
     * moves on without the account.
     */
    @Override
    public void onAccountError(AccountCreationCallbacks.AddAccountError error) {
        if (this.workAccountStep == 1) {
            proceedToNextScreen();
        } else {
            this.workAccountStep = 1;
            addWorkAccount();
        }
        Log.d(TAG, "Failed to create work account" + error.toString());
    }

    /**
     * AFW-type setups go straight to the next screen and return false; other setups show a toast
     * and return true.
     */
    @Override
    public boolean shouldProceed() {
        if (AfwUtil.isAfwType(this)) {
            proceedToNextScreen();
            return false;
        }
        Toast.makeText(this, "Creating a work account", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * An unsupported device skips the work account and moves on.
     */
    @Override
    public void onCheckFailed(ProvisioningCallback.ProvisioningError error) {
        Toast.makeText(this, "Work account not supported", Toast.LENGTH_LONG).show();
        Log.d(TAG, "Work account not supported" + error.toString());
        proceedToNextScreen();
    }

    /**
     * Result code 0 is only logged, 1 is the enrollment reply and 3 is the token reply; 2 and any
     * other code are ignored. statusCode reads 0 when the bundle lacks it, which lands in the
     * ignored branches.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        Log.d(TAG, "result recieved");
        int statusCode = resultData.getInt("statusCode");
        switch (resultCode) {
            case 0:
                Log.d(TAG, "Service is running");
                return;
            case 1:
                Log.d(TAG, "Service is finished");
                if (statusCode == 200) {
                    try {
                        this.statusText.setText("Authenticating...");
                        Log.d(TAG, " service finished1 ");
                        // The writes up to the commit below are made inside this batch.
                        PreferenceStore prefs = PreferenceStore.create(getApplicationContext());
                        prefs.beginBatch();
                        JSONObject result = new JSONObject(resultData.getString("response"));
                        String enrollStatus = result.getString("Status");
                        // Only Acknowledge and Error are handled; any other Status returns with
                        // the enrolling state still shown.
                        if (enrollStatus.equals("Acknowledge")) {
                            Log.d(TAG, " service finished33");
                            prefs.putBoolean("Enrolled", true);
                            prefs.putInt("directBootVersion", 1);
                            prefs.putString("DeviceId", result.getString("DeviceId"));
                            if (DeviceUtil.getJsonString(result, "UDID", null) != null) {
                                prefs.putString("UDID", DeviceUtil.getJsonString(result, "UDID", DeviceUtil.getDeviceUdid(getApplicationContext())));
                            }
                            // getString and getJSONObject throw on a missing key, so one absent
                            // field silently skips the rest of this block while enrollment goes
                            // on. For example, if KioskPasscode is missing, neither elmKey nor
                            // kpeKey is stored.
                            try {
                                prefs.putString("mdmGlobalPassword", result.getString("KioskPasscode"));
                                if (result.has("enableDataSaving")) {
                                    DeviceUtil.setDataSavingEnabled(result.optBoolean("enableDataSaving", false));
                                }
                                prefs.putString("elmKey", result.getString("Elm"));
                                String kpeKey = DeviceUtil.getJsonString(result, "Kpe", null);
                                prefs.putString("kpeKey", kpeKey);
                                JSONObject KioskSetting = result.getJSONObject("KioskSettings");
                                if (KioskSetting != null) {
                                    prefs.putBoolean("enforceKnoxLauncher", DeviceUtil.getJsonBoolean(KioskSetting, "enforceKnoxLauncher", Boolean.FALSE));
                                }
                            } catch (Exception e2) {
                            }
                            prefs.putBoolean("isAutoSyncConfigured", DeviceUtil.getJsonBoolean(result, "autoSyncEnabled", Boolean.TRUE));
                            // autoSyncTime is in minutes and defaults to 1; a value of 15 gives
                            // 60000 × 15 = 900000 ms.
                            long autoSyncPeriod = DeviceUtil.getJsonInt(result, "autoSyncTime", 1);
                            CommunicationService.autoSyncIntervalMillis = 60000L * autoSyncPeriod;
                            PreferenceStore.getInstance().putInt("isAutoSyncTime", (int) autoSyncPeriod);
                            prefs.putLong("enrolledTime", System.currentTimeMillis());
                            prefs.putLong("lsatReported", System.currentTimeMillis());
                            prefs.putInt("logStoringTime", DeviceUtil.getJsonInt(result, "retainlogsperiod", 14));
                            AppLogger.setGlobalMinLogLevel(DeviceUtil.getJsonInt(result, "loglevelforhexnodeapp", 3));
                            prefs.putBoolean("isKnoxExcluded", DeviceUtil.getJsonBoolean(result, "isKnoxExcluded", Boolean.FALSE));
                            try {
                                JSONObject lockDownSettings = result.getJSONObject("KioskLockDown");
                                if (lockDownSettings != null) {
                                    prefs.putString("globalLockDownSettings", lockDownSettings.toString());
                                }
                            } catch (Exception e3) {
                                Log.d(TAG, "KioskLockDown Exception ", e3);
                            }
                            prefs.commit();
                            // Only the work build applies initial compliance and default settings,
                            // after the reply has been saved.
                            if (getPackageName().equals("com.velvivel.mdm.work")) {
                                PolicyController policyController = new PolicyController(this);
                                policyController.enforceInitialWorkCompliance();
                                policyController.applyDefaultSettings();
                            }
                            // On the work build, a setupAfwUser request on a non-AFW setup first
                            // fetches a token, which is answered with result code 3; otherwise the
                            // work account is added directly. Other builds move on.
                            if (DeviceUtil.getJsonBoolean(result, "setupAfwUser", Boolean.FALSE)
                                    && getPackageName().equals("com.velvivel.mdm.work") && !AfwUtil.isAfwType(this)) {
                                requestAfwUserToken();
                            } else if (getPackageName().equals("com.velvivel.mdm.work")) {
                                addWorkAccount();
                            } else {
                                proceedToNextScreen();
                            }
                        } else if (enrollStatus.equals("Error")) {
                            showConnectionError();
                            // -1 is kept when ErrorCode is missing and leads to the plain alert.
                            int errorCode = -1;
                            try {
                                errorCode = result.getInt("ErrorCode");
                            } catch (Exception e4) {
                            }
                            dismissProgress();
                            // Codes 1010, 1014 and 1016 get the linked dialog, which can lead to
                            // AccountActivity, but only for AFW-type setups; every other case
                            // shows a plain alert.
                            if (errorCode == 1010 || errorCode == 1014 || errorCode == 1016) {
                                if (AfwUtil.isAfwType(this)) {
                                    showErrorDialog(getEnrollErrorMessage(errorCode));
                                    return;
                                } else {
                                    showAlert(getEnrollErrorMessage(errorCode));
                                    return;
                                }
                            }
                            showAlert(getEnrollErrorMessage(errorCode));
                            return;
                        } else {
                            return;
                        }
                    } catch (Exception e5) {
                        showConnectionError();
                        Log.e(TAG, "onReceiveResult: ", e5);
                        return;
                    }
                } else if (statusCode == 500) {
                    showConnectionError();
                    showAlert("Connection error");
                    return;
                } else {
                    return;
                }
            case 2:
            default:
                return;
            // If the token reply says Acknowledge, status becomes 2 and account creation starts.
            // Any other Status, or a 500, sets status to 0 and moves on without the account. Other
            // status codes return with status left at 1.
            case 3:
                if (statusCode == 200) {
                    try {
                        JSONObject result2 = new JSONObject(resultData.getString("response"));
                        if (result2.getString("Status").equals("Acknowledge")) {
                            this.accountCreator.status = 2;
                            this.workUserToken = result2.getString("token");
                            this.statusText.setText("Setting up Android for Work...");
                            addWorkAccount();
                            return;
                        }
                        this.accountCreator.status = 0;
                        Toast.makeText(this, "Work user token creation failed", Toast.LENGTH_LONG).show();
                        proceedToNextScreen();
                        return;
                    } catch (Exception e6) {
                        // A parse failure resets status and moves on without a work account.
                        this.accountCreator.status = 0;
                        Log.e(TAG, "onReceiveResult: ", e6);
                        proceedToNextScreen();
                        return;
                    }
                } else if (statusCode != 500) {
                    return;
                } else {
                    this.accountCreator.status = 0;
                    proceedToNextScreen();
                    return;
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Sets account modification back to the stored setting after addWorkAccount had allowed it,
     * records that the work account is configured, updates the Android ID and moves on.
     */
    @Override
    public void onAccountAdded(Account account) {
        DeviceUtil.setAccountModificationAllowed(DeviceUtil.isAccountModificationAllowed(this), this);
        new PreferenceStore(getApplicationContext()).putBoolean("afwAccountConfigured", true);
        Toast.makeText(this, "Work account created", Toast.LENGTH_LONG).show();
        AfwUtil.updateAndroidId(this);
        proceedToNextScreen();
    }
}
