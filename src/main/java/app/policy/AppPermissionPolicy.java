/*
 * Applies per-app runtime permission grant states from a policy's AppPermissionList, where each
 * array entry maps package names to arrays of {permission, grantState} objects. install and
 * uninstall act only when the app is device or profile owner on API 23 or later, and both go
 * through setAppPermissions. That method starts one GrantPermissionTask thread per listed
 * permission of each installed package. Preferences keep the set of packages handled last time and
 * a backup of the last list, so packages dropped from the policy can be returned to grant state 0
 * on the next run.
 */
package app.policy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.agent.task.AppManager;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissionPolicy extends BasePayload {
    private static final String TAG = "AppPermissionPolicy";

    public DevicePolicyManager devicePolicyManager;
    public Context context;
    public ComponentName adminComponent;
    /**
     * An array of objects keyed by package name; it is an empty array when the key is absent, so
     * length checks and loops never see null.
     */
    public JSONArray appPermissionList;

    public AppPermissionPolicy(JSONObject policyObject) {
        super(policyObject);
        context = VelvivelApplication.context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        appPermissionList = optJsonArray(policyObject, "AppPermissionList", new JSONArray());
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> mapList = new ArrayList<>();

        // Counts list entries, not packages or permissions: one entry holding two packages still
        // reports 1.
        int appLen = appPermissionList.length();
        mapList.add(new KeyValue("App restriction", String.valueOf(appLen)));

        return mapList;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        // Without device or profile ownership nothing is granted and no preference is touched.
        if (isDeviceOrProfileOwner()) {
            setAppPermissions(false);
        }
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.velvivel.mdm.app.permission",payloadIdentifier);
    }

    @Override
    public void uninstall() {
        if (isDeviceOrProfileOwner()) {
            // With true, every permission is handed grant state 0 instead of its listed
            // grantState; the payload record is removed whether or not the owner check passed.
            setAppPermissions(true);
        }
        removePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payload, payloadType, payloadIdentifier);
    }

    public final boolean isDeviceOrProfileOwner() {
        // The API check comes first, so the owner queries run only on Marshmallow or later.
        return DeviceUtil.isApiAtLeastMarshmallow() &&
                (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())
                        || devicePolicyManager.isProfileOwnerApp(context.getPackageName()));
    }

    /**
     * Resets to grant state 0 every permission that a previous list recorded for the packages in
     * appsToRemove, skipping packages no longer installed. Each permission gets its own thread, so
     * this returns before the grants finish, and a failure in one package's entry is logged
     * without stopping the other entries.
     */
    public final void applyLegacyPermissions(final Set<String> appsToRemove, final JSONArray appPermissions) {
        AppLogger.debug("AppPermissionPolicy", "processOldAppPermissions:");

        try {
            // An empty set or an empty backup means there is nothing to reset.
            if (appPermissions.length() == 0 || appsToRemove.isEmpty()) return;

            for (String appPackage : appsToRemove) {

                if(!AppManager.isAppInstalled(appPackage)) continue;

                //look for the appPackage in old permission array
                //if found, apply grant state 0 to each listed permission
                for (int j = 0; j < appPermissions.length(); j++) {
                    JSONObject jo_perm = appPermissions.getJSONObject(j);
                    Iterator<String> keys = jo_perm.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals(appPackage)) {
                            try {
                                JSONArray perArray = jo_perm.getJSONArray(appPackage);
                                if (perArray.length() != 0) {
                                    for (int a = 0; a < perArray.length(); a++) {
                                        JSONObject json = perArray.getJSONObject(a);
                                        String permission = json.getString("permission");
                                        Thread perThread = new Thread(new GrantPermissionTask(this, appPackage, permission, 0));
                                        perThread.start();
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.error("AppPermissionPolicy", "processOldAppPermissions: ee:", e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error("AppPermissionPolicy", "processOldAppPermissions:Exception :", e);
        }
    }

    //API 23
    @TargetApi(23)
    public final void setAppPermissions(Boolean clearPermission) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        Set<String> storedPermSet = new HashSet<>();
        // Reads the previously handled package set from the protected store when the key is known
        // there and that store exists, otherwise from the plain store; with neither store, the set
        // stays empty. A copy is taken because the set is changed below.
        if (PrefKeys.isKnownKey("permissionRestrictedAppSet")
                && preferenceStore.protectedPrefs != null){
            storedPermSet = new HashSet<>(preferenceStore.protectedPrefs.getStringSet("permissionRestrictedAppSet", storedPermSet));
        } else if (preferenceStore.prefs != null){
            storedPermSet = new HashSet<>(preferenceStore.prefs.getStringSet("permissionRestrictedAppSet", storedPermSet));
        }

        Set<String> newSet = new HashSet<>();
        try {
            // Declared outside the loops: in clear mode it stays 0 for every permission; otherwise
            // each item overwrites it with its own grantState.
            int permState = 0;
            for (int i = 0; i < appPermissionList.length(); i++) {
                JSONObject appPermission = appPermissionList.getJSONObject(i);
                Iterator<String> iterator = appPermission.keys();
                while (iterator.hasNext()) {
                    String appPackageName = iterator.next();

                    // Uninstalled packages are left out of newSet, so if they were in the stored
                    // set they are treated as removed and reset below.
                    if(!AppManager.isAppInstalled(appPackageName)) continue;

                    newSet.add(appPackageName);
                    try {
                        JSONArray permissions = appPermission.getJSONArray(appPackageName);
                        for (int d = 0; d < permissions.length(); d++) {
                            JSONObject jsonItem = permissions.getJSONObject(d);
                            if (!clearPermission)
                                permState = jsonItem.getInt("grantState");
                            String permission = jsonItem.getString("permission");
                            Thread perThread = new Thread(new GrantPermissionTask(this, appPackageName, permission, permState));
                            perThread.start();
                        }
                    } catch (JSONException e) {
                        AppLogger.error(TAG, "setAppPermission:Exception: ", e);
                    }
                    // Adding the current package here is undone by removeAll below; after that
                    // call, only packages absent from the current list remain.
                    if (storedPermSet.isEmpty() || !storedPermSet.contains(appPackageName)) {
                        storedPermSet.add(appPackageName);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setAppPermission: ", e);
        } finally {
            //cleanup and process old AppPermission logic
            storedPermSet.removeAll(newSet);
            try {
                // The backup read here is the list from the previous run; it must be read before
                // the put at the end of this block overwrites it with the current list.
                applyLegacyPermissions(storedPermSet, new JSONArray(PreferenceStore.getInstance().getString("appPermissionList", new JSONArray().toString())));
            } catch (JSONException e1) {
                AppLogger.error(TAG, "setAppPermission:Exception: ", e1);
            }
            //store only processed permissions
            PreferenceStore preferenceStore1 = PreferenceStore.getInstance();
            // The handled set goes to the plain store and, when the key is known, to the protected
            // store too, so whichever store is read next time sees the same set.
            preferenceStore1.ensureEditors();
            if (preferenceStore1.editor != null)
                preferenceStore1.editor.putStringSet("permissionRestrictedAppSet", newSet);
            if (PrefKeys.isKnownKey("permissionRestrictedAppSet") && preferenceStore1.protectedEditor != null)
                preferenceStore1.protectedEditor.putStringSet("permissionRestrictedAppSet", newSet);
            preferenceStore1.commitIfNotBatched();
            //Backup Permission which as processed
            PreferenceStore.getInstance().putString("appPermissionList", appPermissionList.toString());
        }
    }
}
