package app.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.util.PreferenceStore;

import androidx.core.content.ContextCompat;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

/**
 * Builds a synchronous location snapshot as JSON. A location from the API client is used when
 * available, otherwise LocationManager GPS/network is used.
 */
public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, LocationListener {

    public GoogleApiClient apiClient;

    public Context context;

    public LocationManager locationManager;
    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;

    public LocationRequest locationRequest;

    /**
     * Created lazily without locking. The first caller's context is kept.
     */
    public static LocationService instance;

    public LocationService(Context ctx) {
        this.context = ctx;
        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        Preconditions.checkNotNull(this, "Listener must not be null");
        builder.addConnectionCallbacks(this);
        Preconditions.checkNotNull(this, "Listener must not be null");
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
        apiClient.connect();
    }

    public static LocationService getInstance(Context context){
        if(instance == null){
            instance = new LocationService(context);
        }

        return instance;
    }

    public JSONObject getLocation() {
        JSONObject locationInfo = new JSONObject();
        try {

            final PreferenceStore preferenceStore = PreferenceStore.create(VelvivelApplication.context);
            // The default is "true", so missing or unparsable LocationSettings count as not
            // enabled. Only a locationTrackingDisabled value of exactly "false" lets the fetch
            // proceed. Anything else returns 2001.
            String enableLocationTracking = "true";
            try {
                enableLocationTracking = new JSONObject(preferenceStore.getString("LocationSettings", null)).getString("locationTrackingDisabled");
            } catch (final Exception ignored) {

            }

            if (!enableLocationTracking.equals("false")) {
                locationInfo.put("ErrorCode", 2001);
                locationInfo.put("ErrorMessage", "Location tracking not enabled for this device");
                return locationInfo;
            }

            if (LocationUtil.isPlayServicesAvailable(context)) {

                // Before M, permissions are granted at install time. From M on, 2004 is returned
                // only when both fine and coarse are denied.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    locationInfo.put("ErrorCode", 2004);
                    locationInfo.put("ErrorMessage", "Location settings not enabled by user");
                    return locationInfo;
                }

                //If the google api location is available we prefer to use that.
                final Location lastLocation = apiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;
                // A returned location is still subject to the mock check in locationToJson.
                if (lastLocation != null) {
                    locationInfo = locationToJson(lastLocation);
                } else {
                    if(locationRequest != null && apiClient != null) {
                        if (apiClient.isConnected()) {
                            try {
                                // Looper.prepare throws if this thread already has a Looper. The
                                // catch then skips the request.
                                Looper.prepare();
                                Preconditions.checkNotNull(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
                                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                                if (Looper.myLooper() != null) {
                                    Looper.myLooper().quit();
                                }
                            } catch (final Exception ignored) {

                            }
                        } else {
                            if (!apiClient.isConnecting()) {
                                apiClient.connect();
                            }
                        }
                    }

                    // With no last location, the answer always comes from the managers. This
                    // class's listener callbacks are empty and feed nothing back.
                    locationInfo = fetchFromManagers();
                }
            } else {
                locationInfo = fetchFromManagers();
            }

        } catch (final Exception ex) {
            Log.e("LocationService", "getLocation: " , ex);
        }
        return locationInfo;
    }

    @Override
    public void onConnectionSuspended(final int i) {
        AppLogger.info("LocationService", "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        // Built once and reused on later connections.
        if(locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(60 * 1000L);
        }

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            try {
                Preconditions.checkNotNull(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } catch (Exception e) {
                Log.e("LocationService", "onConnected: ", e);
            }
        }
    }

    public static JSONObject locationToJson(final Location loc) {
        JSONObject locationInfo = new JSONObject();
        try {
            loc.getExtras();
            // Mock locations before API 18 cannot be detected. A detected mock returns 2005 and no
            // coordinates.
            if (android.os.Build.VERSION.SDK_INT >= 18 && loc.isFromMockProvider()) {
                locationInfo.put("ErrorCode", 2005);
                locationInfo.put("ErrorMessage", "Location is from mock location");
            } else {
                locationInfo = buildLocationJson(loc);
            }
        } catch (final Exception ex) {
        }
        return locationInfo;
    }


    public static JSONObject buildLocationJson(final Location loc) {
        final JSONObject locationInfo = new JSONObject();
        try {
            locationInfo.put("latitude", loc.getLatitude());
            locationInfo.put("longitude", loc.getLongitude());
            locationInfo.put("horizontalAccuracy", loc.getAccuracy());
            locationInfo.put("altitude", loc.getAltitude());
            locationInfo.put("speed", loc.getSpeed());
            locationInfo.put("timestamp", loc.getTime());
        } catch (final Exception ex) {
            Log.e("LocationService", "processLocationData: ", ex);
        }
        return locationInfo;
    }


    public Location fetchFromProvider(final String provider, Boolean isEnabled){
        try {
            // A null Boolean throws on unboxing, and the catch returns null.
            if (isEnabled) {
                // The network provider is gated on ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION,
                // others on ACCESS_FINE_LOCATION. A denied permission yields null.
                if (provider.equals(LocationManager.NETWORK_PROVIDER) ?
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED :
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                } else {
                    // 60000 ms and 10 m, delivered on the main thread: the command's thread has no
                    // Looper.
                    locationManager.requestLocationUpdates(provider, 60000, 10, this, Looper.getMainLooper());
                    if(locationManager != null){
                        return locationManager.getLastKnownLocation(provider);
                    }
                }
            }
        } catch (final Exception ignored){
        }

        return null;
    }

    public JSONObject fetchFromManagers() {
        JSONObject locationInfo = new JSONObject();
        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, 2004 is returned without querying either.
            if (!gpsEnabled && !networkEnabled) {
                locationInfo.put("ErrorCode", 2004);
                locationInfo.put("ErrorMessage", "Location settings not enabled by user");
                return locationInfo;
            }

            Location networkLocation = fetchFromProvider(LocationManager.NETWORK_PROVIDER, networkEnabled);
            Location gpsLocation = fetchFromProvider(LocationManager.GPS_PROVIDER, gpsEnabled);

            Location location = null;
            if(gpsLocation != null && networkLocation != null){
                try {
                    // The smaller accuracy radius wins, and a tie goes to GPS. For example, GPS at
                    // 30 m and network at 20 m picks network.
                    location = (gpsLocation.getAccuracy() > networkLocation.getAccuracy()) ? networkLocation : gpsLocation;
                } catch (final Exception ignored){

                }
            } else if (gpsLocation != null){
                location = gpsLocation;
            } else if (networkLocation != null){
                location = networkLocation;
            }

            if (location != null) {
                // A fix coarser than 100 m with GPS off is reported as 2004, for example a
                // network-only fix at 150 m.
                if(location.getAccuracy() > 100 && !gpsEnabled){

                    locationInfo.put("ErrorCode", 2004);
                    locationInfo.put("ErrorMessage", "Location settings not enabled by user");
                } else {
                    locationInfo = locationToJson(location);
                }
            } else {
                // Neither provider had a last known location.
                locationInfo.put("ErrorCode", 2003);
                locationInfo.put("ErrorMessage", "Location not ready now try after some time");
            }
        } catch (final Exception ex){
            AppLogger.error("LocationService", "exception in gettingLocation ", ex);

        }
        return locationInfo;
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        AppLogger.info("LocationService", "GoogleApiClient connection has failed");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(final Location location) {

    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }

    @Override
    public void onProviderEnabled(final String provider) {

    }

    @Override
    public void onProviderDisabled(final String provider) {

    }
}
