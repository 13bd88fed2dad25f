package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminDeviceAdminToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AdminActivationActivity activity;

    /**
     * @param activity admin activation activity
     */
    public AdminDeviceAdminToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

/**
 * @param buttonView The compound button view whose state has changed.
 * @param isChecked  The new checked state of buttonView.
 */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked && !DeviceUtil.isPasswordTokenActive(activity)) {

            AdminActivationActivity.requestPasswordToken(activity);
            // The switch is reset to the real token state after the request, so it stays checked
            // only if the token is already active, and then it cannot be clicked.
            activity.passwordTokenSwitch.setChecked(DeviceUtil.isPasswordTokenActive(activity));
            activity.passwordTokenSwitch.setClickable(!activity.passwordTokenSwitch.isChecked());

        }
    }
}
