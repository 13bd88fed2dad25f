/*
 * Click handler on the main screen that opens the usage access settings through DeviceUtil, using
 * the activity supplied at construction.
 */
package app.ui.handlers;

import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.MainActivity;

import app.util.DeviceUtil;

public class MainViewClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public MainViewClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DeviceUtil.openUsageAccessSettings(activity);
    }
}
