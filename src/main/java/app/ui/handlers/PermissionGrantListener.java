/*
 * Sets backgroundPromptDismissed on the activity, then opens the main activity only when
 * DeviceUtil.hasRequiredPermissions reports true; otherwise the user stays on the current screen.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.PermissionActivity;

import app.util.DeviceUtil;

public class PermissionGrantListener implements DialogInterface.OnClickListener {

	public final PermissionActivity activity;

	public PermissionGrantListener(PermissionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.backgroundPromptDismissed = true;

		if (DeviceUtil.hasRequiredPermissions(activity))
			activity.openMainActivity();
	}
}
