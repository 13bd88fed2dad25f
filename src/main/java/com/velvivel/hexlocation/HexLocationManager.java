/*
 * Starts a foreground location service after checking permission, location settings and, for the
 * fused provider, Google Play services, then relays the service's results to listener callbacks.
 * One process-wide instance from getInstance holds the context, the listeners and the notification
 * settings. getLocationUpdates runs the checks in order and stops at the first failure with
 * postError. On success it sends an intent to HexLocationService, starts the service in the
 * foreground and binds it, and serviceConnection then hands this manager to the service through
 * registerLocationManager. The package-private postLocationUpdate and postError forward to the
 * listeners, so listeners should be set before starting.
 */
package com.velvivel.hexlocation;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velvivel.hexlocation.interfaces.LocationErrorListener;
import com.velvivel.hexlocation.interfaces.LocationUpdateListener;
import com.velvivel.hexlocation.values.Error;

public class HexLocationManager {

    private static final String TAG = HexLocationManager.class.getSimpleName();

    private LocationUpdateListener updateListener;
    private LocationErrorListener errorListener;
    /**
     * Set in onServiceConnected once the bind completes; null until then and not cleared on
     * disconnect or unbind.
     */
    private HexLocationService locationService;

    /**
     * Normally the application context from getInstance; used for every permission check, service
     * start, bind and unbind.
     */
    private Context context;

    /**
     * Null unless setNotificationChannelId is called; sent to the service as the
     * "notificationChannelID" extra on each start.
     */
    private String notificationChannelId = null;
    /**
     * Default notification icon, replaced by setNotificationDrawable and sent as the
     * "notificationDrawableId" extra.
     */
    private int iconId = R.drawable.ic_location_service;

    /**
     * The one shared instance, created lazily under the class lock in getInstance.
     */
    private static HexLocationManager hexLocationManager;

    private HexLocationManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The context argument
     * matters only on the first call; later calls ignore it and return the same object, so
     * listeners and settings set by one caller are seen by all.
     */
    public synchronized static HexLocationManager getInstance(@NonNull Context context) {

        if (hexLocationManager == null) {
            try {
                // Swaps a non-Application context for its application context so the singleton
                // does not hold an Activity or Service; if that lookup throws, the passed context
                // is kept as is.
                if (!(context instanceof Application)) {
                    context = context.getApplicationContext();
                }
            } catch (Exception ex) {
                // DO NOTHING
            }
            hexLocationManager = new HexLocationManager(context);
        }

        return hexLocationManager;
    }

    /**
     * Pass an errorListener to receive the errors posted through {@link #postError(Error.Type, String)}
     * on your application side
     *
     * @param errorListener errorListener
     * @return instance of {@link HexLocationManager}
     */
    public HexLocationManager setErrorListener(@NonNull LocationErrorListener errorListener) {
        // Replaces any earlier error listener, since only one is held.
        this.errorListener = errorListener;
        return this;
    }

    /**
     * Pass an updateListener to receive the locations posted through {@link #postLocationUpdate(Location)}
     * on your application side
     *
     * @param updateListener updateListener
     * @return instance of {@link HexLocationManager}
     */
    public HexLocationManager setLocationUpdateListener(@NonNull LocationUpdateListener updateListener) {
        // Replaces any earlier update listener, since only one is held.
        this.updateListener = updateListener;
        return this;
    }

    /**
     * allows to set your drawable icon to be used as notification icon
     *
     * @param iconId id of drawable id
     * @return instance of {@link HexLocationManager}
     */
    public HexLocationManager setNotificationDrawable(@DrawableRes int iconId) {
        // Read only when the service intent is built, so it affects the next start, not a running
        // service.
        this.iconId = iconId;
        return this;
    }

    /**
     * allows to set your notification channel id.
     *
     * @param notificationChannelId id of the notification channel
     * @return instance of {@link HexLocationManager}
     */
    public HexLocationManager setNotificationChannelId(@NonNull String notificationChannelId) {
        // Like the icon, this is read only when the next service intent is built.
        this.notificationChannelId = notificationChannelId;
        return this;
    }

