/*
 * Reacts to changes in system and global settings by reapplying device policy. onChange dispatches
 * on the changed URI. Volume, rotation, brightness and screen-off-timeout changes are corrected
 * directly, and a provisioning change launches SplashActivity. Any other URI queues a compliance
 * check as a "RESTRICTION_SECURE_SETTINGS_CHANGE" intent. One shared instance is kept in a static
 * field, and exceptions are logged and swallowed.
 */
package app.policy;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.PolicyComplianceJobHandler;
import com.velvivel.mdm.service.PolicycomplianceHandler;
import com.velvivel.mdm.ui.SplashActivity;

import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;

/**
 * This class finds the content system value changes
 */
public class MdmContentObserver extends ContentObserver {


    public Context context = VelvivelApplication.context;

    public static MdmContentObserver instance;

    public MdmContentObserver(Handler handler) {
        super(handler);
    }

    /**
     * The handler is used only when the instance is first created; later calls return the existing
     * instance and ignore their argument.
     */
    public static MdmContentObserver getInstance(Handler handler) {
        if (instance == null)
            instance = new MdmContentObserver(handler);
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {

        try {
            // Volume URIs are matched by substring rather than exact value. Volume is reset only
            // in kiosk mode with "disableVolume" set, but these URIs never fall through to the
            // compliance check.
            if (uri.toString().contains("volume_ring") || uri.toString().contains("volume_music")) {
                if (KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                    boolean disableVolume = PreferenceStore.create(context.getApplicationContext()).getBoolean("disableVolume", false);
                    if (disableVolume) {
                        AppLogger.debug("MdmContentObserver", "settings volume change");
                        KioskUtil.sendVolumeChange(context);
                    }
                }
                return;
            } else if (uri.toString().equals("content://settings/system/accelerometer_rotation")) {
                // A rotation level above 1 is handed to setScreenRotationState, and exactly 1
                // forces auto-rotation back on. A level of 0 or below leaves the user's change in
                // place.
                int rotationLevel = RestrictionPolicyUtil.getRotationPolicy(context);
                if (rotationLevel > 1) {
                    RestrictionPolicyUtil.setScreenRotationState(context, rotationLevel);
                } else if (rotationLevel == 1) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                }

                return;
            } else if (uri.toString().equals("content://settings/system/screen_brightness") || uri.toString().equals("content://settings/system/screen_brightness_mode")) {
                // Brightness is reapplied only in kiosk mode; outside it, brightness changes are
                // ignored.
                if (KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                    KioskUtil.setScreenBrightness(context);
                }
                return;
            } else if (uri.toString().equals("content://settings/system/screen_off_timeout")) {
                // A timeout of -1 means there is no timeout policy. Otherwise the value is
                // multiplied by 1000, so 30 becomes 30000, and 0 maps to Integer.MAX_VALUE.
                // Nothing is written when isInactivityExceeded(timeout) is true.
                int timeout = RestrictionPolicyUtil.getScreenTimeout();
                if (timeout != -1) {
                    if (!DeviceUtil.isInactivityExceeded(timeout)) {
                        DeviceUtil.setScreenOffTimeout(context, timeout == 0 ? Integer.MAX_VALUE : (timeout * 1000));
                    }
                }
                return;
            }
            if (uri.toString().equals("content://settings/global/device_provisioned")) {
                // getInt without a default throws if the setting is absent; that exception is
                // caught and logged below.
                int provisioned = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
                if (provisioned == 1) {
                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return;
            }
            // From Android O, background service starts are restricted, so the work is enqueued on
            // JobIntentService under a fixed job ID, which must stay the same for every enqueue of
            // that service. Older versions start the service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent backgroundIntent = new Intent("RESTRICTION_SECURE_SETTINGS_CHANGE");
                JobIntentService.enqueueWork(context, PolicyComplianceJobHandler.class, 927540, backgroundIntent);
            } else {
                Intent backgroundIntent = new Intent("RESTRICTION_SECURE_SETTINGS_CHANGE", null, context, PolicycomplianceHandler.class);
                context.startService(backgroundIntent);
            }
        } catch (Exception e) {
            AppLogger.debug("MdmContentObserver", "onChange: ", e);
        }
    }
}
