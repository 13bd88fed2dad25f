/*
 * Static helpers for a device-owner or profile-owner admin app: they grant its own runtime
 * permissions, hide and restore installed apps, record provisioning extras, and choose the first
 * screen to open after provisioning. Most readers fetch two default preference stores. One is
 * device-protected storage on API 24 and up. The other is ordinary storage, used only while the
 * user is unlocked. The device-protected store is read when PrefKeys.isKnownKey accepts the key
 * and that store exists, otherwise the ordinary store is read, otherwise the default applies.
 * Writes go through PreferenceStore, so these readers only see values that PreferenceStore put
 * into one of those two stores. Flags such as post_prov_done, AfDisabledApps and
 * AfDisableScheduled tie separate calls together, so call order matters.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.ui.AccountActivity;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.AutoEnrollActivity;
import com.velvivel.mdm.ui.EnrollmentActivity;
import com.velvivel.mdm.ui.IntroScreenActivity;
import com.velvivel.mdm.ui.RegisterDeviceActivity;

import androidx.core.content.ContextCompat;

import app.common.StringUtils;

import app.util.DeviceUtil;
import app.log.AppLogger;
import app.policy.ApplicationsPolicy;
import dpc.support.ProxyServiceVerifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds only static members and is never instantiated here; the one piece of shared mutable state
 * is the autoGranting flag.
 */
public class AfwUtil {
    /**
     * Set true by AutoGrantTask just before granting and set false only after the grant loop
     * finishes, so it stays true if the outer try in autoGrantPermissionsToSelf throws before
     * reaching that reset.
     */
    public static boolean autoGranting = false;

