package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.TransparentSettingsActivity;

import app.log.AppLogger;

/**
 * Click listener for the lost mode options
 */

public class LostModeClickListener implements View.OnClickListener {

    /**
     * The launcher activity argument is not kept; the click needs no state.
     */
    public LostModeClickListener(LauncherActivity arg0) {
    }

    /**
     * Method to launch Lost Mode Option in VelvivelMDM
     */
    @Override
    public void onClick(View v) {

        AppLogger.debug("LauncherActivity: onClick: lostModeOptions clicked");
        TransparentSettingsActivity.startSettingsActivity("lostModeOptions", Boolean.FALSE);

    }
}
