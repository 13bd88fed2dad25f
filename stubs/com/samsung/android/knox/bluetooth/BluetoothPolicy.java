// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.bluetooth;

public class BluetoothPolicy {
    public boolean bluetoothDataTransferAllowed = true;

    public boolean setAllowBluetoothDataTransfer(boolean allow) {
        bluetoothDataTransferAllowed = allow;
        return true;
    }
}
