/*
 * Sends broadcasts that disable or re-enable touch, but only when kiosk mode, touch disabling and
 * the exit setting are all on per KioskUtil. finishWithDelay disables touch first and then
 * finishes the activity after 300 ms. enableTouch sends its broadcast 300 ms after the call. State
 * is kept in static fields, and getInstance makes a single shared instance while replacing the
 * stored context on every call.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class TouchController {
    public int tapCount = 0;
    public long lastTapTime = 0;
    public long previousTapTime = 0;
    public static TouchController _intance;
    public static Context appContext;
    public static Handler handler;
    public static Runnable enableTouchRunnable;

    public TouchController() {
        
    }

    /**
     * When the exit setting is off, the activity finishes at once and no disable broadcast is
     * sent.
     */
    public static void finishWithDelay(final Activity activity) {
        if(KioskUtil.isConfigureDtExit(activity)) {
            disableTouch(activity);
            // A no-argument Handler binds to the calling thread's Looper, so this must be called
            // from a Looper thread, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 300);
        } else {
            activity.finish();
        }
    }

    /**
     * Creates the instance only on the first call; every call overwrites appContext with the
     * context passed. It is not synchronised.
     */
    public static TouchController getInstance(Context act) {
        if (_intance==null) {
            _intance = new TouchController();
        }
        appContext = act;

        return _intance;
    }

    public static void disableTouch(Activity activity) {
        // All three checks must pass; otherwise nothing is sent and touch state is left as it was.
        if (KioskUtil.getInstance().isKioskModeEnabled2(activity) && KioskUtil.isTouchDisabled(activity) && KioskUtil.isConfigureDtExit(activity)) {
            Intent disableTouch = new Intent("com.velvivel.mdm.disabletouch");
            activity.sendBroadcast(disableTouch);
        }
    }

    public static void enableTouch(final Activity activity) {
        if (KioskUtil.getInstance().isKioskModeEnabled2(activity) && KioskUtil.isTouchDisabled(activity) && KioskUtil.isConfigureDtExit(activity)) {
            // The handler and runnable are static. A second call within 300 ms replaces both, and
            // when the first runnable runs it removes the second from the new handler. Two quick
            // calls therefore produce a single enable broadcast.
            handler = new Handler();
            try {
                enableTouchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent enableTouch = new Intent("com.velvivel.mdm.enabletouch");
                        activity.sendBroadcast(enableTouch);
                        // Removing any queued repeat and clearing the handler leaves no pending
                        // enable once the broadcast has gone out.
                        handler.removeCallbacks(enableTouchRunnable);
                        handler = null;
                    }
                };
                handler.postDelayed(enableTouchRunnable, 300);
            } catch (Exception e) {
                Log.e("DTUtil", "sendDeactBroadcast: ", e);
            }
        }
    }
}
