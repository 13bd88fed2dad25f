/*
 * On install, hands a digital signage payload to the shared WallpaperManager2 signage instance. On
 * uninstall, clears signage data and cancels the pending signage refresh alarm. Both device steps
 * are skipped when DeviceUtil reports signage disabled, while the stored payload is removed
 * regardless.
 */
package app.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.action.DeviceCommand;
import app.action.WallpaperManager2;
import app.action.PolicyDataManager.KeyValue;
import app.util.DeviceUtil;
import app.log.AppLogger;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.HexAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SignagePolicy extends BasePayload {
    private static final String TAG = "SignagePolicy";
    /**
     * Holds the whole payload, passed unchanged to processPayload on install.
     */
    public final JSONObject config;

    public SignagePolicy(JSONObject payload) {
        super(payload);
        config = payload;
    }

    @Override
    public List<KeyValue> getSummary() {
        return new ArrayList<>();
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug(TAG, "install: ");
        // External storage access is also required; if either condition fails, install does
        // nothing.
        if (!app.util.DeviceUtil.hasExternalStorageAccess() || DeviceUtil.isSignageDisabled(VelvivelApplication.context))
            return;
        WallpaperManager2.getSignageInstance().processPayload(config);
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.mdm.android.digitalsignage", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "removePolicy: ");
        if (!DeviceUtil.isSignageDisabled(VelvivelApplication.context)) {
            WallpaperManager2.clearSignageData();
            Context context = VelvivelApplication.context;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.cancel matches alarms by an equal PendingIntent, so the receiver class,
            // action and request code here must equal those of the scheduled refresh alarm.
            Intent signageCommandIntent = new Intent(context, HexAlarmReceiver.class);
            signageCommandIntent.setAction("com.velvivel.mdm.REFRESH_SIGNAGE");
            // FLAG_IMMUTABLE supplies the explicit mutability flag that newer Android releases
            // require when creating a PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 545760, signageCommandIntent, PendingIntent.FLAG_IMMUTABLE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
        // Runs even when signage is disabled, so the stored payload is always dropped.
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
