package app.boot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velvivel.mdm.VelvivelApplication;

import java.io.File;

import app.agent.task.AppManager;
import app.lg.remote.LgMdmService;
import app.log.AppLogger;

/**
 * LG device agent: binds the LG MDM service (LgMdmService) on LG devices and installs or removes
 * apps silently. When the LG service is not present it simply stays unbound.
 */
public class LgPolicy {
    private static final String TAG = "LgPolicy";
    public static final String LG_SERVICE_ACTION = "com.velvivel.mdm.lg.ILGMDMService";
    public static final String LG_SERVICE_PACKAGE = "com.velvivel.mdm.lg";

    public static LgPolicy instance;
    public static LgMdmService lgMdmService;
    public Context context;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            lgMdmService = LgMdmService.Stub.asInterface(service);
            AppLogger.info(TAG, "onServiceConnected:", lgMdmService != null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lgMdmService = null;
            AppLogger.info(TAG, "onServiceDisconnected");
        }
    };

    public LgPolicy(Context context) {
        this.context = context;
    }

    public static synchronized LgPolicy getInstance() {
        if (instance == null) {
            instance = new LgPolicy(VelvivelApplication.context);
        }
        if (lgMdmService == null) {
            instance.bind();
        }
        return instance;
    }

    public void bind() {
        if (context == null) {
            return;
        }
        try {
            context.getPackageManager().getPackageInfo(LG_SERVICE_PACKAGE, 0);
            Intent intent = new Intent(LG_SERVICE_ACTION);
            intent.setPackage(LG_SERVICE_PACKAGE);
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            AppLogger.error(TAG, "bind", e);
        }
    }

    public void installApp(String apkPath) {
        AppLogger.info(TAG, "installApp: apkPath = ", apkPath);
        new AppManager(context).systemAppTask(new File(apkPath), null, 1);
    }

    public void uninstallApp(String packageName) {
        AppLogger.info(TAG, "uninstallApp: packageName = ", packageName);
        new AppManager(context).systemAppTask(null, packageName, 2);
    }
}
