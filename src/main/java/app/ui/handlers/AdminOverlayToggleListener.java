package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminOverlayToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AdminActivationActivity activity;

    /**
     * @param activity admin activation activity
     */
    public AdminOverlayToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

/**
 * @param buttonView The compound button view whose state has changed.
 * @param isChecked The new checked state of buttonView.
 */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Turning the switch on does nothing once write settings access is granted. With
        // adminPreset set, dialog type 2 is shown instead of the settings request.
        if (isChecked && !DeviceUtil.canWriteSettings(activity)) {

            if (activity.adminPreset)
                AdminActivationActivity.showSpecialAccessDialog(activity, 2);
            else
                DeviceUtil.requestWriteSettings(activity);
        }
    }
}
