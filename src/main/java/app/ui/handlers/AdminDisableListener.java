/*
 * Switching the toggle on routes the user to the overlay permission, either through the activity's
 * special-access dialog with argument 1 when adminPreset is set, or straight to the system request
 * otherwise.
 */
package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminDisableListener implements CompoundButton.OnCheckedChangeListener {

	public final AdminActivationActivity activity;

	public AdminDisableListener(AdminActivationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isActive) {
		// All three conditions must hold: the toggle turned on, legacy storage allowed, and
		// overlays not yet permitted; turning the toggle off is ignored.
		if (isActive && DeviceUtil.isLegacyStorageAllowed(activity) && !DeviceUtil.canDrawOverlays(activity)) {
			if (activity.adminPreset) AdminActivationActivity.showSpecialAccessDialog(activity, 1);
			else DeviceUtil.requestOverlayPermission(activity);
		}
	}
}
