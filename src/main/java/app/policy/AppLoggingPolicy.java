/*
 * Applies an app log retention period and a minimum log level from the payload's "applogsettings"
 * object. Retention goes into preferences and the level goes to AppLogger. uninstall removes both
 * preference keys and resets the logger's policy level with -1.
 */
package app.policy;

import android.util.Log;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppLoggingPolicy extends BasePayload {
    private static final String TAG = "AppLoggingPolicy";
    public final int retainPeriod;
    public final int logLevel;

    public AppLoggingPolicy(JSONObject payload) {
        super(payload);
        // A missing section yields an empty object, so both reads below fall back to their
        // defaults: level 2 and retention 14.
        JSONObject obj = DeviceUtil.getJsonObjectOrDefault(payload, "applogsettings", new JSONObject());
        logLevel = DeviceUtil.getJsonInt(obj, "loglevel", 2);
        retainPeriod = DeviceUtil.getJsonInt(obj, "retainperiod", 14);
        Log.d(TAG,"AppLoggingPolicy: ");
    }

    @Override
    public List<KeyValue> getSummary() {
        return new ArrayList<>();
    }

    @Override
    public void install(DeviceCommand command) {
        // Written under "logStoringTime", the same key uninstall removes.
        PreferenceStore.getInstance().putInt("logStoringTime", retainPeriod);
        AppLogger.setPolicyMinLogLevel(logLevel);
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.applogsettings", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        PreferenceStore.getInstance().remove("logStoringTime");
        // Removed alongside the retention key so neither value survives uninstall.
        PreferenceStore.getInstance().remove("MinimumLogLevelPolicy");
        AppLogger.setPolicyMinLogLevel(-1);
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
