package app.location;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.velvivel.hexnodemdm.R;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.util.DeviceUtil;

import i.f.location.LocationConfig;
import i.f.location.LocationServiceManager;

import java.util.LinkedList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one-shot location fetches one at a time. It holds the priority and provider that retries
 * step down.
 */
public class LocationFetcher {
    public static final String TAG = "h";
    /**
     * Shared by all fetchers. The head is the running task and stays in the list until
     * runSynchronized(null) removes it.
     */
    public static LinkedList<Runnable> pendingTasks = new LinkedList<>();
    public LocationErrorHandler errorHandler;
    public String provider = LocationManager.FUSED_PROVIDER;
    public int state = LocationRequest.PRIORITY_HIGH_ACCURACY;
    public boolean locationReceived = false;
    public Context context;
    public ResultCallback resultCallback;
    public Timer timeoutTimer;

    public LocationFetcher(final Context context, final ResultCallback resultCallback) {
        this.context = context;

        // TVs start at the network provider and skip the fused and GPS levels.
        if(DeviceUtil.isTelevision(context)) {
            this.provider = LocationManager.NETWORK_PROVIDER;
        }

        // Marks locationReceived before forwarding, so the timeout task stays quiet once anything
        // has been reported.
        this.resultCallback = new ResultCallback() {
            @Override
            public void onResult(final JSONObject jsonObject) throws JSONException {

                locationReceived = true;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                Log.d(TAG, "OnResult invoked");
                resultCallback.onResult(jsonObject);
            }
        };
    }

    /**
     * A non-null task is appended, and runs immediately only when it is the sole entry. Null
     * completes the head and starts the next task. Tasks run on the caller's thread while the
     * class lock is held. Each task must end with exactly one null call, or the queue stalls.
     */
    public synchronized static void runSynchronized(final Runnable runnable) {
        if (runnable != null) {
            pendingTasks.add(runnable);
            if (pendingTasks.size() == 1) {

                AppLogger.debug(TAG, "synchronize: queue empty, running 1");
                pendingTasks.get(0).run();
            }
        } else {
            pendingTasks.remove();
            if (!pendingTasks.isEmpty()) {
                /* new action waiting in queue, run it */

                AppLogger.debug(TAG, "synchronize: completed previous running next");
                pendingTasks.get(0).run();
            }
        }
    }

    public void enqueueFetch(final DeviceCommand params) {
        runSynchronized(new Runnable() {
            @Override
            public void run() {
                fetchLocation(params);
            }
        });
    }

    public final LocationServiceManager buildNotification(final DeviceCommand params) {
        final LocationServiceManager notification = LocationServiceManager.getInstance(context);

        notification.channelId = "HexLocationNotificationChannel";
        notification.iconId = R.drawable.ic_hex_notification;
        // Replaced on every fetch, so later errors and timeouts reach the newest handler.
        notification.callback = errorHandler = new LocationErrorHandler(params, this);
        notification.listener = new LocationCallbackHolder(params, this);

        return notification;
    }

    public void fetchLocation(final DeviceCommand params) {
        final LocationServiceManager notification = buildNotification(params);

        LocationConfig locationRequest;
        final LocationConfig.LocationConfigBuilder builder = new LocationConfig.LocationConfigBuilder();
        builder.numUpdates = 1;
        builder.provider = provider;
        builder.priority = state;

        locationRequest = new LocationConfig(builder);
        notification.requestLocation(locationRequest);

        // 5 * 60 * 1000 = 300000 ms, which is five minutes.
        final long timeout = 5 * 60 * 1000;
        // A new Timer per fetch. A result cancels the latest one; each timer ends itself once its
        // task has run.
        final Timer timer = new Timer();
        timeoutTimer = timer;
        timer.schedule(new LocationTimeoutTask(this, notification) {
            @Override
            public void run() {
                super.run();
                timer.cancel();
            }
        }, timeout);

        AppLogger.debug(LocationFetcher.TAG, "fetchLocation Timeout(ms):", timeout);
    }

    /**
     * Gives a label for results and logs. Anything unmatched, including "passive", reads as
     * PASSIVE_PROVIDER.
     */
    public String getCurrentLocationProvider() {
        switch (provider) {
            case LocationManager.FUSED_PROVIDER:
                return "FUSED_PROVIDER";
            case LocationManager.GPS_PROVIDER:
                return "GPS_PROVIDER";
            case LocationManager.NETWORK_PROVIDER:
                return "NETWORK_PROVIDER";
        }
        return "PASSIVE_PROVIDER";
    }

    /**
     * PRIORITY_NO_POWER (105) and any unlisted value read as PRIORITY_NO_POWER.
     */
    public String getCurrentAccuracy() {
        switch (state) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return "PRIORITY_HIGH_ACCURACY";
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                return "PRIORITY_BALANCED_POWER_ACCURACY";
            case LocationRequest.PRIORITY_LOW_POWER:
                return "PRIORITY_LOW_POWER";
        }
        return "PRIORITY_NO_POWER";
    }

    public interface ResultCallback {
        void onResult(JSONObject jsonObject) throws JSONException;
    }

}
