package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import app.agent.task.AppManager;
import app.log.AppLogger;
import app.util.DeviceUtil;

import java.io.File;

/**
 * To receive silent uninstall result
 */
public class UninstallResultReceiver extends BroadcastReceiver {

    public static UninstallResultReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //Check if current app is running in device owner mode
            if (DeviceUtil.isDeviceOwner(context)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    int status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
                    String pkg = bundle.getString(PackageInstaller.EXTRA_PACKAGE_NAME);

                    //Check if uninstallation is successful
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        AppManager mgr = new AppManager(context);
                        // The kept apk is removed from the map before installing, so each one is
                        // installed at most once.
                        File apk = AppManager.apkFiles.get(pkg);
                        AppManager.apkFiles.remove(pkg);

                        //Install the apk kept for this package
                        if (apk != null)
                            mgr.installSystemApp(apk);
                    }
                }

                //Unregister receiver if all uninstallation completes
                if (AppManager.apkFiles.isEmpty()) {
                    context.unregisterReceiver(instance);
                    instance = null;
                }
            }
        } catch (Exception e) {
            // All errors, including one from unregisterReceiver, are only logged.
            AppLogger.debug("UninstallReceiver", "onReceive: ", e);
        }
    }
}
