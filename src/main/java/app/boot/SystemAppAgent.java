package app.boot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import i.f.b.systemservice.ISystemMDMService;

/**
 * Connection to the companion system app ("com.velvivel.systemmdm"), which performs privileged
 * work through ISystemMDMService. When that app is not installed nothing is bound and every
 * caller takes its other path (isAgentReady stays false).
 */
public class SystemAppAgent {
    private static final String TAG = "SystemAppAgent";
    public static final String SYSTEM_MDM_PACKAGE = "com.velvivel.systemmdm";
    public static final String SYSTEM_MDM_ACTION = "com.velvivel.mdm.system.SystemMDMService";

    public static SystemAppAgent instance;
    /** The bound service; null while not connected. */
    public static ISystemMDMService mdmService;
    public static boolean serviceBound = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mdmService = ISystemMDMService.Stub.asInterface(service);
            serviceBound = mdmService != null;
            AppLogger.info(TAG, "onServiceConnected:", serviceBound);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mdmService = null;
            serviceBound = false;
            AppLogger.info(TAG, "onServiceDisconnected");
        }
    };

    /** Creates the agent on first use and (re)binds the system app if it is installed and not bound. */
    public static synchronized SystemAppAgent getInstance() {
        if (instance == null) {
            instance = new SystemAppAgent();
        }
        if (!serviceBound) {
            instance.bind(VelvivelApplication.context);
        }
        return instance;
    }

    public void bind(Context context) {
        if (context == null || !isInstalled(context)) {
            return;
        }
        try {
            Intent intent = new Intent(SYSTEM_MDM_ACTION);
            intent.setPackage(SYSTEM_MDM_PACKAGE);
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            AppLogger.error(TAG, "bind", e);
        }
    }

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SYSTEM_MDM_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceBound() {
        return serviceBound;
    }

    /** The system app is connected and its service can take calls. */
    public static boolean isAgentReady(Context context) {
        return serviceBound && mdmService != null;
    }

    /** The companion app is installed as a system (pre-installed) app. */
    public static boolean isSysMdmSystemApp() {
        try {
            ApplicationInfo info = VelvivelApplication.context.getPackageManager().getApplicationInfo(SYSTEM_MDM_PACKAGE, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The companion app is signed with this app's certificate. */
    public static boolean hasSysMdmPermissions() {
        try {
            PackageManager pm = VelvivelApplication.context.getPackageManager();
            return pm.checkSignatures(VelvivelApplication.context.getPackageName(), SYSTEM_MDM_PACKAGE) == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
            return false;
        }
    }

    public void powerOff() {
        try {
            if (mdmService != null) {
                mdmService.clearState();
                AppLogger.info(TAG, "powerOff");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "powerOff", e);
        }
    }

    public void reboot() {
        try {
            if (mdmService != null) {
                mdmService.reset();
                AppLogger.info(TAG, "reboot");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "reboot", e);
        }
    }
}
