/*
 * Static helpers for running the app as device or profile owner. They hide and unhide apps through
 * AfwTask and record what was hidden under preference keys ("AfwHiddenApps", "AfDisabledApps"), so
 * a later call can reverse exactly those apps. The post-provisioning path does several jobs:
 * executeProvisioningTask runs once, guarded by "post_prov_done"; setHexServerExtra and
 * getServerExtra move server details between a PersistableBundle and preferences; and
 * getPostProvisioningLaunchIntent picks the next activity, partly from the "Authenticated" flag
 * those extras set. The remaining helpers read setup-wizard and account extras, check ownership
 * and restrictions, and forward the Android ID to the enrollment service.
 */
package com.velvivel.mdm.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.agent.AgentUtil;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.ui.AccountActivity;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.AutoEnrollActivity;
import com.velvivel.mdm.ui.EnrollmentActivity;
import com.velvivel.mdm.ui.RegisterDeviceActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Class Containing the util methods related to Android for Work
 */

public class AfwUtil {

    /**
     * Log tag used by most log calls in this class.
     */
    public static final String TAG = "AfwUtil";

    /**
     * Account name compared in isAndroidEnterpriseAccount; an added account with exactly this name
     * stops an intent from counting as a synchronous auth launch.
     */
    public static final String ANDROID_ENTRPRISE_ACCOUNT = "Android Enterprise";
    /**
     * Package names that ignoreHexApps strips from every hide and unhide list, so these apps are
     * never hidden by this class.
     */
    private static final String VELVIVEL = "com.velvivel.mdm.work";
    private static final String HEX_REMOTE = "com.velvivel.hexnoderemote";
    private static final int BLACKLIST_APP = 0;
    private static final int WHITELIST_APP = 1;
    /**
     * applyAppPolicy compares its policy argument with this value to choose allowlist mode; any
     * other value selects blocklist mode.
     */
    public static final int AFW_PLAY_ACCOUNT = 1;
    /**
     * Compared with the stored "afwtype" in isAfwGsuit; getAfwSetupType defaults to 1, so an unset
     * type never matches this.
     */
    private static final int AFW_GSUIT = 2;

    /**
     * Key of the Account parcelable read by getAddedAccount.
     */
    private static final String EXTRA_ACCOUNT = "account";

    /**
     * Written into the admin extras by prepareDeviceAdminExtras and read back after provisioning
     * by getAddedAccountName.
     */
    private static final String EXTRA_ACCOUNT_NAME = "account_name";

    /**
     * Only the presence of this extra is tested, so a value of false still marks a synchronous
     * launch.
     */
    private static final String EXTRA_IS_SETUP_WIZARD = "is_setup_wizard";

    /**
     * Set to true on the post-provisioning launch intent so the launched activity can detect it
     * through isAfwSetupLaunch.
     */
    public static final String EXTRA_IS_AFW_SETUP = "is_afw_setup";

    /**
     * Tests presence only: an extra holding false still returns true, and a null intent or one
     * with no extras returns false.
     */
    public static boolean isAfwSetupLaunch(Intent intent) {
        return (intent != null && intent.getExtras() != null &&
                intent.getExtras().get(AfwUtil.EXTRA_IS_AFW_SETUP) != null);
    }

