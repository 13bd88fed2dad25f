/*
 * Reacts to package add and remove broadcasts; replace broadcasts are received but not acted on.
 * On an add, it deletes the downloaded installer file named after the package and its version. For
 * XAPK files it first restores OBB data from the extraction folder. It then starts the system app
 * agent when relevant, reloads the VPN for restricted apps, reinstalls a fixed policy and reports
 * state 1. On a removal, it resets the uninstall restriction and reports state 3 unless the
 * package is being replaced.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.HexVpnService;

import app.agent.task.ProfileManager;
import app.boot.SystemAppAgent;
import app.kiosk.util.RestrictionHelper;
import app.util.DeviceUtil;
import app.util.RestrictionPolicyUtil;

import java.io.File;

public class PackageEventReceiver extends BroadcastReceiver {

    public static PackageEventReceiver instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static PackageEventReceiver getInstance(){
        if(instance == null)
            instance = new PackageEventReceiver();
        return instance;
    }

    /**
     * Deletes children depth-first, then the directory itself. The result reflects only that final
     * delete, so it is false if any child survived or the directory did not exist.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (dir.delete());
    }

    public static boolean deleteDownloadedApk(String pkg) {
        // The path is the EnterpriseApp storage path, a separator, then the file name. The method
        // returns true only when that file existed and was deleted.
        StringBuilder filePath = new StringBuilder();
        filePath.append(DeviceUtil.getStoragePath("/EnterpriseApp/", ""));
        filePath.append(File.separator).append(pkg);

        File downloadedFile = new File(filePath.toString());
        if(downloadedFile.exists()){
            Log.d("AppEventReceiver", pkg + " is installed and file deleted");
            return downloadedFile.delete();
        }else{
            return false;
        }
    }

    public static void register(PackageEventReceiver pkgEventListener){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme("package");
        VelvivelApplication.context.registerReceiver(pkgEventListener, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String pkg  = null;
        if(data != null) {
            // Drops the 8-character package: prefix; for example, package:com.example.app gives
            // com.example.app.
            pkg = data.toString().substring(8);
        }

        if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            if(pkg != null){
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo;

                try {
                    packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                    if(pkg.equals("com.velvivel.hexnoderemote")){
                        // This package is also checked under version 1 and under its version name,
                        // in addition to the general names below.
                        deleteDownloadedApk((pkg + "_VN_1.apk").replace("/", "_"));
                        deleteDownloadedApk((pkg + "_VN_" + packageInfo.versionName + ".apk").replace("/", "_"));
                    }
                    // The name uses versionCode unless it is -1. For example, com.example.app with
                    // versionCode 12 gives com.example.app_VN_12.apk, and any slashes then become
                    // underscores.
                    String filePathApk = pkg + "_VN_" + (packageInfo.versionCode == -1 ? packageInfo.versionName : packageInfo.versionCode) + ".apk";
                    filePathApk = filePathApk.replace("/", "_");

                    String filePathXapk = pkg + "_VN_" + (packageInfo.versionCode == -1 ? packageInfo.versionName : packageInfo.versionCode) + ".xapk";
                    filePathXapk = filePathXapk.replace("/", "_");

                    boolean apkFileDeleted = deleteDownloadedApk(filePathApk);
                    // The XAPK name is tried only when no APK was deleted. Its OBB files are
                    // copied out before the extraction folder they come from is removed.
                    if(!apkFileDeleted){
                        apkFileDeleted = deleteDownloadedApk(filePathXapk);
                        if(apkFileDeleted){
                            XapkFileUtil xapkFileUtil = new XapkFileUtil(context);
                            xapkFileUtil.copyObbFromExtractionFolder(filePathXapk, pkg);
                            xapkFileUtil.deleteExtractionFolder(filePathXapk);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be looked up skips file cleanup but still goes through
                    // the steps below.
                    Log.d("AppEventReceiver", "Exception in fetching package info " + e);
                }
            }

            if(pkg != null && pkg.contains("com.velvivel.systemmdm")){
                SystemAppAgent.getInstance();
            }
            if(RestrictionHelper.isRestrictedApp(pkg)){
                HexVpnService.sendReloadCommand(context);
            }
            new ProfileManager().reInstallPolicy("com.velvivel.mdm.android.common","com.velvivel.mdm.app.permission");
            // 1: installed
            DeviceUtil.reportAppState(context, pkg, 1,-1);
        }else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())){
            // Read before the FULLY_REMOVED check; it is true when the removal is part of an
            // update.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // An uninstall also sends FULLY_REMOVED after REMOVED; only REMOVED is handled.
            if(Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())){
                return;
            }

            RestrictionPolicyUtil restrictionPolicyUtil = new RestrictionPolicyUtil();
            // Runs for every REMOVED broadcast, including those sent during an update.
            restrictionPolicyUtil.resetAllowUninstallAdvRestriction(context);

            if(!replacing) {
                // 3: uninstalled
                DeviceUtil.reportAppState(context, pkg, 3, -1);
            }
        }
    }
}
