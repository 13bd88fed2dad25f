package app.location;

import android.util.Log;

import i.f.location.LocationServiceManager;
import i.f.location.model.LocationError;

import java.util.TimerTask;

/**
 * One-shot timeout for a fetch. If no result has arrived, it stops the service and reports a
 * NULL_LOCATION error.
 */
public class LocationTimeoutTask extends TimerTask {

    public final LocationFetcher fetcher;
    public final LocationServiceManager notification;

    public LocationTimeoutTask(final LocationFetcher fetcher, final LocationServiceManager notification) {
        this.fetcher = fetcher;
        this.notification = notification;
    }

    @Override
    public void run() {
        Log.d(LocationFetcher.TAG, "timeout: " + fetcher.locationReceived);
        // Any result, including an error report, sets this flag through the fetcher's wrapping
        // callback.
        if (fetcher.locationReceived) {
            return;
        }
        notification.stopLocationService();
        // Uses the handler from the fetcher's most recent fetchLocation call.
        fetcher.errorHandler.onError(new LocationError(LocationError.ErrorType.NULL_LOCATION, "Location fetching timed out"));
    }
}
