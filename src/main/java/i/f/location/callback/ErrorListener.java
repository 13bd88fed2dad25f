package i.f.location.callback;

import i.f.location.model.LocationError;

/**
 * Receives the errors that LocationServiceManager and the bound location service report.
 */
public interface ErrorListener {
    void onError(LocationError error);
}
