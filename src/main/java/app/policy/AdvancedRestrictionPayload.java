package app.policy;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.boot.RestrictionPolicy2;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.RestrictionPolicyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Advanced restrictions payload (com.velvivel.android.advancerestriction). The restrictions are
 * applied through the device maker's agent (DeviceUtil.getRestrictionPolicy()); each key not in
 * the payload keeps the value resetAllAdvancedRestrictions restores. As device owner, app
 * uninstallation is also blocked through the "no_uninstall_apps" user restriction, and
 * CertificatePolicy reads "allowConfigureCredentials" from the stored payload.
 */
public class AdvancedRestrictionPayload extends BasePayload {
    private static final String TAG = "AdvancedRestriction";

    public Context context;

    public AdvancedRestrictionPayload(JSONObject payloadInfo) {
        super(payloadInfo);
        context = VelvivelApplication.context;
    }

    public boolean allowed(String key) {
        return optBoolean(payload, key, Boolean.TRUE);
    }

    public boolean enforced(String key) {
        return optBoolean(payload, key, Boolean.FALSE);
    }

    /** Lists the restrictions that differ from the unrestricted state. */
    @Override
    public List<PolicyDataManager.KeyValue> getSummary() {
        List<PolicyDataManager.KeyValue> keyValues = new ArrayList<>();
        if (payload == null) {
            return keyValues;
        }
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("Payload")) {
                continue;
            }
            Object value = payload.opt(key);
            if (value instanceof Boolean) {
                boolean restricted = key.startsWith("allow") ? !((Boolean) value) : (Boolean) value;
                if (restricted) {
                    keyValues.add(new PolicyDataManager.KeyValue(key, String.valueOf(value)));
                }
            } else if (value != null) {
                keyValues.add(new PolicyDataManager.KeyValue(key, String.valueOf(value)));
            }
        }
        return keyValues;
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug(TAG, "install");
        if (DeviceUtil.isDeviceOwner(context)) {
            RestrictionPolicyUtil.getInstance().applyUserRestriction(context, "no_uninstall_apps",
                    !allowed("allowApplicationUninstallation"));
        }
        RestrictionPolicy2 agent = DeviceUtil.getRestrictionPolicy();
        if (agent == null) {
            return;
        }
        try {
            agent.setAllowDeveloperMode(allowed("allowDeveloperMode"));
            agent.setAllowBackgroundData(allowed("allowBackgroundData"));
            agent.setAllowMicrophone(allowed("allowMicrophone"));
            agent.setAllowEnableNFC(allowed("allowNFC"));
            agent.setAllowUsbDebuggingEnabled(allowed("allowUsbDebugging"));
            agent.setHideStatusBar(enforced("hideStatusBar"));
            agent.setHideSystemBar(enforced("hideSystemBar"));
            agent.setHideNavigationBar(enforced("hideNavigationBar"));
            agent.setAllowScreenCapture(allowed("allowScreenCapture"));
            agent.setAllowAppInstallation(allowed("allowApplicationInstallation"));
            agent.setAllowAppUninstallation(allowed("allowApplicationUninstallation"));
            agent.setAllowPowerSavingMode(allowed("allowPowerSavingMode"));
            agent.setAllowKillingActivitiesOnLeave(enforced("allowKillingActivitiesOnLeave"));
            agent.setAllowAndroidBeam(allowed("allowAndroidBeam"));
            agent.setAllowClipboardEnabled(allowed("allowClipboard"));
            agent.setAllowShareList(allowed("allowShareList"));
            agent.setAllowIncomingSms(allowed("allowIncomingSms"));
            agent.setAllowIncomingCalls(allowed("allowIncomingCalls"));
            agent.setAllowOutgoingSms(allowed("allowOutgoingSms"));
            agent.setAllowAndroidMarket(allowed("allowAndroidMarket"));
            agent.setAllowBluetoothDataTransfer(allowed("allowBluetoothDataTransfer"));
            agent.setAllowGoogleAccountsAutoSync(allowed("allowGoogleAccountsAutoSync"));
            agent.setAllowSettingsChanges(allowed("allowSettingsChanges"));
            agent.setNonMarketAppInstall(allowed("allowNonMarketApps"));
            agent.setLockScreenMenuState(allowed("allowLockScreenMenu"));
            agent.setAllowFactoryReset(allowed("allowFactoryReset"));
            agent.setAllowVpn(allowed("allowVpn"));
            agent.setHotspotSettingUserModification(allowed("allowHotspotSettingUserModification"));
            agent.setAllowMultipleUsers(allowed("allowMultipleUsers"));
            agent.setMultiUserCreation(allowed("allowUserCreation"));
            agent.setMultiUserRemoval(allowed("allowUserRemoval"));
            agent.setAllowMultiWindow(allowed("allowMultiWindow"));
            agent.setUsbExceptions(optJsonArray(payload, "usbExceptions", (JSONArray) null));
            agent.setEnforceAutoShutdown(enforced("enforceAutoShutdown"));
            agent.setEnforceAutoStartUp(enforced("enforceAutoStartUp"));
            agent.setAllowUsbHostStorage(allowed("allowUsbHostStorage"));
            agent.setMinimumWifiSecurity(optInt(payload, "minimumWifiSecurity", 0));
        } catch (Exception e) {
            AppLogger.error(TAG, "install", e);
        }
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "uninstall");
        if (DeviceUtil.isDeviceOwner(context)) {
            RestrictionPolicyUtil.getInstance().applyUserRestriction(context, "no_uninstall_apps", false);
        }
        RestrictionPolicy2 agent = DeviceUtil.getRestrictionPolicy();
        if (agent != null) {
            agent.resetAllAdvancedRestrictions();
        }
        removePayload();
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.advancerestriction", payloadIdentifier);
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
