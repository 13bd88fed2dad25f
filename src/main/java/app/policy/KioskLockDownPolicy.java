/*
 * Keeps the kiosk lockdown settings as JSON text in the preference store under
 * "policyLockDownSettings". install overwrites that entry, and uninstall deletes it before
 * dropping the saved payload data. No settings are enforced here, and the summary is always empty.
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *Policy to save the lock down policy
 */
public class KioskLockDownPolicy extends BasePayload {

    public JSONObject lockDownSettings;

    public Context context = VelvivelApplication.context;

    public KioskLockDownPolicy(JSONObject lockDownSettings) {
        super(lockDownSettings);
        this.lockDownSettings = lockDownSettings;
    }

    @Override
    public List<KeyValue> getSummary() {
        return new ArrayList<>();
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        Log.d("KioskLockDownPolicy", "install: ");
        // The whole payload object is stored, not a sub-object, so the entry holds every key of
        // the received payload.
        PreferenceStore.create(this.context).putString("policyLockDownSettings",
                this.lockDownSettings.toString());
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.lockdown", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        Log.d("KioskLockDownPolicy", "removePolicy: ");
        //removing lock down policy
        PreferenceStore.create(this.context).remove("policyLockDownSettings");
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
