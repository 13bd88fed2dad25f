package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AdminActivationActivity activity;

    /**
     * @param activity admin activation activity
     */
    public AdminSettingsToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

/**
 * @param buttonView The compound button view whose state has changed.
 * @param isChecked  The new checked state of buttonView.
 */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Acts only when switched on without notification access. With adminPreset set, dialog
        // type 3 is shown instead of the settings screen.
        if (isChecked && !DeviceUtil.isNotificationAccessGranted(activity)) {

            if (activity.adminPreset)
                AdminActivationActivity.showSpecialAccessDialog(activity, 3);
            else
                DeviceUtil.requestNotificationAccess(activity);
        }
    }
}
