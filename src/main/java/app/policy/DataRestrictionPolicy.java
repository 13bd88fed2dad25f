/*
 * Handles the data restriction payload. install only logs and changes nothing on the device.
 * uninstall deletes the stored "restrictionPayload" preference, sends the stop command to
 * HexVpnService and then drops the saved payload.
 */
package app.policy;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.HexVpnService;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DataRestrictionPolicy extends BasePayload {

    public Context context;

    public DataRestrictionPolicy(JSONObject data) {
        super(data);
        context = VelvivelApplication.context;
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> summary = new ArrayList<KeyValue>();
        // A fixed single entry, whatever the payload contains.
        summary.add(new KeyValue("Data restriction configured", ""));
        return summary;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug("DataRestrictionPolicy", "install: ");
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.velvivel.android.data.restriction", this.payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("DataRestrictionPolicy", "removePolicy: ");
        PreferenceStore.create(context).remove("restrictionPayload");
        HexVpnService.sendStopCommand(context);
        this.removePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(this.payload, this.payloadType, this.payloadIdentifier);

    }
}
