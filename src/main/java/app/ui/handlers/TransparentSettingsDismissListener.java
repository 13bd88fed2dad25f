/*
 * Finishes its activity as soon as its dialog is dismissed, with no pending checks or delay,
 * unlike TransparentSettingsDismissFinisher.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.TransparentSettingsActivity;

public class TransparentSettingsDismissListener implements DialogInterface.OnDismissListener {

    public final TransparentSettingsActivity activity;

    /**
     * @param activity current activity
     */
    public TransparentSettingsDismissListener(TransparentSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
