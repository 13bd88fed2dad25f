/*
 * Maps a settings payload to an Android system update policy. The constructor reads an update type
 * (0 to 3) and window start and end times. install applies them through DevicePolicyManager when
 * DeviceUtil reports the work package compliant, and uninstall resets the type to 0 and applies
 * again, which clears the policy. getSummary turns the same type into a label.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.log.AppLogger;
import app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsPolicy extends BasePayload {

    public Context context;
    public ComponentName adminComponent;
    /**
     * 0 none, 1 automatic, 2 windowed between winStartTime and winEndTime, 3 postpone;
     * applySystemUpdatePolicy uses the same numbering.
     */
    public int updateType;
    public String winStartTime;
    public String winEndTime;
    /**
     * Rewritten on each getSummary call for types 0 to 3; any other type keeps the last label,
     * which starts as None.
     */
    public String systemUpdateStatus = "None";
    public DevicePolicyManager devicePolicyManager;

    public SettingsPolicy(JSONObject jsonObject) {

        super(jsonObject);

        // The policy manager and admin component are resolved once, at construction, from the
        // application context.
        context = VelvivelApplication.context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        optBoolean(jsonObject, "enforceAppDowngrade", false);

        adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        updateType = optInt(jsonObject, "systemUpdatetype", 0);
        // Expected as hours:minutes; the default has no minutes part, so parseWindowTime returns 0
        // for it.
        winStartTime = optString(jsonObject, "winStartTime", "00");
        winEndTime = optString(jsonObject, "winEndTime", "00");
    }

    @Override
    public List<PolicyDataManager.KeyValue> getSummary() {

        List<PolicyDataManager.KeyValue> keyValues = new ArrayList<>();

        switch (updateType) {
            case 0:
                systemUpdateStatus = "None";
                break;
            case 1:
                systemUpdateStatus = "Automatic";
                break;
            case 2:
                systemUpdateStatus = "Windowed";
                break;
            case 3:
                systemUpdateStatus = "Postpone";
                break;
        }

        keyValues.add(new PolicyDataManager.KeyValue("System Update Type",systemUpdateStatus));


        return keyValues;
    }

    /**
     * applies the system update policy if the device is compliant
     */
    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug("SettingsPolicy","install: ");

        if(DeviceUtil.isWorkPackageCompliant(context)) {
            applySystemUpdatePolicy();
        }
    }

    /**
     * removes the payload data saved before
     */
    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.settings", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("SettingsPolicy","removePolicy: ");
        if(DeviceUtil.isWorkPackageCompliant(context)) {
            // The field is overwritten, so a later getSummary also reports None.
            updateType = 0;
            applySystemUpdatePolicy();
        }
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /*
     *	This method is used to get window time from a time.
     */
    public final int parseWindowTime(String time) {

        // Converts hours:minutes to minutes after midnight; for example, 02:30 gives 2*60+30 =
        // 150. Any failure, such as null, no colon or non-numeric parts, is logged and yields 0,
        // which is midnight.
        int winTime = 0;
        try {
            String[] inputTime = time.split(":");
            int hours = Integer.parseInt(inputTime[0]);
            int mins = Integer.parseInt(inputTime[1]);
            winTime = hours * 60 + mins;
        } catch (Exception e) {
            Log.e("SettingsPolicy", "getWindowTime: ", e);
        }
        return winTime;
    }

    /*
     *	This method is used to apply system update policy.
     */
    public final void applySystemUpdatePolicy() {
        // SystemUpdatePolicy needs API 23; below that the method does nothing.
        if (DeviceUtil.isApiAtLeastMarshmallow()) {
            try {
                switch (updateType) {
                    case 0:
                        // A null policy clears any policy set earlier, which is how type 0 and
                        // uninstall reset the device.
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent, null);
                        break;
                    case 1:
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent, SystemUpdatePolicy.createAutomaticInstallPolicy());
                        break;
                    case 2:
                        // createWindowedInstallPolicy takes minutes after midnight and throws
                        // IllegalArgumentException for values outside 0 to 1439.
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent,
                                SystemUpdatePolicy.createWindowedInstallPolicy(
                                        parseWindowTime(winStartTime),
                                        parseWindowTime(winEndTime)));
                        break;
                    case 3:
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent, SystemUpdatePolicy.createPostponeInstallPolicy());

                }
            } catch (Exception e) {
                // setSystemUpdatePolicy throws SecurityException unless the admin is device owner;
                // this exception and any other is only logged, so callers see no failure.
                AppLogger.error("SettingsPolicy", "setOSUpdate: ", e);
            }
        }
    }

}
