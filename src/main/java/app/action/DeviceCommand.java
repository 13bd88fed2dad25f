/*
 * Parses one server command from JSON, checks its request type against two fixed sets of known
 * names, and turns the outcome into reply JSON. The constructor validates the request and may mark
 * the object as failed through setError. A handler can then read getCommandData, attach output
 * with setExtraData, change the status or error, and add remarks. getActionResponse and
 * getRemarksJson turn that state into the reply. status and errorCode are shared by the
 * constructor and the setters, so the last call wins: setStatus(1) after an error makes the reply
 * Acknowledged again, with no ErrorCode written.
 */
package app.action;

import android.util.Log;

import app.policy.CommandRemark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCommand {

    /**
     * Request types that act on the device. Apart from "Unknown", a name from this set or from
     * infoCommands is the only value accepted as requestType. Lookups are exact and case
     * sensitive, so "deviceLock" becomes "Unknown" with error 1001.
     */
    public static final Set<String> deviceCommands = new HashSet<>();
    /**
     * Request types that report data; isInfoCommand tests against this set alone.
     */
    public static final Set<String> infoCommands = new HashSet<>();
    static {
        deviceCommands.add("DeviceLock");
        deviceCommands.add("ClearPasscode");
        deviceCommands.add("InstallPolicy");
        deviceCommands.add("RemovePolicy");
        deviceCommands.add("InstallApplication");
        deviceCommands.add("SystemBugReport");
        deviceCommands.add("uploadAppLogs");
        deviceCommands.add("RemoveApplication");
        deviceCommands.add("upgradeFirmware");
        deviceCommands.add("EraseDevice");
        deviceCommands.add("createnewworkaccount");
        deviceCommands.add("DisEnroll");
        deviceCommands.add("Settings");
        deviceCommands.add("KioskEnable");
        deviceCommands.add("KioskExit");
        deviceCommands.add("RestartDevice");
        deviceCommands.add("wipeAppData");
        deviceCommands.add("RemoteControl");
        deviceCommands.add("contactPushing");
        deviceCommands.add("enableKioskLockDown");
        deviceCommands.add("ShutDownDevice");
        deviceCommands.add("AndroidId");
        deviceCommands.add("registerGcm");
        deviceCommands.add("rootCheckMethod");
        deviceCommands.add("executeScript");
        deviceCommands.add("PlayLostModeSound");
        deviceCommands.add("DataRestriction");
        deviceCommands.add("setApplicationHidden");
        deviceCommands.add("ChangeRingtone");
        deviceCommands.add("ActionFileManager");
        deviceCommands.add("AppInstantOpen");
        deviceCommands.add("SetPassword");
        deviceCommands.add("updateapiKey");
        deviceCommands.add("androidQuickScan");
        deviceCommands.add("LocationInfo");

        infoCommands.add("DeviceInfo");
        infoCommands.add("NetworkInfo");
        infoCommands.add("SecurityInfo");
        infoCommands.add("InstalledApplicationList");
        infoCommands.add("Restrictions");
        infoCommands.add("AdvancedRestrictions");
        infoCommands.add("ProfileList");
        infoCommands.add("ManagedApplicationList");
        infoCommands.add("KioskInfo");
        infoCommands.add("BlockedPackageInfo");
        infoCommands.add("dataUsageReport");
        infoCommands.add("DataRestrictionInfo");
        infoCommands.add("ScreenSaverInfo");
        infoCommands.add("DigitalSignageInfo");
        infoCommands.add("upgradeKnoxLicense");
    }

    /**
     * Filled only for accepted request types; it stays null when the type is missing or unknown,
     * or when parsing throws before it is read.
     */
    public JSONObject commandData;
    public String commandUuid;
    /**
     * Holds a name from one of the two sets or "Unknown", or stays null when reading CommandUUID
     * or RequestType throws.
     */
    public String requestType;

    /**
     * Result payload from setExtraData; when non-null, the response holds it under the requestType
     * key.
     */
    public JSONObject responseExtra = null;
    /**
     * 1 means acknowledged and any other value makes the reply an error; setError sets it to 2.
     */
    public int status = 1;
    /**
     * Stays -1 until setError runs, and is written to the response only when status is not 1.
     */
    public int errorCode = -1;
    /**
     * The constructor always overwrites this with its argument, even when that argument is null.
     */
    public JSONObject request = new JSONObject();
    /**
     * Only remarks with a nonzero id reach getRemarksJson's output.
     */
    public List<CommandRemark> remarks = new ArrayList<>();

    public DeviceCommand(JSONObject command) {
            try {
                this.request = command;
                // isNull is true both when the key is absent and when it holds JSON null; both
                // cases give error 1002 and leave commandUuid unread.
                if (command.isNull("RequestType")){
                    requestType = "Unknown";
                    setError(1002);
                } else {
                    // Exceptions here are caught and give error 1002; the object can stay partly
                    // filled. If CommandUUID is absent, requestType stays null and the error is 1002.
                    commandUuid = command.getString("CommandUUID");
                    String type = command.getString("RequestType");
                    Boolean valid = false;
                    if (deviceCommands.contains(type) || infoCommands.contains(type)) {
                        requestType = type;
                        valid = true;
                    } else {
                        requestType = "Unknown";
                        // An unknown type still keeps the CommandUUID read above, so the error
                        // reply can name the command.
                        setError(1001);
                    }
                    // CommandData is read only for known types and must be a JSON object. If it is
                    // missing, the constructor stops with commandData null and error 1002.
                    if (valid)
                        commandData = command.getJSONObject("CommandData");
                }
            } catch (Exception ignored) {
                // A null command also ends here, through the exception thrown by isNull.
                setError(1002);
             }
    }

    /**
     * Builds the reply from CommandUUID, the Status, the ErrorCode on error only, and the extra
     * payload. For example, an unknown type after setError(1001) with no extra data gives
     * {CommandUUID, Status: "Error", ErrorCode: 1001}. With org.json, a null commandUuid leaves
     * that key out.
     */
    public JSONObject getActionResponse(){
        JSONObject actionResponse = new JSONObject();
        try {
            actionResponse.put("CommandUUID", this.commandUuid);
            if (status == 1)
                actionResponse.put("Status", "Acknowledged");
            else{
                actionResponse.put("Status", "Error");
                actionResponse.put("ErrorCode", this.errorCode);
            }
            // A null requestType makes this put throw; the exception is logged and the object
            // built so far is returned.
            if (responseExtra != null)
                actionResponse.put(this.requestType, responseExtra);
        } catch (Exception e) {
            Log.e("Action", "getActionResponse: " , e);
        }
        return actionResponse;
    }

    /**
     * Each remark becomes an object with payloadType, remark and remarkId, and id 0 is skipped. A
     * JSONException stops the loop and returns the entries added so far.
     */
    public JSONArray getRemarksJson(){
        JSONArray output = new JSONArray();

        try {
            for (CommandRemark remark: remarks){
                if (remark.getRemarkId() != 0){
                    JSONObject remarkJson = new JSONObject();
                    remarkJson.put("payloadType", remark.getPayloadType());
                    remarkJson.put("remark", remark.getRemark());
                    remarkJson.put("remarkId", remark.getRemarkId());
                    output.put(remarkJson);
                }
            }
        } catch (JSONException ignored) {
        }

        return output;
    }

    /**
     * Returns false for "Unknown", and for a null requestType, because the set holds neither.
     */
    public Boolean isInfoCommand(){
        return infoCommands.contains(requestType);
    }

    public String getRequestType(){
        return this.requestType;
    }

    public String getCommandUuid(){
        return commandUuid;
    }

    public JSONObject getCommandData() {
        return commandData;
    }

    public void setCommandData(JSONObject commandData) {
        this.commandData = commandData;
    }

    public void setExtraData(JSONObject extraData) {
        responseExtra = extraData;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Always sets status to 2 as well; only a later setStatus(1) brings back an acknowledged
     * reply.
     */
    public void setError(int errorCode) {
        this.errorCode = errorCode;
        this.status = 2;
    }
}
