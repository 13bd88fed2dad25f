/*
 * Builds a JSON report for one named inventory request from hardware data, stored policies, kiosk
 * and preference state and a local database table. collectInfo compares the action name with a
 * fixed set of strings, and since all of them differ, at most one branch runs; most branches add
 * one keyed section to the result. Any exception is logged and the object built so far is
 * returned. An unknown action therefore yields an empty object, and so does a null action, because
 * its NullPointerException is caught the same way.
 */
package app.agent.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.action.WallpaperManager2;
import app.database.DatabaseHelper;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.policy.PolicyDataManager;
import app.util.AfwUtil;
import app.util.DataUsageUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.KioskUtil;
import app.util.RestrictionPolicyUtil;
import app.util.WorkAccountCreator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryDataCollector
{
    /**
     * Used to build HardwareInfo, AppManager and DatabaseHelper, and to reach preferences and
     * device state.
     */
    public Context context;

    public InventoryDataCollector(Context context)
    {
        this.context = context;
    }

    public JSONObject collectInfo(String taskAction, JSONObject params)
    {
        JSONObject infoJSON = new JSONObject();
        // Created up front and shared by the device, network and security branches.
        HardwareInfo hw = new HardwareInfo(context);
        try
        {

            if (taskAction.equals("DeviceInfo"))
            {
                Log.d("InventoryDataCollector", "Device info action");
                // DeviceInfo adds both the hardware and the network sections, so its result holds
                // everything NetworkInfo returns and more.
                JSONObject hardwareInfo = hw.getDeviceData();
                infoJSON.put("HardwareInfo", hardwareInfo);

                JSONObject networkInfo = hw.getNetworkInfo();
                infoJSON.put("NetworkInfo", networkInfo);
            }

            if (taskAction.equals("NetworkInfo"))
            {
                infoJSON.put("NetworkInfo", hw.getNetworkInfo());
            }

            if (taskAction.equals("SecurityInfo"))
            {
                JSONObject securityInfo = hw.getSecurityInfo();
                infoJSON.put("SecurityInfo", securityInfo);
            }

            if (taskAction.equals("Restrictions"))
            {
                JSONObject restrictionSettings = RestrictionPolicyUtil.getInstance().getRestrictionSettings();
                infoJSON.put("Restrictions", restrictionSettings);
            }

            if (taskAction.equals("AdvancedRestrictions"))
            {
                RestrictionPolicyUtil.getInstance();
                JSONObject advancePayload = new PolicyDataManager()
                        .getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.advancerestriction");
                // A missing payload is sent as an empty object, so the AdvancedRestrictions key is
                // always present for this action.
                if (advancePayload == null){
                    advancePayload = new JSONObject();
                }
                infoJSON.put("AdvancedRestrictions", advancePayload);
            }

            if (taskAction.equals("ProfileList"))
            {
                ArrayList<String> profilePayloadsArray = new PolicyDataManager().getPolicyKeys();
                JSONArray profileList = new JSONArray(profilePayloadsArray);
                infoJSON.put("ProfileList", profileList);
            }

            if (taskAction.equals("InstalledApplicationList"))
            {
                boolean fullListFlag = false;
                // params may be null; in that case, or when fullList is absent, only the default
                // list is requested.
                if (params != null)
                {
                    fullListFlag = params.optBoolean("fullList", false);
                }
                // Replaces infoJSON instead of adding a keyed section, so this action's response
                // has the shape AppManager returns rather than a wrapper key.
                infoJSON = new AppManager(context).getInstalledApps(fullListFlag);
            }

            if (taskAction.equals("ManagedApplicationList"))
            {
                // Also replaces the whole result with AppManager's object.
                infoJSON = new AppManager(context).getManagedAppList();
            }

            if (taskAction.equals("KioskInfo"))
            {
                JSONObject kioskInfo = new JSONObject();
                KioskUtil.getInstance();
                kioskInfo.put("isKioskConfigured", KioskUtil.isHasKioskPolicy(context));
                kioskInfo.put("isKioskLocked", KioskUtil.getInstance().isKioskModeEnabled2(context));
                kioskInfo.put("isKioskLockDownEnabled", KioskUtil.isKioskLockDownEnabled(context));
                infoJSON.put("KioskInfo", kioskInfo);
            }

            if (taskAction.equals("BlockedPackageInfo"))
            {
                // try-with-resources closes the helper even when a JSON or database call throws.
                try (DatabaseHelper dbHelper = new DatabaseHelper(context))
                {
                    Cursor cursor = dbHelper.rawSelect("SELECT * FROM kioskBlockedPackage");
                    //  Declare JSONArray and move the database content into JSONArray, delete the content and clear table
                    JSONArray blockedPackageJsonArray = new JSONArray();
                    // On an empty table moveToFirst is false, so an empty array is still reported
                    // and the delete below still runs.
                    if (cursor.moveToFirst())
                    {
                        // Column indexes are looked up once, before the loop, and reused for every
                        // row.
                        final int columnIndexLaunchedApp = cursor.getColumnIndex("launchedApp");
                        final int columnIndexBlockedPkg = cursor.getColumnIndex("blockedPkg");
                        final int columnIndexBlockedTime = cursor.getColumnIndex("blockedTime");
                        final int columnIndexBlockedCount = cursor.getColumnIndex("blockedCount");
                        do
                        {
                            JSONObject blockedPakageJson = new JSONObject();
                            blockedPakageJson.put("launchedApp", cursor.getString(columnIndexLaunchedApp));
                            blockedPakageJson.put("blockedPkg", cursor.getString(columnIndexBlockedPkg));
                            blockedPakageJson.put("blockedTime", cursor.getString(columnIndexBlockedTime));
                            // All four columns are read as strings, including the time and the
                            // count.
                            blockedPakageJson.put("blockedCount", cursor.getString(columnIndexBlockedCount));

                            blockedPackageJsonArray.put(blockedPakageJson);
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                    infoJSON.put("BlockedPackageInfo", blockedPackageJsonArray);
                    // Rows are cleared only after the array is in the result, so each entry is
                    // reported once; an exception earlier in this block leaves the rows in place
                    // for a later request.
                    dbHelper.deleteRows("kioskBlockedPackage", "", new String[]{});
                }
            }

            if (taskAction.equals("dataUsageReport"))
            {
                DataUsageUtil dataUsageUtil = DataUsageUtil.getInstance();
                // The report is sent only when usage tracking is enabled; nothing is added to
                // infoJSON, so this action returns an empty object.
                if(DataUsageUtil.config.enabled)
                {
                    dataUsageUtil.sendUsageReport();
                }
            }

            if (taskAction.equals("DataRestrictionInfo"))
            {
                // Below API 21 no DataRestrictionInfo section is added.
                if (Build.VERSION.SDK_INT >= 21)
                {
                    JSONObject info = new JSONObject();
                    info.put("isRestrictionConfigured", app.kiosk.util.RestrictionHelper.getRestrictionData() != null);

                    Context _context = context.getApplicationContext();
                    SharedPreferences preferences = null;
                    SharedPreferences userLockedPrefs = null;
                    // Device-protected storage, available from API 24, can be read before the user
                    // first unlocks the device.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        userLockedPrefs = PreferenceManager.getDefaultSharedPreferences(_context.createDeviceProtectedStorageContext());
                    }

                    boolean isUserLocked = DeviceUtil.isUserLocked(_context);
                    // Credential-protected preferences are opened only while the user is unlocked;
                    // otherwise preferences stays null.
                    if (!isUserLocked)
                    {
                        preferences = PreferenceManager.getDefaultSharedPreferences(_context);
                    }

                    boolean isVPNEnabled = false;
                    // Example: on API 24+ with a known key, the device-protected value wins; on an
                    // older, unlocked device the regular preferences are read; if neither store is
                    // available the flag stays false.
                    if (PrefKeys.isKnownKey("isVpnServiceEnabled") && userLockedPrefs != null)
                    {
                        isVPNEnabled = userLockedPrefs.getBoolean("isVpnServiceEnabled", false);
                    }
                    else if (preferences != null)
                    {
                        isVPNEnabled = preferences.getBoolean("isVpnServiceEnabled", false);
                    }
                    info.put("isVpnEnabled", isVPNEnabled);
                    infoJSON.put("DataRestrictionInfo", info);
                }
            }

            if (taskAction.equals("ScreenSaverInfo"))
            {
                // Reapplies the stored payload and returns an empty object as the acknowledgement;
                // the signage branch below works the same way.
                WallpaperManager2.getScreensaverInstance().reapplyPayload();
                infoJSON.put("ScreenSaverInfo", new JSONObject());
            }

            if (taskAction.equals("DigitalSignageInfo"))
            {
                WallpaperManager2.getSignageInstance().reapplyPayload();
                infoJSON.put("DigitalSignageInfo", new JSONObject());
            }


            if (taskAction.equals("upgradeKnoxLicense"))
            {
                // Reports the helper's license status and key id under a single section.
                JSONObject infoKILP = new JSONObject();
                infoKILP.put("knoxKPELicenseStatus", VelvivelHelper.getKpeStatus(context));
                infoKILP.put("knoxKpeKeyId", VelvivelHelper.getKpeId(context));
                infoJSON.put("upgradeKnoxLicense", infoKILP);
            }

            if (taskAction.equals("AndroidId"))
            {
                // Own catch: a failure here drops only this section and logs under a separate
                // message.
                try
                {
                    String androidID = DeviceUtil.getGsfAndroidId(context);
                    JSONObject info = new JSONObject();
                    info.put("AndroidID", androidID);
                    info.put("isWorkAccountConfigured", AfwUtil.hasMigratedAccount(context));
                    // Reads the singleton's current status field directly, whatever state account
                    // creation is in at that moment.
                    info.put("accountCreationStatus", WorkAccountCreator.getInstance().status);
                    infoJSON.put("AndroidId", info);
                    AppLogger.debug("InventoryDataCollector", "collectInfo: android id fetched");
                }
                catch (Exception e)
                {
                    AppLogger.error("InventoryDataCollector", "executeAction", e);
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.error("InventoryDataCollector", "collectInfo: ", e);
        }
        return infoJSON;
    }
}