    /**
     * Walks PackageLists.sensitivePermissions and, as admin, sets each one to granted for this
     * app's own package, counting the calls that report success; the counted total is logged
     * against the list size, for example 5 granted of 7.
     */
    @TargetApi(23)
    public static void autoGrantPermissionsToSelf(Context context) {
        try {
            String packageName = context.getPackageName();
            // Built from the application context; DevicePolicyManager accepts it only while this
            // app is the active admin, otherwise the calls below throw and the outer catch logs
            // the error.
            ComponentName adminComponentName = getAdminComponent(context);
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<String> permissions = PackageLists.sensitivePermissions;
            int granted = 0;
            for (String permission : permissions) {
                int permissionState = mDevicePolicyManager.getPermissionGrantState(adminComponentName, context.getPackageName(), permission);
                // A permission that policy has explicitly set to denied is left denied;
                // permissions in the default or granted state are both set to granted again.
                if (permissionState != DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED) {
                    try {
                        boolean success = mDevicePolicyManager.setPermissionGrantState(adminComponentName, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        Log.d("AfwUtil", "Auto-granting " + permission + ", success: " + success);
                        // setPermissionGrantState returns false rather than throwing when the
                        // platform refuses, so this branch logs a warning and does not count the
                        // permission.
                        if (!success) {
                            AppLogger.warn("AfwUtil", "autoGrantRequestedPermissionsToSelf", permission, "failed");
                        } else {
                            granted++;
                        }
                    } catch (Exception e) {
                        // A failure on one permission is caught here, so the loop still tries the
                        // rest of the list.
                        Log.e("AfwUtil", "autoGrantRequestedPermissionsToSelf: exception :" + permission);
                    }
                }
            }

            // Reached only when the loop completes, which clears the flag that AutoGrantTask
            // raised.
            autoGranting = false;
            AppLogger.debug("AfwUtil: autoGrantRequestedPermissionsToSelf: success: total", granted, permissions.size());
        } catch (Exception e) {
            AppLogger.error("AfwUtil", "autoGrantRequestedPermissionsToSelf Exception: ", e);
        }
    }

    /**
     * Asks the platform to wipe the user data of another package, with this app's admin receiver
     * as the caller. The result arrives asynchronously on the main executor and is only logged,
     * and any exception from the call is printed and swallowed.
     */
    public static void clearAppUserData(Context context, String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            // getMainExecutor and clearApplicationUserData both need API 28; on older releases the
            // call throws, and the catch below absorbs it.
            dpm.clearApplicationUserData(new ComponentName(context, VelvivelDeviceAdminReceiver.class), packageName, context.getMainExecutor(), new DevicePolicyManager.OnClearApplicationUserDataListener() {
                @Override
                public void onApplicationUserDataCleared(String s, boolean b) {
                    Log.d("AfwUtil", "onApplicationUserDataCleared: package " + s + " data cleared ? " + b);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs autoGrantPermissionsToSelf on the AsyncTask background thread, raising autoGranting
     * first so the flag is already true while the permission calls run.
     */
    public static class AutoGrantTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept for the lifetime of the task; callers decide whether this is an activity or the
         * application context.
         */
        public Context context;

        public AutoGrantTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... voids) {
            autoGranting = true;
            autoGrantPermissionsToSelf(context);
            return null;
        }
    }

    /**
     * Hides every app that getInstalledApps returns, apart from four excluded packages, and
     * appends their names to the AfDisabledApps JSON list so that enableWork can unhide them
     * later. Does nothing unless this app is device or profile owner, and any exception is logged
     * as a warning.
     */
    @TargetApi(21)
    public static void disableWork(Context context) {
        if (!isDeviceOrProfileOwner(context)) return;
        try {
            JSONArray disabledApps;
            PolicyController policyController;
            List<String> installedPackages;
            Context mContext = context.getApplicationContext();
            SharedPreferences deviectSpLock = null;
            SharedPreferences deviectSpUnlock = null;
            // Device-protected storage can be read even before the first unlock, so on API 24 and
            // up that store is always opened.
            if (Build.VERSION.SDK_INT >= 24) {
                Context deContext = mContext.createDeviceProtectedStorageContext();
                deviectSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
            }
            // Credential-protected preferences cannot be read while the user is locked, so this
            // handle is left null in that state.
            if (!DeviceUtil.isUserLocked(mContext)) {
                deviectSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
            }

            String orignalString = "[]";
            // The device-protected copy wins when the key is known and that store exists;
            // otherwise the ordinary store is used, and "[]" applies when neither is available.
            if (PrefKeys.isKnownKey("AfDisabledApps") && deviectSpLock != null) {
                orignalString = deviectSpLock.getString("AfDisabledApps", "[]");
            } else if (deviectSpUnlock != null) {
                orignalString = deviectSpUnlock.getString("AfDisabledApps", "[]");
            }
            // Starting from the stored list means new names are appended to earlier ones;
            // JSONArray.put does not check for duplicates, so a package hidden twice, for example
            // "a", gives ["a","a"].
            disabledApps = new JSONArray(orignalString);

            policyController = new PolicyController(context);
            // The policy flag decides whether non-launchable user apps are also hidden; see
            // getInstalledApps for that selection.
            installedPackages = getInstalledApps(context, ApplicationsPolicy.isNonLaunchBlacklisted(context));

            // These removals keep the settings app and the three named packages visible;
            // List.remove is a no-op when a name is absent.
            installedPackages.remove("com.android.settings");
            installedPackages.remove("com.velvivel.mdm.work");
            installedPackages.remove("com.velvivel.hexnoderemote");
            installedPackages.remove("com.velvivel.hexnodeassist");
            for (String pkg : installedPackages) {
                policyController.setAppHidden(pkg, true);
                disabledApps.put(pkg);
            }

            mContext = context.getApplicationContext();
            PreferenceStore preferenceStore = new PreferenceStore(mContext);
            // The saved list is the record that enableWork later reads, so hiding without saving
            // would leave apps that enableWork cannot restore.
            preferenceStore.putString("AfDisabledApps", disabledApps.toString());

            AppLogger.debug("AfwUtil: disableWork: complete");
        } catch (Exception e) {
            AppLogger.warn("AfwUtil: disableWork", e);
        }
    }

    /**
     * Reverses disableWork: reads AfDisabledApps, unhides each listed package, then saves an empty
     * list. Does nothing unless this app is device or profile owner, and exceptions are logged as
     * warnings.
     */
    @TargetApi(21)
    public static void enableWork(Context context) {
        if (!isDeviceOrProfileOwner(context)) return;
        try {
            JSONArray disabledApps;
            PolicyController policyController;
            Context mContext = context.getApplicationContext();
            SharedPreferences deviceSpLock = null;
            SharedPreferences deviceSpUnlock = null;
            if (Build.VERSION.SDK_INT >= 24) {
                Context deContext = mContext.createDeviceProtectedStorageContext();
                deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
            }
            if (!DeviceUtil.isUserLocked(mContext)) {
                deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
            }
            String orignalString = "[]";
            if (PrefKeys.isKnownKey("AfDisabledApps") && deviceSpLock != null) {
                orignalString = deviceSpLock.getString("AfDisabledApps", "[]");
            } else if (deviceSpUnlock != null) {
                orignalString = deviceSpUnlock.getString("AfDisabledApps", "[]");
            }
            disabledApps = new JSONArray(orignalString);
            policyController = new PolicyController(context);
            // A name listed twice is unhidden twice, which leaves the same visible state; if an
            // entry fails, the exception ends the loop and skips the reset below.
            for (int i = 0; i < disabledApps.length(); i++) {
                policyController.setAppHidden(disabledApps.getString(i), false);
            }
            mContext = context.getApplicationContext();
            PreferenceStore preferenceStore = new PreferenceStore(mContext);
            // Storing "[]" means a second enableWork call finds nothing to unhide.
            preferenceStore.putString("AfDisabledApps", new JSONArray().toString());

            AppLogger.debug("AfwUtil: enableWork: complete");
        } catch (Exception e) {
            AppLogger.warn("AfwUtil: enableWork", e);
        }
    }

    /**
     * Runs the one-time post-provisioning work and returns false when post_prov_done is already
     * set. Otherwise it returns true, even if the work inside the try failed.
     */
    public static boolean executePostProvisioningTask(Context context, PersistableBundle bundle) {
        if (isPostProvDone(context)) {
            return false;
        }

        // The done flag is written before the work, so a failure inside the try does not cause the
        // work to run again on the next call.
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
        preferenceStore.putBoolean("post_prov_done", true);
        try {
            KioskUtil.disableLauncherSettings(context);
            boolean isDeviceOwner = DeviceUtil.isDeviceOwner(context);
            // Only the presence of the key counts, not its value; a null bundle counts as not from
            // the setup wizard.
            boolean isSetupWizard = bundle != null && bundle.get("is_setup_wizard") != null;
            if (isDeviceOwner && !isSetupWizard) {
                // With a null bundle on a device owner, storeServerExtras throws inside its own
                // try and only logs, so no extras are stored.
                storeServerExtras(context, bundle);
            }
        } catch (Exception e) {
            Log.e("AfwUtil", "executeProvisioningTask: ", e);
        }
        return true;
    }

    /**
     * Returns null when the intent is null or carries no "account" extra.
     */
    public static Account getAccountFromIntent(Intent intent) {
        Account account = null;
        if (intent != null) {
            account = intent.getParcelableExtra("account");
        }
        return account;
    }

    /**
     * Uses the application context, so the same component is produced whichever context the caller
     * passes.
     */
    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), VelvivelDeviceAdminReceiver.class);
    }

