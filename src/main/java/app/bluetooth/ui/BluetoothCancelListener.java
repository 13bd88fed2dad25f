/*
 * Dialog button listener that simply cancels the dialog it belongs to; the activity passed to the
 * constructor is not kept.
 */
package app.bluetooth.ui;

import android.content.DialogInterface;

import com.velvivel.mdm.bluetooth.BluetoothActivity;

public class BluetoothCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    public BluetoothCancelListener(BluetoothActivity bluetoothActivity) {
    }
}
