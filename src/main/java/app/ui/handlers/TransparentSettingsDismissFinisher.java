/*
 * When its dialog is dismissed and neither a launch nor settings are pending, finishes the
 * activity after 300 ms through a Handler on the current thread's looper. Otherwise the activity
 * stays open for the pending work.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.os.Handler;

import com.velvivel.mdm.ui.TransparentSettingsActivity;

public class TransparentSettingsDismissFinisher implements DialogInterface.OnDismissListener {

    public final TransparentSettingsActivity activity;

    /**
     * @param activity activity instance
     */
    public TransparentSettingsDismissFinisher(TransparentSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!activity.launchPending && !activity.pendingSettings) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 300);
        }
    }
}
