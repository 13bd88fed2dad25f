package app.ui.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.AfwSetupActivity;

/**
 * Class to implement wizard cancel option during Setup.
 *
 * AfwSetupCancelListener cancels the clicked dialog and asks the user to
 * confirm quitting the setup with 'Yes, quit' and 'No' buttons.
 */
public class AfwSetupCancelListener implements DialogInterface.OnClickListener {

    public final AfwSetupActivity activity;

    /**
     * Constructor that initializes this class.
     *
     * @param activity AfwSetupActivity(refer AfwSetupActivity object)
     */
    public AfwSetupCancelListener(AfwSetupActivity activity) {
        this.activity = activity;
    }

    /**
     * Cancels the dialog and shows the quit confirmation dialog.
     *
     * @param dialog dialog that was clicked
     * @param which  button that was clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked dialog is cancelled first, so only the confirmation stays on screen.
        dialog.cancel();
        // Wrapper so the confirmation uses Theme_AlertDialog rather than the activity's own theme.
        final Context contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_AlertDialog);
        // Not cancelable, so back or an outside touch cannot close it; the user must choose Yes,
        // quit or No.
        AlertDialog.Builder builderSetupCancel = new AlertDialog.Builder(contextThemeWrapper)
                .setMessage("Are you sure about canceling this process?")
                .setCancelable(false)
                .setPositiveButton("Yes, quit", new AfwFinishClickListener(activity))
                .setNegativeButton("No", new AfwCancelClickListener(activity));
        AlertDialog alertDialog = builderSetupCancel.create();
        alertDialog.show();
    }
}
