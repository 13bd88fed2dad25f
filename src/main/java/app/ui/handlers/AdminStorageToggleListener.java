/*
 * Turning the switch on asks for all-files access when it is not yet held, and turning it off does
 * nothing.
 */
package app.ui.handlers;

import android.content.ActivityNotFoundException;
import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtil;

public class AdminStorageToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * @param activity admin activation activity
     */
    public AdminStorageToggleListener(AdminActivationActivity activity) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If no activity can handle the access request, the ActivityNotFoundException is caught
        // and the switch simply stays on.
        try {
            if (isChecked && !DeviceUtil.hasAllFilesAccess())
                DeviceUtil.requestAllFilesAccess();
        }
        catch (ActivityNotFoundException activityNotFoundException)  {
        }
    }
}
