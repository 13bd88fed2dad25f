/*
 * Cancel button handler for a dialog on the main screen that closes the dialog and then turns on
 * kiosk mode through the activity.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.MainActivity;

/**
 * Click listener for the Cancel button on main screen
 */
public class MainDialogCancelClickListener implements View.OnClickListener {
    /**
     * Kept only to call activateKiosk after the dialog is cancelled.
     */
    private final MainActivity activity;
    private final AlertDialog dialog;

    public MainDialogCancelClickListener(@NonNull MainActivity activity, AlertDialog alertDialog) {
        this.activity = activity;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.cancel();
        activity.activateKiosk();
    }
}
