/*
 * Dialog button handler that ends the setup activity it was built with, whichever button or index
 * fired it, instead of acting on the dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.AfwSetupActivity;

/**
 * Click Listener that finishes the setup activity
 */
public class AfwFinishClickListener implements DialogInterface.OnClickListener {

    /**
     * Kept so the click can finish this activity rather than only closing the dialog.
     */
    private final AfwSetupActivity activity;

    public AfwFinishClickListener(@NonNull AfwSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
