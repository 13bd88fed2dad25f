package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.WifiActivity;

/**
 * Cancels a dialog of the Wi-Fi screen.
 *
 */
public class WifiCancelListener  implements DialogInterface.OnClickListener{

	public WifiCancelListener(WifiActivity activity){

	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Uses cancel, not dismiss, so any cancel listener on the dialog also fires.
		dialog.cancel();
	}
}
