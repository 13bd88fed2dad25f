/*
 * Runs the synchronous first stage of provisioning and hands off to later stages. In order, it
 * checks that the Play Store and Play Services are installed, that device setup has finished, that
 * the manifest requests every required permission, and that the linked Play Services client
 * library is new enough, reporting the first failure to the callback and stopping. Dangerous
 * permissions are granted during the manifest check, so they can change before a later check
 * fails. After that it keeps Chrome on API 26 work profiles, stops enroller accounts from syncing,
 * hides blacklisted installers and their apps, then continues through onPlayStoreReady or starts a
 * Play Store download.
 */
package dpc.support;

import android.accounts.Account;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.google.android.apps.work.dpcsupport.*;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Deals with orchestration of the provisioning process.
 */
public class ProvisioningTask implements Runnable {
  public final AccountSetup config;
  public final Handler handler;
  public final ProvisioningCallback callback;
  public final ProvisioningOptions options;

  public ProvisioningTask(
      AccountSetup config,
      Handler handler,
      ProvisioningCallback callback,
      ProvisioningOptions options) {
    this.config = config;
    this.handler = handler;
    this.callback = callback;
    this.options = options;
  }

  @Override
  public void run() {
    // Create objects required for execution.
    ProvisioningContext context =
        new ProvisioningContext(
            config.appContext, config.component, handler, config.minVersion);
    ProvisioningCallback.ProvisioningError playStoreNotFound =
        ProvisioningCallback.ProvisioningError.PLAY_STORE_NOT_FOUND;
    ProvisioningCallback.ProvisioningError failedPrecondition =
        ProvisioningCallback.ProvisioningError.FAILED_PRECONDITION;
    context.callback = callback;
    context.options = options;

    // Provisioning is an asynchronous multi-step process with callbacks. We want to make sure that
    // we're not hitting any errors before making changes to the device.
    PlayStoreVersionChecker versionChecker = context.versionChecker;
    if (versionChecker == null) {
      throw null;
    }
    // Play Store presence is checked only by package lookup; a NameNotFoundException means it is
    // absent and leads to PLAY_STORE_NOT_FOUND.
    boolean playStoreInstalled = false;
    try {
      versionChecker.packageManager.getPackageInfo("com.android.vending", 0);
      playStoreInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      // Play Store is not installed.
    }

    if (!playStoreInstalled) {
      context.callback.onError(playStoreNotFound);
    } else if (!context.versionChecker.isPlayServicesInstalled()) {
      context.callback.onError(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_NOT_FOUND);
    } else if (Build.VERSION.SDK_INT < 29
        && !context.appContext.getPackageManager()
            .hasSystemFeature("org.chromium.arc.device_management")
        && Settings.Global.getInt(
                context.appContext.getContentResolver(), "device_provisioned", 0) != 1) {
      // The setup-finished check applies only below API 29 and on devices without the
      // org.chromium.arc.device_management feature; there a device_provisioned value other than 1
      // (0 when unset) fails with FAILED_PRECONDITION.
      Log.e(
          "dpcsupport",
          "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling");
      context.callback.onException(
          failedPrecondition, new IllegalStateException("SetupWizard is still running."));
    } else {
      Context appContext = context.appContext;
      ComponentName adminComponent = context.adminComponent;
      ManagementMode managementMode = context.managementMode;
      PackageInfo packageInfo;
      // If the app's own package cannot be found, packageInfo stays null and hasPermissions stays
      // false, so provisioning fails with the manifest-permission error.
      try {
        packageInfo =
            appContext.getPackageManager()
                .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
      } catch (PackageManager.NameNotFoundException e) {
        Log.e("dpcsupport", "Could not find own package.", e);
        packageInfo = null;
      }

      // Check the manifest permissions and grant dangerous ones where possible.
      boolean hasPermissions = false;
      if (packageInfo != null) {
        List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
        hasPermissions = true;
        // Each required permission is checked against the manifest list; the first missing one
        // sets hasPermissions false and ends the loop, so permissions earlier in
        // REQUIRED_PERMISSIONS may already have been granted.
        for (String permission : ProvisioningContext.REQUIRED_PERMISSIONS) {
          if (!requestedPermissions.contains(permission)) {
            String permissionText = String.valueOf(permission);
            Log.e(
                "dpcsupport",
                permissionText.length() != 0
                    ? "Missing required permission from manifest: ".concat(permissionText)
                    : new String("Missing required permission from manifest: "));
            hasPermissions = false;
            break;
          }
          // Runtime grants exist only from API 23, and only when the management mode allows
          // granting; permissions whose base protection level is not dangerous are left alone.
          if (Build.VERSION.SDK_INT >= 23 && managementMode.canGrantPermissions()) {
            boolean dangerous = false;
            try {
              PermissionInfo permissionInfo =
                  appContext.getPackageManager().getPermissionInfo(permission, 0);
              // Masking with PROTECTION_MASK_BASE strips flag bits such as privileged or
              // development, so only the base level is compared with PROTECTION_DANGEROUS.
              dangerous =
                  permissionInfo != null
                      && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                          == PermissionInfo.PROTECTION_DANGEROUS;
            } catch (PackageManager.NameNotFoundException e) {
              Log.e("dpcsupport", "Failed to look up permission.", e);
            }
            if (dangerous) {
              String packageName = appContext.getPackageName();
              // The grant state is read first, so setPermissionGrantState is called only when the
              // permission is not already granted.
              if (((DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
                      .getPermissionGrantState(adminComponent, packageName, permission)
                  != DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
                ((DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setPermissionGrantState(
                        adminComponent,
                        appContext.getPackageName(),
                        permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
              }
            }
          }
        }
      }

      if (!hasPermissions) {
        Log.e("dpcsupport", "Must have expected permissions in manifest for provisioning.");
        context.callback.onException(
            failedPrecondition,
            new IllegalStateException(
                "Must have expected permissions in manifest for provisioning."));
      } else if (GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
        // This compares the Play Services client library version compiled into the app with
        // 11200000, not the version installed on the device.
        Log.e("dpcsupport", "Must have gmscore sdk version at least 11200000");
        context.callback.onException(
            failedPrecondition,
            new IllegalStateException("Must have gmscore sdk version at least 11200000"));
      } else {
        // Make sure Chrome is enabled and cannot be uninstalled.
        if (Build.VERSION.SDK_INT == 26 && context.managementMode.isWorkProfile()) {
          // MATCH_UNINSTALLED_PACKAGES lets the lookup find Chrome even when it is not installed
          // for this user; a clear FLAG_INSTALLED then triggers enableSystemApp, and uninstall is
          // blocked in both cases.
          try {
            if ((context.appContext.getPackageManager()
                        .getPackageInfo(
                            "com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES)
                        .applicationInfo.flags
                    & ApplicationInfo.FLAG_INSTALLED)
                == 0) {
              Log.i("dpcsupport", "Enabling Chrome");
              context.devicePolicyManager.enableSystemApp(
                  context.adminComponent, "com.android.chrome");
            }
            Log.i("dpcsupport", "Prevent uninstall of Chrome");
            context.devicePolicyManager.setUninstallBlocked(
                context.adminComponent, "com.android.chrome", true);
          } catch (PackageManager.NameNotFoundException e) {
            // If Chrome is not present at all, this is only logged and provisioning continues.
            Log.w("dpcsupport", "Chrome not found.", e);
          }
        }

        // Stop enroller accounts from syncing.
        EnrollerSyncDisabler syncDisabler = context.syncDisabler;
        // Only for device owners: com.google accounts whose name contains no @ count as enroller
        // accounts and are made unsyncable for every com.google sync adapter authority, while
        // names with @ are left syncing.
        if (syncDisabler.managementMode.isDeviceOwner()) {
          Account[] accounts = syncDisabler.accountManager.getAccountsByType("com.google");
          List<Account> enrollerAccounts = new ArrayList<>();
          for (Account account : accounts) {
            if (account.name.contains("@")) {
              String accountName = String.valueOf(account.name);
              Log.w(
                  "dpcsupport",
                  accountName.length() != 0
                      ? "Skipping disable sync for non-enroller account: ".concat(accountName)
                      : new String("Skipping disable sync for non-enroller account: "));
            } else {
              enrollerAccounts.add(account);
            }
          }
          if (!enrollerAccounts.isEmpty()) {
            Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");
            for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
              if ("com.google".equals(type.accountType)) {
                for (Account account : enrollerAccounts) {
                  String name = account.name;
                  String authority = type.authority;
                  Log.i(
                      "dpcsupport",
                      "Disabling account " + name + " from syncing " + authority);
                  // A syncable value of 0 marks the account as not syncable for that authority,
                  // which blocks its syncs instead of only turning off automatic sync.
                  ContentResolver.setIsSyncable(account, type.authority, 0);
                }
              }
            }
          }
        }

        // Hide blacklisted installers and the apps they installed.
        if (context.managementMode.isWorkProfile() || context.managementMode.isDeviceOwner()) {
          // Runs for work profiles and device owners; extraInstallers is empty here, so the set
          // holds only BLACKLISTED_INSTALLERS, with duplicates removed by the HashSet.
          InstallerBlocker installerBlocker = context.installerBlocker;
          List<String> extraInstallers = Collections.emptyList();
          if (installerBlocker == null) {
            throw null;
          }
          Set<String> installers = new HashSet<>();
          installers.addAll(Arrays.asList(InstallerBlocker.BLACKLISTED_INSTALLERS));
          installers.addAll(extraInstallers);
          for (String installer : installers) {
            Log.i("dpcsupport", "Removing blacklisted installer " + installer + ".");
            // Each installer package is hidden first; the scan below then hides every installed
            // package whose recorded installer is in the set.
            installerBlocker.devicePolicyManager.setApplicationHidden(
                installerBlocker.adminComponent, installer, true);
          }
          for (PackageInfo info :
              installerBlocker.context.getPackageManager().getInstalledPackages(0)) {
            String packageName = info.packageName;
            String installer = null;
            // getInstallerPackageName throws IllegalArgumentException for a package that is no
            // longer present; such packages are skipped, as are packages with no recorded
            // installer.
            try {
              installer =
                  installerBlocker.context.getPackageManager()
                      .getInstallerPackageName(packageName);
            } catch (IllegalArgumentException e) {
              // Package is gone; nothing to hide.
            }
            if (installer != null && installers.contains(installer)) {
              Log.i(
                  "dpcsupport",
                  "Removing " + info.packageName + " installed by " + installer + ".");
              installerBlocker.devicePolicyManager.setApplicationHidden(
                  installerBlocker.adminComponent, info.packageName, true);
            }
          }
        }

        // Make sure Play Store is installed and up to date.
        Log.i("dpcsupport", "Ensuring Play Store has required version.");
        // Only device owners on API 23 and later can download a newer Play Store; in other modes
        // provisioning continues only if isPlayStoreUpToDate already holds, and otherwise fails
        // with PLAY_STORE_OUTDATED.
        if (context.managementMode.isDeviceOwner() && Build.VERSION.SDK_INT >= 23) {
          int preferredVersion = context.options.preferredVersion;
          Log.i("dpcsupport", "Checking preferred version: " + preferredVersion);
          PlayStoreVersionChecker checker = context.versionChecker;
          int requestedVersion = context.options.preferredVersion;
          int actualVersion = checker.getPlayStoreVersion();
          // The required version is the larger of the preferred version and 80711100; e.g. a
          // preferred 0 gives 80711100 and a preferred 90000000 gives 90000000, and the log labels
          // this minimum as the preferred version.
          int minVersion = Math.max(requestedVersion, 80711100);
          Log.i(
              "dpcsupport",
              String.format(
                  "Play Store preferred version %d, actual version %d.",
                  Integer.valueOf(minVersion),
                  Integer.valueOf(actualVersion)));
          if (actualVersion >= minVersion) {
            // Progress 0.4 marks the Play Store as ready, while the download path reports 0.05
            // before downloading.
            context.callback.onProgress(0.4F);
            context.onPlayStoreReady();
          } else {
            context.callback.onProgress(0.05F);
            Log.i("dpcsupport", "Downloading Play Store.");
            DownloadMonitor downloader =
                new DownloadMonitor(context.appContext, context.handler);
            DownloadProgressForwarder downloadCallback = new DownloadProgressForwarder(context);
            downloader.listener = downloadCallback;
            // The monitor is registered as a broadcast receiver with DOWNLOAD_FILTER before any
            // download is enqueued.
            downloader.context.registerReceiver(downloader, DownloadMonitor.DOWNLOAD_FILTER);

            // Pick the download matching the installed Play Store's signature.
            Uri downloadUri = null;
            try {
              Signature[] signatures =
                  downloader.packageManager
                      .getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES)
                      .signatures;
              // The first signature that equals either known value picks the matching download
              // URI; if none match, or the Play Store is no longer installed, notifyFailure is
              // called and nothing is enqueued.
              for (Signature signature : signatures) {
                if (signature.equals(PlayStoreSignatures.PRIMARY_SIGNATURE)) {
                  downloadUri = DownloadMonitor.PRIMARY_DOWNLOAD_URI;
                  break;
                }
                if (signature.equals(PlayStoreSignatures.SECONDARY_SIGNATURE)) {
                  downloadUri = DownloadMonitor.SECONDARY_DOWNLOAD_URI;
                  break;
                }
              }
              if (downloadUri == null) {
                Log.e("dpcsupport", "No matching Play Store signature found.");
                downloader.notifyFailure(
                    ProvisioningCallback.ProvisioningError.PLAY_STORE_SIGNATURE_MISMATCH);
              }
            } catch (PackageManager.NameNotFoundException e) {
              Log.e("dpcsupport", "Play Store was not installed", e);
              downloader.notifyFailure(playStoreNotFound);
            }

            if (downloadUri != null) {
              // A timeout task is posted before enqueuing; the APK goes to
              // dpcsupport_download_cache/play-store.apk under the app's external files directory,
              // and mkdirs creates that folder if needed.
              downloader.handler.postDelayed(
                  new DownloadTimeoutTask(downloader), DownloadMonitor.TIMEOUT_MS);
              String filesDir =
                  String.valueOf(
                      downloader.context.getApplicationContext().getExternalFilesDir(null));
              String apkPath = filesDir + "/dpcsupport_download_cache/play-store.apk";
              downloader.apkFile = new File(apkPath);
              downloader.apkFile.getParentFile().mkdirs();
              DownloadManager.Request request =
                  new DownloadManager.Request(downloadUri)
                      .setDestinationUri(Uri.fromFile(downloader.apkFile))
                      .setVisibleInDownloadsUi(false)
                      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
              // The returned id is kept on the monitor, and polling is posted at once to the
              // monitor's handler with the same forwarder.
              downloader.downloadId = downloader.downloadManager.enqueue(request);
              downloader.handler.post(new DownloadProgressPoller(downloader, downloadCallback));
            }
          }
        } else if (context.versionChecker.isPlayStoreUpToDate()) {
          context.callback.onProgress(0.4F);
          context.onPlayStoreReady();
        } else {
          Log.e("dpcsupport", "Play Store needs to be updated, but cannot update.");
          context.callback.onError(ProvisioningCallback.ProvisioningError.PLAY_STORE_OUTDATED);
        }
      }
    }
  }

}
