/*
 * Cancel button handler for a Wi-Fi dialog that writes a debug log entry and cancels the dialog;
 * the activity passed in is not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WifiActivity;

import app.log.AppLogger;

/**
 * Click Listener for the Cancel button of a WiFi dialog
 */
public class WifiCancelClickListener implements DialogInterface.OnClickListener {

    public WifiCancelClickListener(@NonNull WifiActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppLogger.debug("WifiActivity", "onClick: CANCEL button clicked ");
        dialogInterface.cancel();
    }
}
