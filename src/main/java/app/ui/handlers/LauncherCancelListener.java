package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.LauncherActivity;

/**
 * Class that hanldes the cancel opertion only in LauncherActivity class
 */

public class LauncherCancelListener implements DialogInterface.OnClickListener{

    /**
     * @param activity launcher activity
     */

    public LauncherCancelListener(LauncherActivity activity) {
    }

    /**
     * Cancels the dialog
     * @param arg0 dialog that was clicked
     * @param arg1 button that was clicked
     */

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Cancelling rather than dismissing also runs any cancel listener set on the dialog.
        arg0.cancel();
    }
}
