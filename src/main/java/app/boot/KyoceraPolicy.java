package app.boot;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import java.io.File;

import app.agent.task.AppManager;
import app.log.AppLogger;

/**
 * Kyocera device agent: installs and removes apps silently with the privileges the agent has
 * on those devices.
 */
public class KyoceraPolicy {
    private static final String TAG = "KyoceraPolicy";

    public static KyoceraPolicy instance;
    public Context context;

    public KyoceraPolicy(Context context) {
        this.context = context;
    }

    public static synchronized KyoceraPolicy getInstance() {
        if (instance == null) {
            instance = new KyoceraPolicy(VelvivelApplication.context);
        }
        return instance;
    }

    public void installApp(File apkFile, String packageName) {
        AppLogger.info(TAG, "installApp: packageName = ", packageName);
        new AppManager(context).systemAppTask(apkFile, packageName, 1);
    }

    public void uninstallApp(String packageName) {
        AppLogger.info(TAG, "uninstallApp: packageName = ", packageName);
        new AppManager(context).systemAppTask(null, packageName, 2);
    }
}
