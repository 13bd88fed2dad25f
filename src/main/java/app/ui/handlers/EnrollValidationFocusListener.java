/*
 * Focus handler for the validation screen's password field: each time the field gains focus, it
 * passes the activity's password layout and text field to the activity's enrollment helper; losing
 * focus does nothing.
 */
package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.EnrollValidationActivity;

/**
 * Passes the password field to the helper when it gains focus.
 *
 */
public class EnrollValidationFocusListener implements View.OnFocusChangeListener {

	public final EnrollValidationActivity activity;

	public EnrollValidationFocusListener(EnrollValidationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
			activity.enrollmentHelper.onFieldFocused(activity.passwordInputLayout, activity.passwordText);
		}
	}
}
