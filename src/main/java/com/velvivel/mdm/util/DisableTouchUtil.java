/*
 * Supports a kiosk disable-touch mode. It starts and stops DisableTouchService and posts its
 * foreground notification. It builds full-screen overlay window params and counts taps that open
 * KioskExitActivity. It also sends broadcasts that switch touch blocking off and back on around
 * activity use. State is static: one shared instance whose Context is replaced by every
 * getInstance call, and a flag that the broadcast methods update.
 */
package com.velvivel.mdm.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.DisableTouchService;
import com.velvivel.mdm.ui.KioskExitActivity;

public class DisableTouchUtil {
    /**
     * The allowed time for a tap sequence is the kiosk tap count times this value, e.g. 5 taps
     * give 2500 ms.
     */
    private static final long DOUBLE_CLICK_MAX_DELAY = 500;
    private static final String TAG = "DTUtil";
    private static DisableTouchUtil disableTouchUtil;
    /**
     * Overwritten by each getInstance call, so instance methods use whichever context was passed
     * in last.
     */
    private static Context context;
    private static Handler delayHandler;
    private static Runnable delayRunnable;
    private static boolean isTouchActive = true;

    /**
     * tapCount counts taps in the current sequence; thisTime holds the uptime of its first tap;
     * prevTime is used only in the completion check.
     */
    private int tapCount = 0;
    private long thisTime = 0;
    private long prevTime = 0;

    public static DisableTouchUtil getInstance(Context context1) {
        if (disableTouchUtil == null) {
            disableTouchUtil = new DisableTouchUtil();
        }
        context = context1;
        return disableTouchUtil;
    }


    /**
     * Uses TYPE_APPLICATION_OVERLAY from Android 8, TYPE_PHONE before it; not-focusable and
     * not-touch-modal let events outside the window reach the windows behind it.
     */
    public WindowManager.LayoutParams setWindowParams() {

        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
    }


    public void tap() {

        if (SystemClock.uptimeMillis() > thisTime) {

            // Starts over if the sequence is too old, e.g. with 5 taps, a tap 2600 ms after the
            // first one resets the count.
            if (SystemClock.uptimeMillis() - thisTime > KioskUtil.getKioskTapCount(context) * DOUBLE_CLICK_MAX_DELAY) {
                Log.d(TAG, "touch event resetting tapCount to 0");
                tapCount = 0;
            }

            // NEW_TASK is required because the stored context may not be an activity.
            if (tapCount()) context.startActivity(new Intent(VelvivelApplication.getContext(), KioskExitActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }

    /**
     * Returns true when the configured N taps fall within N×500 ms of the first one. With N=3, the
     * first tap at t=0 sets count 1 and thisTime 0, the second sets count 2, and the third, since
     * 2 is not below 2, compares the time against 1500 ms and returns true. With N of 1 or less,
     * the check first runs on the second tap.
     */
    private Boolean tapCount() {
        Log.d(TAG, " touch event tap count " + tapCount);

        try {
            if (tapCount == 0) {
                thisTime = SystemClock.uptimeMillis();
                tapCount = tapCount + 1;
            } else if (tapCount < KioskUtil.getKioskTapCount(context) - 1) {
                tapCount = tapCount + 1;
            } else {
                // The check measures from the first tap of the sequence, not from the previous
                // tap.
                prevTime = thisTime;
                thisTime = SystemClock.uptimeMillis();
                if (thisTime > prevTime) {
                    if (thisTime - prevTime <= KioskUtil.getKioskTapCount(context) * DOUBLE_CLICK_MAX_DELAY) {
                        tapCount = 0;
                        return true;
                    } else {
                        tapCount = 0;
                    }
                } else {
                    // If no time has passed since the first tap, the sequence is dropped without a
                    // match.
                    tapCount = 0;

                }
            }

        } catch (Exception e) {
            // On an exception the count is left as it was and false is returned.
            Log.d(TAG, "exception in tapCount() " + e);
        }
        return false;
    }


    public void startForegroundService() {
        Intent newIntent = new Intent(context, DisableTouchService.class);
        // ContextCompat uses startForegroundService on Android 8 and later, which obliges the
        // service to call startForeground soon; postForegroundNotification does this.
        ContextCompat.startForegroundService(context, newIntent);
    }

    public void startNormalService() {
        Intent newIntent = new Intent(context, DisableTouchService.class);
        context.startService(newIntent);
    }

    public void stopAllService() {
        Intent newIntent = new Intent(context, DisableTouchService.class);
        context.stopService(newIntent);
    }


    /**
     * Only on Android 8 and later, matching the case where the service was started as a foreground
     * service.
     */
    public static void postForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(Constants.KIOSK_DISABLE_TOUCH_NOTIFICATION_ID,
                    Util.getServiceNotification(service, "Touch Disabled", "Screen overlay is active"));
        }
    }



    public static void finishActivity(Activity activity) {
        // The 300 ms delay lets the disable-touch broadcast go out before the activity finishes;
        // new Handler() needs a thread with a looper.
        if (KioskUtil.isDtExitConfigured(activity)) {
            sendActBroadcast(activity);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    activity.finish();
                }
            }, 300);
        } else {
            activity.finish();
        }
    }


    /**
     * After 300 ms it sends the enable-touch broadcast, but only in an active kiosk with
     * disable-touch and exit both configured. The handler and runnable are static: if two calls
     * overlap, the first runnable to run removes the later one from the later handler, so only one
     * broadcast goes out.
     */
    public static void sendDeactBroadcast(Activity activity) {
        if (KioskUtil.getInstance().isKioskActive(activity)) {
            if ((KioskUtil.isDisableTouch(activity)) && (KioskUtil.isDtExitConfigured(activity))) {
                delayHandler = new Handler();
                try {
                    delayRunnable = new Runnable() {
                        public void run() {
                            Intent broadIntent = new Intent("com.velvivel.mdm.enabletouch");
                            activity.sendBroadcast(broadIntent);
                            if (delayHandler != null) {
                                delayHandler.removeCallbacks(delayRunnable);
                            }
                            delayHandler = null;
                        }
                    };
                    delayHandler.postDelayed(delayRunnable, 300);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set at call time, before the delayed broadcast is actually sent.
                isTouchActive = true;

            }
        }

    }


    public static void sendActBroadcast(Activity activity) {
        if (KioskUtil.getInstance().isKioskActive(activity)) {
            if ((KioskUtil.isDisableTouch(activity)) && (KioskUtil.isDtExitConfigured(activity))) {
                Intent broadIntent = new Intent("com.velvivel.mdm.disabletouch");
                activity.sendBroadcast(broadIntent);
                // Unlike the enable path, this broadcast is sent at once and the flag changes with
                // it.
                isTouchActive = false;
            }
        }
    }


    /**
     * A delay1 under 300 ms is raised to 300 ms, so the disable broadcast follows the delayed enable one.
     */
    public void tempEnableTouch(long delay1, final Activity context) {
        sendDeactBroadcast(context);
        // sendActBroadcast checks the kiosk conditions again when the delay ends, so nothing is
        // sent if kiosk mode was turned off in the meantime.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                DisableTouchUtil.sendActBroadcast(context);
            }
        }, Math.max(delay1, 300));

    }

    /**
     * Shows the last broadcast method that ran, starting as true, not a state reported back by the
     * service.
     */
    public static boolean isTouchActivated() {
        return isTouchActive;
    }
}
