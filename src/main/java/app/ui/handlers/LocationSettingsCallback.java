/*
 * Result callback for a location settings check that decides whether the main screen shows its
 * location-enforcement layout. The status is first stored on the activity, whatever the outcome.
 * With status code 0 the layout is hidden only when both GPS and network providers are on. If
 * either is off, an analytics event records the provider states and the layout is shown. Any
 * non-zero status shows the layout without checking providers or logging.
 */
package app.ui.handlers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvivel.mdm.ui.MainActivity;

import app.util.DeviceUtil;
import app.util.PreferenceStore;

/**
 * Shows the layout to turn on location unless both the GPS and network location providers are enabled
 */
public class LocationSettingsCallback implements ResultCallback<Result> {

    private final MainActivity activity;

    public LocationSettingsCallback(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Result result) {
        // The cast expects the callback to be registered for a location settings request; any
        // other Result type throws ClassCastException.
        LocationSettingsResult locationSettingsResult = (LocationSettingsResult) result;
        Status status = locationSettingsResult.getStatus();
        activity.resolutionStatus = status;

        // Status code 0 is the Play services success code.
        if (status.getStatusCode() == 0) {
            final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!statusOfGPS) {
                PreferenceStore preferenceStore = PreferenceStore.getInstance();
                Bundle bundle = new Bundle();
                bundle.putString("Portal", DeviceUtil.getMdmServerUrl());
                bundle.putString("Device_ID", preferenceStore.getString("DeviceId", null));
                // Each provider is queried again so the event shows which of the two was off, with
                // the passive provider added.
                bundle.putBoolean("GPS", manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                bundle.putBoolean("Network", manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                bundle.putBoolean("Passive", manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));
                // Log the analytics event
                FirebaseAnalytics instance = FirebaseAnalytics.getInstance(activity);
                instance.logEvent("unreachable_location_state", bundle);
            }

            if (statusOfGPS) {
                Log.e("MainActivity", "All location settings are satisfied.");
                activity.locationEnforceLayout.setVisibility(View.GONE);
                return;
            }
        }

        activity.locationEnforceLayout.setVisibility(View.VISIBLE);
    }
}
