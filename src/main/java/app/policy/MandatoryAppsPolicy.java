/*
 * Installs and removes a set of required apps described by a payload with "StoreAppList",
 * "EnterpriseAppList" and "RemovedAppList" arrays. install stores the payload in preferences, then
 * installs store apps, then enterprise apps, then uninstalls the listed removed apps. Each entry
 * runs in its own try, so one failure does not stop the others. uninstall deletes downloaded
 * enterprise APK files located through getApkFilePath, clears the stored payload and the saved
 * payload data, and then uninstalls only the entries flagged "isremovable".
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;

import app.action.DeviceCommand;
import app.agent.task.AppItem;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MandatoryAppsPolicy extends BasePayload {

    /**
     * These are filled by install. getSummary reads its counts from the payload itself.
     */
    public JSONArray storeApps = new JSONArray();
    public JSONArray enterpriseApps = new JSONArray();
    public JSONObject policyJson;
    public Context context = VelvivelApplication.context;

    public MandatoryAppsPolicy(JSONObject payloadObject) {
        super(payloadObject);
        this.policyJson = payloadObject;
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> details = new ArrayList<>();
        try {
            // The count is the sum of both list lengths, and a missing list counts as zero; e.g. 2
            // enterprise apps plus 3 store apps gives "5". Entries in "RemovedAppList" are not
            // counted.
            details.add(new KeyValue("No of mandatory apps", String.valueOf(DeviceUtil.getJsonArray(this.policyJson, "EnterpriseAppList", new JSONArray()).length() + DeviceUtil.getJsonArray(this.policyJson, "StoreAppList", new JSONArray()).length())));
        } catch (Exception e) {
            AppLogger.debug("MandatoryAppsPolicy", "mandatory apps policy getPolicyDetails: ", e.getMessage());
        }
        return details;
    }


    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug("MandatoryAppsPolicy", "install: ");
        // The payload is saved before any install, so it stays stored even if an install below
        // throws.
        PreferenceStore.create(this.context).putString("mandatoryAppsPolicyPayload", this.policyJson.toString());
        try {
            // Missing arrays become empty ones, so their loops simply run zero times.
            storeApps = DeviceUtil.getJsonArray(this.policyJson, "StoreAppList", new JSONArray());
            enterpriseApps = DeviceUtil.getJsonArray(this.policyJson, "EnterpriseAppList", new JSONArray());
            JSONArray removedApps = DeviceUtil.getJsonArray(this.policyJson, "RemovedAppList", new JSONArray());
            for (int i = 0; i < storeApps.length(); i++) {
                try {
                    DeviceUtil.installApplication(context, storeApps.getJSONObject(i), null);
                } catch (Exception e) {
                    Log.e("MandatoryAppsPolicy", "install: store app " + i + " failed", e);
                }
            }
            for (int i = 0; i < enterpriseApps.length(); i++) {
                try {
                    // The AppItem is used here only for its identifier in the kiosk check.
                    AppItem appItem=new AppItem(context,enterpriseApps.getJSONObject(i),"-1");
                    // An enterprise app is left alone when downgrade enforcement is on and the app
                    // is in the kiosk set. Otherwise it goes through the same installApplication
                    // call as store apps.
                    if (DeviceUtil.getEnforceAppDowngrade() && DeviceUtil.isAppInKiosk(appItem.identifier)) {
                        AppLogger.debug("MandatoryAppsPolicy", "enforceAppDowngrade and in kiosk, skipping...");
                    }else{
                        DeviceUtil.installApplication(context, enterpriseApps.getJSONObject(i), null);
                    }
                } catch (Exception e) {
                    Log.e("MandatoryAppsPolicy", "install: enterprise app " + i + " failed", e);
                }
            }
            // Removals run after all installs. A failing entry is logged and the rest continue.
            for (int i = 0; i < removedApps.length(); i++) {
                try {
                    DeviceUtil.uninstallApplication(context, removedApps.getJSONObject(i));
                } catch (Exception e) {
                    Log.e("MandatoryAppsPolicy", "install: removal " + i + " failed", e);
                }
            }
        } catch (Exception e) {
            // Only errors outside the per-entry tries reach here, and they are printed rather than
            // rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Builds the local APK path as storage path + "/" + identifier + "_VN_" + version + ".apk".
     * For the version it uses "versionCode" first, then "version", then "versionName", and appends
     * nothing if all three are missing. For example, identifier "com.example.app" with versionCode
     * "12" gives "<storage>/com.example.app_VN_12.apk". Any exception returns "".
     */
    public static String getApkFilePath(JSONObject appJson) {

        String fileName = "";
        try {
            String storagePath = DeviceUtil.getStoragePath("/EnterpriseApp/", "");

            // An entry without "identifier" gets a shared fallback name, so all such entries map
            // to the same file for a given version.
            String identifier = "unIdentified_app";
            if (appJson.has("identifier")) {
                identifier = appJson.getString("identifier");
            }
            StringBuilder apkName = new StringBuilder(identifier).append("_VN_");
            if (appJson.has("versionCode")) {
                apkName.append(appJson.getString("versionCode"));
            } else if (appJson.has("version")) {
                apkName.append(appJson.getString("version"));
            } else if (appJson.has("versionName")) {
                apkName.append(appJson.getString("versionName"));
            }
            // The slash replacement applies only to the built name, not the storage path, so a
            // version "1/2" becomes "1_2" and cannot create subfolders.
            fileName = storagePath + "/" + apkName.append(".apk").toString().replace("/", "_");
            // Collapses a doubled slash, such as the one produced when storagePath already ends in
            // "/".
            fileName = fileName.replace("//", "/");
        } catch (Exception e) {
            Log.d("MandatoryAppsPolicy", "getApkFilePath: exception in getting fileName ", e);
        }
        return fileName;
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.mdm.android.mandatoryapps", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        try {
            JSONObject oldPayload = this.policyJson;
            // getJSONArray throws when "EnterpriseAppList" is missing. That skips all file
            // cleanup, but the exception is caught below and uninstall carries on.
            JSONArray enterprisAppList = oldPayload.getJSONArray("EnterpriseAppList");
            for (int i = 0; i < enterprisAppList.length(); i++) {
                JSONObject store_app = enterprisAppList.getJSONObject(i);
                String appType = store_app.getString("type");
                // Only entries whose type is "Enterprise" or "3" have their APK file deleted. A
                // missing "type" throws and ends the loop for the remaining entries.
                if (appType.equals("Enterprise") || appType.equals("3")) {
                    DownloadService.deleteDownloadedFile(getApkFilePath(store_app));
                }
            }
        } catch (JSONException ex) {
            Log.e("MandatoryAppsPolicy", "deleteAppIfDownloading: ", ex);
        }
        // The stored payload and the saved payload data are cleared before any app is removed, so
        // this happens even if removal below fails.
        PreferenceStore.create(this.context).remove("mandatoryAppsPolicyPayload");
        //removing the policy
        removePayload();
        try {
            JSONArray storeAppList = DeviceUtil.getJsonArray(this.policyJson, "StoreAppList", new JSONArray());
            JSONArray enterpriseAppList = DeviceUtil.getJsonArray(this.policyJson, "EnterpriseAppList", new JSONArray());
            for (int i = 0; i < storeAppList.length(); i++) {
                // An app is uninstalled only when "isremovable" is true; a missing flag counts as
                // false, so that app stays installed.
                if (DeviceUtil.getJsonBoolean(storeAppList.getJSONObject(i), "isremovable", false)) {
                    DeviceUtil.uninstallApplication(this.context, storeAppList.getJSONObject(i));
                }
            }
            for (int i = 0; i < enterpriseAppList.length(); i++) {
                Log.d("MandatoryAppsPolicy", "removePolicy: " + enterpriseAppList.getJSONObject(i));
                if (DeviceUtil.getJsonBoolean(enterpriseAppList.getJSONObject(i), "isremovable", false)) {
                    DeviceUtil.uninstallApplication(this.context, enterpriseAppList.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            AppLogger.warn("MandatoryAppsPolicy", "uninstall exception : ", e);
        }
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
