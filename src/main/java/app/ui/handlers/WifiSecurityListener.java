/*
 * Reacts to the Wi-Fi security spinner by showing or hiding the key field, the EAP sections and
 * the anonymous identity field. Position 3 reveals the EAP layouts and installs a listener on the
 * EAP method spinner; that listener shows the anonymous identity field for method 0, hides it
 * otherwise, and for method 0 installs a phase 2 listener that only recolours text.
 */
package app.ui.handlers;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.mdm.ui.WifiActivity;

/**
 * Handles the security spinner items of the Wi-Fi screen.
 *
 */

public class WifiSecurityListener implements AdapterView.OnItemSelectedListener {

	public final TextInputLayout keyLayout;
	public final Spinner eapMethodSpinner;
	public final Spinner phase2Spinner;
	public final LinearLayout eapLayout;
	public final LinearLayout anonymousIdLayout;
	public final LinearLayout eapPhase2Layout;
	public final TextInputLayout anonymousIdInputLayout;

	public WifiSecurityListener(WifiActivity activity, TextInputLayout keyLayout,LinearLayout eapLayout, LinearLayout eapPhase2Layout,
						 Spinner eapMethodSpinner,LinearLayout anonymousIdLayout, TextInputLayout anonymousIdInputLayout, Spinner phase2Spinner) {
		this.keyLayout = keyLayout;
		this.eapLayout =  eapLayout;
		this.eapPhase2Layout = eapPhase2Layout;
		this.eapMethodSpinner =  eapMethodSpinner;
		this.phase2Spinner = phase2Spinner;
		this.anonymousIdLayout = anonymousIdLayout;
		this.anonymousIdInputLayout = anonymousIdInputLayout;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
		((TextView) itemView).setTextColor(Color.BLACK);
		// Position 0 hides the key field; every other position shows it, which also turns on the
		// save handler's eight-character check.
		if (position == 0) {
			keyLayout.setVisibility(View.GONE);
		} else {
			keyLayout.setVisibility(View.VISIBLE);
		}

		if (position == 3) {
			eapLayout.setVisibility(View.VISIBLE);
			eapPhase2Layout.setVisibility(View.VISIBLE);
			// A fresh listener replaces any earlier one each time position 3 is chosen.
			eapMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					((TextView) view).setTextColor(Color.BLACK);
					// EAP method position 0 shows both anonymous identity layouts; any other
					// method hides them.
					if (position == 0) {
						anonymousIdLayout.setVisibility(View.VISIBLE);
						anonymousIdInputLayout.setVisibility(View.VISIBLE);
						phase2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								((TextView) view).setTextColor(Color.BLACK);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					} else {
						anonymousIdLayout.setVisibility(View.GONE);
						anonymousIdInputLayout.setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

		} else {
			// Leaving position 3 hides the EAP sections but neither resets the anonymous identity
			// layouts nor removes the EAP method listener.
			eapLayout.setVisibility(View.GONE);
			eapPhase2Layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
