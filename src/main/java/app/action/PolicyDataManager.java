/*
 * Turns the stored policy JSON into a list of display entries, one for each recognized payload
 * type found in each applied policy. A single shared instance keeps the list and a context.
 * getInstance replaces that context on every call, and getPolicyList uses it for the localized
 * titles, so the most recent caller's context decides the resource lookup. getPolicyList rebuilds
 * the policies field from scratch on each call and returns it, and optJsonObject lets each payload
 * check treat a missing or non-object value as absent.
 */
package app.action;

import android.content.Context;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PolicyDataManager {
    /**
     * Created lazily by getInstance and held in a static field, so the same object is reused for
     * the life of the process; nothing resets it.
     */
    public static PolicyDataManager instance;
    public List<PolicyInfo> policies;
    /**
     * Null until getInstance sets it; getPolicyList dereferences it for each matched payload.
     */
    public Context context = null;

    /**
     * A null context is stored as given. The resource lookups in getPolicyList then throw, and its
     * outer catch returns whatever entries were built before the failure.
     */
    public static PolicyDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new PolicyDataManager();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Returns null instead of throwing when the key is missing, when its value is not a JSON
     * object, or when json itself is null, because every exception is caught.
     */
    public JSONObject optJsonObject(JSONObject json, String key) {
        try {
            return json.getJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects the stored value to be an object whose keys are policy IDs and whose values are
     * objects keyed by payload type. For example, a policy p1 holding the wifi and vpn payload
     * objects yields two entries for p1, wifi first and vpn second, because entries follow the
     * order of the checks below rather than the JSON order.
     */
    public List<PolicyInfo> getPolicyList() {
        // A new list replaces the field on every call, so lists returned earlier are not changed
        // by later calls.
        policies = new ArrayList<>();
        JSONObject policiesJson = null;
        try {
            // Reads through the application context, not the stored one. A missing preference
            // leaves policiesJson null.
            String string = PreferenceStore.create(VelvivelApplication.context).getString("Policies", null);
            if (string != null) {
                policiesJson = new JSONObject(string);
            }
        } catch (Exception e) {
            Log.e("PolicyDataManager", "getPolicyInfo: ", e);
        }

        // A missing or unparsable preference gives a single placeholder entry. A stored empty
        // object "{}" instead reaches the loop and returns an empty list.
        if (policiesJson == null) {
            policies.add(new PolicyInfo("1", "No policies applied", "", "", ""));
            return policies;
        }
        // One try wraps the whole loop. If any policy value is not a JSON object, getJSONObject
        // throws and the loop stops, but the entries added before it are still returned.
        try {
            Iterator<String> keys = policiesJson.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                JSONObject policyJson = policiesJson.getJSONObject(next);

                // Each check is independent, so a policy carrying several payload types adds one
                // entry per type. Each entry gets id "1", an empty vendor, the localized title,
                // the payload key as its type and the policy key as its policyId.
                if (optJsonObject(policyJson, "com.apple.mobiledevice.passwordpolicy") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_passcode_policy), "", "com.apple.mobiledevice.passwordpolicy", next));
                }

                if (optJsonObject(policyJson, "com.apple.mobiledevice.workpasswordpolicy") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_work_passcode_policy), "", "com.apple.mobiledevice.workpasswordpolicy", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.restriction") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_restriction_policy), "", "com.velvivel.android.restriction", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.advancerestriction") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_adv_restriction_policy), "", "com.velvivel.android.advancerestriction", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.kiosk") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_kiosk_policy), "", "com.velvivel.android.kiosk", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.wallpaper") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_wallpaper_policy), "", "com.velvivel.android.wallpaper", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.email") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_email_policy), "", "com.velvivel.android.email", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.activesyncExchange") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_exchange_policy), "", "com.velvivel.android.activesyncExchange", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.wifi") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_wifi_policy), "", "com.velvivel.android.wifi", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.apn") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_apn_policy), "", "com.velvivel.android.apn", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.mdm.blacklist") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_app_management), "", "com.velvivel.mdm.blacklist", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.mdm.domain.filter") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_domain_filter), "", "com.velvivel.mdm.domain.filter", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.mdm.file.management") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_file_manager), "", "com.velvivel.mdm.file.management", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.lockdown") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_lock_down_policy), "", "com.velvivel.android.lockdown", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.settings") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_settings_policy), "", "com.velvivel.android.settings", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.data.usage.report") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_data_management_policy), "", "com.velvivel.android.data.usage.report", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.vpn") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_vpn_policy), "", "com.velvivel.android.vpn", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.certificate") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_certificate_policy), "", "com.velvivel.android.certificate", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.mdm.app.permission") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_app_permission), "", "com.velvivel.mdm.app.permission", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.data.restriction") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_data_restriction_policy), "", "com.velvivel.android.data.restriction", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.globalproxy") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_global_proxy_policy), "", "com.velvivel.android.globalproxy", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.custombootanimation") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_custom_boot_animation_poliy), "", "com.velvivel.android.custombootanimation", next));
                }

                if (optJsonObject(policyJson, "com.velvivel.android.applogsettings") != null) {
                    policies.add(new PolicyInfo("1", context.getResources().getString(R.string.title_app_logging_policy), "", "com.velvivel.android.applogsettings", next));
                }

            }
        } catch (Exception e) {
            Log.e("configsettingsshandle", "getPayloadList: ", e);
        }
        return policies;
    }

    /**
     * One row of the list. Only title, type and policyId are kept; the id and vendor arguments are
     * not stored.
     */
    public static class PolicyInfo {
        public String title;
        public String type;
        public String policyId;

        public PolicyInfo(String id, String title, String vendor, String type, String policyId) {
            this.title = title;
            this.type = type;
            this.policyId = policyId;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns the title, so converting an entry to a string shows its display name.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * A plain pair of public strings, set by the constructor.
     */
    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String str, String str2) {
            key = str;
            value = str2;
        }
    }
}
