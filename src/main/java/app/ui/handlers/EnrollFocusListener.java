/*
 * Focus handler for the enrollment email field that, only when focus is gained, passes the
 * username layout and email text to the activity's enrollment helper; losing focus does nothing.
 */
package app.ui.handlers;

import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.EnrollValidationActivity;

/**
 * Notifies the enrollment helper when the email field gains focus.
 */
public class EnrollFocusListener implements View.OnFocusChangeListener {

    private final EnrollValidationActivity activity;

    public EnrollFocusListener(@NonNull EnrollValidationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            activity.enrollmentHelper.handleFieldFocus(activity.userInputLayout, activity.emailText);
        }
    }
}
