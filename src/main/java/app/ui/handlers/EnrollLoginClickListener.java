/*
 * Login button handler for the enrollment screen. In email-login mode it hands off to the Okta
 * login. Otherwise it validates the user and password fields, shows errors on their layouts, and
 * sends a login request built by DeviceUtil only when both pass. The button is disabled at the
 * start; the credential path re-enables it at the end, while the email path does not re-enable it
 * here.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.EnrollValidationActivity;

import app.util.DeviceUtil;

/**
 * Click listener for the Login button on Enroll Screen
 */
public class EnrollLoginClickListener implements View.OnClickListener {

    private final EnrollValidationActivity activity;

    public EnrollLoginClickListener(@NonNull EnrollValidationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.enrollButton.setEnabled(false);
        activity.userInputLayout.clearFocus();
        if (activity.isEmailLoginMode) {
            activity.loginWithOkta();
        } else {
            activity.passwordInputLayout.clearFocus();
            Log.d("LoginActivityValidation", "Login");
            // Focus listeners are reinstalled on each press, so later focus changes on both fields
            // go to the helper-based listeners.
            activity.emailText.setOnFocusChangeListener(new EnrollFocusListener(activity));
            activity.passwordText.setOnFocusChangeListener(new EnrollValidationFocusListener(activity));
            String userInput = activity.emailText.getText().toString().trim();
            String password = activity.passwordText.getText().toString();
            String username = "";
            String domain = "";
            boolean isUserValid;
            if (userInput.isEmpty()) {
                activity.userInputLayout.setError(activity.getString(R.string.enroll_inavlid_username));
                isUserValid = false;
            } else {
                // Domain and user name may be given separated by a backslash
                String[] parts = userInput.split("\\\\");
                // Examples: "CORP\alice" gives domain CORP and user alice, and "\alice" also gives
                // two parts, with an empty domain.
                if (parts.length == 2) {
                    domain = parts[0];
                    username = parts[1];
                    activity.userInputLayout.setError(null);
                    activity.userInputLayout.setErrorEnabled(false);
                    isUserValid = true;
                } else if (parts.length == 1) {
                    // split drops trailing empty strings, so "CORP\" yields one part even though
                    // it holds a backslash; this check rejects it instead of taking CORP as a
                    // user.
                    if (userInput.indexOf('\\') != -1) {
                        activity.userInputLayout.setError(activity.getString(R.string.enroll_inavlid_username));
                        isUserValid = false;
                    } else {
                        username = parts[0];
                        activity.userInputLayout.setError(null);
                        activity.userInputLayout.setErrorEnabled(false);
                        isUserValid = true;
                    }
                } else if (parts.length > 2) {
                    activity.userInputLayout.setError(activity.getString(R.string.enroll_inavlid_username));
                    isUserValid = false;
                } else {
                    activity.userInputLayout.setError(activity.getString(R.string.enroll_inavlid_username));
                    isUserValid = false;
                }
            }
            // isValid takes the user result only when a password is present, so both field errors
            // can be shown at once.
            boolean isValid = false;
            if (password.isEmpty()) {
                activity.passwordInputLayout.setError("Enter password");
            } else {
                activity.passwordInputLayout.setError(null);
                activity.passwordInputLayout.setErrorEnabled(false);
                isValid = isUserValid;
            }
            if (isValid) {
                // The request pairs the activity's initialResponse with the parsed username, the
                // domain (empty when none was given) and the raw password.
                activity.sendAuthToServer(new DeviceUtil(activity).createLoginRequest(activity.initialResponse, username, domain, password));
            }
            activity.enrollButton.setEnabled(true);
        }
    }
}
