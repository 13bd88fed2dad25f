package com.velvivel.mdm.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import org.json.JSONObject;

import app.action.ResultCallbackReceiver;
import app.ui.handlers.EditTextSelectionRunnable;
import app.ui.handlers.EnrollCancelListener;
import app.ui.handlers.EnrollRootAccessTask;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

/**
 * Manual enrollment entry: the user types (or scans) the management server address. The address
 * is stored as MdmServer, where the enrollment service builds its URLs from, and a first
 * Authenticate request without credentials is sent. A RequireAuthentication reply opens the login
 * screen with the offered sign-in options.
 * <p>
 * EnrollValidationActivity also creates a plain instance with new and uses only the field helpers
 * (validateInput, handleFieldFocus, onFieldFocused); those work on the given views alone.
 * </p>
 */
public class EnrollmentActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener {
    private static final String TAG = "EnrollmentActivity";

    public TextInputLayout serverInputLayout;
    public EditText serverText;
    public Button enrollButton;
    public Button scanButton;
    public ResultCallbackReceiver resultReceiver;
    public String serverUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceUtil.isEnrolled(getApplicationContext())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_enrollment);
        serverInputLayout = findViewById(R.id.textInputServer);
        serverText = findViewById(R.id.server_Text);
        enrollButton = findViewById(R.id.btn_enroll_server);
        scanButton = findViewById(R.id.btn_scan_qr);

        serverText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) validateInput(serverInputLayout, serverText);
        });
        enrollButton.setOnClickListener(v -> onEnrollClicked());
        scanButton.setOnClickListener(v -> startQrScan());

        // A server handed over by the provisioning extras, or stored earlier, fills the field.
        String givenServer = getServerFromExtras(getIntent());
        if (givenServer == null || givenServer.isEmpty()) {
            givenServer = DeviceUtil.getMdmServerUrl();
        }
        if (givenServer != null && !givenServer.isEmpty()) {
            setServerText(givenServer);
        }

        new EnrollRootAccessTask(this, getApplicationContext()).execute();
        hideStatusBar();
    }

    /**
     * Reads MdmServer from the intent, or from the admin extras bundle a device-owner provisioning
     * passes on.
     */
    public static String getServerFromExtras(Intent intent) {
        if (intent == null) {
            return null;
        }
        String server = intent.getStringExtra("MdmServer");
        if (server == null) {
            server = intent.getStringExtra("server");
        }
        if (server == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PersistableBundle adminExtras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            if (adminExtras != null) {
                server = adminExtras.getString("MdmServer", null);
            }
        }
        return server;
    }

    /**
     * The stored server is a host (with an optional port and path) without scheme and without a
     * trailing slash; the enrollment service prepends https://.
     */
    public static String normalizeServer(String server) {
        String host = server.trim();
        if (host.toLowerCase().startsWith("https://")) {
            host = host.substring("https://".length());
        } else if (host.toLowerCase().startsWith("http://")) {
            host = host.substring("http://".length());
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public void setServerText(String server) {
        serverText.setText(server);
        serverText.post(new EditTextSelectionRunnable(this, serverText, serverText.getText().length()));
    }

    public void onEnrollClicked() {
        enrollButton.setEnabled(false);
        String server = normalizeServer(serverText.getText().toString());
        if (server.isEmpty()) {
            serverInputLayout.setError(getString(R.string.enroll_empty_server));
            enrollButton.setEnabled(true);
            return;
        }
        serverInputLayout.setError(null);
        serverInputLayout.setErrorEnabled(false);
        if (!DeviceUtil.isNetworkConnected(getApplicationContext())) {
            showConnectionError();
            enrollButton.setEnabled(true);
            return;
        }
        serverUrl = server;
        PreferenceStore.create(getApplicationContext()).putString("MdmServer", server);
        sendServerRequest();
    }

    /**
     * First request to the server: Authenticate without credentials. The reply tells which sign-in
     * options the server offers.
     */
    public void sendServerRequest() {
        try {
            lockOrientation();
            showProgress("Connecting...", true);
            JSONObject parameter = new DeviceUtil(this).getEnrollJsonParameter2(serverUrl, "", "", "");
            resultReceiver = new ResultCallbackReceiver(new Handler());
            resultReceiver.listener = this;
            Intent intent = new Intent("com.velvivel.mdm.AUTHENTICATE");
            intent.putExtra("server", serverUrl);
            intent.putExtra("parameter", parameter.toString());
            intent.putExtra("receiver", resultReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, intent);
            } else {
                intent.setClass(this, EnrollmentService.class);
                startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendServerRequest: ", e);
            dismissProgress();
            enrollButton.setEnabled(true);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        if (resultCode != 1) {
            return;
        }
        int statusCode = resultData.getInt("statusCode");
        if (statusCode == 200) {
            try {
                String response = resultData.getString("response");
                JSONObject result = new JSONObject(response);
                String status = result.getString("Status");
                if (status.equals("RequireAuthentication")) {
                    dismissProgress();
                    // Kept for EnrollValidationActivity when it is started without extras.
                    PreferenceStore.create(getApplicationContext()).putString("initialServerResponse", response);
                    Intent intent = new Intent(this, EnrollValidationActivity.class);
                    intent.putExtra("server", serverUrl);
                    intent.putExtra("responseObject", response);
                    startActivity(intent);
                    finish();
                } else if (status.equals("Acknowledge")) {
                    dismissProgress();
                    new DeviceUtil(this).saveEnrolledDetails(result);
                    Class next = DeviceUtil.getSyncServiceClass();
                    if (next != null) {
                        startActivity(new Intent(this, next));
                    }
                    finish();
                } else {
                    int errorCode;
                    try {
                        errorCode = result.getInt("ErrorCode");
                    } catch (Exception e) {
                        errorCode = -1;
                    }
                    dismissProgress();
                    showAlert(getEnrollErrorMessage(errorCode));
                    enrollButton.setEnabled(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "onResult: ", e);
                dismissProgress();
                showAlert(getString(R.string.server_connection_failed));
                enrollButton.setEnabled(true);
            }
        } else if (statusCode == 500) {
            dismissProgress();
            showConnectionError();
            enrollButton.setEnabled(true);
        } else if (statusCode == 501) {
            dismissProgress();
            showAlert("Certificate error occurred");
            enrollButton.setEnabled(true);
        } else {
            dismissProgress();
            enrollButton.setEnabled(true);
        }
    }

    /**
     * Retry sends the request again; Cancel closes the enrollment screen.
     */
    public void showConnectionError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.server_connection_failed))
                .setCancelable(false)
                .setPositiveButton("Retry", (dialog, which) -> {
                    dialog.dismiss();
                    onEnrollClicked();
                })
                .setNegativeButton("Cancel", new EnrollCancelListener(this))
                .show();
    }

    public void startQrScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityQR.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents != null) {
                // The code holds the server address, as plain text or as {"MdmServer": ...}.
                String server = contents;
                try {
                    server = new JSONObject(contents).optString("MdmServer", contents);
                } catch (Exception ignored) {
                }
                setServerText(normalizeServer(server));
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a form field gains focus: a former error is cleared and the cursor goes to the
     * end of the text. Works on the given views only, so a plain instance may use it.
     */
    public void validateInput(TextInputLayout inputLayout, EditText editText) {
        if (inputLayout != null) {
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);
        }
        if (editText != null) {
            editText.post(new EditTextSelectionRunnable(this, editText, editText.getText().length()));
        }
    }

    public void handleFieldFocus(TextInputLayout inputLayout, EditText editText) {
        validateInput(inputLayout, editText);
    }

    public void onFieldFocused(TextInputLayout inputLayout, EditText editText) {
        validateInput(inputLayout, editText);
    }
}
