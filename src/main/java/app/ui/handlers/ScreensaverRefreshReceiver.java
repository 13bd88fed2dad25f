/*
 * Broadcast receiver for the web view screen that reloads the page when a screensaver stop
 * broadcast asks for it. It ignores intents with no action or another action, a missing web view,
 * and a false or absent refreshAfterScreensaver extra. Any exception is logged rather than thrown.
 */
package app.ui.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WebViewActivity;

public class ScreensaverRefreshReceiver extends BroadcastReceiver {

    private final WebViewActivity activity;

    public ScreensaverRefreshReceiver(@NonNull WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("com.velvivel.screensaver.stop".equals(action)) {
                if (activity.webView != null) {
                    if (intent.getBooleanExtra("refreshAfterScreensaver", false))
                        activity.webView.reload();
                }
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "registerMainReceiver -> onReceive: ", e);
        }
    }
}
