package i.f.location.callback;

import android.location.Location;

/**
 * Receives the fixes that the bound location service forwards through LocationServiceManager.
 */
public interface LocationListener2 {
    void onLocationUpdate(Location location);
}
