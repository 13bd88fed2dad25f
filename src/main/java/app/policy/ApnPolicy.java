/*
 * Reads an APN definition from a policy payload and, through the Knox ApnSettingsPolicy, either
 * updates a matching device APN or creates a new one and makes it the preferred APN. install
 * copies the payload fields onto an ApnSettings object with applySettings. It uses findApnId,
 * which matches on both name and APN host, to choose between update and create. uninstall deletes
 * the APN found by that same match and then drops the stored payload data. Both device paths are
 * skipped when VelvivelHelper.isKnoxElmReady() returns false.
 */
package app.policy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;

import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApnPolicy extends BasePayload {
    private static final String TAG = "ApnPolicy";
    /**
     * Taken from the application-wide context when the object is built and used for the
     * EnterpriseDeviceManager lookups.
     */
    public Context context = VelvivelApplication.context;
    public String apnUser;
    public String apnPassword;
    public String apnName;
    public String apnHost;
    public String apnServer;
    public String apnMmsc;
    public String apnMmsPort;
    public String apnMmsProxy;
    public String apnMcc;
    public String apnMnc;
    public String apnType;
    public String apnProxy;
    /**
     * Copied onto the APN unconditionally, so a payload without "authType" writes 0 even onto an
     * existing APN.
     */
    public int apnAuthType;
    public String apnProtocol;
    public String apnRoamingProtocol;
    public String apnMvnoType;
    public String apnMvnoValue;

    public ApnPolicy(JSONObject payload) {
        super(payload);
        apnUser = optString(payload, "user", null);
        apnPassword = optString(payload, "password", null);
        apnName = optString(payload, "name", null);
        apnHost = optString(payload, "apn", null);
        apnServer = optString(payload, "server", null);
        apnMmsc = optString(payload, "mmsc", null);
        apnMmsProxy = optString(payload, "mmsProxy", null);
        apnMmsPort = optString(payload, "mmsPort", null);
        apnMcc = optString(payload, "mcc", null);
        apnMnc = optString(payload, "mnc", null);
        apnType = optString(payload, "type", null);
        // Both protocol fields default to "IP" when absent; they reach the APN only when the Knox
        // API level is at least 20.
        apnProtocol = optString(payload, "protocol", "IP");
        apnProxy = optString(payload, "proxy", null);
        apnRoamingProtocol = optString(payload, "roamingProtocol", "IP");
        apnAuthType = optInt(payload, "authType", 0);

        // MVNO fields are read only on API 29 and later; on older releases they stay null and
        // applySettings skips them.
        if (Build.VERSION.SDK_INT >= 29) {
            apnMvnoType = optString(payload, "mvnoType", null);
            apnMvnoValue = optString(payload, "mvnoValue", null);
        }
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> list = new ArrayList<>();
        // apnName is null here when the payload has no "name" key.
        list.add(new KeyValue("APN configured", apnName));
        return list;
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug(TAG, "install");
        if (!VelvivelHelper.isKnoxElmReady()) return;
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();
        ApnSettings apnSettings = new ApnSettings();
        // This filled object is used only in the create branch; the update branch overlays the
        // payload onto the device's existing entry instead.
        applySettings(apnSettings);
        try {
            // A result of -1 means no listed APN has both the same name and the same host.
            long apnId = findApnId(apnSettingsPolicy);
            if (apnId != -1) {
                ApnSettings oldApnSettings = apnSettingsPolicy.getApnSettings(apnId);
                // Only non-null payload values overwrite, so fields absent from the payload keep
                // their current device values.
                applySettings(oldApnSettings);
                apnSettingsPolicy.updateApnSettings(oldApnSettings);
                apnSettingsPolicy.setPreferredApn(apnId);
            } else {
                // When creation returns -1, no preferred APN is set and nothing is logged.
                long apnCreateId = apnSettingsPolicy.createApnSettings(apnSettings);
                if (apnCreateId != -1) {
                    apnSettingsPolicy.setPreferredApn(apnCreateId);
                    AppLogger.debug(TAG, "APN created");
                }
            }
        } catch (Exception e) {
            // Any failure in lookup, update or creation is logged, and install still returns
            // normally.
            AppLogger.error(TAG, "APN Exception: ", e);
        }
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.apn", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "remove policy");
        // When the check fails, the device APN is left in place, but the stored payload is still
        // removed below.
        if (VelvivelHelper.isKnoxElmReady()) {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();
            try {
                long id = findApnId(apnSettingsPolicy);
                // The id check runs first, so deleteApn is never called with -1.
                if (id != -1 && apnSettingsPolicy.deleteApn(id)) {
                    AppLogger.debug(TAG, "APN deletion succeeded");
                }
            } catch (SecurityException e) {
                AppLogger.error(TAG, "removePolicy SecurityException: ", e);
            }
        }
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /**
     * Each non-null string field overwrites its ApnSettings counterpart, so null means leave as
     * is. authType is always written. The MVNO pair is written only when both values are set and
     * the API level is 29 or higher. Protocols are written only at Knox API level 20 or higher. An
     * exception is logged and swallowed, keeping whatever fields were already set.
     */
    public final void applySettings(ApnSettings apnSettings) {
        try {

            if (apnUser != null) {
                apnSettings.user = apnUser;
            }
            if (apnPassword != null) {
                apnSettings.password = apnPassword;
            }
            if (apnName != null) {
                apnSettings.name = apnName;
            }
            if (apnHost != null) {
                apnSettings.apn = apnHost;
            }
            if (apnServer != null) {
                apnSettings.server = this.apnServer;
            }
            if (apnMmsc != null) {
                apnSettings.mmsc = this.apnMmsc;
            }
            if (apnMmsProxy != null) {
                apnSettings.mmsProxy = this.apnMmsProxy;
            }
            if (apnMmsPort != null) {
                apnSettings.mmsPort = this.apnMmsPort;
            }
            if (apnMcc != null) {
                apnSettings.mcc = apnMcc;
            }
            if (apnMnc != null) {
                apnSettings.mnc = apnMnc;
            }
            if (apnType != null) {
                apnSettings.type = apnType;
            }
            if (apnProxy != null) {
                apnSettings.proxy = apnProxy;
            }

            apnSettings.authType = apnAuthType;
            if (this.apnMvnoValue != null && this.apnMvnoType != null && Build.VERSION.SDK_INT >= 29) {
                apnSettings.mvno_type = this.apnMvnoType;
                apnSettings.mvno_value = this.apnMvnoValue;
            }
            if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                apnSettings.protocol = apnProtocol;
                apnSettings.roamingProtocol = apnRoamingProtocol;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception in updateApn");
        }
    }

    /**
     * Returns the id of the first listed APN whose name equals apnName and whose apn equals
     * apnHost, or -1 for a null list, an empty list or no match. Example: a payload with name
     * "Work" and host "w1" matches an entry Work/w1 but not Work/w2.
     */
    public final long findApnId(ApnSettingsPolicy apnSettingsPolicy) {
        List<ApnSettings> apnList = apnSettingsPolicy.getApnList();
        if (apnList != null && !apnList.isEmpty()) {
            for (ApnSettings item : apnList) {
                if (item.name.equals(apnName) && item.apn.equals(apnHost)) {
                    return item.id;
                }
            }
        }
        return -1;
    }
}
