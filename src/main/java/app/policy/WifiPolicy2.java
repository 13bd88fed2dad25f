/*
 * Turns a Wi-Fi policy payload into a configured network and removes it again on uninstall. The
 * constructor picks one of two modes. Legacy mode saves networks directly (API below 29, or device
 * or profile owner); otherwise network suggestions are used. install, uninstall and
 * removeSavedNetwork all branch on that flag and work through WifiConfigManager. When the network
 * to drop is the one the device is connected to, the code does not remove it in place. It records
 * it in preferences instead, as "wifiNetworkToDelete" with "wifiSSID" in legacy mode or in the
 * "suggestionsToRemove" queue otherwise.
 */
package app.policy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PreferenceStore;
import wifi.config.WifiConfigManager;
import wifi.config.WifiNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPolicy2 extends BasePayload {

    private static final String TAG = "WifiPolicy";

    /**
     * Kept whole because uninstall in suggestion mode queues the original payload object, not just
     * its SSID.
     */
    public JSONObject policyObject;
    public String ssid;
    public String encryptionType;
    public Boolean reconnectWifi;
    public WifiNetworkInfo wifiConfig;
    public Context context;
    public boolean legacyApi;


    public WifiPolicy2(JSONObject policyObject) {
        super(policyObject);
        this.policyObject = policyObject;
        context = VelvivelApplication.context;
        wifiConfig = new WifiNetworkInfo(policyObject);
        ssid = optString(policyObject, "SSID", null);
        encryptionType = optString(policyObject, "encryptionType", null);
        // Defaults to false when absent; legacy install copies it to preferences under the same
        // key.
        reconnectWifi = optBoolean(policyObject, "needReconnectWifi", Boolean.FALSE);
        // In android Q applying wifi using networkSuggestion Api
        legacyApi = (Build.VERSION.SDK_INT < 29 ||
                DeviceUtil.isDeviceOwner(context) ||
                DeviceUtil.isProfileOwner(context));
    }

    /**
     * Returns the SSID of the current Wi-Fi connection with all double quotes removed, or null
     * when Wi-Fi is not connected or the SSID is empty. Example: a reported "\"Office\"" becomes
     * Office, so it compares equal to a policy SSID written without quotes.
     */
    public static String getConnectedSsid(Context context) {
        String networkSSID = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                networkSSID = connectionInfo.getSSID();
                Log.e(TAG, "WIFI WIFI wifi network connected to id " + connectionInfo.getNetworkId());
            }
        }
        Log.e(TAG, "WIFI WIFI wifi network connected to " + networkSSID);
        return (networkSSID != null) ? networkSSID.replaceAll("\"", "") : networkSSID;
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> mapList = new ArrayList<>();

        mapList.add(new KeyValue("SSID", ssid));

        String type = null;
        // A null encryptionType is mapped to "", which matches no case and so adds no Type row;
        // only codes 0, 1, 2 and 7 get a label.
        switch (encryptionType != null ? encryptionType : "") {
            case "0":
                type = "None";
                break;
            case "1":
                type = "WEP";
                break;
            case "2":
                type = "WPA/WPA2 PSK";
                break;
            case "7":
                type = "802.1x EAP";
                break;
            default:
                break;
        }
        if (type != null) {
            mapList.add(new KeyValue("Type", type));
        }

        return mapList;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug(TAG, "install: ");
        Context context = VelvivelApplication.context;
        PolicyDataManager policyDataManager = new PolicyDataManager();
        WifiConfigManager manager = new WifiConfigManager(context);
        JSONObject profileOb;
        if (legacyApi) {
            // Looks up the payload already stored under the same identifier, which holds the SSID
            // this policy replaces.
            profileOb = policyDataManager.getPayloadObject(payloadIdentifier, "com.velvivel.android.wifi");
            String removeNwSSID = "";
            try {
                if (profileOb != null)
                    removeNwSSID = profileOb.getString("SSID");
            } catch (Exception e) {
                // no previous SSID, nothing to remove
            }
            // Acts only when the SSID changed, and flags the old network only if the device is
            // connected to it right now; otherwise nothing is recorded. Example: old "Lab", new
            // "Office", connected to "Lab" sets wifiNetworkToDelete and wifiSSID "Lab".
            if (!removeNwSSID.equals("") && !removeNwSSID.equals(ssid)) {
                String connectedWifiSSID = getConnectedSsid(context);
                if (connectedWifiSSID != null && !connectedWifiSSID.equals(ssid) && connectedWifiSSID.equals(removeNwSSID)) {
                    Log.e(TAG, "WIFI WIFI install() current connected and removing network are same " + removeNwSSID);

                    PreferenceStore preferenceStore1 = new PreferenceStore(context.getApplicationContext());
                    preferenceStore1.beginBatch();
                    preferenceStore1.putBoolean("wifiNetworkToDelete", true);
                    preferenceStore1.putString("wifiSSID", removeNwSSID);
                    preferenceStore1.commit();
                }
            }
        }
        // Code 7 is the one the summary labels 802.1x EAP; its SSID is stored as the managed
        // network in both modes, before the network is created.
        if (wifiConfig.encryptionType.equals("7"))
            PreferenceStore.getInstance().putString("managedNetworkSSID", ssid);
        manager.createWifiNetwork(wifiConfig);
        if (legacyApi) {
            // Only legacy mode records the SSID to connect to and the reconnect flag.
            PreferenceStore preferenceStore = PreferenceStore.create(context);
            preferenceStore.beginBatch();
            preferenceStore.putString("connectSSID", ssid);
            preferenceStore.putBoolean("needReconnectWifi", reconnectWifi);
            preferenceStore.commit();
        }
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.velvivel.android.wifi", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "removePolicy ssid: ", ssid);
        // Four paths. Connected to this SSID: flag the network (legacy) or queue the suggestion.
        // Connected elsewhere: remove now. Not connected: remove now in the same way, by saved
        // network (legacy) or by suggestion.
        String wifiNetworkConnSSID = getConnectedSsid(context);
        if (wifiNetworkConnSSID != null) {
            if (wifiNetworkConnSSID.equals(ssid)) {
                if (legacyApi) {
                    Log.e(TAG, "WIFI WIFI removePolicy() current connected and removing network are same");
                    PreferenceStore preferenceStore = PreferenceStore.create(context);
                    preferenceStore.beginBatch();
                    preferenceStore.putBoolean("wifiNetworkToDelete", true);
                    preferenceStore.putString("wifiSSID", ssid);
                    preferenceStore.commit();
                } else {
                    try {
                        // Appends this payload to a JSON array kept as a string, starting a new
                        // array when nothing is stored, so earlier queued payloads are kept. A
                        // parse failure is logged and nothing is queued.
                        String listStr = PreferenceStore.create(context).getString("suggestionsToRemove", null);
                        JSONArray jsonArray = new JSONArray();
                        if (listStr != null) {
                            jsonArray = new JSONArray(listStr);
                        }
                        jsonArray.put(policyObject);
                        PreferenceStore.create(context).putString("suggestionsToRemove", jsonArray.toString());
                    } catch (JSONException e) {
                        AppLogger.error(TAG, "removePolicy: ", e);
                    }
                }
            } else {
                Log.e(TAG, "WIFI WIFI removePolicy() current connected and removing network are different");
                if (legacyApi)
                    removeSavedNetwork();
                else {
                    WifiConfigManager wifiConfigManager = new WifiConfigManager(context);
                    // The suggestion is rebuilt from wifiConfig, the same config that install
                    // passed to createWifiNetwork.
                    wifiConfigManager.removeNetworkSuggestion(wifiConfigManager.buildSuggestion(wifiConfig));
                }
            }
        } else if (legacyApi)
            removeSavedNetwork();
        else {
            WifiConfigManager wifiConfigManager = new WifiConfigManager(context);
            wifiConfigManager.removeNetworkSuggestion(wifiConfigManager.buildSuggestion(wifiConfig));
        }
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /**
     * Removes the saved network by SSID and deletes the payload record only when that removal
     * reports success; on failure the record stays. Within uninstall this is the only path that
     * removes the record; the flagged, queued and suggestion paths leave it.
     */
    public final void removeSavedNetwork() {
        WifiConfigManager wifiConfigManager = new WifiConfigManager(context);
        if (wifiConfigManager.removeWifiNetwork(ssid))
            removePayload();
    }


}
