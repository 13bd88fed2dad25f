package app.ui.handlers;

import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WebViewActivity;

/**
 * Re-hides the system bars whenever they come back.
 */
public class WebViewUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    private final WebViewActivity activity;

    public WebViewUiVisibilityListener(@NonNull WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Note that system bars will only be "visible" if none of the
        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.applyImmersiveFlags();
        }
    }
}
