/*
 * Handles a dialog button by improving location settings: with Play services present it requests a
 * settings change when high accuracy is off, otherwise it opens system location settings.
 */
package app.location;

import android.app.Activity;
import android.content.DialogInterface;

import app.ui.callback.StatusListener;

public class LocationDialogClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final StatusListener callback;

    public LocationDialogClickListener(Activity activity, StatusListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (LocationUtil.isPlayServicesAvailable(activity)) {
            if (!LocationUtil.isHighAccuracyMode(activity)) {
                LocationUtil.requestLocationSettings(activity, callback);
            }
        } else {
            LocationUtil.goToLocationSettings(activity);
        }
        // Dismissed on every path, including when nothing needed changing.
        dialog.dismiss();
    }
}