    /**
     * Lists package names, including packages with disabled components and uninstalled packages
     * that kept their data. If the query throws, the empty list is returned and a warning is
     * logged.
     */
    public static List<String> getInstalledPackageNames(Context context) {
        List<String> installedPackages = new ArrayList<String>();
        int flags = PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES;
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packs = pm.getInstalledPackages(flags);
            for (PackageInfo pack : packs) {
                installedPackages.add(pack.packageName);
            }
        } catch (Exception e) {
            AppLogger.warn("AfwUtil: getDisabledApps", e);
        }
        return installedPackages;
    }

    /**
     * Returns the stored account name, or null when the key is absent or neither preference store
     * can be opened.
     */
    public static String getMigratedAccount(Context context) {
        String account = null;
        Context mContext = context.getApplicationContext();
        SharedPreferences deviceSpLock = null;
        SharedPreferences deviceSpUnlock = null;
        if (Build.VERSION.SDK_INT >= 24) {
            Context deContext = mContext.createDeviceProtectedStorageContext();
            deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
        }
        if (!DeviceUtil.isUserLocked(mContext)) {
            deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        if (PrefKeys.isKnownKey("afw_account_migrated") && deviceSpLock != null) {
            account = deviceSpLock.getString("afw_account_migrated", null);
        } else if (deviceSpUnlock != null) {
            account = deviceSpUnlock.getString("afw_account_migrated", null);
        }
        return account;
    }

    /**
     * Collects every package that has a launch intent. When withNonActivity is true, it also
     * collects non-system packages without one. Those extra packages are merged into the
     * AfwNonLaunchableApps JSON list, which is written back on every successful pass.
     */
    public static List<String> getInstalledApps(Context context, boolean withNonActivity) {
        List<String> installedPackages = new ArrayList<String>();
        try {
            // Flag 0 asks for plain PackageInfo; only the package names are used.
            List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
            List<String> disabledApps;
            Context mContext = context.getApplicationContext();
            SharedPreferences deviceSpLock = null;
            SharedPreferences deviceSpUnlock = null;
            if (Build.VERSION.SDK_INT >= 24) {
                Context deContext = mContext.createDeviceProtectedStorageContext();
                deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
            }
            if (!DeviceUtil.isUserLocked(mContext)) {
                deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
            }
            String disabledString = "[]";
            if (PrefKeys.isKnownKey("AfwNonLaunchableApps") && deviceSpLock != null) {
                disabledString = deviceSpLock.getString("AfwNonLaunchableApps", "[]");
            } else if (deviceSpUnlock != null) {
                disabledString = deviceSpUnlock.getString("AfwNonLaunchableApps", "[]");
            }
            // Loading the previous list first makes the stored set grow across calls; this method
            // only adds names and never removes them.
            disabledApps = toList(new JSONArray(disabledString));
            for (PackageInfo packInfo : packs) {
                try {
                    // An exception for one package, such as one removed since the list was taken,
                    // is logged at debug level and skips only that package.
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packInfo.packageName, 0);
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    if (launchIntent != null) {
                        installedPackages.add(appInfo.packageName);
                    } else {
                        // Non-launchable user apps are included and remembered
                        if (withNonActivity && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            installedPackages.add(appInfo.packageName);
                            // The contains check keeps the stored list free of duplicates, unlike
                            // the AfDisabledApps list in disableWork.
                            if (!disabledApps.contains(appInfo.packageName)) {
                                disabledApps.add(appInfo.packageName);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.debug("AfwUtil: getInstalledApps", e);
                }
            }
            // Written through the shared PreferenceStore instance; if an exception occurs earlier
            // in the outer try, this write is skipped and the partial result is still returned.
            PreferenceStore.getInstance().putString("AfwNonLaunchableApps", new JSONArray(disabledApps).toString());

        } catch (Exception e) {
            AppLogger.error("AfwUtil: getInstalledApps", e);
        }
        return installedPackages;
    }

    /**
     * Chooses the activity to open after provisioning and returns null when the app is neither
     * device owner nor in a managed profile. Authenticated users go to an admin screen, enrollment
     * extras lead to auto-enrollment, and the remaining cases go to enrollment or an intro screen.
     * When an account is still needed, the choice can be wrapped in AccountActivity.
     */
    public static final Intent getPostProvisioningLaunchIntent(Context context,
                                                               PersistableBundle extras) {
        boolean isDeviceOwner = DeviceUtil.isDeviceOwner(context);
        boolean isManagedProfile = DeviceUtil.isManagedProfile(context);
        // As in executePostProvisioningTask, only the presence of the key marks the setup-wizard
        // case.
        boolean isSetupWizard = extras != null && extras.get("is_setup_wizard") != null;

        if (!isDeviceOwner && !isManagedProfile) {
            Log.d("AfwUtil", "getPostProvisioningLaunchIntent: Unable to make profile/device owner");
            return null;
        }
        Intent intent = null;

        Context appContext = context.getApplicationContext();
        SharedPreferences deviceSpLock = null;
        SharedPreferences deviceSpUnlock = null;
        if (Build.VERSION.SDK_INT >= 24) {
            Context deContext = appContext.createDeviceProtectedStorageContext();
            deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
        }
        if (!DeviceUtil.isUserLocked(appContext)) {
            deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        // storeServerExtras writes Authenticated as true, so a device owner whose extras were
        // stored takes the first branch below.
        boolean isAuthenticated = false;
        if (PrefKeys.isKnownKey("Authenticated") && deviceSpLock != null) {
            isAuthenticated = deviceSpLock.getBoolean("Authenticated", false);
        } else if (deviceSpUnlock != null) {
            isAuthenticated = deviceSpUnlock.getBoolean("Authenticated", false);
        }

        // A managed profile goes to AdminActivationActivity; a device owner goes to
        // RegisterDeviceActivity.
        if (isAuthenticated) {
            if (isManagedProfile) {
                intent = new Intent(context, AdminActivationActivity.class);
            } else {
                intent = new Intent(context, RegisterDeviceActivity.class);
            }
        } else {
            boolean hasEnrollInfo = false;
            // Enrollment info is considered only in a managed profile; a device owner with the
            // same keys falls through to the isDeviceOwner branch.
            if (isManagedProfile && extras != null && (extras.containsKey("serverUri") || extras.containsKey("kmeUri") || extras.containsKey("MdmServer"))) {
                hasEnrollInfo = true;
            }

            if (hasEnrollInfo) {
                if (extras != null) {
                    PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                    // The batch groups the mode flag and server address into one commit below.
                    preferenceStore.beginBatch();

                    String mdmServer = "";
                    // Keys are tried in this order, so a bundle holding both serverUri and kmeUri
                    // only sets the zero-touch flag and takes its address from serverUri.
                    if (extras.containsKey("MdmServer"))  {
                        preferenceStore.putBoolean("isQrCodeEnrolment", true);
                        mdmServer = extras.getString("MdmServer", "");
                    } else if (extras.containsKey("serverUri"))  {
                        preferenceStore.putBoolean("isZeroTouchEnrollment", true);
                        mdmServer = extras.getString("serverUri", "");
                    } else if (extras.containsKey("kmeUri"))  {
                        preferenceStore.putBoolean("isKnoxDeviceOwnerEnrollment", true);
                        mdmServer = KnoxEnrollmentUtil.stripScheme(extras.getString("kmeUri", ""));
                        if (extras.containsKey("username")) {
                            DeviceUtil.storeKnoxUserName(extras.getString("username"), context);
                        }
                    }

                    // One trailing slash is removed, for example "abc/" becomes "abc", and "abc//"
                    // becomes "abc/"; an empty address is not stored at all.
                    if (!mdmServer.equals("")) {
                        if (mdmServer.charAt(mdmServer.length()-1) == '/') {
                            mdmServer = mdmServer.substring(0, mdmServer.length()-1);
                        }
                        preferenceStore.putString("MdmServer", mdmServer);
                    }

                    preferenceStore.commit();
                }
                intent = new Intent(context, AutoEnrollActivity.class);
                // Credentials from the extras are forwarded unless isKnoxDeviceOwnerEnrolled
                // returns true; extras cannot be null here because hasEnrollInfo required it.
                if (!DeviceUtil.isKnoxDeviceOwnerEnrolled(context)) {
                    intent.putExtra("username", extras.getString("username", ""));
                    intent.putExtra("password", extras.getString("password", ""));
                }
            } else if (isDeviceOwner) {
                intent = new Intent(context, EnrollmentActivity.class);
                // The provisioning extras are passed on unchanged under the platform's
                // admin-extras key.
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
            } else {
                intent = new Intent(context, IntroScreenActivity.class);
            }

            // Set on every unauthenticated path, whichever activity was chosen.
            PreferenceStore.getInstance().putBoolean("isIntroScreenOpened", true);
        }

        if (isSetupWizard) {
            // The account name can be null here, which stores null and makes getMigratedAccount
            // return null later.
            new PreferenceStore(context.getApplicationContext()).putString("afw_account_migrated", extras != null ? extras.getString("account_name", null) : null);
        }

        // Written on every call that gets past the ownership check, so the isAfwSetupWizard check
        // just below reads this flag.
        new PreferenceStore(context.getApplicationContext()).putBoolean("afw_setup_wizard", true);
        intent.putExtra("is_afw_setup", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Profile naming and enabling happen only when running as profile owner under the one
        // package name tested here.
        if (isAfwSetupWizard(context) && context.getPackageName().equals("com.velvivel.mdm.work") && DeviceUtil.isProfileOwner(context)) {
            PolicyController policyController = new PolicyController(context);

            // Set profile name
            policyController.devicePolicyManager.setProfileName(policyController.adminComponent, policyController.context.getString(R.string.profile_name));

            // Enabling profile
            policyController.devicePolicyManager.setProfileEnabled(policyController.adminComponent);

            ProxyServiceVerifier proxyServiceVerifier = new ProxyServiceVerifier(policyController.context, policyController.adminComponent);
            // The proxy service check runs after the profile is enabled, in the same block, so it
            // runs only for that profile-owner case.
            proxyServiceVerifier.ensureProxyServiceEnabled();

            AppLogger.debug("AfwTask", "enableProfile: done");
        }

        // Applies only outside the setup wizard and only when isAfwType is true.
        if (!isSetupWizard && isAfwType(context)) {
            AccountManager accountManager = AccountManager.get(context);
            // GET_ACCOUNTS is requested through the policy controller first, because
            // AccountManager.getAccounts below needs it to see the accounts.
            if (ContextCompat.checkSelfPermission(context, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
                new PolicyController(context).setAppPermission(context.getPackageName(), "android.permission.GET_ACCOUNTS", 0);
            }

            try {
                // With no accounts or no migrated account, AccountActivity opens first and carries
                // the chosen intent as nextActivityIntent; a SecurityException leaves the chosen
                // intent unwrapped.
                if (accountManager.getAccounts().length == 0 || getMigratedAccount(context) == null) {
                    Intent accountIntent = new Intent(context, AccountActivity.class);
                    accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    accountIntent.putExtra("nextActivityIntent", intent);
                    intent = accountIntent;
                }
            } catch (SecurityException e) {
                Log.e("AfwUtil", "getPostProvisioningLaunchIntent: ", e);
            }
        }
        return intent;
    }

    /**
     * True when a migrated account name is stored or DeviceUtil reports a work account.
     */
    public static boolean hasMigratedAccount(Context context) {
        return getMigratedAccount(context) != null || DeviceUtil.hasWorkAccount(context);
    }

    /**
     * Uses the application-wide context rather than a caller's context; below API 21 it always
     * returns false.
     */
    public static boolean hasUserRestriction(String restriction) {
        Context context = VelvivelApplication.context;
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        UserManager mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return mUserManager.hasUserRestriction(restriction);
    }

    /**
     * When the Android ID is not yet available, an observer is registered instead of sending;
     * otherwise the ID is read again and sent with sendAndroidIdUpdate.
     */
    public static void updateAndroidId(Context context) {
        String gsfAndroidId = DeviceUtil.getGsfAndroidId(context);
        if (gsfAndroidId == null) {
            DeviceUtil.registerGservicesObserver(context);
        } else {
            sendAndroidIdUpdate(context, DeviceUtil.getGsfAndroidId(context));
        }
    }
    /**
     * True only for the work app with a stored afwtype of 2; a missing value, or both stores being
     * unavailable, yields 1 and therefore false.
     */
    public static boolean isAfwType(Context context) {
        if (DeviceUtil.isWorkApp(context)) {
            Context mContext = context.getApplicationContext();
            SharedPreferences deviceSpLock = null;
            SharedPreferences deviceSpUnlock = null;
            if (Build.VERSION.SDK_INT >= 24) {
                Context deContext = mContext.createDeviceProtectedStorageContext();
                deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
            }
            if (!DeviceUtil.isUserLocked(mContext)) {
                deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
            }

            int preference;
            if (PrefKeys.isKnownKey("afwtype") && deviceSpLock != null) {
                preference = deviceSpLock.getInt("afwtype", 1);
            } else if (deviceSpUnlock != null) {
                preference = deviceSpUnlock.getInt("afwtype", 1);
            } else {
                preference = 1;
            }

            if (preference == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the afw_setup_wizard flag, which getPostProvisioningLaunchIntent sets; defaults to
     * false.
     */
    public static boolean isAfwSetupWizard(Context context) {
        Context mContext = context.getApplicationContext();
        SharedPreferences deviceSpLock = null;
        SharedPreferences deviceSpUnlock = null;
        if (Build.VERSION.SDK_INT >= 24) {
            Context deContext = mContext.createDeviceProtectedStorageContext();
            deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
        }
        if (!DeviceUtil.isUserLocked(mContext)) {
            deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        boolean afwSetup = false;
        if (PrefKeys.isKnownKey("afw_setup_wizard") && deviceSpLock != null) {
            afwSetup = deviceSpLock.getBoolean("afw_setup_wizard", false);
        } else if (deviceSpUnlock != null) {
            afwSetup = deviceSpUnlock.getBoolean("afw_setup_wizard", false);
        }

        return afwSetup;
    }

    /**
     * False below Lollipop or when the policy service is missing; otherwise true if this package
     * is either the device owner or a profile owner.
     */
    public static boolean isDeviceOrProfileOwner(Context context) {
        boolean isOwner = false;
        if (DeviceUtil.isApiAtLeastLollipop()) {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager != null) {
                if (mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()) ||
                        mDevicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                    isOwner = true;
                }
            }
        }
        return isOwner;
    }

    /**
     * Only device owners on API 29 and up check DEVICE_PROVISIONED; all other cases, and a failed
     * read, report true so callers are not blocked.
     */
    public static boolean isProvisioned(Context context) {
        boolean isProvisioned = true;
        AppLogger.debug("AfwUtil", "isProvisioned: ");
        if (Build.VERSION.SDK_INT >= 29 && DeviceUtil.isDeviceOwner(context)) {
            try {
                isProvisioned = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED) == 1;
            } catch (Exception e) {
                isProvisioned = true;
                AppLogger.error("AfwUtil", "checkProvisionStatus: Exception: ", e);
            }
        }
        return isProvisioned;
    }

    /**
     * Reads the post_prov_done flag written by executePostProvisioningTask; false when absent or
     * when no store is readable.
     */
    public static boolean isPostProvDone(Context context) {
        Context mContext = context.getApplicationContext();
        SharedPreferences deviceSpLock = null;
        SharedPreferences deviceSpUnlock = null;
        if (Build.VERSION.SDK_INT >= 24) {
            Context deContext = mContext.createDeviceProtectedStorageContext();
            deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
        }
        if (!DeviceUtil.isUserLocked(mContext)) {
            deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        boolean isPostDone = false;
        if (PrefKeys.isKnownKey("post_prov_done") && deviceSpLock != null) {
            isPostDone = deviceSpLock.getBoolean("post_prov_done", false);
        } else if (deviceSpUnlock != null) {
            isPostDone = deviceSpUnlock.getBoolean("post_prov_done", false);
        }

        return isPostDone;
    }

    /**
     * Requires the is_setup_wizard extra and excludes intents whose account is named "Android
     * Enterprise"; a null intent or missing extras gives false.
     */
    public static boolean isSetupWizardIntent(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().get("is_setup_wizard") != null && !(getAccountFromIntent(intent) != null && getAccountFromIntent(intent).name.equals("Android Enterprise"));
    }

    /**
     * Sends the Android ID to the enrollment service. On Android O and up the work is queued on
     * EnrollmentJobService, where the job id must stay the same for every enqueue to that class;
     * older releases start EnrollmentService directly.
     */
    public static void sendAndroidIdUpdate(Context context, String androidId) {
        Intent intent = new Intent("com.velvivel.mdm.UPDATE_ANDROID_ID");
        intent.putExtra("AndroidID", androidId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, intent);
        } else {
            intent.setClass(context, EnrollmentService.class);
            context.startService(intent);
        }
    }

    /**
     * For the work app, schedules one wake-up alarm that fires a disable broadcast after
     * AfTimeToDisable milliseconds when AfDisableWork is set. If AfDisableWork is false it calls
     * enableWork instead, and any exception is logged.
     */
    public static void setDisableWorkAlarm(Context context) {
        try {
            if (DeviceUtil.isWorkApp(context)) {
                boolean disableWork;

                Context mContext = context.getApplicationContext();
                SharedPreferences deviceSpLock = null;
                SharedPreferences deviceSpUnlock = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    Context deContext = mContext.createDeviceProtectedStorageContext();
                    deviceSpLock = PreferenceManager.getDefaultSharedPreferences(deContext);
                }
                if (!DeviceUtil.isUserLocked(mContext)) {
                    deviceSpUnlock = PreferenceManager.getDefaultSharedPreferences(mContext);
                }

                if (PrefKeys.isKnownKey("AfDisableWork") && deviceSpLock != null) {
                    disableWork = deviceSpLock.getBoolean("AfDisableWork", false);
                } else if (deviceSpUnlock != null) {
                    disableWork = deviceSpUnlock.getBoolean("AfDisableWork", false);
                } else {
                    disableWork = false;
                }

                Context mContext1 = context.getApplicationContext();
                SharedPreferences deviceSpLock1 = null;
                SharedPreferences deviceSpUnlock1 = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    Context deContext = mContext1.createDeviceProtectedStorageContext();
                    deviceSpLock1 = PreferenceManager.getDefaultSharedPreferences(deContext);
                }
                if (!DeviceUtil.isUserLocked(mContext1)) {
                    deviceSpUnlock1 = PreferenceManager.getDefaultSharedPreferences(mContext1);
                }

                boolean scheduled;
                if (PrefKeys.isKnownKey("AfDisableScheduled") && deviceSpLock1 != null) {
                    scheduled = deviceSpLock1.getBoolean("AfDisableScheduled", false);
                } else if (deviceSpUnlock1 != null) {
                    scheduled = deviceSpUnlock1.getBoolean("AfDisableScheduled", false);
                } else {
                    scheduled = false;
                }

                // AfDisableScheduled stops the alarm from being set again; while that flag stays
                // true, later calls schedule nothing.
                if (disableWork && !scheduled) {
                    long triggerTime = System.currentTimeMillis();
                    Context mContext2 = context.getApplicationContext();
                    SharedPreferences deviceSpLock2 = null;
                    SharedPreferences deviceSpUnlock2 = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        Context deContext = mContext2.createDeviceProtectedStorageContext();
                        deviceSpLock2 = PreferenceManager.getDefaultSharedPreferences(deContext);
                    }
                    if (!DeviceUtil.isUserLocked(mContext2)) {
                        deviceSpUnlock2 = PreferenceManager.getDefaultSharedPreferences(mContext2);
                    }

                    int timeToDisable;
                    if (PrefKeys.isKnownKey("AfTimeToDisable") && deviceSpLock2 != null) {
                        timeToDisable = deviceSpLock2.getInt("AfTimeToDisable", 180000);
                    } else if (deviceSpUnlock2 != null) {
                        timeToDisable = deviceSpUnlock2.getInt("AfTimeToDisable", 180000);
                    } else {
                        timeToDisable = 180000;
                    }
                    // With the default 180000 ms, an alarm requested at time T fires at T plus
                    // three minutes.
                    triggerTime += timeToDisable;
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, HexAlarmReceiver.class);
                    intent.setAction("com.velvivel.work.disable");
                    // Request code 0 with the same action produces an equal PendingIntent, so
                    // setting it again replaces any earlier alarm rather than adding a second one.
                    PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // The exact, idle-allowed variant lets the alarm fire while the device is
                        // dozing on API 23 and up.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                triggerTime,
                                pIntent);
                    }
                    else {
                        alarmManager.set(
                                AlarmManager.RTC_WAKEUP,
                                triggerTime,
                                pIntent);
                    }
                    new PreferenceStore(context.getApplicationContext()).putBoolean("AfDisableScheduled", true);
                }

                // Runs on every call while the disable flag is off, which unhides whatever
                // AfDisabledApps lists; the scheduled flag is not touched here.
                if (!disableWork) {
                    enableWork(context);
                }
            }
        } catch (Exception e) {
            Log.e("AfwUtil", "setAlarmManagerForDisableWork: ", e);
        }
    }

    /**
     * For a device owner on Lollipop or later, applies a change to each package in the list; a
     * null list or a non-owner makes the call a no-op.
     */
    public static void setApplicationsEnabled(Context context, ArrayList<String> applicationPackages, boolean enable, boolean onlyApi) {
        try {
            if (DeviceUtil.isApiAtLeastLollipop() && DeviceUtil.isDeviceOwner(context) && applicationPackages != null) {
                PolicyController policyController = new PolicyController(context);
                for (String packageName : applicationPackages) {
                    try {
                        // When onlyApi is true the hidden state is left alone and only the
                        // enableSystemApp step below can run.
                        if (!onlyApi) {
                            policyController.setAppHidden(packageName, enable);
                        }
                        // When enable is false, each package is also passed to enableSystemApp; a
                        // failure there is logged at debug level and does not stop the loop.
                        if (!enable) {
                            try {
                                policyController.devicePolicyManager.enableSystemApp(policyController.adminComponent, packageName);
                                AppLogger.debug("AfwTask", "enableSystemApp: app:", packageName);
                            } catch (Exception e) {
                                AppLogger.debug("AfwTask", "enableSystemApp", e);
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one package is logged, and the loop goes on to the next
                        // package.
                        Log.e("AfwUtil", "setEnableApplications: ", e);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("AfwUtil", "setApplicationHidden: Exception:", e);
        }
    }

    /**
     * Copies provisioning extras into preferences in one batch and marks the device as
     * authenticated. Any exception, including a null bundle, is logged and nothing is committed.
     */
    @TargetApi(21)
    public static void storeServerExtras(Context context, PersistableBundle bundle) {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
            preferenceStore.beginBatch();
            // Missing keys are stored as they are returned: getString gives null and getInt gives
            // 0.
            preferenceStore.putString("MdmServer", bundle.getString("MdmServer"));
            preferenceStore.putString("UDID", bundle.getString("UDID"));
            preferenceStore.putInt("UserId", bundle.getInt("UserId"));
            preferenceStore.putInt("RequestId", bundle.getInt("RequestId"));
            preferenceStore.putString("UserName", bundle.getString("UserName"));
            preferenceStore.putString("Email", bundle.getString("Email"));
            preferenceStore.putInt("deviceOwnership", bundle.getInt("deviceOwnership"));
            // These fixed values are written regardless of the bundle;
            // getPostProvisioningLaunchIntent reads Authenticated to choose its branch.
            preferenceStore.putBoolean("Authenticated", true);
            preferenceStore.putBoolean("hasRootAccess", false);
            preferenceStore.putInt("afwtype", bundle.getInt("afwtype"));
            preferenceStore.putBoolean("afw", true);
            preferenceStore.putBoolean("acceptEula", true);
            preferenceStore.putString("api_key", bundle.getString("api_key"));
            preferenceStore.putString("aes_api_key", bundle.getString("aes_api_key"));
            // The flag arrives as a string; only "true" in any letter case gives true, and a
            // missing value gives false.
            preferenceStore.putBoolean("isEncryptedServer", Boolean.parseBoolean(bundle.getString("isEncryptedServer")));
            preferenceStore.commit();
        } catch (Exception e) {
            StringUtils.logError(e, StringUtils.buildString("server extra exception : "), "AfwUtil");
        }
    }

    /**
     * Alias of toList with identical behaviour.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        return toList(jsonArray);
    }

    /**
     * Alias of getInstalledApps, so it also updates the AfwNonLaunchableApps list.
     */
    public static List<String> getInstalledPackages(Context context, boolean withNonActivity) {
        return getInstalledApps(context, withNonActivity);
    }

    /**
     * Converts each element with getString. If an element fails, the names converted so far are
     * returned. A null array throws inside the try and gives an empty list.
     */
    public static List<String> toList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            Log.e("AfwUtil", "toList: ", e);
        }
        return list;
    }
}
