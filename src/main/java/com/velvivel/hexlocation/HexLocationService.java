package com.velvivel.hexlocation;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import app.location.LocationUtil;
import app.log.AppLogger;

import i.f.location.LocationConfig;
import i.f.location.LocationServiceManager;
import i.f.location.model.LocationError;

/**
 * Foreground service that requests location updates for LocationServiceManager. It is started and
 * then bound by the manager; every fix goes to the manager's location listener and every failure
 * to errorReporter. Unbinding removes the updates and stops the service.
 */
public class HexLocationService extends Service {

    public static final String TAG = "HexLocationService";
    public static final int NOTIFICATION_ID = 927538;

    /**
     * Set by the manager when the bind completes.
     */
    public LocationServiceManager errorReporter;

    public final IBinder binder = new LocalBinder();
    public FusedLocationProviderClient fusedClient;
    public LocationCallback fusedCallback;
    public LocationManager locationManager;
    public LocationListener providerListener;
    public boolean receiverRegistered = false;

    public class LocalBinder extends Binder {
        public HexLocationService getInstance() {
            return HexLocationService.this;
        }
    }

    /**
     * Location turned off while a request runs is reported as LOCATION_TURNED_OFF.
     */
    public final BroadcastReceiver providerChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LocationUtil.isLocationEnabled(context)) {
                reportError(LocationError.ErrorType.LOCATION_TURNED_OFF, "Location turned off");
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String channelId = intent.getStringExtra("notificationChannelID");
        int iconId = intent.getIntExtra("notificationDrawableId", 0);
        startForeground(NOTIFICATION_ID, buildNotification(channelId, iconId));

        removeUpdates();
        String provider = intent.getStringExtra("provider");
        Bundle extras = intent.getExtras();
        try {
            if (LocationManager.FUSED_PROVIDER.equals(provider)) {
                LocationRequest request = extras.getParcelable("locationRequest");
                requestFusedUpdates(request);
            } else {
                LocationConfig config = extras.getParcelable("locationRequest");
                requestProviderUpdates(config);
            }
            if (!receiverRegistered) {
                registerReceiver(providerChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                receiverRegistered = true;
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "onStartCommand: ", e);
            reportError(LocationError.ErrorType.LOCATION_PERMISSION_DENIED, "Location permission denied");
        } catch (Exception e) {
            AppLogger.error(TAG, "onStartCommand: ", e);
            reportError(LocationError.ErrorType.LOCATION_RESOLUTION_REQUIRED, provider + " provider not available");
        }
        return START_NOT_STICKY;
    }

    public Notification buildNotification(String channelId, int iconId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId == null ? "" : channelId)
                .setContentTitle("Location services")
                .setContentText("Fetching device location")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);
        if (iconId != 0) {
            builder.setSmallIcon(iconId);
        }
        return builder.build();
    }

    @SuppressLint("MissingPermission")
    public void requestFusedUpdates(LocationRequest request) {
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        fusedCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result != null && result.getLastLocation() != null) {
                    reportLocation(result.getLastLocation());
                }
            }
        };
        fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
    }

    @SuppressLint("MissingPermission")
    public void requestProviderUpdates(LocationConfig config) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        providerListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                reportLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                reportError(LocationError.ErrorType.LOCATION_TURNED_OFF, provider + " provider disabled");
            }
        };
        locationManager.requestLocationUpdates(config.provider, config.interval, config.displacement, providerListener, Looper.getMainLooper());
    }

    public LocationServiceManager getReporter() {
        // The bind may complete after the first callback; the manager is a process singleton.
        return errorReporter != null ? errorReporter : LocationServiceManager.getInstance(getApplicationContext());
    }

    public void reportLocation(Location location) {
        AppLogger.debug(TAG, "reportLocation: ", location.getProvider());
        getReporter().notifyLocation(location);
    }

    public void reportError(LocationError.ErrorType type, String message) {
        getReporter().notifyError(type, message);
    }

    public void removeUpdates() {
        try {
            if (fusedClient != null && fusedCallback != null) {
                fusedClient.removeLocationUpdates(fusedCallback);
            }
            if (locationManager != null && providerListener != null) {
                locationManager.removeUpdates(providerListener);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "removeUpdates: ", e);
        }
        fusedCallback = null;
        providerListener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        removeUpdates();
        if (receiverRegistered) {
            try {
                unregisterReceiver(providerChangedReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        stopForeground(true);
        stopSelf();
        return false;
    }

    @Override
    public void onDestroy() {
        removeUpdates();
        super.onDestroy();
    }
}
