/*
 * Applies a kiosk screensaver payload by handing its raw JSON to the screensaver instance of
 * WallpaperManager2. On uninstall it clears that data and cancels the refresh alarm sent to
 * HexAlarmReceiver. Both steps are skipped when DeviceUtil reports the screensaver as blocked, but
 * the saved payload is still removed.
 */
package app.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.HexAlarmReceiver;

import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.action.WallpaperManager2;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.DeviceUtil;

import java.util.List;

import org.json.JSONObject;

public class ScreensaverPolicy extends BasePayload {

    /**
     * The whole payload JSON, kept unparsed for processPayload.
     */
    public final JSONObject settings;


    public ScreensaverPolicy(JSONObject jsonObject) {
        super(jsonObject);

        settings=jsonObject;
    }

    /**
     * processes a screensaver payload if external storage access is present
     *and passes it to the screensaver manager for further processing
     */
    @Override
    public void install(DeviceCommand command) {

        AppLogger.debug("ScreensaverPolicy","install: ");

        // Also skipped when the screensaver is blocked for the application context.
        if(DeviceUtil.hasExternalStorageAccess() && !DeviceUtil.isScreensaverBlocked(VelvivelApplication.context)){
            WallpaperManager2 screensaver = WallpaperManager2.getScreensaverInstance();
            screensaver.processPayload(settings);
        }

    }

    /**
     * removes the payload data saved before
     */
    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.mdm.android.kioskscreensaver", payloadIdentifier);
    }

    /**
     * cancels the screensaver refresh alarm and clears the screensaver data
     */
    @Override
    public void uninstall() {
        AppLogger.debug("ScreensaverPolicy","removePolicy: ");

        if(!DeviceUtil.isScreensaverBlocked(VelvivelApplication.context)) {
            WallpaperManager2.clearScreensaverData();
            Context context = VelvivelApplication.context;

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, HexAlarmReceiver.class);
            intent.setAction("com.velvivel.mdm.REFRESH_SCREENSAVER");

            // cancel finds the scheduled alarm only if this PendingIntent matches it in request
            // code, target component and action, so these values must stay in step with wherever
            // the alarm is set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    545759,
                    intent,
                    0);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        }
        // Runs even when the screensaver is blocked.
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }

    @Override
    public List<PolicyDataManager.KeyValue> getSummary() {
        // Returns null, not an empty list, so callers must handle null.
        return null;
    }
}
