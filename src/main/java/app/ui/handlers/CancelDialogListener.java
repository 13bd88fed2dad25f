/*
 * Cancels the dialog whose button was clicked, which also triggers any cancel listener registered
 * on that dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.HotspotActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {

	public CancelDialogListener(HotspotActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