    /**
     * starts the {@link HexLocationService} for location updates
     *
     * @param locationRequest {@link HexLocationRequest}
     */
    public void getLocationUpdates(@NonNull HexLocationRequest locationRequest) {

        // checks for location permission
        if (!HexLocationUtil.isLocationPermissionGranted(context)) {
            // Checks run in a fixed order: permission, then location enabled, then the
            // provider-specific check. Each failure posts one error and returns, so no service
            // starts after an error.
            postError(Error.Type.LOCATION_PERMISSION_DENIED, "Location permission denied");
            return;
        }

        if (!HexLocationUtil.isLocationEnabled(context)) {
            postError(Error.Type.LOCATION_DISABLED, "Location services disabled");
            return;
        }

        // Any provider string other than "fused", such as gps or network, goes through the
        // platform LocationManager instead of Play services.
        if (locationRequest.getProvider().equals(HexLocationRequest.FUSED_PROVIDER)) {

            if (HexLocationUtil.isGooglePlayServicesAvailable(context)) {

                // Copies the request into a Play services LocationRequest; if the builder's
                // fastest interval was never set, getFastestInterval returns 0 here.
                LocationRequest request = new LocationRequest()
                        .setPriority(locationRequest.getPriority())
                        .setInterval(locationRequest.getInterval())
                        .setFastestInterval(locationRequest.getFastestInterval())
                        .setSmallestDisplacement(locationRequest.getSmallestDisplacement());

                // UPDATE_FOREVER (-1) means no limit, so setNumUpdates is skipped;
                // setMaxNumberOfUpdates(1) on the builder gives one update.
                if (locationRequest.getNumUpdates() != HexLocationRequest.UPDATE_FOREVER) {
                    request.setNumUpdates(locationRequest.getNumUpdates());
                }

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                        .Builder()
                        .addLocationRequest(request);

                SettingsClient settingsClient = LocationServices.getSettingsClient(context);
                // The settings check is asynchronous: getLocationUpdates returns before the
                // service starts, and the outcome arrives in onComplete.
                Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

                // Local copy captured by the anonymous listener below.
                LocationRequest finalRequest = request;

                task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                        try {
                            // getResult rethrows a failed check as ApiException, so the service
                            // starts only when the device settings satisfy the request.
                            task.getResult(ApiException.class);
                            startFusedLocationService(finalRequest);
                        } catch (ApiException exception) {
                            handleApiException(exception.getStatusCode());
                        }
                    }
                });


            } else {
                // A fused request has no fallback to a platform provider when Play services is
                // missing or outdated.
                postError(Error.Type.PLAY_SERVICES_UNAVAILABLE,
                        "Device does not have play services installed or installed play services is outdated.");
            }

        } else {

            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            String providerName = locationRequest.getProvider();

            // If the system LocationManager is unavailable, nothing starts and no error is posted.
            if (locationManager != null) {
                // A disabled provider is reported as LOCATION_RESOLUTION_REQUIRED with its name in
                // the message, e.g. "gps provider not enabled".
                if (!locationManager.isProviderEnabled(providerName)) {
                    postError(Error.Type.LOCATION_RESOLUTION_REQUIRED, providerName + " provider not enabled");
                    return;
                }

                startProviderLocationService(locationRequest);
            }
        }
    }

    /**
     * Both known status codes map to LOCATION_RESOLUTION_REQUIRED and differ only in message; any
     * other code posts the same type with a message carrying the status code.
     */
    private void handleApiException(int statusCode) {
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                postError(Error.Type.LOCATION_RESOLUTION_REQUIRED, "Location resolution required");
                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                postError(Error.Type.LOCATION_RESOLUTION_REQUIRED, "Location resolution required, no way to fix the settings");
                break;
            default:
                postError(Error.Type.LOCATION_RESOLUTION_REQUIRED, "Location settings check failed, status code: " + statusCode);
                break;
        }
    }

    /**
     * Parcels the converted Play services request under "locationRequest", while
     * startProviderLocationService parcels the HexLocationRequest itself under the same key.
     * Within the intent, only the "provider" extra shows which type was stored.
     */
    private void startFusedLocationService(LocationRequest locationRequest) {

        Intent locationServiceIntent = new Intent(context, HexLocationService.class);
        locationServiceIntent.putExtra("provider", HexLocationRequest.FUSED_PROVIDER);
        locationServiceIntent.putExtra("notificationChannelID", notificationChannelId);
        locationServiceIntent.putExtra("notificationDrawableId", iconId);

        Bundle bundle = new Bundle();
        bundle.putParcelable("locationRequest", locationRequest);
        locationServiceIntent.putExtras(bundle);

        // Starts the service before binding so it keeps running after unbind; on Android O and
        // later, ContextCompat uses startForegroundService, which requires the service to call
        // startForeground soon after.
        ContextCompat.startForegroundService(context, locationServiceIntent);

        // Binding delivers the service's binder to serviceConnection; each call binds again with
        // that same connection object.
        context.bindService(locationServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void startProviderLocationService(HexLocationRequest request) {

        Intent locationServiceIntent = new Intent(context, HexLocationService.class);
        locationServiceIntent.putExtra("provider", request.getProvider());
        locationServiceIntent.putExtra("notificationChannelID", notificationChannelId);
        locationServiceIntent.putExtra("notificationDrawableId", iconId);

        Bundle bundle = new Bundle();
        bundle.putParcelable("locationRequest", request);
        locationServiceIntent.putExtras(bundle);

        ContextCompat.startForegroundService(context, locationServiceIntent);

        context.bindService(locationServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shared by every bind and by the unbind in stopLocationService; the cast below needs the
     * service's onBind to return HexLocationService.LocalBinder.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            HexLocationService.LocalBinder binder = (HexLocationService.LocalBinder) service;
            locationService = binder.getServiceInstance();
            // Gives the service this manager so its results can come back through
            // postLocationUpdate and postError.
            locationService.registerLocationManager(HexLocationManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; locationService keeps its last reference.
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * Errors are dropped when no error listener is set; the Error object is built only when one
     * is.
     */
    void postError(@NonNull Error.Type type, @NonNull String message) {
        if (errorListener != null) {
            Error error = new Error(type, message);
            errorListener.onError(error);
        }
    }

    /**
     * Locations are dropped while no update listener is set.
     */
    void postLocationUpdate(@NonNull Location location) {
        if (updateListener != null) {
            updateListener.onLocationUpdate(location);
        }
    }

    /**
     * Only unbinds; it does not stop the service, so a started service keeps running until it is
     * stopped. Unbinding when not bound throws IllegalArgumentException, which is logged and
     * ignored, so repeat calls do not crash.
     */
    public void stopLocationService() {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "stopLocationService: ", e);
        }
    }
}
