/*
 * Dialog button handler for the enrollment screen: any button it is attached to dismisses the
 * dialog and then finishes the held activity, closing the screen.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.EnrollmentActivity;

/**
 * Dismisses the dialog and closes the enrollment screen.
 *
 */
public class EnrollCancelListener implements DialogInterface.OnClickListener {

	public final EnrollmentActivity activity;
    
    public EnrollCancelListener(EnrollmentActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
