/*
 * Applies VPN profiles from the payload's "VpnList" through the RestrictionPolicy2 object. install
 * records the password-prompt flag in preferences. It then applies profiles only if credential
 * storage status is 1 or a password policy exists: old profiles not found in the new list are
 * passed to applyNetworkPolicy, and each new profile is passed to applyJsonConfig. uninstall
 * passes every current profile to applyNetworkPolicy, sets the prompt flag to false and deletes
 * the saved payload data.
 */
package app.policy;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.boot.RestrictionPolicy2;
import app.util.DeviceUtil;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnPolicy2 extends BasePayload {


    public RestrictionPolicy2 vpnManager;
    public JSONArray vpnList;
    public boolean passwordPromptEnabled;
    public Context context = VelvivelApplication.context;

    public VpnPolicy2(JSONObject payloadObject) {
        super(payloadObject);
        // vpnList stays null when "VpnList" is absent. getSummary then reports 0, while the loops
        // in install and uninstall throw inside their try blocks.
        this.vpnList = optJsonArray(payloadObject, "VpnList", null);
        this.vpnManager = DeviceUtil.getRestrictionPolicy();
        // The password prompt defaults to enabled when the key is missing.
        this.passwordPromptEnabled = optBoolean(payloadObject, "passwordPromptEnabled", true);
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> details = new ArrayList<>();
        details.add(new KeyValue("VPN Policy", String.valueOf(vpnList == null ? 0 : vpnList.length())));
        return details;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug("VpnPolicy", "install");
        if (VelvivelHelper.isKnoxElmReady()) {
            try {
                // The "passwordPromptEnabled" preference holds a JSON object that is read, updated
                // and written back, so other keys in it are kept. It starts from "{}" when absent,
                // and any failure here is silently ignored.
                JSONObject prefObject = new JSONObject(PreferenceStore
                        .create(context).getString("passwordPromptEnabled", new JSONObject().toString()));
                prefObject.put("vpnPolicyPrompt", this.passwordPromptEnabled);
                PreferenceStore.create(context).putString("passwordPromptEnabled", prefObject.toString());
            } catch (Exception e) {
            
            }
            JSONObject passwordPolicy = DeviceUtil.getPasswordPolicy();
            // Profiles are touched only if getCredentialStorageStatus() returns 1 or a password
            // policy is present; otherwise install just records the prompt flag.
            if(DeviceUtil.getRestrictionPolicy().getCredentialStorageStatus() == 1 || passwordPolicy!=null){
                try {
                    //removing policy
                    JSONObject oldPayload = new PolicyDataManager().getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.vpn");
                    if (oldPayload != null) {
                        List<Object> currentIds = DeviceUtil.jsonArrayToList(vpnList);
                        JSONArray appOldParams = DeviceUtil.getJsonArray(oldPayload, "VpnList", null);
                        if (appOldParams != null && currentIds != null) {
                            for (int i = 0; i < appOldParams.length(); i++) {
                                // Membership is tested by substring on the text of the whole new
                                // list. An old profile is passed to applyNetworkPolicy only when
                                // its JSON text appears nowhere in that text, so an unchanged
                                // profile is skipped.
                                if (!currentIds.toString().contains(appOldParams.get(i).toString())) {
                                    vpnManager.applyNetworkPolicy(appOldParams.getJSONObject(i));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("VpnPolicy", "exception remove vpn :", e);
                }
                try {
                    // The try wraps the whole loop, so one failing profile stops the profiles
                    // after it from being applied.
                    for (int i = 0; i < vpnList.length(); i++) {
                        JSONObject params = vpnList.getJSONObject(i);
                        vpnManager.applyJsonConfig(params);
                    }
                } catch (Exception e) {
                    AppLogger.error("VpnPolicy", "exception create vpn :", e);
                }
            }
            

        }

    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.vpn", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("VpnPolicy", "remove");
        if (VelvivelHelper.isKnoxElmReady()) {
            try {
                // A single try covers the loop and the preference update, so a failing profile
                // also leaves "vpnPolicyPrompt" unchanged.
                for (int i = 0; i < vpnList.length(); i++) {
                    JSONObject params = vpnList.getJSONObject(i);
                    if (params != null) {
                        vpnManager.applyNetworkPolicy(params);
                    }
                }
                JSONObject prefObject = new JSONObject(PreferenceStore.create(context)
                        .getString("passwordPromptEnabled", new JSONObject().toString()));
                prefObject.put("vpnPolicyPrompt", false);
                PreferenceStore.create(context).putString("passwordPromptEnabled", prefObject.toString());
            } catch (Exception e) {
                AppLogger.warn("VpnPolicy", "remove ", e);
            }
        }
        // The saved payload data is removed even when the Knox check fails and no profile was
        // touched.
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
