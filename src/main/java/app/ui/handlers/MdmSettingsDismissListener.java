package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.MdmSettingsActivity;

/**
* Dismisses a dialog of the MDM settings screen.
*
*/
public class MdmSettingsDismissListener implements DialogInterface.OnClickListener {

	public MdmSettingsDismissListener(MdmSettingsActivity activity){
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closes the dialog without applying anything. The activity argument is not kept.
		dialog.dismiss();
	}
}
