/*
 * Models one remote device-management command, with its type, id, input payload, result and
 * outcome, and turns it into a JSON acknowledgement. A command is built from a server JSON object
 * or from explicit values. The JSON constructor checks RequestType against two static sets, device
 * commands and inventory requests, and records an error code when the type is missing, unknown or
 * malformed. Code that runs a command can read the payload, store a result with setActionResult
 * and mark failure with setErrorCode. getActionResponse serializes the id, an Acknowledged or
 * Error status with its code, and the result keyed by the action type.
 */
package com.velvivel.mdm;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class Action {
	//Status codes for Action execution.
	public static final int ACTION_SUCCESS					= 1;
	public static final int ACTION_FAILED	 				= 2;
	public static final int ACTION_NOT_NOW 					= 2;
	
	//Error codes for Actions.
	public static final int ERROR_ADMIN_INACTIVE	        = 1000;
	/**
	 * Sent back as ErrorCode by getActionResponse; this class itself sets only
	 * ERROR_INVALID_PAYLOAD and ERROR_UNKNOWN_ACTION.
	 */
	public static final int ERROR_UNKNOWN_ACTION	        = 1001;
	public static final int ERROR_INVALID_PAYLOAD 		    = 1002;
	public static final int ERROR_INVALID_PROFILE               = 1003;
	public static final int ERROR_UNSUPPORTED_ACTION            = 1004;
	public static final int ERROR_PASSWORDTOKEN_NOT_ACTIVE      = 1005;
	public static final int ERROR_SYSTEMMDM_NOT_CONFIGURED      = 1006;
	public static final int ERROR_LOSTMODE_NOT_ENABLED          = 1017;
	
	//Types of actions supported.
	public static final String ACTION_LOCK_DEVICE				= "DeviceLock";
	/**
	 * These values must match the server's RequestType exactly, including case, since lookup is
	 * plain set membership; they also become the result key in the response.
	 */
	public static final String ACTION_DEVICE_INFO				= "DeviceInfo";
	public static final String ACTION_NETWORK_INFO 				= "NetworkInfo";
	public static final String ACTION_REFRESH_SIGNAGE			= "DigitalSignageInfo";
	public static final String ACTION_CLEAR_PASSWORD 			= "ClearPasscode";
	public static final String ACTION_RESET_PASSCODE 			= "ResetPasscode";
	public static final String ACTION_INSTALL_POLICY 			= "InstallPolicy";
	public static final String ACTION_INSTALL_APPLICATION		= "InstallApplication";
	public static final String ACTION_REMOVE_POLICY				= "RemovePolicy";
	public static final String ACTION_REMOVE_APPLICATION 		= "RemoveApplication";
	public static final String ACTION_WIPE_DATA					= "EraseDevice";
	public static final String ACTION_RESTRICTION_INFO			= "Restrictions";
	public static final String ACTION_ADV_RESTRICTION_INFO		= "AdvancedRestrictions";
	public static final String ACTION_APPLICATION_LIST			= "InstalledApplicationList";
	public static final String ACTION_MANAGED_APP_LIST			= "ManagedApplicationList";
	public static final String ACTION_DATA_RESTRICTION			= "DataRestriction";
	public static final String ACTION_PROFILE_LIST				= "ProfileList";
	public static final String ACTION_LOCATION_INFO				= "LocationInfo";
	public static final String ACTION_REMOTE_RING				= "PlayLostModeSound";
	public static final String ACTION_RESTART_DEVICE 			= "RestartDevice";
	public static final String ACTION_POWER_OFF					= "ShutDownDevice";
	public static final String ACTION_DISENROLL                 = "DisEnroll";
	public static final String ACTION_SETTINGS				    = "Settings";
	public static final String ACTION_REFRESH_SCREENSAVER		= "ScreenSaverInfo";
	public static final String ACTION_KIOSK_INFO     		    = "KioskInfo";
	public static final String ACTION_KIOSK_EXIT				= "KioskExit";
	public static final String ACTION_KIOSK_ENABLE				= "KioskEnable";
	public static final String ACTION_BLOCKED_PACKAGES	        = "BlockedPackageInfo";
	public static final String ACTION_LAUNCH_APP	            = "AppInstantOpen";
	public static final String ACTION_CHANGE_RINGTONE	        = "ChangeRingtone";
	public static final String ACTION_SET_APP_HIDDEN			= "setApplicationHidden";
    public static final String ACTION_REGISTER_GCM	            = "registerGcm";
	public static final String ACTION_UPGRADE_FIRMWARE	    	= "upgradeFirmware";

	public static final String ACTION_ROOT_CHECK_METHOD	       	= "rootCheckMethod";

	public static final String ACTION_WIPE_APP_DATA				= "wipeAppData";
	public static final String ACTION_EXECUTE_JAVA_SCRIPT		= "executeScript";
    public static final String ACTION_GET_ANDROID_ID	        = "AndroidId";
    public static final String ACTION_FILE_MANAGER	        = "ActionFileManager";
    
    public static final String ACTION_DATA_USAGE_REPORT 		= "dataUsageReport";
    public static final String ACTION_DATA_RESTRICTION_INFO 	= "DataRestrictionInfo";
    
    
    /**
     * Same text as the literal "Unknown" used by the JSON constructor and isValidAction; it is in
     * neither set, so isInvAction returns false for it.
     */
    public static final String ACTION_UNKNOWN                   ="Unknown";
    public static final String ACTION_KNOX_LICENSE_UPGRADE	="upgradeKnoxLicense";
    public static final String ACTION_REMOTE_CONTROL= "RemoteControl";
    public static final String ACTION_RESTORE_CONTACTS= "contactPushing";
    public static final String ACTION_REMOTE_KIOSK_LOCK= "enableKioskLockDown";
		
	//Objects storing machine commands and inventories supported.
	private static final Set<String> commands 					= new HashSet<String>();
	/**
	 * Inventory requests; isInvAction checks only this set, while isValidAction accepts a type
	 * found in either set.
	 */
	private static final Set<String> invCommands 				= new HashSet<String>();
	
	//Initializing supported actions.
	static					 {
		// Filled once at class load; after that the sets are only read.
		commands.add(ACTION_LOCK_DEVICE);
		commands.add(ACTION_CLEAR_PASSWORD);
		commands.add(ACTION_RESET_PASSCODE);
		commands.add(ACTION_INSTALL_POLICY);
		commands.add(ACTION_REMOVE_POLICY);
		commands.add(ACTION_INSTALL_APPLICATION);
		commands.add(ACTION_REMOVE_APPLICATION);
		commands.add(ACTION_UPGRADE_FIRMWARE);
		commands.add(ACTION_WIPE_DATA);
		commands.add(ACTION_DISENROLL);
		commands.add(ACTION_SETTINGS);
		commands.add(ACTION_KIOSK_ENABLE);
		commands.add(ACTION_KIOSK_EXIT);
		commands.add(ACTION_RESTART_DEVICE);
		commands.add(ACTION_WIPE_APP_DATA);
		commands.add(ACTION_REMOTE_CONTROL);
		commands.add(ACTION_RESTORE_CONTACTS);
		commands.add(ACTION_REMOTE_KIOSK_LOCK);
		commands.add(ACTION_POWER_OFF);
		commands.add(ACTION_GET_ANDROID_ID);
		commands.add(ACTION_REGISTER_GCM);
		commands.add(ACTION_ROOT_CHECK_METHOD);
		commands.add(ACTION_EXECUTE_JAVA_SCRIPT);
		commands.add(ACTION_REMOTE_RING);
		commands.add(ACTION_DATA_RESTRICTION);
		commands.add(ACTION_SET_APP_HIDDEN);
		commands.add(ACTION_CHANGE_RINGTONE);
		commands.add(ACTION_FILE_MANAGER);
		commands.add(ACTION_LAUNCH_APP);

		
		invCommands.add(ACTION_DEVICE_INFO);
		invCommands.add(ACTION_NETWORK_INFO);
		// SecurityInfo has no named constant and is listed by its literal.
		invCommands.add("SecurityInfo");
		invCommands.add(ACTION_APPLICATION_LIST);
		invCommands.add(ACTION_RESTRICTION_INFO);
		invCommands.add(ACTION_ADV_RESTRICTION_INFO);
		invCommands.add(ACTION_PROFILE_LIST);
		invCommands.add(ACTION_LOCATION_INFO);
		invCommands.add(ACTION_MANAGED_APP_LIST);
		invCommands.add(ACTION_KIOSK_INFO);
		invCommands.add(ACTION_BLOCKED_PACKAGES);
		invCommands.add(ACTION_DATA_USAGE_REPORT);
		invCommands.add(ACTION_DATA_RESTRICTION_INFO);
		invCommands.add(ACTION_REFRESH_SCREENSAVER);
		invCommands.add(ACTION_REFRESH_SIGNAGE);
		invCommands.add(ACTION_KNOX_LICENSE_UPGRADE);
		
		
	}

	// JSON Object to store the result payload.
	private JSONObject actionResult 	= null;
	private String 	   actionExecutionTime;
	/**
	 * Starts as ACTION_SUCCESS (1); only setErrorCode and setActionStatus change it.
	 */
	private int 	   actionStatus 	= 1;
	/**
	 * -1 means no error code was recorded.
	 */
	private int 	   errorCode 		= -1;
	private String 	   actionType;
	private String     actionUUId;
    private JSONObject actionPayload;

    /**
     * Builds an action from stored values without checking the type; status stays ACTION_SUCCESS
     * and errorCode stays -1.
     */
    public Action(String actionType,String actionUUId,JSONObject actionPayload,JSONObject actionResult,String actionExecutionTime,String log)
	{
		this.actionType = actionType;
		this.actionUUId = actionUUId;
		this.actionPayload = actionPayload;
		this.actionResult=actionResult;
		this.actionExecutionTime = actionExecutionTime;
	}
	/*
	 * Generate action from JSON object.
	 */
	public Action(JSONObject action) 
	{
		// Any JSON exception marks the action failed with ERROR_INVALID_PAYLOAD. Fields set before
		// it keep their values and the rest keep their defaults, so a missing CommandUUID leaves
		// the type null.
		try
		{
		// isNull is true for both a missing key and a JSON null; CommandUUID is then never read,
		// so actionUUId stays null in the response.
		if(action.isNull("RequestType"))
		{
			this.setActionType("Unknown");	//Action type is unknown.
			this.setErrorCode(ERROR_INVALID_PAYLOAD);
			
		}
		else
		{
			// Read before the type check so an unknown command still carries its id in the error
			// response; getString throws when the key is missing.
			this.actionUUId = action.getString("CommandUUID");
			// isValidAction records the type as a side effect, or "Unknown" with
			// ERROR_UNKNOWN_ACTION.
			if(isValidAction(action.getString("RequestType")))	//The action is supported.
			{				
					// getJSONObject throws when CommandData is absent or not an object. For
					// {"RequestType":"DeviceInfo","CommandUUID":"u1"}, type and id are set, then
					// this throws, leaving ERROR_INVALID_PAYLOAD and a failed status.
					this.actionPayload = action.getJSONObject("CommandData");	//Getting command payload(if any).
			}

		}
		}
		catch(Exception e)
		{
			this.setErrorCode(ERROR_INVALID_PAYLOAD);
		}
	}
	/*
	 * Determine if a given action is supported by the agent.
	 */
	public Boolean isValidAction(String actionType)
	{
		// Either set qualifies; on success the stored type is overwritten with this argument.
		if(commands.contains(actionType) || invCommands.contains(actionType))
		{
			this.setActionType(actionType);
			return true;
		}
		else
		{
			this.setActionType("Unknown");
			this.setErrorCode(ERROR_UNKNOWN_ACTION);
			
			return false;
		}
	}
	
	
	/*
	 * Return boolean denoting if action is inventory type command.
	 */
	public Boolean isInvAction()
	{
		// False for "Unknown" and for a null type, since neither was added to the set.
		if(invCommands.contains(actionType))
		{
			return true;
		}
		return false;
	}
	/*
	 * Return action type.
	 */
	public String getActionType()
	{
		return actionType;
	}
	/*
	 * Return action id.
	 */
	public String getActionUUId()
	{
		return actionUUId;
	}
	/*
	 * Return action payload
	*/	
	public JSONObject getActionPayload()
	{
		return actionPayload;
	}

	/*
	 * Return action result
	 */	
	public JSONObject  getActionResult()
	{
		return actionResult;
	}
	
	/*
	 * Return JSON response object for the action.
	 */
	public JSONObject getActionResponse() {
		JSONObject response = new JSONObject();
		
		try {
			response.put("CommandUUID", this.actionUUId);
			// Any status other than ACTION_SUCCESS reports Error with the stored code, which is
			// still -1 if only setActionStatus marked the failure.
			if(actionStatus==Action.ACTION_SUCCESS)
			{
				response.put("Status", "Acknowledged");
			}
			else
			{
			response.put("Status", "Error");
			response.put("ErrorCode",errorCode);
			}
			
			if(actionResult!=null)
			{
			// The result is keyed by the action type, e.g.
			// {"CommandUUID":"u1","Status":"Acknowledged","DeviceInfo":{...}}; put throws for a
			// null type, and the catch below then returns the response without the result.
			response.put(this.actionType,this.actionResult);
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers always get an object, possibly
			// incomplete.
			e.printStackTrace();
		}	
		return response;
	}
	
	/*
	 * Return status of action executions
	 */
	public int getActionStatus()
	{
		return actionStatus;
	}
	
	
	/*
	 * Return error code associated with the action.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	/*
	 * Return action execution time.
	 */
	public String getActionExecutionTime()
	{
		return actionExecutionTime;
	}

	/*
	 * Set action type.
	 */
	public void setActionType(String actionType)
	{
		this.actionType=actionType;
	}
	/*
	 * Set action id.
	 */
	public void setActionUUId(String actionUUId)
	{
		this.actionUUId=actionUUId;
	}
	/*
	 * Set action payload
	*/	
	public void setActionPayload(JSONObject actionPayload)
	{
		this.actionPayload=actionPayload;
	}
	/*
	 * Set action result
	 */	
	public void setActionResult(JSONObject  actionResult)
	{
		this.actionResult=actionResult;
	}
	
	/*
	 * Set error code associated with the action.
	 */
	public void setErrorCode(int errorCode)
	{
		// Setting any code, even -1, also marks the action failed.
		this.errorCode=errorCode;
		this.actionStatus=Action.ACTION_FAILED;
	}
	/*
	 * set status of action executions
	 */
	public void setActionStatus(int actionStatus)
	{
		// Leaves errorCode as it is; setting ACTION_SUCCESS after a failure keeps the old code
		// stored, but the response no longer includes it.
		this.actionStatus=actionStatus;
	}
	
	public void setActionExecutionTime(String actionExecutionTime)
	{
		this.actionExecutionTime=actionExecutionTime;
	}
	
}
