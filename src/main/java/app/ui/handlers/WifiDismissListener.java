/*
 * Wi-Fi dialog button handler that dismisses the dialog it belongs to; the activity passed in is
 * not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.WifiActivity;

/**
 * Dismisses a dialog of the Wi-Fi screen.
 *
 */
public class WifiDismissListener implements DialogInterface.OnClickListener {

	public WifiDismissListener(WifiActivity activity){

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
