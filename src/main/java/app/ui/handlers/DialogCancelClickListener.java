/*
 * View click handler that cancels an AlertDialog supplied at construction; the activity argument
 * is not stored or used.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.MainActivity;

/**
 * Click listener for the Cancel button on main screen
 */
public class DialogCancelClickListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public DialogCancelClickListener(@NonNull MainActivity activity, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        // Cancel is used rather than dismiss, so any cancel listener set on the dialog also fires.
        dialog.cancel();
    }
}
