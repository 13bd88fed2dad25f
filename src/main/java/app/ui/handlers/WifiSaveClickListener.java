/*
 * Save handler for the Wi-Fi dialog: it reads SSID, security choice, key, EAP fields and
 * checkboxes, validates SSID and key through the two input layouts, and only when neither shows an
 * error builds a JSON description, wraps it in a network info object, hands it to the Wi-Fi config
 * manager and closes the dialog. On an error the dialog stays open.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.mdm.ui.WifiActivity;

import wifi.config.WifiConfigManager;
import wifi.config.WifiNetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the save button click on the Wi-Fi screen.
 *
 */
public class WifiSaveClickListener implements View.OnClickListener {

	public final WifiActivity activity;
	public final EditText ssidInput;
	public final Spinner encryptionSpinner;
	public final EditText passwordInput;
	public final CheckBox autoJoinCheckBox;
	public final CheckBox hiddenCheckBox;
	public final AlertDialog dialog;
	public final TextInputLayout ssidLayout;
	public final TextInputLayout passwordLayout;
	public final Spinner eapMethodSpinner;
	public final Spinner phase2Spinner;
	public final EditText userNameInput;
	public final EditText anonymousIdInput;

	public WifiSaveClickListener(WifiActivity activity, EditText ssidInput, CheckBox autoJoinCheckBox, CheckBox hiddenCheckBox,
						  Spinner encryptionSpinner, EditText passwordInput, Spinner eapMethodSpinner, Spinner phase2Spinner,
						  EditText userNameInput,EditText anonymousIdInput,TextInputLayout ssidLayout, TextInputLayout passwordLayout, AlertDialog dialog) {
		this.activity = activity;
		this.ssidInput = ssidInput;
		this.autoJoinCheckBox = autoJoinCheckBox;
		this.hiddenCheckBox = hiddenCheckBox;
		this.encryptionSpinner = encryptionSpinner;
		this.passwordInput = passwordInput;
		this.eapMethodSpinner = eapMethodSpinner;
		this.phase2Spinner = phase2Spinner;
		this.userNameInput = userNameInput;
		this.anonymousIdInput = anonymousIdInput;
		this.ssidLayout = ssidLayout;
		this.passwordLayout = passwordLayout;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String ssid = ssidInput.getText().toString().trim();
		Boolean autoJoin = autoJoinCheckBox.isChecked();
		Boolean isHidden = hiddenCheckBox.isChecked();
		int encryptionType = encryptionSpinner.getSelectedItemPosition();
		// The key is trimmed, so surrounding spaces do not count toward the eight-character
		// minimum; user name and anonymous identity are used untrimmed.
		String key = passwordInput.getText().toString().trim();

		int eapmethod = eapMethodSpinner.getSelectedItemPosition();
		int phase2 = phase2Spinner.getSelectedItemPosition();
		String username = userNameInput.getText().toString();
		String anonymousId = anonymousIdInput.getText().toString();

		// Spinner position 3, the same item that reveals the EAP fields in the security listener,
		// is sent as type 7; positions 0 to 2 pass through unchanged.
		if (encryptionType == 3) {
			encryptionType = 7 ;
		}
		if (ssid.isEmpty()) {
			ssidLayout.setError("Please Enter SSID");
		} else {
			// Clearing the text alone leaves the error slot enabled; disabling it too is what
			// makes isErrorEnabled false for the save check.
			ssidLayout.setError(null);
			ssidLayout.setErrorEnabled(false);
		}

		// The length check runs only while the password layout is visible, which the security
		// listener hides at position 0; a visible field with "abc123" fails.
		if (passwordLayout.getVisibility() == View.VISIBLE && key.length() < 8) {
			passwordLayout.setError("Provide an 8-character long password.");
		} else {
			passwordLayout.setError(null);
			passwordLayout.setErrorEnabled(false);
		}

		// Save only when neither field shows an error
		if (!ssidLayout.isErrorEnabled() && !passwordLayout.isErrorEnabled()) {
			JSONObject wifiJson = new JSONObject();
			try {
				wifiJson.put("SSID", ssid);
				wifiJson.put("encryptionType", encryptionType);
				wifiJson.put("autoJoin", autoJoin);
				wifiJson.put("isHidden", isHidden);
				// Types 1 and 2 carry the key as encryptionKey, type 7 carries it as the EAP
				// password, type 0 sends none. Example: SSID "Office", position 3, key "secret12"
				// gives type 7 with eapClientConfiguration holding password "secret12"; EAP method
				// and phase 2 go as spinner positions.
				if (encryptionType == 1 || encryptionType == 2) {
					wifiJson.put("encryptionKey", key);
				}
				if (encryptionType == 7) {
					JSONObject eapJson = new JSONObject();
					try {
						eapJson.put("eapMethod", eapmethod);
						eapJson.put("phase2", phase2);
						eapJson.put("userName", username);
						eapJson.put("password", key);
						eapJson.put("anonymousId", anonymousId);
						wifiJson.put("eapClientConfiguration", eapJson);
					} catch (Exception e) {
						Log.e("WifiActivity", "eap exception " + e);
					}
				}
			} catch (JSONException e) {
				// A JSON failure is only logged; the network is still created from whatever fields
				// were added before it.
				Log.e("WifiActivity", "json object exception " + e);
			}
			WifiNetworkInfo networkInfo = new WifiNetworkInfo(wifiJson);
			new WifiConfigManager(activity.getApplicationContext()).createWifiNetwork(networkInfo);
			dialog.dismiss();
		}
	}
}
