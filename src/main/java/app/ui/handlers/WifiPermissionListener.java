/*
 * OK button of the Wi-Fi screen's permission dialog: it asks the system for fine location
 * permission, tagging the request with a fixed code that the activity's permission result callback
 * receives.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.DialogInterface;

import com.velvivel.mdm.ui.WifiActivity;

/**
 * Handles the OK button click of a permission dialog box
 */

public class WifiPermissionListener implements DialogInterface.OnClickListener {

	public final WifiActivity activity;

	public WifiPermissionListener(WifiActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
	}
}
