package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminAccessToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AdminActivationActivity activity;

    /**
     * @param activity admin activation activity
     */
    public AdminAccessToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

/**
 * @param buttonView The compound button view whose state has changed.
 * @param isChecked  The new checked state of buttonView.
 */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Acts only when switched on without a battery optimization exemption. With adminPreset
        // set, dialog type 4 is shown instead of the system request.
        if (isChecked && !DeviceUtil.isIgnoringBatteryOptimizations(activity)) {

            if (activity.adminPreset)
                AdminActivationActivity.showSpecialAccessDialog(activity, 4);
            else
                DeviceUtil.requestBatteryOptimizationExemption(activity);
        }
    }
}
