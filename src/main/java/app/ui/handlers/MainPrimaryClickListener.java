/*
 * Click handler on the main screen that has DeviceUtil request the overlay permission for the
 * activity given at construction.
 */
package app.ui.handlers;

import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.MainActivity;

import app.util.DeviceUtil;

public class MainPrimaryClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public MainPrimaryClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DeviceUtil.requestOverlayPermission(activity);
    }
}
