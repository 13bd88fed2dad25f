/*
 * Validates the hotspot form on save. It copies the trimmed SSID, the spinner index and the
 * trimmed key into the activity. It flags an empty SSID and, when spinner index 1 is chosen, a key
 * shorter than 8 characters. Only when neither error is shown does it dismiss the dialog, switch
 * the hotspot toggle off if it was on, and refresh the hotspot name.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.mdm.ui.HotspotActivity;

import androidx.appcompat.app.AlertDialog;

public class HotspotSaveListener implements View.OnClickListener {

	public final HotspotActivity activity;
	public final EditText ssidInput;
	public final Spinner securitySpinner;
	public final EditText passwordInput;
	public final TextInputLayout ssidLayout;
	public final TextInputLayout passwordLayout;
	public final AlertDialog dialog;

	public HotspotSaveListener(HotspotActivity activity, EditText ssidInput, Spinner securitySpinner, EditText passwordInput, TextInputLayout ssidLayout, TextInputLayout passwordLayout, AlertDialog dialog) {
		this.activity = activity;
		this.ssidInput = ssidInput;
		this.securitySpinner = securitySpinner;
		this.passwordInput = passwordInput;
		this.ssidLayout = ssidLayout;
		this.passwordLayout = passwordLayout;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Values reach the activity before validation, so rejected entries still replace the
		// previous fields.
		activity.ssid = ssidInput.getText().toString().trim();
		activity.securityType = securitySpinner.getSelectedItemPosition();
		activity.preSharedKey = passwordInput.getText().toString().trim();

		if (activity.ssid.isEmpty())
			ssidLayout.setError("Enter the SSID.");
		else {
			// Disabling the error matters because the final check reads isErrorEnabled, which
			// setError with a message turns on.
			ssidLayout.setError(null);
			ssidLayout.setErrorEnabled(false);
		}

		// Example: index 1 with the 7-character key "abc1234" is rejected, while "abc12345"
		// passes; other indexes skip the length check.
		if (activity.securityType == 1 && !(activity.preSharedKey.length() >= 8))
			passwordLayout.setError("Provide an 8-character long password.");
		else {
			passwordLayout.setError(null);
			passwordLayout.setErrorEnabled(false);
		}

		if(!ssidLayout.isErrorEnabled() && !passwordLayout.isErrorEnabled()) {
			dialog.dismiss();
			if(activity.hotspotToggle.isChecked()) activity.hotspotToggle.setChecked(false);
			activity.refreshHotspotName();
		}
	}
}
