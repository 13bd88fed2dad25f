/*
 * Receives GATT connection state changes for a Bluetooth LE link and copies them into the
 * activity's paired-device list and adapter. A connected state marks the device "Connected" and a
 * disconnected state sets it back to "Paired". Any other state leaves the list as it is.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import app.log.AppLogger;

import com.velvivel.mdm.bluetooth.BluetoothActivity;

public class BluetoothGattStateCallback extends BluetoothGattCallback {

    public final BluetoothActivity activity;

    public BluetoothGattStateCallback(BluetoothActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Both the operation status and the new state are logged, but only newState decides the
        // label that is shown.
        AppLogger.debug("BluetoothActivity", "onConnectionStateChange: LE connection status : newstate ", status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.activity.setDeviceStatus(gatt.getDevice(), "Connected", this.activity.pairedDevices, this.activity.pairedAdapter);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.activity.setDeviceStatus(gatt.getDevice(), "Paired", this.activity.pairedDevices, this.activity.pairedAdapter);
        }
    }
}
