/*
 * Places a full-screen overlay view over other windows, and its touch listener consumes every
 * event it receives. onCreate builds the view, wires its touch and click listeners, adds it
 * through the WindowManager, registers a receiver for two actions that show or hide it, and moves
 * the service to the foreground. Short taps are counted in the shared TouchController. When exit
 * by taps is configured, enough taps within the time window open KioskExitActivity. onDestroy
 * removes the view and the receiver.
 */
package com.velvivel.mdm.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.KioskExitActivity;

import app.common.StringUtils;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.TouchController;

public class DisableTouchService extends Service {
    public View overlayView;
    /**
     * Shared instance whose tapCount, lastTapTime and previousTapTime carry the tap sequence from
     * one click to the next.
     */
    public TouchController tapTracker;
    public BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast with no action throws here, and the catch below only logs it.
                if (intent.getAction().equals("com.velvivel.mdm.disabletouch")) {
                    // VISIBLE shows the overlay and INVISIBLE hides it.
                    DisableTouchService.this.overlayView.setVisibility(View.VISIBLE);
                }
                if (intent.getAction().equals("com.velvivel.mdm.enabletouch")) {
                    DisableTouchService.this.overlayView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e("DisableTouch", "onReceive: ", e);
            }
        }
    };
    public WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DisableTouch", "onCreate: ");
        this.tapTracker = TouchController.getInstance(this);
        // Picks a different window type on API 26 and above than on older releases.
        int layoutParam = Build.VERSION.SDK_INT >= 26 ? 2038 : 2002;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -1, layoutParam, 262184, -3);
        this.overlayView = new View(this);
        this.windowManager = (WindowManager) getSystemService("window");
        this.overlayView.setOnTouchListener(new View.OnTouchListener() {
            public int TAP_DETECT_TIMEOUT = 500;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Keeps the overlay above its sibling views on every event.
                view.bringToFront();
                // An event with action 1 that ends less than 500 ms after its down time counts as
                // a tap and goes to the click listener; longer presses do not.
                if (motionEvent.getAction() == 1 && motionEvent.getEventTime() - motionEvent.getDownTime() < this.TAP_DETECT_TIMEOUT) {
                    view.performClick();
                }
                // Returning true consumes every event, whether or not it was a tap.
                return true;
            }
        });
        this.overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing unless exit by taps is configured.
                if (KioskUtil.isConfigureDtExit(DisableTouchService.this)) {
                    TouchController touchController = DisableTouchService.this.tapTracker;
                    // Skips the tap when the uptime clock is not past the stored tap time.
                    if (SystemClock.uptimeMillis() > touchController.lastTapTime) {
                        // With N required taps, the window is N times 500 ms from the first tap,
                        // e.g. 2500 ms for 5; a tap after that resets the count and starts a new
                        // sequence.
                        if (SystemClock.uptimeMillis() - touchController.lastTapTime > KioskUtil.getTapCount(TouchController.appContext) * 500L) {
                            Log.d("DTUtil", "touch event resetting tapCount to 0");
                            touchController.tapCount = 0;
                        }
                        Log.d("DTUtil", StringUtils.newBuilder(" touch event tap count ").append(touchController.tapCount).toString());
                        // Opens the kiosk exit screen once the required taps land within the allowed time window.
                        Boolean exitRequested;
                        try {
                            // The first tap stamps the start time; later taps up to N - 1 only
                            // raise the count and leave that stamp as the reference.
                            if (touchController.tapCount == 0) {
                                touchController.lastTapTime = SystemClock.uptimeMillis();
                                touchController.tapCount++;
                                exitRequested = Boolean.FALSE;
                            } else if (touchController.tapCount < KioskUtil.getTapCount(TouchController.appContext) - 1) {
                                touchController.tapCount++;
                                exitRequested = Boolean.FALSE;
                            } else {
                                // Reached on the Nth tap: with N = 5, taps 1 to 4 count up, and
                                // the fifth opens the exit screen only if it lands within 2500 ms
                                // of the first; with N of 1 or 2 this branch is reached on the
                                // second tap.
                                touchController.previousTapTime = touchController.lastTapTime;
                                long uptimeMillis = SystemClock.uptimeMillis();
                                touchController.lastTapTime = uptimeMillis;
                                if (uptimeMillis > touchController.previousTapTime) {
                                    if (uptimeMillis - touchController.previousTapTime <= KioskUtil.getTapCount(TouchController.appContext) * 500L) {
                                        // The count is reset on every outcome of this final tap,
                                        // so each sequence ends here.
                                        touchController.tapCount = 0;
                                        exitRequested = Boolean.TRUE;
                                    } else {
                                        touchController.tapCount = 0;
                                        exitRequested = Boolean.FALSE;
                                    }
                                } else {
                                    touchController.tapCount = 0;
                                    exitRequested = Boolean.FALSE;
                                }
                            }
                        } catch (Exception e) {
                            StringUtils.logError("exception in tapCount() ", e, "DTUtil");
                            exitRequested = Boolean.FALSE;
                        }
                        if (exitRequested) {
                            // FLAG_ACTIVITY_NEW_TASK is needed because a service
                            // context starts the activity. REORDER_TO_FRONT
                            // brings an existing exit screen forward.
                            TouchController.appContext.startActivity(new Intent(VelvivelApplication.context, KioskExitActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }
            }
        });
        // The view is added before the receiver is registered, so a toggle broadcast always finds
        // it in place.
        this.windowManager.addView(this.overlayView, layoutParams);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velvivel.mdm.disabletouch");
        intentFilter.addAction("com.velvivel.mdm.enabletouch");
        // From API 33 on, RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(this.toggleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(this.toggleReceiver, intentFilter);
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(927588, DeviceUtil.buildServiceNotification(this, "Touch Disabled", "Screen overlay is active"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Errors from removing the view or unregistering the receiver are logged, not
            // rethrown.
            this.windowManager.removeView(this.overlayView);
            unregisterReceiver(this.toggleReceiver);
        } catch (Exception e) {
            Log.e("DisableTouch", "onDestroy: ", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup happens in onCreate; a start request only returns 3.
        return 3;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
