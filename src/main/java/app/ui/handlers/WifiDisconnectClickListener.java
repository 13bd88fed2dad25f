/*
 * Dialog button handler that takes the device off its current Wi-Fi network by disabling that
 * network's saved configuration. When the call succeeds, it records in PreferenceStore that the
 * user disconnected.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WifiActivity;

import app.log.AppLogger;
import app.util.PreferenceStore;

/**
 * Click Listener that disconnects the current WiFi network
 */
public class WifiDisconnectClickListener implements DialogInterface.OnClickListener {

    private final WifiActivity activity;

    public WifiDisconnectClickListener(@NonNull WifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        WifiManager wifiManager = activity.wifiManager;
        // Nothing happens when the activity has no WifiManager or Wi-Fi is switched off.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiManager manager = activity.wifiManager;
            // The network id is -1 when no network is connected; disableNetwork returns false on
            // failure, so the preference is written only after a successful disable.
            boolean result = manager.disableNetwork(manager.getConnectionInfo().getNetworkId());
            AppLogger.debug("WifiActivity", "onClick: disable wifi Network " + result);
            if (result)
                PreferenceStore.getInstance().putBoolean("isUserDisconnectedWifi", true);
        }
    }
}
