/*
 * Runs location requests for the process from one shared instance. requestLocation checks
 * permissions, the device location setting and the provider, then starts and binds the location
 * service. For the fused provider it first runs a Play services settings check; for any other
 * provider it goes through LocationManager directly. Problems are reported through notifyError to
 * the callback field rather than thrown, except for invalid displacement or numUpdates values.
 * Once the service connects, the manager keeps it and registers itself as the service's error
 * reporter.
 */
package i.f.location;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import i.f.location.callback.ErrorListener;
import i.f.location.callback.LocationListener2;
import i.f.location.model.LocationError;
import app.location.LocationErrorHandler;
import app.location.LocationUtil;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velvivel.hexlocation.HexLocationService;

import java.util.ArrayList;

public class LocationServiceManager {

    /**
     * Set once by getInstance and never cleared, so context arguments on later calls are ignored.
     */
    public static LocationServiceManager instance;
    public Context context;
    public HexLocationService service;
    public ErrorListener callback;
    public LocationListener2 listener;
    /**
     * Sent to the service as the notificationChannelID extra; it stays null unless a caller sets
     * it.
     */
    public String channelId = null;
    /**
     * Sent to the service as the notificationDrawableId extra.
     */
    public int iconId = ResourceIds.ic_location_service;


    public LocationServiceManager(Context context) {
        this.context = context;

    }

    /**
     * Synchronized, so concurrent first calls create only one instance. A non-Application context
     * is replaced by its application context so the singleton does not hold an Activity; if that
     * lookup throws, the given context is kept.
     */
    public static synchronized LocationServiceManager getInstance(Context context) {
        if (instance == null) {
            try {
                if (!(context instanceof Application)) {
                    context = context.getApplicationContext();
                }
            } catch (Exception ignored) {

            }
            instance = new LocationServiceManager(context);
        }
        return instance;
    }

    public void requestLocation(LocationConfig config) {

        // Runtime permissions only exist from API 23 on
        boolean isLocationPermissionGranted = !(Build.VERSION.SDK_INT >= 23
                && (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED));
        // Both fine and coarse permission must be granted; missing either one fails the request.
        if (!isLocationPermissionGranted) {
            notifyError(LocationError.ErrorType.LOCATION_PERMISSION_DENIED, "Location permission denied");
            return;
        }

        // Checked before the provider branch, so both the fused and the platform path require it.
        if (!LocationUtil.isLocationEnabled(context)) {
            notifyError(LocationError.ErrorType.LOCATION_DISABLED, "Location services disabled");
            return;
        }

        if (config.provider.equals(LocationManager.FUSED_PROVIDER)) {
            // A result of 0 is ConnectionResult.SUCCESS; any other code, such as an outdated
            // install, leads to PLAY_SERVICES_UNAVAILABLE.
            boolean googleApiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;

            if (googleApiAvailability) {
                final LocationRequest request = new LocationRequest();
                request.setPriority(config.priority);
                request.setInterval(config.interval);
                request.setFastestInterval(config.fastestInterval);

                float displacement = config.displacement;
                // Unlike the other checks, bad displacement or numUpdates values throw to the
                // caller at once instead of going through notifyError.
                if (displacement < 0.0F) {
                    throw new IllegalArgumentException("invalid displacement: " + displacement);
                }
                request.setSmallestDisplacement(displacement);

                int numUpdates = config.numUpdates;
                // -1 leaves the update count unset; 0 or any other negative value, for example -2,
                // throws.
                if (numUpdates != -1) {
                    if (numUpdates <= 0) {
                        throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
                    }
                    request.setNumUpdates(numUpdates);
                }

                // The settings request takes a collection, so the single request is wrapped in a
                // list.
                ArrayList<LocationRequest> builder = new ArrayList<LocationRequest>();
                builder.add(request);

                SettingsClient settingsClient = LocationServices.getSettingsClient(context);
                LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(builder).build();
                // The check completes asynchronously, so requestLocation returns before the
                // service is started.
                Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
                OnCompleteListener<LocationSettingsResponse> listener = new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {

                        try {
                            // getResult rethrows a failed check as ApiException. On success, the
                            // service gets the Play services request, not the LocationConfig.
                            task.getResult(ApiException.class);
                            startLocationService(LocationServiceManager.this, request);
                        } catch (ApiException exception) {
                            // Status codes other than these two are reported with their code.
                            switch (exception.getStatusCode()) {
                                // Every branch reports LOCATION_RESOLUTION_REQUIRED; only the
                                // message differs.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    notifyError(LocationError.ErrorType.LOCATION_RESOLUTION_REQUIRED, "Location resolution required");
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    notifyError(LocationError.ErrorType.LOCATION_RESOLUTION_REQUIRED, "Location resolution required, no way to fix the settings");
                                    break;
                                default:
                                    notifyError(LocationError.ErrorType.LOCATION_RESOLUTION_REQUIRED, "Location settings check failed: " + exception.getStatusCode());
                                    break;
                            }
                        }
                    }
                };
                task.addOnCompleteListener(listener);
            } else {
                notifyError(LocationError.ErrorType.PLAY_SERVICES_UNAVAILABLE, "Device does not have play services installed or installed play services is outdated.");
            }
        } else {

            // Platform path: there is no settings check, and the LocationConfig itself is
            // parcelled under locationRequest, the key the fused path uses for a LocationRequest.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = config.provider;

            // If the system service is missing, the call returns without reporting any error.
            if (manager != null) {
                // For example, provider gps with GPS turned off reports "gps provider not
                // enabled".
                if (!manager.isProviderEnabled(provider)) {
                    notifyError(LocationError.ErrorType.LOCATION_RESOLUTION_REQUIRED, provider + " provider not enabled");
                    return;
                }

                Intent intent = new Intent(context, HexLocationService.class);
                intent.putExtra("provider", config.provider);
                intent.putExtra("notificationChannelID", channelId);
                intent.putExtra("notificationDrawableId", iconId);

                Bundle bundle = new Bundle();
                bundle.putParcelable("locationRequest", config);
                intent.putExtras(bundle);

                // The service is both started and bound; stopLocationService only unbinds, and
                // unbinding alone does not stop a started service.
                ContextCompat.startForegroundService(context, intent);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }


    }


