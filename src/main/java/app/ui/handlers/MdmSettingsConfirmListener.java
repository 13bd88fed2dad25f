/*
 * Confirm button of an MDM settings dialog: it starts the activity's permission update through the
 * static helper, passing the held activity, and then dismisses the dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.MdmSettingsActivity;

/**
* Applies the confirmed settings and dismisses the dialog.
*
*/
public class MdmSettingsConfirmListener implements DialogInterface.OnClickListener {

	public final MdmSettingsActivity activity;

	public MdmSettingsConfirmListener(MdmSettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		MdmSettingsActivity.startPermissionUpdate(activity);
		dialog.dismiss();
	}
}
