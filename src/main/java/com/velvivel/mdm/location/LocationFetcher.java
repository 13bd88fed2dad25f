/*
 * Serializes location requests through one static queue and runs each as a single-update
 * HexLocationManager request with a timeout. fetchLocation wraps the work in a Runnable that
 * starts at once only if the queue was empty. The head stays queued while its request is in
 * flight, until the update or error handler calls removeThisAndRunNext to drop it and start the
 * next. The accuracy and provider fields are shared with those handlers, which read them for
 * labels and lower them between retries.
 */
package com.velvivel.mdm.location;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvivel.hexlocation.HexLocationManager;
import com.velvivel.hexlocation.HexLocationRequest;
import com.velvivel.hexlocation.values.Error;
import com.velvivel.mdm.Action;
import com.velvivel.mdm.R;

import java.util.LinkedList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFetcher {

    public static final String TAG = LocationFetcher.class.getSimpleName();
    /**
     * 300000 ms is five minutes before the timer reports NULL_LOCATION.
     */
    private static final int TIME_OUT = 300000;
    @NonNull
    private static LinkedList<Runnable> requestQueue = new LinkedList<>();
    String currentLocationProvider;
    int currentAccuracy;
    /**
     * The constructor is the only place that sets this to false, and the timeout task reports only
     * while it is still false.
     */
    boolean resultObtained;
    @NonNull
    Context context;
    @NonNull
    OnResult onResult;
    LocationErrorHandler errorHandler;
    private Timer timeoutTimer;

    public LocationFetcher(@NonNull Context context, @NonNull OnResult onResult) {
        currentLocationProvider = "fused";
        currentAccuracy = 100;
        resultObtained = false;

        this.context = context;
        // Every result, whether from an update, an error or a timeout, passes through this
        // wrapper, which marks the result and cancels the pending timeout before calling the
        // caller's callback.
        this.onResult = (object) -> {
            resultObtained = true;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            Log.d(TAG, "OnResult invoked");
            onResult.invoke(object);
        };
    }

    /**
     * LinkedList.remove() throws NoSuchElementException on an empty queue, so call this only after
     * a queued request has started.
     */
    static void removeThisAndRunNext() {
        synchronize(null);
    }

    public void fetchLocation(@Nullable Action action) {
        runOrEnqueue(() -> {
            HexLocationManager hexLocationManager = initializeLocationManager(action);
            Log.d(TAG, "fetching location: accuracy=" + getCurrentAccuracy() +
                    "; provider=" + getCurrentLocationProvider());
            hexLocationManager.getLocationUpdates(HexLocationRequest.Builder.getNewInstance()
                    .setMaxNumberOfUpdates(1)
                    .setProvider(currentLocationProvider)
                    .setPriority(currentAccuracy)
                    .build());
            // Each run gets a new Timer. The field lets the result wrapper cancel it early, and
            // the task cancels its own timer after firing so the timer thread ends.
            final Timer timer = new Timer();
            timeoutTimer = timer;
            timer.schedule( // Timeout after TIME_OUT
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            if (resultObtained == false) {
                                // This reads the fetcher's errorHandler when the timer fires,
                                // which is the handler most recently created by
                                // initializeLocationManager.
                                errorHandler.onError(new Error(Error.Type.NULL_LOCATION));
                            }
                            timer.cancel();
                        }
                    },
                    TIME_OUT
            );
            Log.d(TAG, "Timeout = " + TIME_OUT + "ms");
        });
    }

    private static void runOrEnqueue(Runnable runnable) {
        synchronize(runnable);
    }

    @NonNull
    private HexLocationManager initializeLocationManager(Action action) {
        HexLocationManager hexLocationManager = HexLocationManager.getInstance(context);
        hexLocationManager.setNotificationChannelId("HexLocationNotificationChannel");
        hexLocationManager.setNotificationDrawable(R.drawable.ic_hex_notification);
        // Each attempt gets a new error handler, so its one-error flag starts clear, and both
        // listeners on the shared manager instance are replaced.
        errorHandler = new LocationErrorHandler(action, this);
        hexLocationManager.setErrorListener(errorHandler);
        hexLocationManager.setLocationUpdateListener(new LocationUpdateHandler(action, this));
        return hexLocationManager;
    }

    /**
     * Any value other than fused, gps or network, including passive, reads PASSIVE_PROVIDER.
     */
    String getCurrentLocationProvider() {
        switch (currentLocationProvider) {
            case "fused":
                return "FUSED_PROVIDER";
            case "gps":
                return "GPS_PROVIDER";
            case "network":
                return "NETWORK_PROVIDER";
        }
        return "PASSIVE_PROVIDER";
    }

    String getCurrentAccuracy() {
        switch (currentAccuracy) {
            case 100:
                return "PRIORITY_HIGH_ACCURACY";
            case 102:
                return "PRIORITY_BALANCED_POWER_ACCURACY";
            case 104:
                return "PRIORITY_LOW_POWER";
        }
        return "PRIORITY_NO_POWER";
    }

    /**
     * A non-null runnable is appended and runs in the caller's thread only when it became the sole
     * entry. Null drops the finished head and runs the new head, if any. Each runnable runs while
     * holding the class lock.
     */
    private static synchronized void synchronize(Runnable runnable) {
        if (runnable != null) {
            requestQueue.add(runnable);
            if (requestQueue.size() == 1) {
                Log.d(TAG, "synchronize: queue empty, running 1");
                requestQueue.get(0).run();
            }
        } else {
            requestQueue.remove();
            if (!requestQueue.isEmpty()) {
                Log.d(TAG, "synchronize: completed previous running next");
                requestQueue.get(0).run();
            }
        }
    }

    public interface OnResult {
        void invoke(JSONObject data) throws JSONException;
    }

}