    /**
     * An error is built only when a callback is set. That callback must also be a
     * LocationErrorHandler, because it is cast before onError is called.
     */
    public void notifyError(LocationError.ErrorType errorType, String message) {

        if (callback != null) {
            LocationError error = new LocationError(errorType, message);
            ((LocationErrorHandler) callback).onError(error);
        }
    }

    /**
     * Locations are dropped when no listener is set. Called by the bound service for each fix.
     */
    public void notifyLocation(Location location) {

        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }

    /**
     * Same steps as the platform path, but it always names the fused provider and parcels the Play
     * services LocationRequest; channelId and iconId are read at call time.
     */
    public static void startLocationService(LocationServiceManager manager, LocationRequest request) {

        Intent intent = new Intent(manager.context, HexLocationService.class);
        intent.putExtra("provider", LocationManager.FUSED_PROVIDER);
        intent.putExtra("notificationChannelID", manager.channelId);
        intent.putExtra("notificationDrawableId", manager.iconId);

        Bundle bundle = new Bundle();
        bundle.putParcelable("locationRequest", request);
        intent.putExtras(bundle);

        ContextCompat.startForegroundService(manager.context, intent);
        manager.context.bindService(intent, manager.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding when not bound throws IllegalArgumentException, which is logged and ignored, so a
     * second call only logs. The service field is left as it was.
     */
    public void stopLocationService() {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException exception) {
            Log.d("a", "stopLocationService: ", exception);
        }

    }

    /**
     * One shared connection object is used by both start paths and by stopLocationService, since
     * unbindService needs the same instance that was bound.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.d("a", "onServiceConnected: ");
            HexLocationService.LocalBinder localBinder = (HexLocationService.LocalBinder) iBinder;
            // The cast requires the binder to come from the service's LocalBinder; the manager
            // keeps the service and becomes its errorReporter.
            service = localBinder.getInstance();
            service.errorReporter = LocationServiceManager.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs; service keeps its last value.
            Log.d("a", "onServiceDisconnected: ");
        }
    };
}
