/*
 * Applies a device-wide proxy through the Knox GlobalProxy API, using the "globalproxy" object of
 * a policy payload. install compares that object with the one in the previously stored payload and
 * rebuilds the proxy only when their JSON text differs. applyProxyConfig copies the config into
 * the public fields, turns them into ProxyProperties and hands them to setSystemProxy. uninstall
 * deletes the stored payload data and clears the proxy by passing null. install, uninstall and
 * getSummary do Knox work only when isKnoxElmReady() holds and the Knox API level is at least 17.
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;

import app.action.DeviceCommand;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalProxyPolicy extends BasePayload {

    public Context context = VelvivelApplication.context;
    public JSONArray exclusionList = new JSONArray();
    public JSONObject globalProxyJson;
    public String proxyType;
    public int portNumber;
    public String hostName;
    public String pacUrl;
    public String userName;
    public String password;

    public GlobalProxyPolicy(JSONObject payloadObject) {
        super(payloadObject);
        try {
            // A missing or non-object "globalproxy" leaves globalProxyJson null; the error is
            // logged and construction still completes.
            globalProxyJson = payloadObject.getJSONObject("globalproxy");
        } catch (Exception e) {
            AppLogger.error("GlobalProxyPolicy", "Exception in getting global proxy", e);
        }
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> details = new ArrayList<>();
        if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= 17) {
            // The summary entry has an empty value, and on devices that fail the Knox check the
            // list comes back empty.
            details.add(new KeyValue(context.getResources().getString(R.string.key_global_proxy), ""));
        }
        return details;
    }


    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug("GlobalProxyPolicy", "install");

        if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= 17) {

            try {
                // Reads the previously stored payload of this type, so an unchanged proxy is not
                // pushed to Knox again.
                JSONObject oldPayload = new PolicyDataManager().getPayloadObject
                        ("com.velvivel.mdm.android.common", "com.velvivel.android.globalproxy");

                JSONObject keys = new JSONObject();

                // With no stored payload, keys stays an empty object whose text "{}" differs from
                // any non-empty config, so the new proxy is applied.
                if (oldPayload != null) {
                    keys = oldPayload.getJSONObject("globalproxy");
                }

                // Equality is judged by the JSON text of both objects, not by their parsed values.
                if (keys != null && !this.globalProxyJson.toString().equals(keys.toString())) {
                    applyProxyConfig(this.globalProxyJson);
                }

            } catch (Exception ex) {
                AppLogger.error("GlobalProxyPolicy", "exception:", ex);
            }
        }
    }

    public final void applyProxyConfig(final JSONObject config) {

        // Missing strings become "" and a missing port becomes -1; the builder below uses these
        // values to skip the matching setters.
        proxyType = DeviceUtil.getJsonNonNullString(config, "proxyType", "");
        hostName = DeviceUtil.getJsonNonNullString(config, "hostName", "");
        portNumber = optInt(config, "portNumber", -1);
        userName = DeviceUtil.getJsonNonNullString(config, "userName", "");
        password = DeviceUtil.getJsonNonNullString(config, "password", "");
        pacUrl = DeviceUtil.getJsonNonNullString(config, "pacUrl", "");
        exclusionList = optJsonArray(config, "exclusionList", null);

        try {
            ProxyProperties proxyProperties = new ProxyProperties();

            // Only "manual" sets host, port, credentials and the bypass list. Any other type goes
            // to the else branch, where only "automatic" on Knox API level 20 or higher sets a PAC
            // URL; every other value leaves ProxyProperties empty.
            if (proxyType.equals("manual")) {
                if (!hostName.isEmpty()) proxyProperties.setHostname(hostName);
                if (portNumber != -1) proxyProperties.setPortNumber(portNumber);

                if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                    // Credentials are set only when both user name and password are non-empty and
                    // the Knox API level is 20 or higher; a user name without a password is
                    // dropped.
                    if (!userName.isEmpty() && !password.isEmpty()) {
                        AuthConfig authConfig = new AuthConfig(userName, password);
                        List<AuthConfig> authconfigs = Arrays.asList(authConfig);
                        proxyProperties.setAuthConfigList(authconfigs);
                    }
                }

                if (exclusionList != null && exclusionList.length() != 0) {
                    List<String> exclusionListJava = new ArrayList<>();
                    for (int i = 0; i < exclusionList.length(); i++) {
                        exclusionListJava.add(exclusionList.getString(i));
                    }
                    proxyProperties.setExclusionList(exclusionListJava);
                }

            } else {
                if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                    if (proxyType.equals("automatic")) {
                        proxyProperties.setPacFileUrl(pacUrl);
                    }
                }
            }

            // Even an empty ProxyProperties is passed on, so an unrecognised proxyType still
            // results in a setGlobalProxy call.
            setSystemProxy(proxyProperties);

        } catch (Exception ex) {
            AppLogger.error("GlobalProxyPolicy", "exception:", ex);
        }

    }

    /**
     * A null argument clears the global proxy. Otherwise the Knox result is only logged, with 1
     * taken as success and any other code as failure, and nothing is reported back to the caller.
     */
    public final void setSystemProxy(final ProxyProperties proxyProperties) {
        Log.e("GlobalProxyPolicy","set proxy");
        GlobalProxy proxyObj = EnterpriseDeviceManager.getInstance(context).getGlobalProxy();
        if (proxyProperties != null) {
            int res = proxyObj.setGlobalProxy(proxyProperties);
            if (res == 1) {
                AppLogger.debug("GlobalProxyPolicy", "proxy configured successfully");
            } else {
                AppLogger.debug("GlobalProxyPolicy", "proxy configuration failed");
            }
        } else {
            proxyObj.setGlobalProxy(null);
        }
    }
    
    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.globalproxy", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("GlobalProxyPolicy", "removePolicy: ");
        // The stored payload is removed before the proxy is cleared, and it is removed even when
        // the Knox check fails.
        removePayload();
        if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= 17) {
            setSystemProxy(null);
        }
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
