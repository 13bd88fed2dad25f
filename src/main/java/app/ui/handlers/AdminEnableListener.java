/*
 * When the toggle is switched on and usage-stats access is missing, the user is sent to grant it:
 * through the activity's special-access dialog with argument 0 if adminPreset is true, otherwise
 * directly to the usage access settings.
 */
package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminEnableListener implements CompoundButton.OnCheckedChangeListener {

	public final AdminActivationActivity activity;

	public AdminEnableListener(AdminActivationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isActive) {
		if (isActive && !DeviceUtil.hasUsageStatsAccess(activity)) {
			if (activity.adminPreset) AdminActivationActivity.showSpecialAccessDialog(activity, 0);
			else DeviceUtil.openUsageAccessSettings(activity);
		}
	}
}
