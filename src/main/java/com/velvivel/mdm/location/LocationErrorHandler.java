/*
 * Turns an error reported by HexLocationManager for one fetch attempt into either a JSON error
 * result or a retry with a weaker accuracy and provider. LocationFetcher creates one handler per
 * attempt and registers it as the manager's error listener. The handler lowers the fetcher's
 * currentAccuracy and currentLocationProvider for a retry. Otherwise it delivers the result
 * through fetcher.onResult, stops the location service and advances the fetcher's shared request
 * queue.
 */
package com.velvivel.mdm.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvivel.hexlocation.HexLocationManager;
import com.velvivel.hexlocation.interfaces.LocationErrorListener;
import com.velvivel.hexlocation.values.Error;
import com.velvivel.mdm.Action;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.util.Util;

import org.json.JSONObject;

public class LocationErrorHandler implements LocationErrorListener {


    public static final String TAG = LocationErrorHandler.class.getSimpleName();

    @Nullable
    private Action action;

    /**
     * Set once the first error that is not retried has been handled, so later calls on the same
     * handler are logged and dropped; the retry path returns before setting it.
     */
    private volatile boolean errorResponseReceived = false;

    @NonNull
    private LocationFetcher fetcher;

    LocationErrorHandler(@Nullable Action action, @NonNull LocationFetcher fetcher) {
        this.action = action;
        this.fetcher = fetcher;
    }

    @Override
    public void onError(Error error) {
        // Avoid processing more than one error response
        synchronized (this) {
            Log.d(TAG, "onError: " + error.getType() + ": " + error.getMessage());

            JSONObject data = new JSONObject();

            // This re-enters the monitor already held above, and the flag is checked and set
            // inside it, so two concurrent errors cannot both pass.
            synchronized (this) {
                if (errorResponseReceived) {
                    Log.d(TAG, "onError: an error already received; discarding " + error.getMessage());
                    return;
                }
                try {
                    data.put("ErrorMessage", error.getMessage());
                    // A type with no case here leaves only ErrorMessage in data. When
                    // Util.isProfileOwner is true, both the turned-off and the disabled types get
                    // 2008.
                    switch (error.getType()) {
                        case PLAY_SERVICES_UNAVAILABLE:
                            Log.d(TAG, "onError: PLAY_SERVICES_UNAVAILABLE, " +
                                    "retrying with decremented accuracy parameters");
                            // falls through to retry

                        case LOCATION_RESOLUTION_REQUIRED:
                            // After a successful retry this returns without setting the flag,
                            // stopping the service or reporting; the queued retry attempt reports
                            // instead.
                            if (changeResolutionAndRetry()) return;
                            // Accuracy params already at min
                            data.put("ErrorCode", 2007);
                            break;

                        case LOCATION_TURNED_OFF:
                            if (Util.isProfileOwner(VelvivelApplication.getContext()))
                                data.put("ErrorCode", 2008);
                            else data.put("ErrorCode", 2004);
                            break;

                        case LOCATION_DISABLED:
                            if (Util.isProfileOwner(VelvivelApplication.getContext()))
                                data.put("ErrorCode", 2008);
                            else data.put("ErrorCode", 2007);
                            break;

                        case LOCATION_PERMISSION_DENIED:
                            data.put("ErrorCode", 2006);
                            break;

                        case NULL_LOCATION:
                            data.put("ErrorCode", 2003);
                            break;
                    }
                } catch (Exception ignored) {
                }
                // Set even when a put above threw, so a partly built result still counts as this
                // handler's one reported error.
                errorResponseReceived = true;
            }
            // With an action, the result is stored on it and the callback gets the action's
            // response; without one, the callback gets {"LocationInfo": data} as is.
            try {
                JSONObject response = new JSONObject();
                response.put("LocationInfo", data);
                if (action != null) {
                    action.setActionResult(response);
                    fetcher.onResult.invoke(action.getActionResponse());
                    Log.d(TAG, "onError: data=" + action.getActionResponse());

                } else {
                    Log.d(TAG, "onError: data=" + response);
                    fetcher.onResult.invoke(response);
                }
            } catch (Exception ignored) {
            }
            try {
                // Reached whether or not the callback threw, so the service stops and the queue
                // advances.
                HexLocationManager.getInstance(fetcher.context).stopLocationService();
                LocationFetcher.removeThisAndRunNext();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The && runs decrementAccuracy first, so the provider is lowered only when accuracy could be.
     * From the fetcher's start values the pair moves (100, fused) to (102, gps) to (104, network)
     * to (105, passive). The next call then returns false and the caller reports 2007, so at most
     * three retries follow the first attempt.
     */
    private boolean changeResolutionAndRetry() {
        if (decrementAccuracy(fetcher) && decrementProvider(fetcher)) {
            // The finished attempt leaves the queue head first, which starts the next waiting
            // request, if any, so the retry runs at once only when the queue is otherwise empty.
            LocationFetcher.removeThisAndRunNext();
            fetcher.fetchLocation(action);
            Log.d(TAG, "changeResolutionAndRetry: decremented accuracy params");
            return true;
        }
        return false;
    }

    // 100 high accuracy, 102 balanced, 104 low power, 105 no power
    private boolean decrementAccuracy(LocationFetcher fetcher) {
        // At 105 or any unlisted value this returns false with no change, which ends the retry
        // chain.
        switch (fetcher.currentAccuracy) {
            case 100: {
                fetcher.currentAccuracy = 102;
                break;
            }

            case 102: {
                fetcher.currentAccuracy = 104;
                break;
            }

            case 104: {
                fetcher.currentAccuracy = 105;
                break;
            }

            default:
                return false;
        }
        return true;
    }

    private boolean decrementProvider(LocationFetcher fetcher) {
        // At passive or any other string this returns false with no change.
        switch (fetcher.currentLocationProvider) {
            case "fused": {
                fetcher.currentLocationProvider = "gps";
                break;
            }

            case "gps": {
                fetcher.currentLocationProvider = "network";
                break;
            }

            case "network": {
                fetcher.currentLocationProvider = "passive";
                break;
            }

            default:
                return false;
        }
        return true;
    }
}
