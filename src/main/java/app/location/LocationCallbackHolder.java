package app.location;

import android.location.Location;
import android.util.Log;

import app.action.DeviceCommand;

import i.f.location.LocationServiceManager;
import i.f.location.callback.LocationListener2;

import org.json.JSONObject;

/**
 * Carries the command and fetcher of one fetchLocation call. It is set as the service's location
 * listener.
 */
public class LocationCallbackHolder implements LocationListener2 {
    public DeviceCommand params;
    public LocationFetcher fetcher;

    public LocationCallbackHolder(DeviceCommand params, LocationFetcher fetcher) {
        this.params = params;
        this.fetcher = fetcher;
    }

    /**
     * Handles the single update a fetch asked for. It adds the provider and accuracy labels,
     * reports the result once, stops the service and starts the next queued fetch.
     */
    @Override
    public void onLocationUpdate(Location location) {
        try {
            JSONObject locationData = new JSONObject();
            // A mock location arrives here as the 2005 error object inside LocationInfo, not as
            // coordinates.
            locationData.put("LocationInfo", LocationService.locationToJson(location));
            locationData.put("LocationProvider", fetcher.getCurrentLocationProvider());
            locationData.put("AccuracyMode", fetcher.getCurrentAccuracy());
            if (params == null) {
                fetcher.resultCallback.onResult(locationData);

                Log.d(LocationFetcher.TAG, "fetchLocation successful; data=" + locationData);

            } else {
                params.responseExtra = locationData;
                fetcher.resultCallback.onResult(params.getActionResponse());
                Log.d(LocationFetcher.TAG, "fetchLocation successful; data=" + params.getActionResponse());

            }
            // stop location updates to discard further updates
            LocationServiceManager.getInstance(fetcher.context).stopLocationService();
            LocationFetcher.runSynchronized(null);
        } catch (Exception ignored) {
        }
    }
}
