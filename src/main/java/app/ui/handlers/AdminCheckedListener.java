/*
 * Switching the toggle on starts device-admin activation, but only when the admin receiver reports
 * admin as not yet enabled; switching it off does nothing.
 */
package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.AdminActivationActivity;

public class AdminCheckedListener implements CompoundButton.OnCheckedChangeListener {

	public final AdminActivationActivity activity;

	public AdminCheckedListener(AdminActivationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isActive) {
		// The enabled check keeps activation from starting again when admin is already active, for
		// example when the toggle is set on programmatically.
		if (isActive && !VelvivelDeviceAdminReceiver.isAdminEnabled(activity)) {
			AdminActivationActivity.activateAdmin(activity);
		}
	}
}
