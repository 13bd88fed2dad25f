/*
 * Dialog button handler that only cancels the dialog it was pressed on, whichever button or index
 * fired it.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.AfwSetupActivity;

/**
 * Click Listener that cancels the dialog
 */
public class AfwCancelClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity argument is accepted but never stored, so the listener keeps no reference to
     * it.
     */
    public AfwCancelClickListener(@NonNull AfwSetupActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
