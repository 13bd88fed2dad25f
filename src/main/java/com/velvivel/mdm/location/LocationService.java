/*
 * Reads the device location through a Play Services fused client, or directly from the platform
 * GPS and network providers. It reports the result as a JSON object of coordinates or as an
 * ErrorCode with an ErrorMessage. getInstance keeps one instance, whose constructor builds and
 * connects the client; onConnected then creates the fused request and registers for updates.
 * getLocation tries the fused last fix first and falls back to getLocationFromProviders, which
 * queries both platform providers and keeps the more accurate fix. processLocation builds the
 * coordinate payload for both paths and for LocationUpdateHandler.
 */
package com.velvivel.mdm.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener,android.location.LocationListener {

    /**
     * 60000 ms and 10 meters are the minimum time and distance used for the platform provider
     * registrations.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * Cleared by disableLocationTracking so the next getInstance builds a fresh client.
     */
    private static LocationService locService;
    private final String TAG = "LocationService";
    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    Context context;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;


    /**
     * getInstance calls this directly, and the given context is used for permission checks and
     * system services. connect() returns before the connection is made; onConnected runs later.
     */
    public LocationService(Context context) {

        this.context = context;

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();

    }


    /**
     * Only the first caller's context is kept; later contexts are ignored until
     * disableLocationTracking clears the instance.
     */
    public static LocationService getInstance(Context context) {
        if (locService == null) {
            locService = new LocationService(context);
        }
        return locService;
    }

    public JSONObject getLocation() {
        Log.d("Location", "Get location detiaaas");
        JSONObject locationData = new JSONObject();

        try {
            // The possible outcomes are: 2001 when LocationUtil reports location off; 2004 when
            // neither location permission is granted on Android 6.0 and up; the fused last fix; or
            // the platform-provider result. On any exception the stack trace is printed and
            // locationData is returned as it stands, possibly empty.
            if (LocationUtil.getInstance().isLocationEnabled())
            {
                if(LocationUtil.isGooglePlayServicesAvailable(context))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

                            locationData = new JSONObject();
                            locationData.put("ErrorCode", 2004);
                            locationData.put("ErrorMessage", "Location settings not enabled by user");


                            return locationData;
                        }
                    }

                    // This is null while the client is not yet connected, which sends this call to
                    // the fallback below.
                    Location location = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi
                            .getLastLocation(mGoogleApiClient) : null;
                    if (location != null) {
                        locationData = processLocation(location);
                    } else {
                        // mLocationRequest is created only in onConnected, so before the first
                        // connection this block is skipped.
                        if (mLocationRequest != null && mGoogleApiClient != null) {
                            if (mGoogleApiClient.isConnected()) {


                                try {
                                    // Looper.prepare throws on a thread that already has a Looper,
                                    // and the empty catch then skips the request; otherwise the
                                    // new looper is quit right after registering.
                                    Looper.prepare();

                                    // Updates from this request reach onLocationChanged, which
                                    // ignores them; this call still answers from
                                    // getLocationFromProviders below.
                                    LocationServices.FusedLocationApi.requestLocationUpdates(
                                            mGoogleApiClient, mLocationRequest, LocationService.this);

                                    Looper myLooper2 = Looper.myLooper();
                                    if (myLooper2 != null) {
                                        myLooper2.quit();
                                    }

                                } catch (Exception e) {
                                }

                            } else if (!mGoogleApiClient.isConnecting()) {
                                // This reconnects only when the client is neither connected nor
                                // connecting, so repeated calls do not start extra connection
                                // attempts.
                                mGoogleApiClient.connect();
                            }
                        }

                        locationData = getLocationFromProviders();
                    }
                }
                else
                {
                    locationData = getLocationFromProviders();
                }
            }
            else
            {
                locationData = new JSONObject();
                locationData.put("ErrorCode", 2001);
                locationData.put("ErrorMessage", "Location tracking not enabled for this device");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationData;
    }

    public JSONObject getLocationFromProviders() {
        JSONObject locationData = new JSONObject();

        try {

            Log.e("LocationService", "Google Play service not available");

            // The field set here is also used by getLocationFromProvider and
            // disableLocationTracking.
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            // get GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // get network provider status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Both providers off gives 2004. Otherwise each provider is queried, and a disabled
            // one yields null.
            if (!isGPSEnabled && !isNetworkEnabled) {

                locationData = new JSONObject();
                locationData.put("ErrorCode", 2004);
                locationData.put("ErrorMessage", "Location settings not enabled by user");

            } else {

                // The network fix is the first argument and the GPS fix the second, so equal
                // accuracies pick GPS.
                Location loc = getHighAccuracyLoc(getLocationFromProvider(LocationManager.NETWORK_PROVIDER, isNetworkEnabled), getLocationFromProvider(LocationManager.GPS_PROVIDER, isGPSEnabled));

                // getAccuracy is a radius in meters. A 150 m network fix with GPS off ends as
                // 2004, while a 40 m fix, or any fix with GPS on, is processed.
                if (loc != null) {

                    // Reject a coarse location when GPS is disabled
                    if (loc.getAccuracy() > 100.0f && !isGPSEnabled) {

                        locationData = new JSONObject();
                        locationData.put("ErrorCode", 2004);
                        locationData.put("ErrorMessage", "Location settings not enabled by user");

                    } else {
                        locationData = processLocation(loc);
                    }
                } else {
                    // Reached when both queries returned null.
                    locationData = new JSONObject();
                    locationData.put("ErrorCode", 2003);
                    locationData.put("ErrorMessage", "Location not ready now try after some time");
                }

            }

        } catch (Exception e) {
            Log.e("LocationService", "exception in gettingLocation "+e);
        }
        return locationData;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service unbindable.
        return null;
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection has failed");
    }

    @Override
    public void onConnected(Bundle arg0) {


        // The request is created once per instance, with high accuracy and a 60000 ms interval,
        // and getLocation reuses it for its retry request.
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000 * 60 * 1);
        }

        // Without either location permission on Android 6.0 and up no updates are registered,
        // though mLocationRequest is already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
        }

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * This one method satisfies both the Play Services and the platform listener interfaces, which
     * share this signature, so every update from either is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        //Do nothing
    }

    /**
     * Returns null when the provider is disabled, its permission is missing, or anything throws.
     * Network needs ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION; other providers need
     * ACCESS_FINE_LOCATION. This service is
     * registered as a listener before the last known location is read.
     */
    public Location getLocationFromProvider(String locationProvider, Boolean isProviderEnabled){

        Location location = null;

        try {

            if (isProviderEnabled) {

                if (locationProvider.equals(LocationManager.NETWORK_PROVIDER)){ //if network

                    if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                        return location;
                    }

                } else {

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return location;
                    }
                }

                // Registers this service on the main looper before the cached fix is read. The
                // value returned is the last known location, not a fresh update.
                locationManager.requestLocationUpdates(locationProvider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, LocationService.this, Looper.getMainLooper());

                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(locationProvider);
                }

            }

        }
        catch (Exception e){ }

        return location;
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Returns the fix with the smaller accuracy radius; accuracy1 holds location2's value and
     * accuracy2 holds location1's. With location1 at 30 m and location2 at 12 m, 12 > 30 is false,
     * so location2 wins, and equal radii also pick location2. With one argument null the other is
     * returned; with both null, null.
     */
    public Location getHighAccuracyLoc(Location location1, Location location2){

        Location location = null;

        try {
            if (location2 != null && location1 != null) {

                float accuracy1 = location2.getAccuracy();
                float accuracy2 = location1.getAccuracy();


                if (accuracy1 > accuracy2) {
                    location = location1;
                } else {
                    location = location2;
                }
            } else if (location1 != null) { //if network provider is returning the location
                location = location1;
            } else { //if GPS provider is returning the location
                location = location2;
            }
        }
        catch (Exception e) { }

        return location;
    }

    public static JSONObject processLocation(Location location) {
        JSONObject locationData = new JSONObject();
        try {

            Bundle extra = location.getExtras();

            // isFromMockProvider exists from API 18, so older devices skip the check. A mock fix
            // returns only ErrorCode 2005 and its message, without coordinates.
            if (Build.VERSION.SDK_INT >= 18) {
                if (location.isFromMockProvider()) {

                    Log.d("MockLocations", "Location from mock is isFromMockProvider");
                    locationData.put("ErrorCode", 2005);
                    locationData.put("ErrorMessage", "Location is from mock location");
                    return locationData;

                } else {
                    Log.d("MockLocations", "Real location isFromMockProvider");
                }
            }

            Log.d("Location", location.toString());

            locationData = processLocationData(location);

        } catch (Exception e) {
        }
        return locationData;
    }

    /**
     * The timestamp comes from getTime as milliseconds since the epoch. JSONObject.put rejects NaN
     * or infinite doubles; the trace is then printed and the keys added so far are returned.
     */
    private static JSONObject processLocationData(Location location) {
        JSONObject locationData = new JSONObject();
        try {
            locationData.put("latitude", location.getLatitude());
            locationData.put("longitude", location.getLongitude());
            locationData.put("horizontalAccuracy", location.getAccuracy());
            locationData.put("altitude", location.getAltitude());
            locationData.put("speed", location.getSpeed());
            locationData.put("timestamp", location.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationData;
    }

    /**
     * Removes the platform registrations, disconnects the client and clears the singleton;
     * stopLocationUpdates removes the fused registration.
     */
    public void disableLocationTracking() {
        if (locationManager != null) {
            locationManager.removeUpdates((android.location.LocationListener) this);
        }
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        locService = null;
    }

    protected void stopLocationUpdates() {
        // Removes this listener's fused registration made in onConnected or getLocation.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    public void updateLocationSettings(int locationTrackingFrequency) {

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The product is computed in int, so inputs above 35791 minutes overflow; 5 minutes gives
        // 300000 ms.
        locationRequest.setInterval(locationTrackingFrequency * 1000 * 60);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
    }
}