    /**
     * Delegates to AfwTask.enableProfile; getPostProvisioningLaunchIntent calls this only in the
     * setup wizard, for the work app, as profile owner.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableAfwProfile(Context mContext) {
        AfwTask afwTask = new AfwTask(mContext);
        afwTask.enableProfile();
    }

    /**
     * In allowlist mode every launchable app, plus everything hidden last time, is hidden unless
     * listed. For example, with appList [A], launchable [A,B,C] and stored [D], A is unhidden and
     * B, C and D are hidden. In blocklist mode only the listed apps are hidden, and stored apps no
     * longer listed are unhidden. For example, with appList [B] and stored [D], B is hidden and D
     * unhidden.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyAppPolicy(Context mContext, int policy, JSONArray appArray) {
        try {
            JSONArray disableAppArray = new JSONArray();
            List<String> appList = toList(appArray);
            // Apps hidden by the previous call; the "[]" default makes the first run start with an
            // empty list.
            List<String> oldList = toList((new JSONArray(PrefManager.getInstance(mContext)
                    .getString("AfwHiddenApps", "[]"))));
            AfwTask afwTask = new AfwTask(mContext);
            List<String> installedapps;
            if(policy == AFW_PLAY_ACCOUNT)
            {
                // Keeps the allowlist so other code can read it; blocklist mode resets it to "[]".
                PrefManager.getInstance(mContext).put("AfwWhitelistedApps", new JSONArray(appList).toString());
                for(String app : appList)
                {
                    afwTask.setAppHidden(app,false);
                }

                // The previous hidden list is added because the launchable scan may not report
                // apps this class already hid, and they must stay hidden.
                installedapps =  getInstalledApps(mContext);
                installedapps.addAll(oldList);
                // Removes allowlisted names, leaving only the apps to hide.
                installedapps.removeAll(appList);
                // Keeps the Velvivel apps out, so the agent and remote app stay visible.
                ignoreHexApps(installedapps);
                for(String app : installedapps)
                {
                    afwTask.setAppHidden(app,true);
                    disableAppArray.put(app);
                }
            }else
            {
                PrefManager.getInstance(mContext).put("AfwWhitelistedApps", "[]");
                ignoreHexApps(appList);
                for (String app : appList)
                {
                    afwTask.setAppHidden(app,true);
                    disableAppArray.put(app);
                }
                // Reused as "apps hidden now", so the unhide step below works the same way in both
                // modes.
                installedapps = appList;
            }

            // unhide the previously hidden apps that are no longer hidden
            oldList.removeAll(installedapps);
            for(String app : oldList)
                afwTask.setAppHidden(app,false);
            // Only the apps hidden by this call are stored; the next call reads them back as
            // oldList, and clearApplicationPolicy unhides them.
            PrefManager.getInstance(mContext).put("AfwHiddenApps", disableAppArray.toString());

        } catch (Exception ex) {
        }
    }

    /**
     * Unhides every package in "AfwHiddenApps" and resets both policy keys. If any unhide throws,
     * the rest of the entries and the reset of "AfwHiddenApps" are skipped, so the stored list
     * stays as it was.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void clearApplicationPolicy(Context mContext) {
        try {
            PrefManager.getInstance(mContext).put("AfwWhitelistedApps", "[]");
            JSONArray array = new JSONArray(PrefManager.getInstance(mContext)
                    .getString("AfwHiddenApps", "[]"));
            AfwTask afwTask = new AfwTask(mContext);
            for(int i=0;i<array.length();i++)
            {
                afwTask.setAppHidden(array.getString(i), false);
            }
            PrefManager.getInstance(mContext).put("AfwHiddenApps", new JSONArray().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing unless this app is device or profile owner. It hides every launchable app
     * except Settings and the Velvivel apps.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void disableWork(Context mContext) {
        if(!isAndroidEnterprise(mContext)){
            return;
        }
        try {
            // Names are appended to the existing "AfDisabledApps" list rather than replacing it,
            // so repeated calls add more entries to it.
            JSONArray array = new JSONArray(PrefManager.getInstance(mContext)
                    .getString("AfDisabledApps", "[]"));
            AfwTask afwTask = new AfwTask(mContext);
            List<String> packageInfos = getInstalledApps(mContext);
            // Settings and the Velvivel apps stay visible, so the device can still be managed
            // while everything else is hidden.
            setNonBlacklistApps(packageInfos);
            for(String pkgName : packageInfos)
            {
                afwTask.setAppHidden(pkgName, true);
                array.put(pkgName);
            }

            PrefManager.getInstance(mContext).put("AfDisabledApps", array.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableWork(Context mContext) {
        // Reverses disableWork by unhiding each stored name and then clearing the list; it has no
        // effect if the list is empty or the app is not an owner.
        if(!isAndroidEnterprise(mContext)){
            return;
        }
        try {
            JSONArray array = new JSONArray(PrefManager.getInstance(mContext)
                    .getString("AfDisabledApps", "[]"));
            AfwTask afwTask = new AfwTask(mContext);
            for(int i=0;i<array.length();i++)
            {
                afwTask.setAppHidden(array.getString(i), false);
            }
            PrefManager.getInstance(mContext).put("AfDisabledApps", new JSONArray().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires Lollipop and device ownership; profile ownership alone does nothing. Each app has
     * its own try, so one failing package does not stop the rest, and unhiding also re-enables the
     * package as a system app.
     */
    public static void setApplicationHidden(Context context,ArrayList<String> hiddenApps, boolean state )
    {
        if (Util.isAtLeastL() && Util.isDeviceOwner(context)) {
            if (hiddenApps != null) {
                AfwTask afwTask = new AfwTask(context);
                        for (String application : hiddenApps) {
                            try {
                                afwTask.setAppHidden(application, state);
                                if(!state)
                                {
                                    afwTask.enableSystemApp(application);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                }
            }
        }
    }

    /**
     * Lists every package the flags reach: installed ones, ones uninstalled with their data kept,
     * and ones with disabled components. The result is not limited to disabled apps. An exception
     * returns what was collected so far.
     */
    public static List<String> getDisabledApps(Context context) {
        List<String> disabledApps = new ArrayList<>();

        int flags = PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS;

        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(flags);
            for (PackageInfo packageInfo : packageInfos) {
                disabledApps.add(packageInfo.packageName);
            }
        } catch (Exception e) {
            Log.d("AfwUtil", "Exception " + e);
        }

        return disabledApps;
    }

    /**
     * Keeps only packages that have a launcher intent, so services and libraries without an
     * activity are never hidden. A package that fails lookup is logged and skipped.
     */
    private static List<String> getInstalledApps(Context context)
    {
        List<String> installedApps = new ArrayList<>();
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfos) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (intent != null) {
                        installedApps.add(info.packageName);
                    }
                } catch (Exception e) {
                    Log.d("AfwUtil", "Exception " + e);
                }
            }
        } catch (Exception e) {
            Log.d("AfwUtil", "Exception " + e);
        }
        return installedApps;
    }

    /**
     * List.remove(Object) drops only the first matching entry, and absent names are ignored.
     */
    private static void setNonBlacklistApps(List<String> installedApps)
    {
        /*attach the apps that dont need disabling*/
        installedApps.remove("com.android.settings");
        ignoreHexApps(installedApps);
    }

    private static void ignoreHexApps(List<String> installedApps)
    {
        /*remove hexmdm from enable and disable app list*/
        installedApps.remove(VELVIVEL);
        installedApps.remove(HEX_REMOTE);
    }

    /**
     * Converts each element with getString; if an element fails or the array is null, the entries
     * read before that point are returned.
     */
    private static List<String> toList(JSONArray array)
    {
        List<String> list = new ArrayList<>();
        try {
            int len = array.length();
            for(int i=0;i<len;i++)
            {
                list.add(array.getString(i));
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Runs only for the work app. With "AfDisableWork" set and nothing yet scheduled, it sets an
     * alarm "AfTimeToDisable" ms ahead; for example, the 180000 default is three minutes from now.
     * "AfDisableScheduled" then stops later calls from scheduling again. With "AfDisableWork"
     * cleared, apps hidden by disableWork are restored at once.
     */
    public static void setAlarmManagerForDisableWork(Context context) {
        try {
            if (Util.isHexWorkApp(context)) {
                boolean disableWork = PrefManager.getInstance(context).getBoolean("AfDisableWork", false);
                boolean disableScheduled = PrefManager.getInstance(context).getBoolean("AfDisableScheduled", false);
                if (disableWork && !disableScheduled) {
                    long msToWait = System.currentTimeMillis() + PrefManager.getInstance(context).getInt("AfTimeToDisable", 180000);
                    AlarmManager alarmManager = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(context, HexAlarmReceiver.class);
                    alarmIntent.setAction("com.velvivel.work.disable");
                    // The same receiver, action and request code 0 on every call give the same
                    // PendingIntent, so the alarm is replaced rather than duplicated.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                    // On Marshmallow and later setExactAndAllowWhileIdle lets the alarm fire
                    // during Doze; older releases use plain set.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, msToWait, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, msToWait, pendingIntent);
                    }
                    PrefManager.getInstance(context).put("AfDisableScheduled", true);
                }
                if (!disableWork) {
                    AfwUtil.enableWork(context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies server and user details from the admin extras into preferences between edit and
     * commit. It also sets "Authenticated", which getPostProvisioningLaunchIntent reads to skip
     * enrollment. If any getter or put throws, the commit call is skipped and only the message is
     * logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setHexServerExtra(Context mContext, PersistableBundle option) {
        try
        {
            PrefManager pref = PrefManager.getInstance(mContext);
            pref.edit();
            pref.put("MdmServer", option.getString("MdmServer"));
            // UDID comes from the device itself, not from the bundle.
            pref.put("UDID", Util.getDeviceAndroidId(mContext));
            pref.put("UserId", option.getInt("UserId"));
            pref.put("RequestId", option.getInt("RequestId"));
            pref.put("UserName", option.getString("UserName"));
            pref.put("Email", option.getString("Email"));
            pref.put("deviceOwnership", option.getInt("RequestId"));
            pref.put("Authenticated", true);
            pref.put("hasRootAccess", false);
            pref.put("afwtype", option.getInt("afwtype"));
            // These flags mark the device as enrolled through the Android Enterprise flow with the
            // EULA accepted.
            pref.put("afw", true);
            pref.put("acceptEula", true);
            pref.commit();
        }
        catch(Exception e)
        {
            Log.d(TAG, "server extra exception : " +e.getMessage());
        }
    }

    /**
     * Grants each dangerous permission this package requests through the admin component. This
     * needs device or profile ownership; each grant that fails is logged and the loop goes on to
     * the next one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void autoGrantRequestedPermissionsToSelf(Context mContext) {
        final String myPackageName = mContext.getPackageName();

        final ComponentName DEVICE_ADMIN_COMPONENT_NAME = getComponentName(mContext);
        final DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (String permission : getRuntimePermissions(mContext.getPackageManager(), myPackageName)) {
            final boolean success = dpm.setPermissionGrantState(DEVICE_ADMIN_COMPONENT_NAME, myPackageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            Log.d(TAG, "Auto-granting " + permission + ", success: " + success);
            if (!success) {
                Log.e(TAG, "Failed to auto grant permission to self: " + permission);
            }
        }
    }

    /**
     * Returns an empty list when the package cannot be found or requests no permissions.
     */
    private static List<String> getRuntimePermissions(PackageManager pm, String pkg) {
        List<String> permissions = new ArrayList<>();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: "
                    + pkg, e);
            return permissions;
        }

        if (pi != null && pi.requestedPermissions != null) {
            for (String perm : pi.requestedPermissions) {
                if (isRuntimePermission(pm, perm)) {
                    permissions.add(perm);
                }
            }
        }
        return permissions;
    }

    private static boolean isRuntimePermission(PackageManager pm, String perm) {
        try {
            PermissionInfo info = pm.getPermissionInfo(perm, 0);
            if (info != null) {
                // Masking with PROTECTION_MASK_BASE drops flag bits, so a permission marked
                // dangerous plus extra flags still counts; an unknown permission returns false.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS){
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve info about the permission: " + perm);
        }
        return false;
    }

    /**
     * The admin receiver component used for DevicePolicyManager calls and for
     * AndroidForWorkAccountSupport; it is built from the application context.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), VelvivelDeviceAdminReceiver.class);
    }


    /**
     * Returns false if already run. Otherwise it sets the done flag first, so a failure in the
     * later steps cannot make them run again. It then grants permissions on Marshmallow and later,
     * disables launcher settings, and stores the server extras for a profile owner that is not in
     * a synchronous launch. It returns true even if those steps throw.
     */
    public static boolean executeProvisioningTask(Context context, PersistableBundle bundle) {
        if (isProvisioningTaskDone(context)) {
            return false;
        }
        // marked done up front so the post provisioning tasks run only once
        markPostProvisioningDone(context);
        if (Util.isAtLeastM()) {
            autoGrantRequestedPermissionsToSelf(context);
        }
        try {
            KioskUtil.disableLauncherSettings(context);
            boolean profileOwnerApp = AgentUtil.isProfileOwnerApp(context);
            // The bundle overload only checks that the setup-wizard key is present.
            boolean isSynchronousAuthLaunch = AfwUtil.isSynchronousAuthLaunch(bundle);
            if (profileOwnerApp && !isSynchronousAuthLaunch) {
                // store the server details passed with the admin extras
                AfwUtil.setHexServerExtra(context, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stores the flag that isProvisioningTaskDone reads.
     */
    private static void markPostProvisioningDone(Context context) {
        PrefManager pref = PrefManager.getInstance(context);
        pref.put("post_prov_done", true);
    }

    /**
     * Check if post provisioning task is done
     *
     * @param context the current context
     * @return true, if done false otherwise
     */
    public static boolean isProvisioningTaskDone(Context context) {
        PrefManager pref = PrefManager.getInstance(context);
        return pref.getBoolean("post_prov_done", false);
    }

    /**
     * Gets the activity to launch for managed provisioning.
     *
     * @param ctx a context.
     * @return the intent to launch.
     */
    public static final Intent getPostProvisioningLaunchIntent(Context ctx, PersistableBundle b) {
        // Returns null without ownership. If "Authenticated" is set, a device owner gets
        // AdminActivationActivity and a profile owner gets RegisterDeviceActivity. If not, a
        // device owner whose bundle has a server key gets AutoEnrollActivity with the credentials,
        // and every other case gets EnrollmentActivity with the bundle. For example, an
        // unauthenticated profile owner goes to EnrollmentActivity.
        boolean profileOwnerApp = AgentUtil.isProfileOwnerApp(ctx);
        boolean deviceOwnerApp = AgentUtil.isDeviceOwnerApp(ctx);
        boolean isSynchronousAuthLaunch = isSynchronousAuthLaunch(b);
        // first check that we have either device or profile ownership, and if not,
        // finish without launching anything.
        if (!profileOwnerApp && !deviceOwnerApp) {
            Log.d(TAG, "getPostProvisioningLaunchIntent: Unable to make profile/device owner");
            return null;
        }
        Intent intent;
        PrefManager pref = PrefManager.getInstance(ctx);
        if (pref.getBoolean("Authenticated", false)) {
            if (deviceOwnerApp) {
                intent = new Intent(ctx, AdminActivationActivity.class);
            } else {
                intent = new Intent(ctx, RegisterDeviceActivity.class);

            }
        } else {
            if (deviceOwnerApp && isMDMServerPresent(b)) {
                // The auto-enrollment data is saved before the activity starts, so
                // AutoEnrollActivity finds it in place.
                Util.setInitialAutoEnrollmentData(b, ctx);
                intent = new Intent(ctx, AutoEnrollActivity.class);
                // Missing credentials become empty strings, not null.
                intent.putExtra("username", b.getString("username", ""));
                intent.putExtra("password", b.getString("password", ""));
            } else {
                intent = new Intent(ctx, EnrollmentActivity.class);
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, b);
            }
        }

        // save the account name passed with the admin extras
        if(isSynchronousAuthLaunch) {
            // Saves the account name from the extras, which may be null; getGsuiteAccountName
            // reads it back, and so does the account check below.
            pref.put("afw_account_migrated", getAddedAccountName(b));
        }

        // This key is written just before the isAfwWizard check below, which reads it.
        pref.put("afw_setup_wizard", true);
        intent.putExtra(AfwUtil.EXTRA_IS_AFW_SETUP, true);

        // Needed because ctx may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // enable the work profile
        if (isAfwWizard(ctx)
                && Util.isHexWorkApp(ctx)
                && Util.isProfileOwner(ctx)) {
            AfwUtil.enableAfwProfile(ctx);
        }

        if(!isSynchronousAuthLaunch) {
            // prompt for account if required
            if (isAfwGsuit(ctx)) {
                AccountManager accountManager = AccountManager.get(ctx);
                try {
                    // For G Suite setups outside a synchronous launch, no accounts or no saved
                    // account name sends the user to AccountActivity first, carrying the real
                    // intent as "nextActivityIntent". If getAccounts throws a SecurityException,
                    // the plain intent is returned.
                    if (accountManager.getAccounts().length == 0 ||
                            AfwUtil.getGsuiteAccountName(ctx) == null) {
                        Intent accountIntent = new Intent(ctx, AccountActivity.class);
                        accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        accountIntent.putExtra("nextActivityIntent", intent);
                        return accountIntent;
                    }
                } catch (SecurityException s) {
                    s.printStackTrace();
                }
            }
        }
        return intent;
    }


    /**
     * Helper method to determine if the current device is an android for work device
     *
     * @param mContext the current context
     * @return true- device is android for work
     * else false - if the device is not working as android for work device
     */
    public static boolean isAndroidEnterprise(Context mContext) {
        // True only on Lollipop and later when this package is device owner or profile owner.
        boolean isAndroidEnterprise = false;

        if (Util.isAtLeastL()) {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager != null &&
                    (mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName()) ||
                            mDevicePolicyManager.isProfileOwnerApp(mContext.getPackageName()))) {
                isAndroidEnterprise = true;
            }
        }
        return isAndroidEnterprise;
    }


    /**
     * Works in two stages: ensureWorkingEnvironment must succeed before addAndroidForWorkAccount
     * is called with the token. Each outcome is only shown as a toast, and nothing is returned to
     * the caller.
     */
    public static void setupUserAccount(Context context, String userToken){
        AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(
                context, getComponentName(context));
        WorkAccountAddedCallback workAccountAddedCallback =  new WorkAccountAddedCallback() {
            @Override
            public void onAccountReady(Account account, String token) {
                Toast.makeText(context, "account ready  successss : ", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(WorkAccountAddedCallback.Error error) {
                Toast.makeText(context, "account ready  failedd : ", Toast.LENGTH_LONG).show();

            }
        };

        androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(context, "working envirment successss : ", Toast.LENGTH_LONG).show();
                androidForWorkAccountSupport.addAndroidForWorkAccount(userToken, workAccountAddedCallback);
            }

            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
                Toast.makeText(context, "working envirment faileddd : "+error.toString(), Toast.LENGTH_LONG).show();

            }
        });
    }

    @TargetApi(21)
    public static boolean isDeviceProvisioned(Context context) {
        // Reads the global DEVICE_PROVISIONED setting; a missing value counts as 0, which means
        // not provisioned.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Returns whether this is a "synchronous" auth assisted launch, a.k.a the user is already in
     * the setup wizard. This is true if the {@link #EXTRA_IS_SETUP_WIZARD} extra is provided and
     * the added account is not the Android Enterprise account.
     */
    public static boolean isSynchronousAuthLaunch(Intent intent) {
        // Unlike the bundle overload, this one also rejects launches whose added account is the
        // Android Enterprise account.
        return intent != null && intent.getExtras() != null &&
                intent.getExtras().get(EXTRA_IS_SETUP_WIZARD) != null &&
                !isAndroidEnterpriseAccount(intent);
    }

    private static boolean isAndroidEnterpriseAccount(Intent intent)
    {
        // The name comparison is case-sensitive, and a missing account gives false.
        return getAddedAccount(intent) != null && getAddedAccount(intent).name.equals(ANDROID_ENTRPRISE_ACCOUNT);
    }

    /**
     * Returns whether this is a "synchronous" auth assisted launch, a.k.a the user is already in the
     * setup wizard. This is true if the {@link #EXTRA_IS_SETUP_WIZARD} extra is provided.
     */
    public static boolean isSynchronousAuthLaunch(PersistableBundle extras) {
        // Presence of the key is enough; its stored value ("true" or "false") is not read.
        return extras != null && extras.get(EXTRA_IS_SETUP_WIZARD) != null;
    }


    /**
     * Attach the additional required data for the provisioning that can be set from
     * setup wizard
     *
     * @param intent the intent that set the admin extras
     * @param bundle the Persistable bundle having all the extras
     */
    public static void prepareDeviceAdminExtras(
            Intent intent, PersistableBundle bundle) {
        // The boolean is written as a string, and this presence alone makes the bundle overload of
        // isSynchronousAuthLaunch return true after provisioning. The account name goes along so
        // getAddedAccountName can recover it.
        if (isSynchronousAuthLaunch(intent)) {
            bundle.putString(EXTRA_IS_SETUP_WIZARD, Boolean.toString(intent.getBooleanExtra(
                    EXTRA_IS_SETUP_WIZARD, false)));

            // pass on the name of the added account
            Account account = getAddedAccount(intent);
            if (account != null) {
                bundle.putString(EXTRA_ACCOUNT_NAME, account.name);
            }
        }
    }

    public static Account getAddedAccount(Intent intent) {
        // Returns null for a null intent or when the extra is missing.
        return intent != null ?
                (Account) intent.getParcelableExtra(EXTRA_ACCOUNT) : null;
    }

    /**
     * Retrieves the account name from extras.
     *
     * @param extras
     * @return Account name if was provided with extras
     */
    public static String getAddedAccountName(PersistableBundle extras) {
        // Null when the extras or the key are missing.
        return extras != null ? extras.getString(EXTRA_ACCOUNT_NAME, null) : null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void getServerExtra(PersistableBundle option, Context mContext) {
        Log.d(TAG, "get server extraaa  caaallleddd");
        PrefManager pref = PrefManager.getInstance(mContext);
        option.putString("MdmServer", pref.getString("MdmServer"));
        option.putString("UDID", Util.getDeviceAndroidId(mContext));
        option.putInt("UserId", pref.getInt("UserId"));
        option.putInt("RequestId", pref.getInt("RequestId"));
        option.putString("UserName", pref.getString("UserName"));
        option.putString("Email", pref.getString("Email"));
        option.putInt("deviceOwnership", pref.getInt("RequestId"));
        option.putInt("afwtype", pref.getInt("afwtype", 1));
    }

    /**
     * Determines if the device was set up through the Android for Work setup wizard
     *
     * @param ctx the current context
     * @return true if the setup wizard flag is saved else false
     */
    public static boolean isAfwWizard(Context ctx) {
        // Set during getPostProvisioningLaunchIntent; false until that runs.
        return PrefManager.getInstance(ctx).getBoolean("afw_setup_wizard", false);
    }

    /**
     * Get's the Android for work setup type(Play Account or Gsuite)
     *
     * @param ctx the current context
     * @return returns the saved type of setup
     * by default it will return Playstore
     */
    public static int getAfwSetupType(Context ctx) {
        //by default it will return playstore
        return PrefManager.getInstance(ctx)
                .getInt("afwtype", 1);
    }

    /**
     * Returns whether this is Google G Suit or not
     * if the saved setup type is {@link #AFW_GSUIT}
     */
    public static boolean isAfwGsuit(Context ctx) {
        // Needs both the work app and a stored type of 2; the default type 1 gives false.
        return Util.isHexWorkApp(ctx) && getAfwSetupType(ctx) == AFW_GSUIT;
    }

    /**
     * Get GUite Account name that was passed via admin extras
     *
     * @param context current context
     * @return Account name or null if not set
     */
    public static String getGsuiteAccountName(Context context) {
        // Reads the name saved from the extras in getPostProvisioningLaunchIntent; null if no
        // synchronous launch supplied one.
        return PrefManager.getInstance(context).getString("afw_account_migrated", null);
    }

    /**
     * Enrollment can be done automatically or manually
     * If we have any of the hex server extras then we treat it as full automatic
     */
    @TargetApi(21)
    public static boolean isMDMServerPresent(PersistableBundle b) {
        // Any one of the three server keys counts; a null bundle gives false, which sends device
        // owners to manual enrollment.
        return b != null && (b.containsKey("serverUri") || b.containsKey("kmeUri")
                || b.containsKey("MdmServer"));

    }

    /**
     * Sends the android id to the nearest service
     * {@link EnrollmentJobService} for api >= 26
     * {@link EnrollmentService} for api < 26
     *
     * @param context current context
     */
    public static void sendAndroidID(Context context, String androidID) {
        // On Oreo and later the work is queued to the JobIntentService with one fixed job id,
        // because JobIntentService needs the same id for every job sent to a service. Earlier
        // releases start the service directly with an explicit class.
        Intent i = new Intent("com.velvivel.mdm.UPDATE_ANDROID_ID");
        i.putExtra("AndroidID", androidID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, i);
        } else {
            i.setClass(context, EnrollmentService.class);
            context.startService(i);
        }
    }

    /**
     * Returns if afw account is configured or not
     *
     * @param context current context
     * @return true if afw account is setup
     */
    public static boolean isAfwAccountConfigured(Context context) {
        // True if a name was saved from the admin extras or Util reports a work account.
        return getGsuiteAccountName(context) != null || Util.hasWorkAccount(context);
    }

    /**
     * Initialize the android id. So that during the next launch of app
     * it can be sent to the server
     *
     * @param context the current context
     */
    public static void initializeAndroidId(final Context context) {
        // If the ID is not yet available, an observer is set up to catch it later; otherwise it is
        // sent at once.
        if (Util.getGsfAndroidId(context) == null) {
            Util.initialiseContentObserver(context);
        } else {
            sendAndroidID(context, Util.getGsfAndroidId(context));
        }
    }

    /**
     * Method to check whether the specified user restriction is applied.
     *
     * @param restrictionKey Key specifying the restriction
     * @return true if the restriction is set.
     */
    public static boolean hasUserRestriction(final String restrictionKey) {
        // Uses the application context, so it works without a caller context. Below API 21 it
        // always returns false, and on later releases the check applies to the calling user.
        final Context appContext = VelvivelApplication.getContext();
        if (Build.VERSION.SDK_INT >= 21) {
            UserManager userManager = (UserManager) appContext.getSystemService(Context.USER_SERVICE);
            return userManager.hasUserRestriction(restrictionKey);
        }
        return false;
    }
}
