/*
 * Focus handler that restyles the enrollment screen's domain spinner to match the watched view.
 * While that view has focus the spinner background is tinted with the primary green colour
 * resource, and grey otherwise.
 */
package app.ui.handlers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.EnrollValidationActivity;

public class EnrollFocusColorListener implements View.OnFocusChangeListener {

    private final EnrollValidationActivity activity;

    public EnrollFocusColorListener(@NonNull EnrollValidationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) { // On focus changes colour to green
            // The tint goes on the current background first; on Lollipop and later that background
            // is then replaced with a separate drawable resource.
            activity.domainSpinner.getBackground().setColorFilter(activity.getResources().getColor(R.color.primary_green), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.domainSpinner.setBackground(activity.getDrawable(R.drawable.border_line));
            }
        } else { // On focus changes colour to grey
            // Grey is a fixed hex colour here, not a resource, unlike the focused green.
            activity.domainSpinner.getBackground().setColorFilter(Color.parseColor("#9e9e9e"), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.domainSpinner.setBackground(activity.getDrawable(R.drawable.bg_transparent));
            }
        }
    }
}
