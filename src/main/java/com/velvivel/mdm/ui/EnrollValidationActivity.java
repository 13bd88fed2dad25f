/*
 * Runs the enrollment sign-in screen. It reads the server's initial JSON reply to choose which
 * sign-in options to show: password with a domain, Google, Azure AD, or Okta. It then collects
 * credentials or tokens and hands a JSON request to an enrollment service, which answers through a
 * ResultCallbackReceiver into onResult. The static loginState records which form is on screen, so
 * onConfigurationChanged and onBackPressed can rebuild or leave it. The Okta flow spans two
 * launches: the first stores a server state and URL and opens a browser, and the redirect
 * relaunches the activity with a state and code that onCreate checks against the stored state
 * before sending the code on.
 */
package com.velvivel.mdm.ui;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.BundleCompat;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;


import app.action.ResultCallbackReceiver;
import app.ui.handlers.VelvivelBaseActivity;
import app.ui.handlers.EnrollFocusColorListener;
import app.ui.handlers.EnrollLoginClickListener;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.KnoxEnrollmentUtil;
import app.util.PolicyController;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request started here creates a fresh ResultCallbackReceiver with this activity as its
 * listener, so replies land in onResult through a Handler created on the calling thread.
 */
public class EnrollValidationActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener {

    private static final String TAG = "LoginActivityValidation";

    /**
     * True while a sign-in form replaces the option menu; onBackPressed uses it to go back to the
     * menu instead of closing the activity.
     */
    public boolean domainSelectionShown;
    /**
     * Read from the reply's hexString field and used as the server client id when requesting a
     * Google ID token, so setupGoogleSignIn must run after onCreate has parsed it.
     */
    public String hexString;
    /**
     * Read from hexAzureId; loginWithAzure passes it as both the resource and the client id of
     * acquireToken.
     */
    public String azureClientId;
    /**
     * Read from hexAzureUri; passed in the redirect-URI position of acquireToken.
     */
    public String azureAuthority;
    public GoogleSignInClient googleSignInClient;
    public LinearLayout hexAuthLayout;
    public LinearLayout authMenuLayout;
    public Button enrollButton;
    public TextView domainLabel;
    /**
     * Bound to the same view id as domainSpinner, so both fields name one Spinner; likewise
     * domainLabel and domainTextView share a view, as do oktaPasswordLayout and
     * passwordInputLayout.
     */
    public Spinner domainSpinnerAlt;
    public RelativeLayout hexAuthButton;
    public RelativeLayout googleAuthButton;
    public RelativeLayout microsoftAuthButton;
    public RelativeLayout oktaAuthButton;
    /**
     * Lets the selection listener in populateDomains ignore its first callback, so only a later
     * change of domain clears the password.
     */
    public Boolean domainInitialized = false;
    /**
     * Domain ids in the same order as the spinner items, so a spinner position indexes straight
     * into it; a -1 entry marks the prompt item that configureDomainSpinner puts first.
     */
    public ArrayList<Integer> domainIds;
    public Spinner domainSpinner;
    public TextView domainTextView;
    public TextInputLayout userInputLayout;
    public TextInputLayout passwordInputLayout;
    public Boolean isEmailLoginMode;
    /**
     * Server to enroll against: taken from the launching intent, from the stored default, or,
     * after an Okta redirect, from the URL that openBrowserForAuth saved before leaving.
     */
    public String serverUrl;
    public EditText emailText;
    public EditText passwordText;
    /**
     * State the server returned before the browser step; a redirect is accepted only when its
     * state query parameter equals this value.
     */
    public String oktaServerState;
    public String oauthState;
    public String oauthCode;
    public TextInputLayout oktaPasswordLayout;
    /**
     * Used here only for its validateInput check on the email field.
     */
    public EnrollmentActivity enrollmentHelper;
    /**
     * The parsed initial reply; showDomainSelection rebuilds the domain list from it each time the
     * password form opens.
     */
    public JSONObject initialResponse;
    public boolean hasGoogleAuth;
    public boolean hasHexAuth;
    public boolean hasAzureAuth;
    public boolean hasOktaAuth;
    public int selectedDomainId;
    public AuthenticationContext azureAuthClient;
    /**
     * Active form: 0 menu, 1 password with domain, 2 Google, 3 Azure, 4 Okta email, 5 Okta email
     * with a domain choice. It is static, so all instances of this activity share it, and
     * onConfigurationChanged reads it to restore the form.
     */
    public static int loginState;
    public ResultCallbackReceiver resultReceiver;
    /**
     * Last Okta reply that listed several domains, kept so the spinner can be refilled after a
     * configuration change.
     */
    public JSONObject domainResponse;

