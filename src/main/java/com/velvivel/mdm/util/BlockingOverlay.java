/*
 * Covers the whole screen with an overlay window that shows an access-denied image, and only on
 * Android 10 and later. show() and hide() change the isShowing flag at once on the calling thread,
 * then add or remove the same inflated view on the main looper, and only while overlay permission
 * is granted. A tap on the overlay is sent out as a broadcast. A hide listener runs once after the
 * next hide and is then cleared.
 */
package com.velvivel.mdm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.R;

@RequiresApi(Build.VERSION_CODES.Q)
public class BlockingOverlay {

    /**
     * Inflated once in the constructor and reused for every add and remove, so removeView always
     * gets the same instance that addView attached.
     */
    @NonNull
    private View blockingView;
    @NonNull
    private WindowManager.LayoutParams params;
    @Nullable
    private WindowManager windowManager;
    @NonNull
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tracks requests, not the real window state: it becomes true even when the permission check
     * later skips addView.
     */
    private boolean isShowing = false;
    @Nullable
    private String lastBlockedPackage = null;
    /**
     * Runs once after the next hide() completes, then is set back to null, so each hide needs the
     * listener to be set again.
     */
    @Nullable
    private Runnable onHideListener;

    /**
     * Package-private, so only code in this package can create an overlay; the layout params and
     * window manager are fixed for its lifetime.
     */
    BlockingOverlay(Context context) {
        this.blockingView = prepareView(context);
        this.params = getParams();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Immersive-sticky plus hidden navigation keeps the system bars away while the overlay is
        // up.
        blockingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private View prepareView(Context context) {
        View view = View.inflate(context, R.layout.blocking_overlay, null);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.access_denied_icon);
        // The listener sits on the parent view, so a tap anywhere on the layout sends the tap
        // broadcast.
        view.findViewById(R.id.parent).setOnClickListener(view1 -> sendTapEventBroadcast(context));
        return view;
    }

    private WindowManager.LayoutParams getParams() {
        int windowManagerType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Shows over the lock screen, fills the screen, and sets neither the not-focusable nor the
        // not-touch-modal flag, so the full-screen window takes the input it covers.
        int windowManagerFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int windowManagerFormat = PixelFormat.RGBA_8888;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = windowManagerFormat;
        params.flags = windowManagerFlags;
        params.type = windowManagerType;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        return params;
    }

    @SuppressLint("SetTextI18n")
    public void show() {
        // The flag is set before posting, so a second show() made before the post runs does not
        // queue a second addView.
        if (!isShowing && this.windowManager != null) {
            isShowing = true;
            handler.post(() -> {
                try {
                    // Permission is checked again when the post runs, since it can be revoked
                    // between the call and the main-thread turn.
                    if (Util.isOverlayPermissionGranted(VelvivelApplication.getContext())) {
                        this.windowManager.addView(this.blockingView, this.params);
                    }
                } catch (Exception ignored) {
                }
                // Runs whether or not addView was reached or threw.
                KioskUtil.showFloatingIcon(false);
            });
        }
    }

    public void hide() {
        if (isShowing && this.windowManager != null) {
            isShowing = false;
            handler.post(() -> {
                try {
                    if (Util.isOverlayPermissionGranted(VelvivelApplication.getContext())) {
                        this.windowManager.removeView(this.blockingView);
                    }
                } catch (Exception ignored) {
                } finally {
                    // In finally so the listener still runs when permission is missing or
                    // removeView throws.
                    if (onHideListener != null) {
                        onHideListener.run();
                    }
                    onHideListener = null;
                }
            });
        }
    }

    private void sendTapEventBroadcast(Context context) {
        // Sent to any receiver registered for this action string; the overlay itself only emits
        // it.
        Intent intent = new Intent("com.velvivel.mdm.OVERLAY_TAP_EVENT");
        context.sendBroadcast(intent);
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Nullable
    public String getLastBlockedPackage() {
        return lastBlockedPackage;
    }

    /**
     * Only stored here; nothing in this class reads it.
     */
    public void setLastBlockedPackage(@Nullable String lastBlockedPackage) {
        this.lastBlockedPackage = lastBlockedPackage;
    }

    public void setOnHideListener(@Nullable Runnable onHideListener) {
        this.onHideListener = onHideListener;
    }
}
