package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.util.DeviceUtil;

/**
 * Registered by VelvivelApplication.onCreate for ACTION_USER_UNLOCKED when the process started
 * while the user was still locked. On unlock it finishes the start-up skipped in direct boot
 * mode, as HexBootReceiver does on BOOT_COMPLETED: clears the flag, migrates the preferences,
 * reopens the log store (null while locked) and initialises the app. Runs once per process.
 */
public class UserUnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
            return;
        }
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            AppLogger.debug("UserUnlockReceiver", "onReceive: not registered", e);
        }
        // The flag is cleared first, so a BOOT_COMPLETED that arrives later does not run the
        // migration and initialisation a second time.
        if (VelvivelApplication.directBootMode) {
            VelvivelApplication.directBootMode = false;
            DeviceUtil.migrateToDirectBoot(context);
            // The log store and the cached log level were read while the user preferences were
            // not readable.
            AppLogger.resetLogStore();
            AppLogger.minLogLevel = -1;
            DeviceUtil.initializeApp();
            AppLogger.info("UserUnlockReceiver", "onReceive: user unlocked, app initialised");
        }
    }
}
