/*
 * Runs automatic enrollment as two rounds with a background service. onCreate, and each press of
 * Continue, calls checkEncryptedServer; onResult handles that reply under result code 6 by storing
 * whether the server supports encryption and calling verifyAndEnroll, which sends an enrollment
 * request built from the username and password extras. onResult handles the enrollment reply under
 * result code 4. Based on its Status field, it finishes setup, opens device registration, asks for
 * authentication or shows an error. Each round creates a fresh ResultCallbackReceiver with this
 * activity as listener and passes it to the service in the "receiver" extra.
 */
package com.velvivel.mdm.ui;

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

import androidx.core.app.JobIntentService;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import app.action.ResultCallbackReceiver;
import app.gcm.FcmRegistrar;
import app.log.AppLogger;
import app.service.MdmServiceUtil;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoEnrollActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener {
    public Button continueButton;
    public TextView statusText;
    public ProgressBar progressBar;

    /**
     * Passed to the service in every request; sendAutoEnrollRequest reuses whichever instance was
     * created last, so one must exist before it runs.
     */
    public ResultCallbackReceiver enrollReceiver;
    public String username = "";
    public String password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_enroll);

        this.continueButton = (Button) findViewById(R.id.btn_continue);
        this.statusText = (TextView) findViewById(R.id.enroll_status);
        this.progressBar = findViewById(R.id.progress_enroll);

        // The fields keep their empty defaults only when the intent has no extras at all; with
        // extras but a missing key, getStringExtra yields null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            username = getIntent().getStringExtra("username");
            password = getIntent().getStringExtra("password");
        }

        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked(AutoEnrollActivity.this);
            }
        });

        // Starts the first round at once, so the screen opens in the enrolling state without a
        // tap.
        checkEncryptedServer();
    }

    /**
     * Continue restarts from the encryption check, not from the enrollment request.
     */
    public static void onContinueClicked(AutoEnrollActivity activity) {
        activity.checkEncryptedServer();
    }

    /**
     * Shows the progress state, then sends the configured MDM server URL with action
     * CHECK_ENCRYPTED_SERVER; onResult reads encryptionSupported from the reply it receives under
     * result code 6.
     */
    public final void checkEncryptedServer() {
        try {
            showEnrolling();

            enrollReceiver = new ResultCallbackReceiver(new Handler());
            enrollReceiver.listener = this;

            Intent serviceIntent = new Intent("com.velvivel.mdm.CHECK_ENCRYPTED_SERVER");
            serviceIntent.putExtra("server", DeviceUtil.getMdmServerUrl());
            serviceIntent.putExtra("receiver", enrollReceiver);

            // From Android O, background service starts are restricted, so the intent goes through
            // JobIntentService with job id 927541, the same id sendAutoEnrollRequest uses; older
            // releases start EnrollmentService directly after giving the intent an explicit class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, serviceIntent);
            } else {
                serviceIntent.setClass(this, EnrollmentService.class);
                startService(serviceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With kiosk lockdown enabled, the stored global lockdown settings are saved again with the
     * second argument set to the negation of disableLockDownAfterEnrolment (key absent gives
     * false, so true is passed), and the kiosk launcher is enabled instead of opening the sync
     * screen. Otherwise the sync screen opens if a class is configured. Push registration and
     * finish run in every case.
     */
    public void onEnrollmentSuccess(JSONObject response) {
        Class syncService = DeviceUtil.getSyncServiceClass();
        if (KioskUtil.isKioskLockDownEnabled(this)) {
            final String lockdownSettings = KioskUtil.getGlobalLockDownSettings(this);
            if (lockdownSettings != null) {
                try {
                    // Bad JSON in the stored settings is swallowed, so the launcher is still
                    // enabled.
                    KioskUtil.saveKioskLockDown(this, !DeviceUtil.getJsonBoolean(response, "disableLockDownAfterEnrolment", false), new JSONObject(lockdownSettings));
                } catch (Exception ignored) {
                }
            }
            KioskUtil.getInstance().enableLauncherActivity(this);
        } else if (syncService != null) {
            startActivity(new Intent(this, syncService));
        }
        Log.d("GCMService", "register pushy or GCM");
        FcmRegistrar.startRegistration(this);
        finish();
    }

    /**
     * AFW-type setups go to AdminActivationActivity, all others to RegisterDeviceActivity; this
     * screen closes either way.
     */
    public final void openDeviceRegistration() {
        Intent nextScreen = new Intent();
        if (AfwUtil.isAfwType(this)) {
            nextScreen.setClass(this, AdminActivationActivity.class);
        } else {
            nextScreen.setClass(this, RegisterDeviceActivity.class);
        }

        startActivity(nextScreen);

        finish();
    }

    public final void openEnrollValidation(JSONObject responseObject) {
        Intent nextScreen = new Intent(AutoEnrollActivity.this, EnrollValidationActivity.class);

        // A ROM-configured server, when present, takes precedence over the MDM server URL that the
        // enrollment request was sent to.
        String serverUrl = DeviceUtil.getRomConfigServer() == null ? DeviceUtil.getMdmServerUrl() : DeviceUtil.getRomConfigServer();
        nextScreen.putExtra("server", serverUrl);
        nextScreen.putExtra("responseObject", responseObject.toString());
        startActivity(nextScreen);

        finish();
    }

    /**
     * Failed state: Continue becomes visible for a retry and the spinner hides; showEnrolling
     * reverses both.
     */
    public final void showConnectionFailed() {
        statusText.setText(R.string.server_connection_failed);
        statusText.setTextColor(getResources().getColor(R.color.primary));
        continueButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public final void showEnrolling() {
        lockOrientation();
        this.statusText.setText("Enrolling...");
        this.statusText.setTextColor(getResources().getColor(R.color.monsoon));
        this.continueButton.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Acts on result codes 4 and 6, only logs 0 and ignores any other. statusCode is read before
     * branching, so a bundle without it yields 0, which matches no status branch.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        int statusCode = resultData.getInt("statusCode");
        if (resultCode == 4) {
            Log.d("AutoEnrollActivity", "Service is finished");
            if (statusCode == 200) {
                try {
                    JSONObject response = new JSONObject(resultData.getString("response"));
                    // These settings are applied before Status is checked, so they take effect
                    // even when Status is Error or RequireAuthentication.
                    DeviceUtil.applyBatteryOptimization(this, response);
                    PreferenceStore.getInstance().putInt("logStoringTime", DeviceUtil.getJsonInt(response, "retainlogsperiod", 14));//default 14 days
                    AppLogger.setGlobalMinLogLevel(DeviceUtil.getJsonInt(response, "loglevelforhexnodeapp", 3));//default is 3
                    // A missing Status key throws JSONException, which lands in the Domain error
                    // branch below.
                    String status = response.getString("Status");

                    // Acknowledge stores the enrollment details, then branches on package name:
                    // the work package applies initial compliance and default settings before
                    // device registration, and any other package completes through
                    // onEnrollmentSuccess.
                    if (status.equals("Acknowledge")) {
                        Log.d("AutoEnrollActivity", "inside Acknowledge ");

                        DeviceUtil deviceUtil = new DeviceUtil(VelvivelApplication.context);
                        deviceUtil.saveEnrolledDetails(response);

                        deviceUtil.saveEnrollment(response);
                        PreferenceStore.getInstance().putBoolean("isKnoxExcluded", DeviceUtil.getJsonBoolean(response, "isKnoxExcluded", false));

                        if (getPackageName().equals("com.velvivel.mdm.work")) {
                            PolicyController policyInstaller = new PolicyController(this);
                            policyInstaller.enforceInitialWorkCompliance();
                            policyInstaller.applyDefaultSettings();

                            openDeviceRegistration();
                        } else {
                            onEnrollmentSuccess(response);
                        }
                    } else if (status.equals("Error")) {
                        // statusCode is reused to hold ErrorCode and stays -1 when that key is
                        // missing. Codes 1010, 1016 and 1014 get the link dialog whose OK leads to
                        // the account screen; any other, for example -1, gets a plain alert.
                        statusCode = -1;
                        showConnectionFailed();
                        Log.d("AutoEnrollActivity", "status error ");
                        try {
                            statusCode = response.getInt("ErrorCode");
                        } catch (Exception ignored) {
                        }

                        if (statusCode != 1010 && statusCode != 1016 && statusCode != 1014)
                            showAlert(getEnrollErrorMessage(statusCode));
                        else
                            showLinkifiedDialog(getEnrollErrorMessage(statusCode));
                        return;

                    } else if (status.equals("RequireAuthentication")) {
                        // The whole reply goes to EnrollValidationActivity together with the
                        // server to use.
                        Log.d("AutoEnrollActivity", "RequireAuthentication ");
                        openEnrollValidation(response);
                        return;
                    }

                } catch (JSONException e) {
                    showConnectionFailed();
                    showAlert("Domain error occurred");
                    Log.e("AutoEnrollActivity", "onReceiveResult: ", e);
                } catch (Exception e) {
                    Log.e("AutoEnrollActivity", "Exception in Status = 200 check " + e);
                    showConnectionFailed();
                    showAlert("Unknown error occurred");
                    Log.e("AutoEnrollActivity", "onReceiveResult: ", e);
                }
            } else if (statusCode == 500) {
                // Unlike the code 6 round, 500 and 501 here show the failed state without an
                // alert.
                showConnectionFailed();
            } else if (statusCode == 501) {
                showConnectionFailed();
            }
            // Also reached by a Status other than the three handled values, or by a status code
            // other than 200, 500 and 501; those cases leave the enrolling state on screen.
            Log.d("AutoEnrollActivity", "break");

        } else if (resultCode == 6) {
            // Only a 200 reply moves on to verifyAndEnroll; isEncryptedServer is stored as false
            // when the key is absent.
            if (statusCode == 200) {
                try {
                    JSONObject response = new JSONObject(resultData.getString("response"));
                    boolean encryptionSupported = DeviceUtil.getJsonBoolean(response, "encryptionSupported", false);
                    PreferenceStore.getInstance().putBoolean("isEncryptedServer", encryptionSupported);
                    verifyAndEnroll();
                } catch (JSONException e) {
                    showConnectionFailed();
                    showAlert("Domain error occurred");
                    return;
                }

            } else if (statusCode == 500) {
                showConnectionFailed();
                showAlert("Network error occurred");
            } else if (statusCode == 501) {
                showConnectionFailed();
                showAlert("Certificate error occurred");
            }
        } else if (resultCode == 0) {
            Log.d("AutoEnrollActivity", "Service is running");
        }
    }

    /**
     * Builds the enrollment payload for the MDM server URL from the username and password extras
     * and sends it with action AUTO_ENROLL, dispatched the same way as checkEncryptedServer. It
     * reads enrollReceiver, so verifyAndEnroll must have created one first.
     */
    public final void sendAutoEnrollRequest() {
        JSONObject enrollRequest = new DeviceUtil(this).getEnrollJsonParameter2(DeviceUtil.getMdmServerUrl(), username, "",
                password);

        Intent serviceIntent = new Intent("com.velvivel.mdm.AUTO_ENROLL");
        serviceIntent.putExtra("parameter", enrollRequest.toString());
        serviceIntent.putExtra("receiver", enrollReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, serviceIntent);
        } else {
            serviceIntent.setClass(this, EnrollmentService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Shows an uncancellable alert whose URLs, email addresses and phone numbers are clickable. OK
     * opens AccountActivity with an AutoEnrollActivity intent in nextActivityIntent and closes
     * this screen; Cancel only dismisses, leaving the failed state with Continue. Any exception,
     * including a missing message view, is swallowed.
     */
    public final void showLinkifiedDialog(String msg) {
        try {
            SpannableString message = new SpannableString(msg);
            Linkify.addLinks(message, Linkify.ALL);
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
            AlertDialog dialog = new AlertDialog.Builder(ctw)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(message)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                            intent.putExtra("nextActivityIntent", new Intent(AutoEnrollActivity.this, AutoEnrollActivity.class));
                            startActivity(intent);
                            AutoEnrollActivity.this.finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();

            dialog.show();

            // The message view exists only after show(), and links respond to taps only once
            // LinkMovementMethod is set on it.
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
        }
    }

    /**
     * Enrollment is sent only when one of the four checks passes; otherwise the method returns and
     * the screen stays as it was.
     */
    public final void verifyAndEnroll() {
        if (MdmServiceUtil.isServiceAllowed(this) || DeviceUtil.isZeroTouchEnrollment(this) || DeviceUtil.isKnoxDeviceOwnerEnrolled(this) || DeviceUtil.isQrCodeEnrolment(this)) {
            showEnrolling();

            enrollReceiver = new ResultCallbackReceiver(new Handler());
            enrollReceiver.listener = this;

            // Before M, or when the app is neither profile nor device owner, the request goes out
            // at once; otherwise AfwUtil.AutoGrantTask runs first and the request is sent from its
            // onPostExecute.
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (DeviceUtil.isProfileOwner(this) || DeviceUtil.isDeviceOwner(this)))) {
                sendAutoEnrollRequest();
                return;
            }

            new AfwUtil.AutoGrantTask(this) {
                @Override
                public void onPostExecute(Void result) {
                    sendAutoEnroll(AutoEnrollActivity.this);
                }
            }.execute();
        }
    }
    /**
     * Called from the grant task once it has finished.
     */
    public static void sendAutoEnroll(AutoEnrollActivity autoEnrollActivity) {
        autoEnrollActivity.sendAutoEnrollRequest();
    }
}
