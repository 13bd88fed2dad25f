package app.location;

import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;
import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.util.DeviceUtil;

import i.f.location.LocationServiceManager;
import i.f.location.callback.ErrorListener;
import i.f.location.model.LocationError;

import org.json.JSONObject;

/**
 * Handles errors for fetches started by one fetcher. The first error that is not retried is mapped
 * to an ErrorCode and reported once. Then the location service is stopped and the queue slot is
 * released.
 */
public class LocationErrorHandler implements ErrorListener {

    /**
     * Set only after an error has been reported. Retry paths return before this, so a later error
     * on the same handler is still handled.
     */
    public volatile boolean errorReceived = false;
    public DeviceCommand params;
    public LocationFetcher fetcher;

    public LocationErrorHandler(final DeviceCommand params, final LocationFetcher fetcher) {
        this.params = params;
        this.fetcher = fetcher;
    }

    @Override
    public void onError(final LocationError error) {
        synchronized (LocationErrorHandler.this) {
            AppLogger.debug("f", "onError: ", error.errorType, error.message);

            final JSONObject locationInfoJSONObj = new JSONObject();
            synchronized (this) {
                if (errorReceived) {

                    AppLogger.debug("f", "onError: an error already received; discarding ", error.message);
                    return;
                }
                try {
                    locationInfoJSONObj.put("ErrorMessage", error.message);
                    // Matches on the enum ordinal, so reordering LocationError.ErrorType changes
                    // which ErrorCode each error gets.
                    switch (error.errorType.ordinal()) {
                        case 0:

                            // A profile owner always gets 2008 for ordinals 0 and 1.
                            if (DeviceUtil.isProfileOwner(VelvivelApplication.context)) {
                                locationInfoJSONObj.put("ErrorCode", 2008);
                            } else {
                                locationInfoJSONObj.put("ErrorCode", 2004);
                            }
                            break;
                        case 1:

                            if (DeviceUtil.isProfileOwner(VelvivelApplication.context)) {
                                locationInfoJSONObj.put("ErrorCode", 2008);
                            } else {
                                locationInfoJSONObj.put("ErrorCode", 2007);
                            }
                            break;
                        case 2:

                            // If a lower priority/provider pair is left, a new fetch is queued and
                            // nothing is reported yet.
                            if (retryWithDecrementedAccuracy()) {
                                return;
                            }
                            locationInfoJSONObj.put("ErrorCode", 2007);
                            break;
                        case 3:

                            locationInfoJSONObj.put("ErrorCode", 2006);
                            break;
                        case 4:
                            AppLogger.debug("f", "onError: PLAY_SERVICES_UNAVAILABLE, retrying with decremented accuracy parameters");
                            if (retryWithDecrementedAccuracy()) {
                                return;
                            }
                            locationInfoJSONObj.put("ErrorCode", 2007);
                            break;
                        case 5:

                            locationInfoJSONObj.put("ErrorCode", 2003);
                            break;
                        // Unknown ordinals report only ErrorMessage, with no ErrorCode.
                        default:
                            break;
                    }
                } catch(final Exception e) {
                }
                // Set even if building the JSON failed, so any further errors are discarded.
                errorReceived = true;
            }

            try {
                final JSONObject extra = new JSONObject();
                extra.put("LocationInfo", locationInfoJSONObj);

                // With a command, the result goes out as that command's action response. Without
                // one, the bare {"LocationInfo": ...} object is passed.
                if (params != null) {
                    params.responseExtra = extra;
                    fetcher.resultCallback.onResult(params.getActionResponse());
                } else {
                    fetcher.resultCallback.onResult(extra);
                }

            } catch(final Exception e) {
                AppLogger.debug("f", "onError: reporting the error failed ", e.getMessage());
            } finally {
                try {
                    try {
                        LocationServiceManager.getInstance(fetcher.context).stopLocationService();
                    } finally {
                        // Frees the queue head so the next waiting fetch can start. On an empty queue
                        // LinkedList.remove() throws, and the catch below absorbs it.
                        LocationFetcher.runSynchronized(null);
                    }
                } catch(final Exception e) {
                }
            }
        }
    }

    /**
     * Steps priority and provider down one level together: HIGH_ACCURACY+FUSED, then BALANCED+GPS,
     * then LOW_POWER+NETWORK, then NO_POWER+PASSIVE. After that it returns false. A TV fetch
     * starts at NETWORK, so it gets only one retry. The state is changed even when the provider
     * step then fails.
     */
    public final boolean retryWithDecrementedAccuracy() {
        boolean retryWithDecrementedAccuracy = true;
        switch (fetcher.state) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                fetcher.state = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                fetcher.state = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case LocationRequest.PRIORITY_LOW_POWER:
                fetcher.state = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                retryWithDecrementedAccuracy = false;
        }

        if (retryWithDecrementedAccuracy) {
            switch (fetcher.provider) {
                case LocationManager.FUSED_PROVIDER:
                    fetcher.provider = LocationManager.GPS_PROVIDER;
                    break;
                case LocationManager.GPS_PROVIDER:
                    fetcher.provider = LocationManager.NETWORK_PROVIDER;
                    break;
                case LocationManager.NETWORK_PROVIDER:
                    fetcher.provider = LocationManager.PASSIVE_PROVIDER;
                    break;
                default:
                    retryWithDecrementedAccuracy = false;
            }

            if (retryWithDecrementedAccuracy) {
                // Releases this fetch's slot before queuing the retry. If nothing else is waiting,
                // the retry runs at once on this thread. Otherwise it waits behind the other
                // tasks.
                LocationFetcher.runSynchronized(null);
                fetcher.enqueueFetch(params);

                AppLogger.debug("f", "changeResolutionAndRetry: decremented accuracy params");
            }
        }
        return retryWithDecrementedAccuracy;
    }
}