    /**
     * Defaults before the server reply is read. hasHexAuth starts true, but onCreate resets it
     * from the reply, and selectedDomainId -1 means no domain has been chosen.
     */
    public EnrollValidationActivity() {
        isEmailLoginMode = false;
        hasGoogleAuth = false;
        hasHexAuth = true;
        hasAzureAuth = false;
        hasOktaAuth = false;
        selectedDomainId = -1;
        new ArrayList<>();
        new ArrayList<>();

        domainIds = new ArrayList<>();
        domainSelectionShown = false;
        enrollmentHelper = new EnrollmentActivity();
        hexString = "";
        azureClientId = "";
        azureAuthority = "";


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_validation);
        // An already enrolled device has nothing to do on this screen, so the activity is asked to
        // finish.
        if (DeviceUtil.isEnrolled(getApplicationContext())) {
            finish();
        }
        // Views must be bound before the branches below, which touch enrollButton, emailText and
        // the domain views.
        bindViews();
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A state query parameter on the launch URI marks the Okta browser redirect. A
                // missing URI or missing parameter makes oauthState null, which selects the normal
                // start-up branch.
                Uri appLinkData = getIntent().getData();
                try {
                    oauthState = appLinkData.getQueryParameter("state");
                } catch (Exception e) {
                    oauthState = null;
                }
                if (oauthState != null) {
                    // The redirect URI is cleared from the stored intent, so getIntent() no longer
                    // carries the code once it has been handled.
                    intent = getIntent();
                    intent.setData(null);
                    setIntent(intent);
                    showProgress("Validating", true);
                    oauthCode = appLinkData.getQueryParameter("code");
                    if (oauthCode != null) {
                        domainSelectionShown = false;
                        Context applicationContext = getApplicationContext();
                        SharedPreferences deviceEncryptedSharedPreferences = null;
                        // From Android N the preferences are also opened in device-protected
                        // storage, which is readable before the user unlocks. The normal
                        // preferences are opened only when the user is not locked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Context deviceProtectedStorageContext = applicationContext.createDeviceProtectedStorageContext();
                            deviceEncryptedSharedPreferences = PreferenceManager.getDefaultSharedPreferences(deviceProtectedStorageContext);
                        }
                        SharedPreferences sharedPreferences = null;
                        if (!DeviceUtil.isUserLocked(applicationContext)) {
                            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                        }
                        String responseOKTAServerState = "";
                        // Keys that PrefKeys knows are read from device-protected storage when it
                        // exists; otherwise the normal preferences are used. If neither store is
                        // available the value stays empty.
                        if (PrefKeys.isKnownKey("oktaserverstate") && deviceEncryptedSharedPreferences != null) {
                            responseOKTAServerState = deviceEncryptedSharedPreferences.getString("oktaserverstate"
                                    , "");
                        } else if (sharedPreferences != null) {
                            responseOKTAServerState = sharedPreferences.getString("oktaserverstate"
                                    , "");
                        }
                        oktaServerState = responseOKTAServerState;
                        // openBrowserForAuth saved the server URL under this key before leaving
                        // for the browser, because the redirect starts the activity without the
                        // server extra.
                        String temporaryUrlStoredForOkta = "";
                        if (PrefKeys.isKnownKey("TemporaryUrlStoredForOkta")
                                && deviceEncryptedSharedPreferences != null) {
                            temporaryUrlStoredForOkta = deviceEncryptedSharedPreferences.getString("TemporaryUrlStoredForOkta"
                                    , "");
                        } else if (sharedPreferences != null) {
                            temporaryUrlStoredForOkta = sharedPreferences.getString("TemporaryUrlStoredForOkta"
                                    , "");
                        }
                        serverUrl = temporaryUrlStoredForOkta;
                        Log.d(TAG, "onCreate: "+serverUrl);
                        // The returned state must match the stored one. For example, stored "abc"
                        // and returned "abc" goes on to send the code; any other value shows the
                        // generic error and re-enables the button.
                        if (oktaServerState.equals(oauthState)) {
                            isEmailLoginMode = true;
                            // Setting loginState 4 and email mode keeps the email-only form if the
                            // screen is rebuilt while the code is being exchanged.
                            loginState = 4;
                            oktaPasswordLayout.setVisibility(View.GONE);
                            sendOktaCodeToServer();
                        } else {
                            dismissProgress();
                            Log.d(TAG, "onCreate: security error");
                            showAlert(getResources().getString(R.string.enroll_unknown_error));
                            enrollButton.setEnabled(true);
                        }

                    } else {
                        dismissProgress();
                        showAlert(getResources().getString(R.string.enroll_unknown_error));
                        enrollButton.setEnabled(true);
                    }
                } else {
                    isEmailLoginMode = false;
                    emailText.setText("");
                    // Normal start: the server URL and initial reply come from the intent extras.
                    // When the reply extra is absent, both fall back to the stored server URL and
                    // the stored initialServerResponse.
                    serverUrl = intent.getStringExtra("server");
                    JSONObject jsonObject;
                    String server_response = intent.getStringExtra("responseObject");
                    if (server_response == null) {
                        serverUrl = DeviceUtil.getServerUrl();
                        server_response = PreferenceStore.create(getApplicationContext()).getString("initialServerResponse", null);

                    }
                    // If parsing fails, the catch below only logs it and the flags keep their
                    // constructor defaults.
                    jsonObject = new JSONObject(server_response);
                    initialResponse = jsonObject;
                    // Each flag defaults to false when absent, so hasHexAuth is false here unless
                    // the reply turns it on.
                    hasGoogleAuth = DeviceUtil.getJsonBoolean(jsonObject, "hasGoogleAuth", false);
                    hasHexAuth = DeviceUtil.getJsonBoolean(jsonObject, "hasHexAuth", false);
                    hasAzureAuth = DeviceUtil.getJsonBoolean(jsonObject, "hasAzureAuth", false);
                    hasOktaAuth = DeviceUtil.getJsonBoolean(jsonObject, "hasOktaAuth", false);
                    hexString = DeviceUtil.getJsonNonNullString(jsonObject, "hexString", "");
                    azureClientId = DeviceUtil.getJsonOptString(jsonObject, "hexAzureId", "");
                    azureAuthority = DeviceUtil.getJsonOptString(jsonObject, "hexAzureUri", "");
                    // Fills the domain spinner now, so the password form is ready if it opens
                    // without the menu.
                    populateDomains(jsonObject);
                }
            } catch (Exception exception) {
                Log.e(TAG, "onCreate: ", exception);
            }
        }
        // Must come after the reply is parsed, because the Google options use hexString.
        setupGoogleSignIn();
        updateAuthOptionVisibility();
        enrollButton.setOnClickListener(new EnrollLoginClickListener(this));
        domainSpinnerAlt.setOnFocusChangeListener(new EnrollFocusColorListener(this));
        hideStatusBar();
        updateAuthOptionVisibility();
        setUpAuthButtons();
        // A saved Knox user name is shown and locked in the email field; otherwise the field is
        // emptied.
        fillSavedEmail();
    }

    /**
     * Signs in to Azure AD and sends the obtained token to the server.
     */
    public final void loginWithAzure() {

        // Without a connection the sign-in is not attempted and a connection alert is shown
        // instead.
        if (!DeviceUtil.isNetworkConnected(getApplicationContext())) {
            showAlert(getString(R.string.azure_connection_error), getString(R.string.connection_error_title),
                    getString(R.string.connection_error_button));
            return;
        }
        try {
            // Only warns with a toast about an old WebView; sign-in continues either way.
            checkWebViewVersion();
            // Uses the common authority with authority validation on. The context is kept in
            // azureAuthClient so onActivityResult can forward results to it.
            azureAuthClient = new AuthenticationContext(this, "https://login.microsoftonline.com/common", true, null);
            // PromptBehavior.Always asks for credentials on every attempt instead of reusing a
            // cached token.
            azureAuthClient.acquireToken(this, azureClientId, azureClientId, azureAuthority, PromptBehavior.Always, new AuthenticationCallback<AuthenticationResult>() {

                @Override
                public void onError(Exception exc) {
                    Log.e(TAG, "Error getting token: " + exc.toString());
                    showAlert("Invalid Authentication : " + exc.getMessage());
                }

                @Override
                public void onSuccess(AuthenticationResult authenticationResult) {
                    Log.v(TAG, "Successfully obtained token");
                    // A non-empty access token goes to signInWithAzureToken, which wraps it in an
                    // enrollment request with authenticationType 3.
                    if (authenticationResult != null && !authenticationResult.getAccessToken().isEmpty()) {
                        try {
                            signInWithAzureToken(EnrollValidationActivity.this, authenticationResult.getAccessToken());
                        } catch (Exception e) {
                            Log.e(TAG, "Exception Generated, Unable to hit the backend: " + e.toString());
                            showAlert("Invalid Authentication : " + e.getMessage());
                        }
                    } else {
                        Log.e(TAG, "Error: token came back empty");
                        showAlert("Invalid Authentication : empty token");
                    }
                }


            });
        } catch (Exception exception) {
            // Failures while setting up the sign-in are only logged; no alert is shown.
            Log.e(TAG, "outlook exception : " + exception.getMessage());
        }
    }

    @Override
    public void onResume() {
        // Re-reads the Knox user name on each resume, and closes the screen once the device counts
        // as enrolled.
        fillSavedEmail();
        if (DeviceUtil.isEnrolled(getApplicationContext())) {
            finish();
        }
        super.onResume();
    }

    /**
     * Looks up the WebView package's version code and shows a long toast when it is below the
     * fixed threshold. A missing package is only logged, and the caller is never stopped.
     */
    public void checkWebViewVersion() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo("com.google.android.webview", 0);
            Log.d(TAG, "version code: " + pInfo.versionCode);
            if (pInfo.versionCode < 288309150) {
                String text = "Update <b>Android System WebView</b> app before proceeding to enroll with Azure AD credentials.";
                Toast.makeText(
                        this,
                        Html.fromHtml(text),
                        Toast.LENGTH_LONG).show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Android System WebView is not found");
        }
    }

    /**
     * Dispatches on the receiver's result code. Code 0 only logs; codes 1, 4 and 5 carry a
     * statusCode and, on 200, a JSON response string whose status field picks the branch. Status
     * codes 500 and 501 show network and certificate alerts. Each failure path dismisses the
     * progress dialog and re-enables enrollButton so the user can retry. Other result codes are
     * ignored.
     */
    @Override
    public void onResult(int resultCode, final Bundle resultData) {
        switch (resultCode) {
            case 0:
                Log.d(TAG, "Service is running");
                break;
            case 1:
                Log.d(TAG, "Service is finished in EnrollValidationActivity");
                // Bundle.getInt returns 0 for an absent key, and 0 matches none of the branches
                // below.
                int statusCode = resultData.getInt("statusCode");
                Log.d(TAG, "onReceiveResult: " + " oktaserverresponse2 " + resultData.toString());
                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(resultData.getString("response"));
                        // The reply is passed to DeviceUtil.applyBatteryOptimization before its
                        // status is examined, whatever that status turns out to be.
                        DeviceUtil.applyBatteryOptimization(this, result);
                        String jsonState = result.getString("Status");
                        if (jsonState.equals("Acknowledge")) {
                            Log.d(TAG, "inside Acknowledge ");
                            isEmailLoginMode = false;
                            DeviceUtil commonUtils = new DeviceUtil(this);
                            commonUtils.saveEnrolledDetails(result);
                            // The start screen chosen here is used only when three conditions
                            // hold: AfwEnabled is true, the app is not device owner, and the
                            // package is the work variant. In that case the afw flag is stored
                            // before launching. Any other case goes to the sync service class.
                            if (DeviceUtil.getJsonBoolean(result, "AfwEnabled", false) && !DeviceUtil.isDeviceOwner(this) && getPackageName().equals("com.velvivel.mdm.work")){
                                PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                                preferenceStore.putBoolean("afw",true);
                                launchActivityAndFinish(DeviceUtil.getStartActivity(10));
                            } else launchActivityAndFinish(DeviceUtil.getSyncServiceClass());
                        } else if (jsonState.equals("Error")) {
                            // A missing or non-integer ErrorCode becomes -1, which is passed to
                            // getEnrollErrorMessage for the alert text.
                            int Errorcode;
                            try {
                                Errorcode = result.getInt("ErrorCode");
                            } catch (Exception e) {
                                Errorcode = -1;
                            }
                            dismissProgress();
                            showAlert(getEnrollErrorMessage(Errorcode));
                            enrollButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceiveResult: ", e);
                    }
                } else if (statusCode == 500) {
                    dismissProgress();
                    showAlert("Network error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 501) {
                    dismissProgress();
                    showAlert("Certificate error occurred");
                    enrollButton.setEnabled(true);
                }
                break;
            case 4:
                // Unlike code 1, an Acknowledge here also saves the enrollment and the
                // isKnoxExcluded flag before choosing the next screen.
                statusCode = resultData.getInt("statusCode");
                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(resultData.getString("response"));
                        DeviceUtil.applyBatteryOptimization(this, result);
                        String jsonState = result.getString("Status");
                        if (jsonState.equals("Acknowledge")) {
                            Log.d(TAG, "inside Acknowledge ");
                            isEmailLoginMode = false;
                            DeviceUtil commonUtils = new DeviceUtil(this);
                            commonUtils.saveEnrolledDetails(result);
                            commonUtils.saveEnrollment(result);
                            dismissProgress();
                            PreferenceStore.getInstance().putBoolean("isKnoxExcluded", DeviceUtil.getJsonBoolean(result, "isKnoxExcluded", false));
                            // The work variant enforces initial compliance, applies default
                            // settings and grants the app's own permissions, then goes on to
                            // launch. A Knox enrollment instead starts admin activation and
                            // returns, without launching a screen or finishing.
                            if (getPackageName().equals("com.velvivel.mdm.work")){
                                PolicyController policyController = new PolicyController(this);
                                policyController.enforceInitialWorkCompliance();
                                policyController.applyDefaultSettings();
                                AfwUtil.autoGrantPermissionsToSelf(this);
                            } else if(DeviceUtil.isKnoxEnrolled(this) || DeviceUtil.isKnoxDeviceOwnerEnrolled(this)){
                                KnoxEnrollmentUtil.getInstance().startAdminActivation(this);
                                return;
                            }
                            // The start screen index differs for AfW-type devices;
                            // launchActivityAndFinish then closes this activity.
                            if (AfwUtil.isAfwType(this)) {
                                launchActivityAndFinish(DeviceUtil.getStartActivity(3));
                            }else launchActivityAndFinish(DeviceUtil.getStartActivity(4));
                        } else if (jsonState.equals("RequireAuthentication")) {
                            enrollButton.setEnabled(true);
                            dismissProgress();
                            showAlert("Authentication Failed");
                        } else if (jsonState.equals("Error")) {
                            int Errorcode;
                            try {
                                Errorcode = result.getInt("ErrorCode");
                            } catch (Exception e) {
                                Errorcode = -1;
                            }
                            enrollButton.setEnabled(true);
                            dismissProgress();
                            showAlert(getEnrollErrorMessage(Errorcode));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceiveResult: ", e);
                    }

                } else if (statusCode == 500) {
                    dismissProgress();
                    showAlert("Network error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 501) {
                    dismissProgress();
                    showAlert("Certificate error occurred");
                    enrollButton.setEnabled(true);
                }
                break;
            case 5:
                // Here status is a string holding a code. "400" shows the server's error text;
                // "203" means several domains match and fills the spinner from domain_list; "200"
                // carries the browser URL and the state to check on return; "403" shows the
                // license alert.
                Log.d(TAG, "onReceiveResult: okta");
                statusCode = resultData.getInt("statusCode");
                Log.d(TAG, "onReceiveResult: oktaserverresponse1 " + resultData.toString());
                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(resultData.getString("response"));
                        String jsonState = DeviceUtil.getJsonNonNullString(result, "status", null);
                        if (jsonState.equals("400")) {
                            String error = DeviceUtil.getJsonNonNullString(result, "error", null);
                            dismissProgress();
                            showAlert(error);
                            enrollButton.setEnabled(true);
                        } else if (jsonState.equals("203")) {
                            Log.d(TAG, "onReceiveResult: okta Multiple domains present");

                            // loginState 5 and the saved reply let onConfigurationChanged rebuild
                            // the email form together with the domain spinner.
                            loginState = 5;
                            domainResponse = result;
                            configureDomainSpinner(domainResponse);

                        } else if (jsonState.equals("200")) {
                            String url = DeviceUtil.getJsonNonNullString(result, "url", null);
                            // The state is stored in preferences because the browser redirect
                            // arrives in a new onCreate, which reads oktaserverstate back before
                            // accepting the code.
                            oktaServerState = DeviceUtil.getJsonNonNullString(result, "ServerState", null);
                            PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                            preferenceStore.putString("oktaserverstate", oktaServerState);
                            openBrowserForAuth(url);
                        } else if (jsonState.equals("403")) {
                            dismissProgress();
                            showAlert(getResources().getString(R.string.enroll_okta_license),
                                    getString(R.string.unauth_enroll),
                                    getString(R.string.connection_error_button));
                            enrollButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceiveResult: ", e);
                    }
                } else if (statusCode == 403) {
                    dismissProgress();
                    showAlert(getResources().getString(R.string.enroll_okta_license),
                            getString(R.string.unauth_enroll),
                            getString(R.string.connection_error_button));
                    enrollButton.setEnabled(true);
                }
                // This is a separate if, so 500 and 501 are checked here after the chain above has
                // run.
                if (statusCode == 500) {
                    dismissProgress();
                    showAlert("Network error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 501) {
                    dismissProgress();
                    showAlert("Certificate error occurred");
                    enrollButton.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ADAL delivers its interactive result through the activity result, so it is forwarded
        // whenever an Azure context exists, before the Google request code is checked.
        if (azureAuthClient != null) {
            azureAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        // 9001 is the request code the Google button passes to startActivityForResult.
        if (requestCode == 9001) {
            // Wrap the sign-in result in a completed task
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when sign-in fails or is cancelled; that case is
                // only logged and the menu stays on screen.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.d(TAG, "google auth success");
                String token = account.getIdToken();
                // The ID token is added to the base enrollment request together with
                // authenticationType 2.
                JSONObject request = new DeviceUtil(this).getEnrollJsonParameter2(serverUrl, "", "", "");
                try {
                    request.put("oauthToken", token);
                    request.put("authenticationType", 2);
                    sendAuthToServer(request);
                } catch (Exception e1) {
                    Log.e(TAG, "handleSignInResult: ", e1);
                }
            } catch (ApiException e) {
                Log.d(TAG, "signInResult:failed code=" + e.getStatusCode());
            }
        }
    }

    //region set up UI
    public final void setupGoogleSignIn() {
        // Builds a client on the default sign-in options that also requests an ID token, using
        // hexString as the server client id. Any failure is logged and googleSignInClient keeps
        // its previous value.
        try {
            // Default sign-in options with an ID token requested for the server client id
            GoogleSignInOptions defaultOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
            String clientId = this.hexString;
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(defaultOptions).requestIdToken(clientId).build();

            googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        } catch (Exception e) {
            Log.e(TAG, "response" + e.getMessage());
        }
    }

    /**
     * Fills the spinner from the Okta reply's domain_list, a JSON array held as a string, and
     * reads each label from the "name" key. Unlike populateDomains, it puts a prompt item first
     * with id -1 so loginWithOkta can tell when nothing was chosen. Example: ids 7 and 9 named A
     * and B give the items prompt, A, B and domainIds -1, 7, 9; choosing B at position 2 yields 9.
     * An empty list returns before the spinner is shown.
     */
    public void configureDomainSpinner(JSONObject domainData) {
        try {
            domainSelectionShown = false;
            String domainListJson = DeviceUtil.getJsonOptString(domainData, "domain_list", "");
            JSONArray domain_list = new JSONArray(domainListJson);
            if (domain_list.length() == 0) {
                return;
            }
            domainTextView.setVisibility(View.VISIBLE);
            domainSpinner.setVisibility(View.VISIBLE);
            // The overridden getView greys the text of the collapsed spinner only; drop-down rows
            // use the standard layout.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView text = (TextView) super.getView(position, convertView, parent);
                    text.setTextColor(getResources().getColor(R.color.light_gray));
                    return text;
                }
            };
            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(spinnerAdapter);
            // domainIds is cleared and rebuilt in step with the adapter, so positions stay
            // aligned.
            domainIds.clear();
            domainIds.add(-1);
            spinnerAdapter.add(getString(R.string.enroll_domain_selector));
            for (int position = 0; position < domain_list.length(); position++) {
                domainIds.add(domain_list.getJSONObject(position)
                        .getInt("id"));
                spinnerAdapter.add(DeviceUtil.getJsonOptString(domain_list.getJSONObject(position),
                        "name", ""));
            }
            spinnerAdapter.notifyDataSetChanged();
            // Ends the progress shown since the email was sent and re-enables the button, so the
            // user can pick a domain and submit again.
            dismissProgress();
            enrollButton.setEnabled(true);

        } catch (Exception e) {
            Log.d(TAG, "configureMultipleOktaDomainSpinner: ", e);
        }
    }

    /**
     * Wires the four option buttons. Each sets loginState for its flow, the password button
     * through showDomainSelection, so a rebuild restores the right form. The listeners attach to
     * the current views, so this must run again whenever bindViews replaces them.
     */
    public void setUpAuthButtons() {
        hexAuthButton.setOnClickListener((View.OnClickListener) view -> {
            showDomainSelection();
            userInputLayout.setErrorEnabled(false);
            passwordInputLayout.setErrorEnabled(false);
        });

        googleAuthButton.setOnClickListener((View.OnClickListener) view -> {
            loginState = 2;
            // The intent is taken first, then signOut drops the client's signed-in account. The
            // sign-in result comes back to onActivityResult under request code 9001.
            Intent signInIntent = googleSignInClient.getSignInIntent();
            googleSignInClient.signOut();
            startActivityForResult(signInIntent, 9001);
        });

        microsoftAuthButton.setOnClickListener((View.OnClickListener) view -> {
            loginState = 3;
            loginWithAzure();
        });

        oktaAuthButton.setOnClickListener((View.OnClickListener) view -> {
            loginState = 4;
            userInputLayout.setErrorEnabled(false);
            showEmailLoginMode();
        });
    }

    /**
     * Resets the requested orientation to unspecified before leaving. It then starts the target in
     * a new task that clears the current one, and finishes this activity even when the target is
     * null.
     */
    public final void launchActivityAndFinish(Class activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (activity != null) {
            final Intent intent = new Intent(this, activity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Looks up every view field. It runs in onCreate and again after each setContentView in
     * onConfigurationChanged, since the new layout creates new views.
     */
    public void bindViews() {
        oktaPasswordLayout = findViewById(R.id.textInputPassword);
        domainLabel = findViewById(R.id.domainText);
        domainSpinnerAlt = findViewById(R.id.domainSpinner);
        authMenuLayout = findViewById(R.id.auth_menu_layout);
        hexAuthLayout = findViewById(R.id.hex_auth_layout);
        domainSpinner = findViewById(R.id.domainSpinner);
        domainTextView = findViewById(R.id.domainText);
        userInputLayout = findViewById(R.id.textInputUser);
        passwordInputLayout = findViewById(R.id.textInputPassword);
        LinearLayout authGrid = findViewById(R.id.authGrid);
        enrollButton = findViewById(R.id.btn_enroll_validation);
        hexAuthButton = findViewById(R.id.authButtonVelvivel);
        googleAuthButton = findViewById(R.id.authButtonGoogle);
        microsoftAuthButton = findViewById(R.id.authButtonMicrosoft);
        oktaAuthButton = findViewById(R.id.authButtonOkta);
        emailText = findViewById(R.id.email_Text);
        passwordText = findViewById(R.id.password_Text);
    }

    //endregion


    //region login

    public void loginWithOkta() {
        Log.d(TAG, "loginForOkta: ");
        // Validates the email and, when it is valid, sends it with the server URL and an optional
        // domain id to the enrollment service; the reply arrives in onResult.
        try {
            String email = emailText.getText().toString().trim();
            // The focus listener is attached on each call, so validation runs whenever the field
            // next gains focus.
            emailText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) enrollmentHelper.validateInput(userInputLayout, emailText);
            });

            // An empty or malformed address shows the field error and re-enables the button
            // without sending any request.
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                userInputLayout.setError(getString(R.string.enroll_inavlid_username));
                enrollButton.setEnabled(true);
            } else {
                lockOrientation();
                showProgress("Validating...", true);
                resultReceiver = new ResultCallbackReceiver(new Handler());
                resultReceiver.listener = this;
                Intent intent1 = new Intent("com.velvivel.mdm.OKTAAUTHENTICATE");
                intent1.putExtra("server", serverUrl);
                intent1.putExtra("username", email);
                intent1.putExtra("receiver", resultReceiver);

                // A visible spinner means a domain must be chosen. Position 0 from
                // configureDomainSpinner holds the -1 prompt, so leaving it selected stops here
                // with the button enabled again. The id is sent as a string extra, whereas
                // sendAuthToServer puts it in the JSON as a number.
                if (domainSpinner.getVisibility() == View.VISIBLE) {
                    int selected = domainSpinner.getSelectedItemPosition();
                    selectedDomainId = domainIds.get(selected);
                    if (selectedDomainId == -1) {
                        dismissProgress();
                        enrollButton.setEnabled(true);
                        return;
                    }
                    String domain_id = String.valueOf(selectedDomainId);
                    intent1.putExtra("domain", domain_id);
                }
                // From Android O the work is queued to EnrollmentJobService under the same job id
                // that sendAuthToServer uses. On older versions EnrollmentService is started
                // directly, with the intent made explicit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, intent1);
                } else {
                    intent1.setClass(this, EnrollmentService.class);
                    startService(intent1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loginForOkta: ", e);
        }
    }

    /**
     * Stores serverUrl for the redirect's new onCreate, then opens url as a Custom Tabs request,
     * which the session extra with a null binder marks. If no app handles it, a plain view intent
     * is tried; if that also fails, an alert asks for a browser. When DeviceUtil.isSamsung() is
     * true the activity finishes after the launch.
     */
    public final void openBrowserForAuth(String url) {
        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        preferenceStore.putString("TemporaryUrlStoredForOkta", serverUrl);
        dismissProgress();
        enrollButton.setEnabled(true);
        try {
            Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);
            Bundle extras = new Bundle();
            BundleCompat.putBinder(extras, "android.support.customtabs.extra.SESSION", null);
            customTabsIntent.putExtras(extras);
            customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            customTabsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.setData(Uri.parse(url));
            ContextCompat.startActivity(this, customTabsIntent, null);
        } catch (android.content.ActivityNotFoundException anf) {
            try {
                Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openBrowser);
            } catch (android.content.ActivityNotFoundException exception) {
                showAlert("No browsers detected! \nInstall one to complete the authentication to enroll in Example MDM.");
            }
        }
        if (DeviceUtil.isSamsung()) finish();
    }

    /**
     * Builds the base request and adds the redirect's code and state with authenticationType 4;
     * oauthCode and oauthState must already be set by onCreate.
     */
    public void sendOktaCodeToServer() {
        DeviceUtil commonUtils = new DeviceUtil(this);
        JSONObject request = commonUtils.getEnrollJsonParameter2(serverUrl, "", "", "");
        try {
            request.put("okta_code", oauthCode);
            request.put("authenticationType", 4);
            request.put("okta_state", oauthState);
            sendAuthToServer(request);
        } catch (Exception e) {
            Log.e(TAG, "oktaSendToServer: ", e);
        }
    }

    /**
     * Shared by the Google, Azure and Okta-code flows. The action becomes AUTO_ENROLL instead of
     * AUTHENTICATE when any Knox, zero-touch or QR enrollment check is true. When domainIds is
     * non-empty, the spinner position picks domain_id: for example, domainIds 7, 9 at position 1
     * sends 9. The request travels as a JSON string extra together with the receiver that calls
     * onResult.
     */
    public final void sendAuthToServer(JSONObject jsonParams) {
        try {
            lockOrientation();
            showProgress("Authenticating...", true);
            // A new receiver is made for each request and replaces the previous one in
            // resultReceiver.
            resultReceiver = new ResultCallbackReceiver(new Handler());
            resultReceiver.listener = this;
            Intent intent1 = new Intent("com.velvivel.mdm.AUTHENTICATE");
            if (DeviceUtil.isKnoxEnrolled(this) || DeviceUtil.isKnoxDeviceOwnerEnrolled(this) || DeviceUtil.isZeroTouchEnrollment(this) || DeviceUtil.isQrCodeEnrolment(this))
                intent1 = new Intent("com.velvivel.mdm.AUTO_ENROLL");
            if (!domainIds.isEmpty()) {
                selectedDomainId = domainIds.get(domainSpinner.getSelectedItemPosition());
                jsonParams.put("domain_id", selectedDomainId);
            }
            intent1.putExtra("server", serverUrl);
            intent1.putExtra("parameter", jsonParams.toString());
            intent1.putExtra("receiver", resultReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, intent1);
            } else {
                intent1.setClass(this, EnrollmentService.class);
                startService(intent1);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendAuthToServer: ", e);
        }
    }

    /**
     * Takes the activity explicitly, adds the access token with authenticationType 3 to the base
     * request built from its serverUrl, and sends it through sendAuthToServer.
     */
    public static void signInWithAzureToken(EnrollValidationActivity activity, String azureToken) {
        DeviceUtil commonUtils = new DeviceUtil(activity);
        JSONObject serverRequest = commonUtils.getEnrollJsonParameter2(activity.serverUrl, "", "", "");
        try {
            serverRequest.put("azureToken", azureToken);
            serverRequest.put("authenticationType", 3);
            activity.sendAuthToServer(serverRequest);
        } catch (Exception e) {
            Log.e(TAG, "handleOutlookSignin: ", e);
        }
    }

    /**
     * Fills the spinner for the password form from domain_list with no prompt item, so domainIds
     * matches the spinner position for position. The item whose id equals domain_selected is
     * pre-selected, or position 0 if none matches; for example, domain_selected 9 with ids 7, 9
     * selects position 1. Each label is domain_name plus a suffix from domain_type: 1 adds (AD), 2
     * adds (GSuite), 3 adds (Azure AD), anything else adds nothing, so "corp" with type 1 shows
     * corp(AD).
     */
    public void populateDomains(JSONObject domainMap) {
        try {
            int defaultDomainId = DeviceUtil.getJsonInt(domainMap, "domain_selected", 0);
            String domainListJson = DeviceUtil.getJsonOptString(domainMap, "domain_list", "");
            JSONArray domain_list = new JSONArray(domainListJson);
            if (domain_list.length() == 0) {
                return;
            }
            domainTextView.setVisibility(View.VISIBLE);
            domainSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView text = (TextView) super.getView(position, convertView, parent);
                    text.setTextColor(getResources().getColor(R.color.light_gray));
                    return text;
                }
            };
            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(spinnerAdapter);
            domainIds.clear();
            int position_default_domain = 0;
            String domain_name, domain_type;
            for (int position = 0; position < domain_list.length(); position++) {
                if (defaultDomainId == domain_list.getJSONObject(position)
                        .getInt("id"))
                    position_default_domain = position;
                domainIds.add(domain_list.getJSONObject(position)
                        .getInt("id"));
                domain_name = DeviceUtil.getJsonOptString(domain_list.getJSONObject(position),
                        "domain_name", "");
                int domain_id = DeviceUtil.getJsonInt(domain_list.getJSONObject(position),
                        "domain_type", 0);
                switch (domain_id) {
                    case 1:
                        domain_type = "(AD)";
                        break;
                    case 2:
                        domain_type = "(GSuite)";
                        break;
                    case 3:
                        domain_type = "(Azure AD)";
                        break;
                    default:
                        domain_type = "";
                }
                spinnerAdapter.add(domain_name.concat(domain_type));
            }
            spinnerAdapter.notifyDataSetChanged();
            domainSpinner.setSelection(position_default_domain);
            // While domainInitialized is false, a selection callback only sets the flag. Later
            // callbacks clear the password, so changing domain means typing it again.
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (domainInitialized) {
                        passwordText.setText("");
                    }
                    domainInitialized = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (domainInitialized) {
                        passwordText.setText("");
                    }
                    domainInitialized = true;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "set domains exception:");
        }
    }
    //endregion

    public void showDomainSelection() {
        // Switches to the password form with its domain spinner and rebuilds the domains from
        // initialResponse each time it opens.
        loginState = 1;
        isEmailLoginMode = false;
        oktaPasswordLayout.setVisibility(View.VISIBLE);
        domainLabel.setVisibility(View.VISIBLE);
        domainSpinnerAlt.setVisibility(View.VISIBLE);
        authMenuLayout.setVisibility(View.GONE);
        hexAuthLayout.setVisibility(View.VISIBLE);
        domainSelectionShown = true;
        populateDomains(initialResponse);
    }

    /**
     * Shows a button for each enabled sign-in type; buttons for disabled types keep the visibility
     * the layout gives them. When none of Google, Azure or Okta is enabled, the menu is skipped
     * and the password form opens directly, whatever hasHexAuth holds.
     */
    public void updateAuthOptionVisibility() {
        if (hasHexAuth) {
            hexAuthButton.setVisibility(View.VISIBLE);
        }
        if (hasGoogleAuth) {
            googleAuthButton.setVisibility(View.VISIBLE);
        }
        if (hasAzureAuth) {
            microsoftAuthButton.setVisibility(View.VISIBLE);
        }
        if (hasOktaAuth) {
            oktaAuthButton.setVisibility(View.VISIBLE);
        }
        if (!hasGoogleAuth && !hasAzureAuth && !hasOktaAuth) {
            authMenuLayout.setVisibility(View.GONE);
            hexAuthLayout.setVisibility(View.VISIBLE);
            showDomainSelection();
        } else {
            authMenuLayout.setVisibility(View.VISIBLE);
            hexAuthLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty Knox user name is placed in the email field and locks it; otherwise the field is
     * cleared and made editable.
     */
    public final void fillSavedEmail() {
        String savedEmail = DeviceUtil.getKnoxUserName(this);
        if(!savedEmail.isEmpty()){
            emailText.setText(savedEmail);
            emailText.setEnabled(false);
        }else {
            emailText.setText("");
            emailText.setEnabled(true);

        }
    }

    /**
     * Opens the email-only form for Okta by hiding the password, the domain label and the spinner.
     * The keyboard's Done action starts loginWithOkta only while isEmailLoginMode is true, and
     * returning false lets the default Done handling continue.
     */
    public void showEmailLoginMode() {
        isEmailLoginMode = true;
        authMenuLayout.setVisibility(View.GONE);
        hexAuthLayout.setVisibility(View.VISIBLE);
        oktaPasswordLayout.setVisibility(View.GONE);
        domainLabel.setVisibility(View.GONE);
        domainSpinnerAlt.setVisibility(View.GONE);
        domainSelectionShown = true;
        emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && isEmailLoginMode) {
                    loginWithOkta();
                    enrollmentHelper.validateInput(userInputLayout, emailText);
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With a form open, Back returns to the option menu, re-wires the buttons, clears the
        // email unless a Knox user name supplies it, and resets loginState to 0. With the menu
        // showing, normal Back handling applies.
        if (domainSelectionShown) {
            authMenuLayout.setVisibility(View.VISIBLE);
            hexAuthLayout.setVisibility(View.GONE);
            domainSelectionShown = false;
            updateAuthOptionVisibility();
            setUpAuthButtons();
            if (DeviceUtil.getKnoxUserName(this).isEmpty())
                emailText.setText("");
            loginState = 0;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the screen in place. For forms 1, 4 and 5, the typed email, password and
        // spinner position are captured before setContentView replaces the views. The form
        // matching loginState is then rebuilt, and the values are put back last because
        // fillSavedEmail and the domain rebuild reset those fields.
        super.onConfigurationChanged(newConfig);
        // Reset so the first selection callback after the rebuild does not erase the restored
        // password.
        domainInitialized = false;
        String email = "", password = "";
        int selectedItemPosition = 0;
        if (loginState == 1 || loginState == 5 || loginState == 4) {
            email = emailText.getText().toString();
            password = passwordText.getText().toString();
            selectedItemPosition = domainSpinner.getSelectedItemPosition();
        }
        setContentView(R.layout.activity_enroll_validation);
        bindViews();
        fillSavedEmail();
        try {
            // Hides the keyboard using the focused view's window token, or a new detached view
            // when nothing has focus.
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View focusedView =
                    getCurrentFocus() == null ? new View(this) : getCurrentFocus();
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("Util", "hideKeyboard: ", e);
        }
        if (loginState == 1) {
            showDomainSelection();
        } else if (loginState == 4) {
            showEmailLoginMode();
        } else if (loginState == 5) {
            showEmailLoginMode();
            configureDomainSpinner(domainResponse);
        } else {
            // The menu state and the Google or Azure states all rebuild the option menu and its
            // button listeners.
            updateAuthOptionVisibility();
            setUpAuthButtons();
        }
        if (loginState == 1 || loginState == 5 || loginState == 4) {
            emailText.setText(email);
            passwordText.setText(password);
            domainSpinner.setSelection(selectedItemPosition);
        }

        // The click and focus listeners are re-attached to the new views, and the Google client is
        // rebuilt as well.
        setupGoogleSignIn();
        enrollButton.setOnClickListener(new EnrollLoginClickListener(this));
        domainSpinnerAlt.setOnFocusChangeListener(new EnrollFocusColorListener(this));

    }
}
