/*
 * Shows a full-screen "access denied" overlay window above other apps, removes it again, and
 * forwards taps on it as a broadcast. The constructor inflates the view and builds the window
 * parameters once. show and hide flip overlayShown on the calling thread and post the actual
 * WindowManager add or remove to the main looper. hide also runs pendingAction, a one-shot
 * callback, after the removal attempt.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

public class BlockingOverlay {

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View overlayView;
    /**
     * Window changes are posted through this main-looper handler so they run on the main thread no
     * matter which thread calls show or hide.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set before the post, so a second show arriving before the posted add runs is ignored; it
     * also becomes true when the overlay permission check fails and nothing is added.
     */
    public boolean overlayShown = false;
    /**
     * Runs at most once per hide and is cleared afterwards, so it must be set again for the next
     * hide.
     */
    public Runnable pendingAction;
    public String blockedPackage = null;

    public BlockingOverlay(Context context) {

        View view = View.inflate(context, R.layout.blocking_overlay, null);
        ((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.access_denied_icon);
        view.findViewById(R.id.parent).setOnClickListener((v) -> {
            sendTapBroadcast(context);
        });

        overlayView = view;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params .format = PixelFormat.RGBA_8888;
        // FLAG_SHOW_WHEN_LOCKED keeps the overlay above the lock screen; TYPE_APPLICATION_OVERLAY
        // needs the draw-over-apps permission, which is checked before each add and remove.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams = params;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @SuppressLint("SetTextI18n")
    public void show() {
        if(overlayShown)
            return;
        if(windowManager != null) {
            overlayShown = true;
            handler.post(() -> {
                try {
                    if(DeviceUtil.canDrawOverlays(VelvivelApplication.getContext()))
                        windowManager.addView(overlayView, layoutParams);
                } catch (Exception handler) {
                    // ignored
                }
                // The floating icon is hidden on every show, even when addView was skipped or
                // threw.
                KioskUtil.showFloatingIcon(false);
            });
        }
    }

    public void hide() {
        if(overlayShown) {
            if(windowManager != null) {
                overlayShown = false;
                handler.post(() -> {
                    try {
                        if (DeviceUtil.canDrawOverlays(VelvivelApplication.getContext()))
                            windowManager.removeView(overlayView);
                    } catch (Exception handler) {
                        // When removal throws, the action runs here and is cleared, so the finally
                        // block finds null and does not run it a second time.
                        if (pendingAction != null) {
                            pendingAction.run();
                            pendingAction = null;
                        }
                    } finally {
                        // run the queued action once, whether or not removal succeeded
                        if (pendingAction != null) {
                            pendingAction.run();
                            pendingAction = null;
                        }
                    }
                });
            }
        }
    }

    public final void sendTapBroadcast(Context context) {
        // Carries no extras; receivers learn only that the overlay was tapped.
        Intent mIntent = new Intent("com.velvivel.mdm.OVERLAY_TAP_EVENT");
        context.sendBroadcast(mIntent);
    }

}
