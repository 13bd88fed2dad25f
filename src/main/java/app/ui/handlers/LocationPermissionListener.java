/*
 * Asks the system for background location permission; the result comes back to the activity's
 * onRequestPermissionsResult with request code 126.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.DialogInterface;

import com.velvivel.mdm.ui.PermissionActivity;

public class LocationPermissionListener implements DialogInterface.OnClickListener {

	public final PermissionActivity activity;

	public LocationPermissionListener(PermissionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 126);
	}
}
