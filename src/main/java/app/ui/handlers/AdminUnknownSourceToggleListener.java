package app.ui.handlers;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminUnknownSourceToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AdminActivationActivity activity;

    /**
     * @param activity admin activation activity
     */
    public AdminUnknownSourceToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

/**
 * @param buttonView The compound button view whose state has changed.
 * @param isChecked  The new checked state of buttonView.
 */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // No adminPreset dialog here, unlike the other admin toggles; the settings screen opens
        // whenever access is missing.
        if (isChecked && !DeviceUtil.canInstallUnknownSources(activity)) {
            DeviceUtil.openUnknownSourcesSettings(activity);
        }
    }
}
