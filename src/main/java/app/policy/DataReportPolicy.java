/*
 * Turns on data usage reporting and later tears it down. install saves the whole payload under
 * "dataUsageReportPolicy" and registers receivers through the shared DataUsageUtil instance.
 * uninstall sends one last report and stops DataUsageService. It then unregisters the package
 * receiver, deletes usage rows and tables, and clears the related preferences in one batch before
 * dropping the payload.
 */
package app.policy;

import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.DataUsageService;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.DataUsageUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DataReportPolicy extends BasePayload {
    public Context context;
    public DataUsageUtil dataUsageUtil;
    public JSONObject config;

    public DataReportPolicy(JSONObject data) {
        super(data);
        this.config = data;
        context = VelvivelApplication.context;
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> summary = new ArrayList<KeyValue>();
        summary.add(new KeyValue("Data report configured", ""));
        return summary;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug("DataReportPolicy", "install: ");
        // The whole payload JSON is saved; uninstall removes this same key.
        PreferenceStore.create(context).putString("dataUsageReportPolicy", config.toString());
        dataUsageUtil = DataUsageUtil.getInstance();
        dataUsageUtil.registerReceivers();
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.velvivel.android.data.usage.report", this.payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("DataReportPolicy", "removePolicy: ");
        dataUsageUtil = DataUsageUtil.getInstance();
        // Sent before any usage data is deleted below, so the last collected usage still reaches
        // the report.
        dataUsageUtil.sendUsageReport();
        DataUsageUtil.context.stopService(new Intent(DataUsageUtil.context, DataUsageService.class));
        try {
            // Guarded both by the null check and by the catch, because unregistering a receiver
            // that is not registered throws on Android.
            if (dataUsageUtil.packageReceiver != null) {
                DataUsageUtil.context.unregisterReceiver(dataUsageUtil.packageReceiver);
            }
        } catch (Exception e) {
            AppLogger.debug("DataUsageUtil", "unRegisterReceivers", e);
        }
        dataUsageUtil.deleteDeviceUsage();
        DataUsageUtil.db.getDatabase().delete("AppsDataUsageManager", "", new String[0]);
        AppLogger.debug("DataUsageUtil", "deleteAppsDataUsageTableEntries: done");
        dataUsageUtil.deleteUsageDetails(1, 0);
        DataUsageUtil.db.getDatabase().delete("specialUsageTable", "", new String[0]);
        PreferenceStore preferenceStore = PreferenceStore.create(context);
        // The removals below are grouped and written together by the commit at the end.
        preferenceStore.beginBatch();
        preferenceStore.remove("dataUsageReportPolicy");
        preferenceStore.remove("lastUsageServerSyncTime");
        //Clear device boot changes
        preferenceStore.putBoolean("isDeviceBooted", false);
        preferenceStore.remove("lastDataUsageFetchTime");
        preferenceStore.remove("initDataUsageTime");
        preferenceStore.remove("deviceLastUsageInfo");
        preferenceStore.remove("lastTetheringUsage");
        preferenceStore.remove("lastSpecialUsage");
        preferenceStore.remove("lastTetheringId");
        preferenceStore.remove("lastSpecialUsageId");
        preferenceStore.commit();
        this.removePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(this.payload, this.payloadType, this.payloadIdentifier);
    }
}
