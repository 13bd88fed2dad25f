/*
 * Waits for either a broadcast whose action is in filter or a timeout, and turns whichever comes
 * first into one callback. The receiver built in the constructor posts matching intents to the
 * handler, and CheckinTimeoutTask calls handleCheckinResult with isTimeout true.
 * handleCheckinResult sets finished, unregisters and clears receiver, then reports through the
 * CheckinWaiter subclass: success when an Android ID is present, and otherwise an error that
 * differs for the timeout and broadcast paths.
 */
package dpc.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.apps.work.dpcsupport.*;

/** A helper class for executing logic after a broadcast is received, or a timeout occurs. */
public abstract class TimeoutReceiver {

    public final Context context;
    public final long timeoutMs;

    public boolean finished;
    public BroadcastReceiver receiver;
    public final Handler handler;
    public final IntentFilter filter;

    public TimeoutReceiver(Context context, Handler handler, IntentFilter filter, long timeoutMs) {
        this.context = context;
        this.handler = handler;
        this.filter = filter;
        this.timeoutMs = timeoutMs;
        this.receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        // Intents whose action is not in filter are ignored and leave the wait
                        // running.
                        if (TimeoutReceiver.this.filter.hasAction(intent.getAction())) {
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        handleCheckinResult(TimeoutReceiver.this, false, intent);
                                    }
                                });
                        }
                    }
                };

        finished = false;
    }

    public static void handleCheckinResult(TimeoutReceiver timeoutReceiver, boolean isTimeout, Intent intent) {
        // Locking on the receiver object together with the finished flag lets only the first of
        // the broadcast and timeout paths report; a later call returns at once.
        synchronized (timeoutReceiver) {
            if (timeoutReceiver.finished) {
                return;
            }
            timeoutReceiver.finished = true;
            if (timeoutReceiver.receiver != null) {
                timeoutReceiver.context.unregisterReceiver(timeoutReceiver.receiver);
                timeoutReceiver.receiver = null;
            }
            if (isTimeout) {
                // This cast requires that every subclass reaching this method is a CheckinWaiter;
                // any other subclass throws ClassCastException here.
                CheckinWaiter checkinWaiter = (CheckinWaiter) timeoutReceiver;
                // A timeout still counts as success when the Android ID is already present; only
                // its absence gives CHECKIN_TIMEOUT.
                if (checkinWaiter.androidIdSource.hasAndroidId()) {
                    Log.w("dpcsupport", "Checkin completed after timeout.");
                    checkinWaiter.callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Timeout waiting for checkin.");
                    checkinWaiter.callback.onError(ProvisioningError.CHECKIN_TIMEOUT);
                }
            } else {
                CheckinWaiter checkinWaiter = (CheckinWaiter) timeoutReceiver;
                if (checkinWaiter.androidIdSource.hasAndroidId()) {
                    Log.i("dpcsupport", "Checkin completed successfully.");
                    checkinWaiter.callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Checkin complete but no android id found.");
                    checkinWaiter.callback.onError(ProvisioningError.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
                }
            }
        }
    }
}
