/*
 * Parses one Wi-Fi entry from a JSON settings object into public fields that WifiConfigManager
 * reads.
 */
package wifi.config;

import android.util.Log;

import org.json.JSONObject;

public class WifiNetworkInfo {
    public String ssid;
    public String encryptionType;
    public Boolean isHidden;
    public String encryptionKey;
    public int eapMethod;
    public int phase2Method;
    public String userName;
    public String password;
    public String anonymousId;
    public String caCertName;
    public String userCertName;

    /**
     * A missing or mistyped key throws and is only logged, so fields read before it keep their
     * values and the rest stay null or 0. For example, a missing autoJoin also leaves isHidden
     * null.
     */
    public WifiNetworkInfo(JSONObject wifiSettings){
        try {
            this.ssid = wifiSettings.getString("SSID");
            this.encryptionType = wifiSettings.getString("encryptionType");
            boolean autoJoin = wifiSettings.getBoolean("autoJoin");
            this.isHidden = wifiSettings.getBoolean("isHidden");

            // Only types 1 and 2 read encryptionKey, and only type 7 reads the nested
            // eapClientConfiguration; for any other type those fields stay null or 0.
            if (this.encryptionType.equals("1")) {
                this.encryptionKey = wifiSettings.getString("encryptionKey");
            } else if (this.encryptionType.equals("2")) {
                this.encryptionKey = wifiSettings.getString("encryptionKey");
            } else if(this.encryptionType.equals("7")){
                JSONObject wifiEapConfig = wifiSettings.getJSONObject("eapClientConfiguration");
                this.eapMethod = wifiEapConfig.getInt("eapMethod");
                this.phase2Method = wifiEapConfig.getInt("phase2");
                this.userName = wifiEapConfig.getString("userName");
                this.password = wifiEapConfig.getString("password");
                this.anonymousId = wifiEapConfig.getString("anonymousId");
                this.caCertName = wifiEapConfig.getString("caCertName");
                this.userCertName = wifiEapConfig.getString("userCertName");
            }
        } catch (Exception ex) {
            Log.e("WifiSettings", "WifiSettings: ", ex);
        }
    }
}
