package app.agent.task;

import android.net.wifi.ScanResult;

/**
 * One network of the Wi-Fi screen's scan list: the SSID and the ScanResult capabilities string
 * (for example "[WPA2-PSK-CCMP][ESS]").
 */
public class ScannedNetwork {
    public String ssid;
    public String capabilities;

    public ScannedNetwork(String ssid, String capabilities) {
        this.ssid = ssid;
        this.capabilities = capabilities;
    }

    public ScannedNetwork(ScanResult scanResult) {
        this(scanResult.SSID, scanResult.capabilities);
    }
}
