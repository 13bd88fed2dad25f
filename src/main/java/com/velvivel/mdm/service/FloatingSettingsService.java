/*
 * Shows the settings app icon as a small overlay window above other apps, and opens the
 * transparent settings screen when the icon is tapped. onStartCommand checks the display, and if
 * it is on and no icon exists yet, it posts showIconTask on the main-thread handler after 500 ms.
 * That task calls showFloatingIcon, which reads a saved position, maps the configured corner to a
 * gravity and adds the view to the WindowManager. Dragging works only for gravity value 5, and the
 * dropped position is stored as JSON. The static running flag lets restartIfRunning rebuild the
 * overlay with fresh settings.
 */
package com.velvivel.mdm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.TransparentSettingsActivity;

import app.util.DeviceUtil;
import app.util.KioskServiceUtil;
import app.util.KioskUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingSettingsService extends Service {
    private static final String TAG = "FloatingSettingsService";
    private static final float ICON_SIZE_DP = 50;
    /**
     * Set in onStartCommand and cleared in onDestroy, so it stays true from a delivered start
     * until destruction, even for a start that called stopSelf because the display was off.
     */
    public static boolean running = false;
    public Handler handler;
    public Runnable showIconTask;
    public WindowManager windowManager;
    public ImageView floatingIcon;
    public LayoutParams iconParams;
    /**
     * Last position read in showFloatingIcon or written at the end of a drag, held as pixel
     * offsets under "floatPosX" and "floatPosY".
     */
    public JSONObject savedPosition;
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Window offsets and raw screen coordinates captured at ACTION_DOWN; each move is computed
        // from these anchors rather than from the previous move, so truncation errors do not build
        // up.
        private int startX, startY;
        private float touchRawX, touchRawY;
        private long touchDownTime;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int gravity = KioskUtil.getFloatingSettingsGravity(FloatingSettingsService.this);
            // the icon can only be dragged in the default position
            if (gravity != 5) {
                // Returning false hands every event to the view's own handling, so taps still
                // reach clickListener in the fixed corner positions.
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();
                    startX = iconParams.x;
                    startY = iconParams.y;
                    touchRawX = event.getRawX();
                    touchRawY = event.getRawY();
                    // Returning false here lets the view also see the press, which it needs in
                    // order to report a click on release.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // With END and BOTTOM gravity the window offsets count inward from the right
                    // and bottom edges, so finger movement is subtracted: from x = 50, dragging 20
                    // px to the right gives x = 30, which puts the icon 20 px closer to the right
                    // edge.
                    iconParams.x = startX - (int) (event.getRawX() - touchRawX);
                    iconParams.y = startY - (int) (event.getRawY() - touchRawY);
                    try {
                        // updateViewLayout throws if the view is not attached to the window
                        // manager; the failure is only logged and the move is still consumed.
                        windowManager.updateViewLayout(floatingIcon, iconParams);
                    } catch (Exception e) {
                        Log.e(TAG, "onTouch: ", e);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    long delay = System.currentTimeMillis() - touchDownTime;
                    // A release within 150 ms of the press counts as a tap: returning false lets
                    // the view handle the release and fire clickListener. A longer press is
                    // consumed here, so it never counts as a click even without movement, and its
                    // position is saved.
                    if (delay <= 150) {
                        return false;
                    }
                    PreferenceStore appPrefs = PreferenceStore.create(getApplicationContext());
                    try {
                        savedPosition = new JSONObject();
                        savedPosition.put("floatPosX", iconParams.x);
                        savedPosition.put("floatPosY", iconParams.y);
                        // Stored as a JSON string under "floatingPosition", the same key
                        // showFloatingIcon reads when the icon is next built.
                        appPrefs.putString("floatingPosition", savedPosition.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "onTouch: ", e);
                    }

                    return true;
            }
            return false;
        }
    };
    public final View.OnClickListener clickListener = view -> TransparentSettingsActivity.startSettingsActivity("floatingIcon", Boolean.FALSE);

    /**
     * Converts dp using the system display density, where 160 dpi means one pixel per dp: 50 dp at
     * 480 dpi gives 50 * 3 = 150 px. The cast drops any fraction.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * (Resources.getSystem()
                .getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Stopping then starting runs onDestroy and a fresh onStartCommand, which rebuilds the icon
     * with the current icon, gravity and saved position; nothing happens while running is false.
     */
    public static void restartIfRunning() {
        if (running) {
            VelvivelApplication.context.stopService(new Intent(VelvivelApplication.context, FloatingSettingsService.class));
            VelvivelApplication.context.startService(new Intent(VelvivelApplication.context, FloatingSettingsService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void showFloatingIcon() {
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            floatingIcon = new ImageView(this);
            floatingIcon.setImageDrawable(KioskUtil.getSettingsAppIcon(this));
            floatingIcon.setAdjustViewBounds(true);
            floatingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int LAYOUT_FLAG;
            // Android 8.0 and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows,
            // so TYPE_PHONE is used just on older releases; FLAG_NOT_FOCUSABLE keeps key input
            // going to the app underneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Fallback offset of 50 px from the gravity corner, kept when no saved position exists
            // or it cannot be applied.
            iconParams.x = 50;
            iconParams.y = 50;

            JSONObject savedPosition = null;
            try {
                String floatingPosition;
                Context ctx = getApplicationContext();
                SharedPreferences deviceProtectedPrefs = null;
                SharedPreferences protectedPrefs = null;
                // Device-protected storage is readable before the user unlocks after boot; the
                // credential-protected default preferences are opened only once the user is
                // unlocked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceProtectedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.createDeviceProtectedStorageContext());
                }
                if (!DeviceUtil.isUserLocked(ctx)) {
                    protectedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                }

                // Prefer device protected storage
                if (PrefKeys.isKnownKey("floatingPosition") && deviceProtectedPrefs != null) {
                    floatingPosition = deviceProtectedPrefs.getString("floatingPosition", null);
                } else if (protectedPrefs != null) {
                    floatingPosition = protectedPrefs.getString("floatingPosition", null);
                } else {
                    floatingPosition = null;
                }
                // Any failure while reading or parsing, including finding no stored string, is
                // swallowed and leaves savedPosition null, so the default offset stays.
                savedPosition = new JSONObject(floatingPosition);
            } catch (Exception ignore) {
            }

            this.savedPosition = savedPosition;

            if (savedPosition != null) {
                int floatGravity = KioskUtil.getFloatingSettingsGravity(this);
                // Saved coordinates are applied only for gravity value 5, the same value that
                // enables dragging, because they were measured from that corner.
                if (floatGravity == 5) {
                    try {
                        iconParams.x = savedPosition.getInt("floatPosX");
                        iconParams.y = savedPosition.getInt("floatPosY");
                    } catch (Exception ignore) {
                    }
                }
            }
            int gravity;
            // Values 3, 2 and 4 select top-start, bottom-start and top-end; 5 and any other value
            // fall through to bottom-end.
            switch (KioskUtil.getFloatingSettingsGravity(this)) {
                case 3:
                    gravity = Gravity.START | Gravity.TOP;
                    break;
                case 2:
                    gravity = Gravity.START | Gravity.BOTTOM;
                    break;
                case 4:
                    gravity = Gravity.END | Gravity.TOP;
                    break;
                default:
                    gravity = Gravity.END | Gravity.BOTTOM;
                    break;
            }
            iconParams.gravity = gravity;

            int defaultSize = dpToPx(ICON_SIZE_DP);

            try {
                // The view is added with WRAP_CONTENT and then resized to a square of
                // ICON_SIZE_DP; if adding fails, the error is logged and the attach listener below
                // is still installed.
                windowManager.addView(floatingIcon, iconParams);
                LayoutParams updateParam = (LayoutParams) floatingIcon.getLayoutParams();
                updateParam.height = defaultSize;
                updateParam.width = defaultSize;
                floatingIcon.setLayoutParams(updateParam);
                windowManager.updateViewLayout(floatingIcon, updateParam);
            } catch (Exception e) {
                Log.e(TAG, "showFloatingIcon: ", e);
            }

            // add view attach listener
            floatingIcon.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onViewAttachedToWindow(View v) {
                    Log.d(TAG, "onViewAttachedToWindow: setting ontouch: " + KioskUtil.getFloatingSettingsGravity(VelvivelApplication.context));
                    // Touch and click listeners are set only while the view is attached and
                    // cleared on detach, so a removed icon no longer reacts to input.
                    floatingIcon.setOnTouchListener(touchListener);
                    floatingIcon.setOnClickListener(clickListener);
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onViewDetachedFromWindow(View v) {
                    floatingIcon.setOnTouchListener(null);
                    floatingIcon.setOnClickListener(null);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "showFloatingIcon: ", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so posted tasks run on the main
        // looper where the overlay view is added.
        handler = new Handler();
        showIconTask = () -> {
            Log.d(TAG, "run: show floating icon");
            // Guards against building a second overlay when several start commands each post the
            // task before the first one runs.
            if (floatingIcon == null) {
                showFloatingIcon();
            }
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        try {
            // Removes the overlay and cancels any pending delayed show, so the task cannot add a
            // view after the service is destroyed.
            if (floatingIcon != null) {
                windowManager.removeView(floatingIcon);
            }
            handler.removeCallbacks(showIconTask);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: ", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        try {
            KioskServiceUtil serviceUtil = new KioskServiceUtil();
            // With the display off the service stops itself, so the icon is only built while the
            // screen is on.
            if (serviceUtil.isDisplayOn()) {
                if (floatingIcon == null) {
                    handler.postDelayed(showIconTask, 500);
                }
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand: ", e);
        }
        // Returns the default Service result, which on current target SDKs asks the system to
        // restart the service after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            // Clearing floatingIcon here lets the null checks in onStartCommand and showIconTask
            // build a new icon on a later start.
            if (floatingIcon != null) {
                windowManager.removeView(floatingIcon);
                floatingIcon = null;
            }
            handler.removeCallbacks(showIconTask);
        } catch (Exception e) {
            Log.e(TAG, "onTaskRemoved: ", e);
        }
    }
}
