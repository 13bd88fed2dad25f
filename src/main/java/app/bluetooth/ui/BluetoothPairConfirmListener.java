/*
 * Dialog button listener tied to one Bluetooth device: a click passes the activity and that device
 * to BluetoothActivity.unpairDevice, then dismisses the dialog.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.velvivel.mdm.bluetooth.BluetoothActivity;

public class BluetoothPairConfirmListener implements DialogInterface.OnClickListener {

    public final BluetoothActivity activity;
    public final BluetoothDevice device;

    public BluetoothPairConfirmListener(BluetoothActivity activity, BluetoothDevice device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        BluetoothActivity.unpairDevice(this.activity, this.device);
        dialogInterface.dismiss();
    }
}
