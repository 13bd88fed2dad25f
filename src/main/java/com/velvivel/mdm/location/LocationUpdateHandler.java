/*
 * Receives the single location update that LocationFetcher requests and packs it with the
 * fetcher's provider and accuracy labels. It delivers the result through fetcher.onResult, either
 * directly or as the action's response, then stops the location service and advances the fetcher's
 * queue.
 */
package com.velvivel.mdm.location;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvivel.hexlocation.HexLocationManager;
import com.velvivel.hexlocation.interfaces.LocationUpdateListener;
import com.velvivel.mdm.Action;

import org.json.JSONObject;

class LocationUpdateHandler implements LocationUpdateListener {

    public static final String TAG = LocationUpdateHandler.class.getSimpleName();

    @Nullable
    private Action action;
    @NonNull
    private LocationFetcher fetcher;

    LocationUpdateHandler(@Nullable Action action, @NonNull LocationFetcher fetcher) {
        this.action = action;
        this.fetcher = fetcher;
    }

    @Override
    public void onLocationUpdate(Location location) {
        try {
            JSONObject locationData = new JSONObject();
            // processLocation may yield a 2005 mock-location error instead of coordinates, which
            // is still delivered on this path.
            locationData.put("LocationInfo", LocationService.processLocation(location));
            locationData.put("LocationProvider", fetcher.getCurrentLocationProvider());
            locationData.put("AccuracyMode", fetcher.getCurrentAccuracy());
            if (action == null) {
                fetcher.onResult.invoke(locationData);

                Log.d(TAG, "fetchLocation successful; data=" + locationData);

            } else {
                action.setActionResult(locationData);
                fetcher.onResult.invoke(action.getActionResponse());
                Log.d(TAG, "fetchLocation successful; data=" +
                        action.getActionResponse());

            }
            // stop location updates to discard further updates
            HexLocationManager.getInstance(fetcher.context).stopLocationService();
            // The stop above and this dequeue share the method's one try block, so both are
            // skipped when anything earlier throws.
            LocationFetcher.removeThisAndRunNext();
        } catch (Exception ignored) {
        }
    }


}
