/*
 * Reads and rewrites policy state kept as JSON strings in a PreferenceStore. There are three
 * stores: "Policies" is an object keyed by profile identifier and then by payload type,
 * "managedApps" is an array of app records, and "nonCompliantPolicyKey" is an array of strings.
 * Each call reads the stored string again, edits the parsed copy and writes the whole string back,
 * so nothing is held between calls. Most failures are caught and logged and end in a default
 * value, null or no change.
 */
package app.policy;

import android.util.Log;

import app.agent.task.AppManager;
import app.agent.task.DownloadTask;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import com.velvivel.mdm.VelvivelApplication;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyDataManager {

    private final String TAG = "PolicyDataManager";
    private final String POLICIES = "Policies";
    private final String MANAGED_APPS = "managedApps";
    private final String NON_COMPLIANT_POLICY_KEY = "nonCompliantPolicyKey";
    private final String ADV_RESTRICT = "com.velvivel.android.advancerestriction";
    private final String RESTRICTION = "com.velvivel.android.restriction";
    private final String MANAGED_CONFIG = "com.velvivel.mdm.android.common";

    /**
     * Reads one boolean from the advanced-restriction payload of the common managed-config
     * profile. A missing profile, payload or key, or a value getBoolean cannot read, gives
     * defaultValue.
     */
    public Boolean getAdvRestriction(String key, Boolean defaultValue) {
        Boolean value;
        JSONObject payload = getPayloadObject(MANAGED_CONFIG, ADV_RESTRICT);
        if (payload != null) {
            try {
                value = payload.getBoolean(key);
            } catch (Exception e) {
                Log.e(TAG, "getAppliedAdvRestriction: ", e);
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Same lookup in the restriction payload, returning a string. Any miss gives "", so a caller
     * cannot tell an absent key from an empty value.
     */
    public String getRestriction(String key) {
        String value;
        JSONObject payload = getPayloadObject(MANAGED_CONFIG, RESTRICTION);
        if (payload != null) {
            try {
                value = payload.getString(key);
            } catch (Exception e) {
                Log.e(TAG, "getAppliedRestriction: ", e);
                value = "";
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Lists the profile identifiers at the top level of the stored policies, in the order the
     * object's keys come. The list is empty when nothing is stored or the stored string does not
     * parse.
     */
    public ArrayList<String> getPolicyKeys() {
        ArrayList<String> keys = new ArrayList<>();
        JSONObject policies = getPolicyInfo();
        if (policies != null) {
            Iterator<String> iter = policies.keys();
            while (iter.hasNext()) {
                keys.add(iter.next());
            }
        }
        return keys;
    }

    /**
     * Returns a DownloadTask for the first managed app record whose appId matches. AppManager
     * works out whether the app is up to date from the identifier, the version (default "") and
     * the versionCode (default -1). A record missing a required field is logged and skipped. Null
     * means no usable match.
     */
    public DownloadTask getManagedApp (String appId) {
        AppManager appManager = new AppManager(VelvivelApplication.context);
        JSONArray managedAppList = getPrefDataList(MANAGED_APPS);
        int length = managedAppList.length();
        for (int i=0; i<length; i++) {
            try {
                JSONObject appInfo = managedAppList.getJSONObject(i);
                if (appInfo.getString("appId").equals(appId)) {
                    String identifier = appInfo.getString("identifier");
                    String version = DeviceUtil.getJsonOptString(appInfo, "version", "");
                    int versionCode = DeviceUtil.getJsonInt(appInfo, "versionCode", -1);
                    return new DownloadTask(appInfo.getString("name"), identifier, appInfo.getString("type"), appManager.isAppUpToDate(identifier, version, versionCode),
                            appInfo.getString("appId"), appInfo.getString("appUrl"), version, versionCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "getManagedApp: ", e);
            }
        }
        return null;
    }

    /**
     * Returns policies[identifier][payloadType], or the whole profile object when payloadType is
     * null. A missing profile or payload gives null without a log of its own.
     */
    public JSONObject getPayloadObject(String identifier, String payloadType) {
        JSONObject payload = null;
        try {
            JSONObject policies = getPolicyInfo();
            if (policies != null) {
                JSONObject policy = policies.getJSONObject(identifier);
                payload = payloadType != null ? policy.getJSONObject(payloadType) : policy;
            }
        } catch (Exception e) {
            // so return null
        }
        return payload;
    }

    /**
     * The stored string is parsed again on every call, so changes to the returned object are lost
     * unless they are written back, as removePayloadData does.
     */
    public JSONObject getPolicyInfo() {
        JSONObject policies = null;
        try {
            PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
            String policyStr = preference.getString(POLICIES, null);
            if (policyStr != null) {
                policies = new JSONObject(policyStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "getPolicyInfo: ", e);
        }
        return policies;
    }

    /**
     * Gives an empty array when nothing is stored or the string does not parse, so callers can
     * iterate without checking for null.
     */
    public JSONArray getPrefDataList(String key) {
        JSONArray array = new JSONArray();
        PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
        String jsonStr = preference.getString(key, null);
        if (jsonStr != null) {
            try {
                array = new JSONArray(jsonStr);
            } catch (Exception e) {
                Log.e(TAG, "getPrefDataList: ", e);
            }
        }
        return array;
    }

    /**
     * Removes the entry whose identifier matches, and with duplicates only the last match. If
     * nothing matches, or any entry has no identifier, the same array instance comes back
     * unchanged; otherwise a new array is built.
     */
    public JSONArray removeAppEntry(JSONArray managedApps, String identifier) {
        JSONArray array = managedApps;
        try {
            ArrayList<JSONObject> list = new ArrayList<>();
            int length = managedApps.length();
            int pos = -1;
            for (int i=0; i<length; i++) {
                JSONObject obj = managedApps.getJSONObject(i);
                list.add(obj);
                if (obj.getString("identifier").equals(identifier)) {
                    pos = i;
                }
            }
            if (pos == -1) {
                return array;
            }
            list.remove(pos);
            array = new JSONArray(list);
        } catch (Exception e) {
            Log.e(TAG, "removeAppEntry: ", e);
        }
        return array;

    }

    /**
     * Keeps the entry when the mandatory-apps payload still lists the identifier under
     * StoreAppList or EnterpriseAppList. Does nothing when no managed list is stored. If the
     * mandatory-apps payload does not parse, the error is logged and nothing changes.
     */
    public void removeFromManagedAppList(String identifier) {
        try {
            PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
            String managedAppStr = preference.getString(MANAGED_APPS, null);
            if (managedAppStr == null) {
                return;
            }
            String mandatoryAppList = DeviceUtil.getMandatoryAppsPolicyPayload(VelvivelApplication.context);
            JSONObject payList = new JSONObject(mandatoryAppList);
            JSONArray storeApps = DeviceUtil.getJsonArray(payList, "StoreAppList", new JSONArray());
            JSONArray enterpriseApps = DeviceUtil.getJsonArray(payList, "EnterpriseAppList", new JSONArray());
            int length = storeApps.length();
            for (int i=0; i<length; i++) {
                JSONObject appinfo = storeApps.getJSONObject(i);
                if (DeviceUtil.getJsonOptString(appinfo, "identifier", "").equals(identifier)) {
                    return;
                }
            }
            length = enterpriseApps.length();
            for (int i=0; i<length; i++) {
                JSONObject appinfo = enterpriseApps.getJSONObject(i);
                if (DeviceUtil.getJsonOptString(appinfo, "identifier", "").equals(identifier)) {
                    return;
                }
            }
            JSONArray managedApps = new JSONArray(managedAppStr);
            JSONArray newList = removeAppEntry(managedApps, identifier);
            preference.putString(MANAGED_APPS, newList.toString());
        } catch (Exception e) {
            Log.e(TAG, "removeFromManagedAppList: ", e);
        }
    }

    /**
     * Removes the last entry equal to key. Only string elements can equal key, and the rebuilt
     * array holds each element in its toString form. The array is written back even when nothing
     * was removed.
     */
    public void removeFromNonCompliantList(String key) {
        PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
        try {
            String jsonStr = preference.getString(NON_COMPLIANT_POLICY_KEY, null);
            if (jsonStr != null) {
                JSONArray array = new JSONArray(jsonStr);
                try {
                    ArrayList<String> list = new ArrayList<>();
                    int length = array.length();
                    int pos = -1;
                    for (int i=0; i<length; i++) {
                        list.add(array.get(i).toString());
                        if (array.get(i).equals(key)) {
                            pos = i;
                        }
                    }
                    if (pos != -1) {
                        list.remove(pos);
                        array = new JSONArray(list);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "removeArrayEntry: ", e);
                }
                preference.putString(NON_COMPLIANT_POLICY_KEY, array.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "removePrefDataListEntry: ", e);
        }
    }

    /**
     * A null payloadType removes the whole profile; otherwise only that payload is removed from
     * it. If the profile is missing, getJSONObject throws, the error is logged and nothing is
     * written.
     */
    public void removePayloadData(String identifier, String payloadType) {
        try {
            JSONObject policies = getPolicyInfo();
            if (policies != null) {
                if (payloadType == null || policies.getJSONObject(identifier) == null) {
                    policies.remove(identifier);
                } else {
                    JSONObject policy = policies.getJSONObject(identifier);
                    if (policy != null) {
                        policy.remove(payloadType);
                    }
                }
                PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
                preference.putString(POLICIES, policies.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "removePayloadData: ", e);
        }
    }

    /**
     * Works as an upsert keyed by identifier. Any stored record with the same identifier is
     * removed and the new one is added at the end, so an updated app moves to the last position. A
     * record with no identifier is logged and not saved.
     */
    public void saveManagedAppList(JSONObject appInfo) {
        try {
            JSONArray managedApps = new JSONArray();
            PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
            String jsonStr = preference.getString(MANAGED_APPS, null);
            if (jsonStr != null) {
                managedApps = new JSONArray(jsonStr);
            }
            managedApps = removeAppEntry(managedApps, appInfo.getString("identifier"));
            managedApps.put(appInfo);
            preference.putString(MANAGED_APPS, managedApps.toString());
        } catch (Exception e) {
            Log.e(TAG, "saveManagedAppList: ", e);
        }
    }

    /**
     * Appends key unless it is already an entry of the stored array. The list is created on first
     * use.
     */
    public void updateNonCompliantList(String key) {
        JSONArray array = new JSONArray();
        PreferenceStore preference = PreferenceStore.create(VelvivelApplication.context);
        try {
            String jsonStr = preference.getString(NON_COMPLIANT_POLICY_KEY, null);
            if (jsonStr != null) {
                array = new JSONArray(jsonStr);
                for (int i=0; i<array.length(); i++) {
                    // opt returns the raw element, so an entry that is not a string never counts
                    // as a duplicate.
                    if (key.equals(array.opt(i))) {
                        return;
                    }
                }
            }
            array.put(key);
            preference.putString(NON_COMPLIANT_POLICY_KEY, array.toString());
        } catch (Exception e) {
            Log.e(TAG, "updatePrefDataList: ", e);
        }
    }
}
