package app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.MdmIntentServiceHandler;
import com.velvivel.mdm.service.CommunicationService;
import com.velvivel.mdm.service.MdmServiceHandler;

import app.action.ActionManager;
import app.action.DeviceCommand;
import app.database.AppItem;
import i.f.b.http.HttpConnector;
import app.log.AppLogger;
import app.util.ServerUrls;
import app.util.DeviceUtil;
import app.util.KioskUtil;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdmServiceUtil {

    public Context context;

    public MdmServiceUtil() {
        this.context = VelvivelApplication.context;
    }

    /**
     * Returns true only when the device is not enrolled, is kiosk-eligible and is not
     * admin-disenrolled.
     */
    public static boolean isServiceAllowed(final Context inCtx) {
        boolean isServiceAllowed = true;
        if (DeviceUtil.isEnrolled(inCtx)) {
            isServiceAllowed = false;
        } else if (!DeviceUtil.isKioskEligible(inCtx)) {
            isServiceAllowed = false;
        }
        if (DeviceUtil.isAdminDisEnrolled()) {
            isServiceAllowed = false;
        }
        return isServiceAllowed;
    }

    /**
     * Parses a server command, runs it and replies. While the user is locked, only EraseDevice,
     * ClearPasscode and SetPassword run; every other command gets a NotNow reply.
     */
    public void processActionRequest(Intent intent) {
        Log.d("MdmServiceUtil", "processActionRequest started");
        try {
            ActionManager commandsManager = new ActionManager(this.context);
            String actionRequest = intent.getStringExtra("DATA");
            // A missing or malformed DATA extra throws. The catch then drops the request without
            // any reply.
            JSONObject commandJSON = new JSONObject(actionRequest);
            DeviceCommand deviceCommands = new DeviceCommand(commandJSON);
            boolean sendRemarksForKioskSettingRequest = true;
            if (DeviceUtil.isUserLocked(context)) {
                if (!(deviceCommands.requestType.equals("EraseDevice") || deviceCommands.requestType.equals("ClearPasscode") || deviceCommands.requestType.equals("SetPassword"))) {
                    sendRemarksForKioskSettingRequest = false;
                }

                if (!sendRemarksForKioskSettingRequest) {
                    Intent resp = new Intent();
                    resp.putExtra("notNow", true);
                    resp.putExtra("UUID", deviceCommands.commandUuid);
                    sendResponse(resp);
                    return;
                }
            }

            commandsManager.executeAction(deviceCommands);
            Intent resp = new Intent();
            resp.putExtra("DATA", deviceCommands.getActionResponse().toString());
            resp.putExtra("remarks", deviceCommands.getRemarksJson().toString());

            boolean sent = sendResponse(resp);
            // The app list is committed only after its response reached the server.
            if (sent && "InstalledApplicationList".equals(deviceCommands.requestType)) {
                AppItem.commitChanges();
            }
            // Policy changes and disenrollment re-check kiosk configuration and broadcast the
            // launcher stop action.
            if (deviceCommands.requestType.equals("InstallPolicy") || deviceCommands.requestType.equals("RemovePolicy") || deviceCommands.requestType.equals("DisEnroll")) {
                KioskUtil.getInstance().enableKioskIfConfigured(context);
                Intent restartKioskIntent = new Intent();
                restartKioskIntent.setAction("com.velvivel.launcher.stop");
                context.sendBroadcast(restartKioskIntent);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns true once the request is sent, the server answers 200 and its reply is handled, and
     * false otherwise or on any exception.
     * handleServerResponse swallows its own errors.
     */
    public boolean sendResponse(Intent resp) {
        JSONObject jsonObj;
        String url;
        JSONArray remarks;
        final Context ctx = VelvivelApplication.context;
        try {
            Context inCtx = VelvivelApplication.context;
            String serverUrl = DeviceUtil.getMdmServerUrl();
            url = "https://" + serverUrl + "/enrollandroidcheckin/";
            // A NotNow reply carries only the status and command UUID. Otherwise the command's
            // response JSON is sent, with the UDID added.
            if (resp.getBooleanExtra("notNow", false)) {
                jsonObj = new JSONObject();
                jsonObj.put("Status", "NotNow");
                jsonObj.put("CommandUUID", resp.getStringExtra("UUID"));
            } else {
                jsonObj = new JSONObject(resp.getStringExtra("DATA"));
            }
            jsonObj.put("UDID", DeviceUtil.getUdid(ctx));
            if (resp.hasExtra("remarks")) {
                // Malformed remarks are dropped rather than failing the whole send.
                try {
                    remarks = new JSONArray(resp.getStringExtra("remarks"));
                } catch (JSONException exp) {
                    remarks = null;
                }
                if (remarks != null)
                    jsonObj.put("Remarks", remarks);
            }
            HttpConnector http = new HttpConnector();
            http.connectServer(url, jsonObj.toString());
            int statusCode = http.statusCode;
            String responseBody = http.responseBody;
            // A reply can hold the next command, so send, handle and process keep looping until
            // the server answers with an empty JSON string.
            handleServerResponse(statusCode ,responseBody);
            return statusCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    public void handleServerResponse(int statusCode, String body) {
        String responseBody = "";
        try {
            // Responses that are not 200 are ignored.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                responseBody = body;
                // A body of exactly "" (a JSON empty string) means no more commands, so the sync
                // is ended.
                if (responseBody.equals("\"\"")) {
                    Intent i = new Intent();
                    i.setAction("com.velvivel.mdm.END_SYNC");
                    if (DeviceUtil.isPeriodicSyncType()) {
                        CommunicationService.dispatchIntent(i);
                    } else {
                        // From O on, work goes through JobIntentService. All work for one handler
                        // class must use the same job id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JobIntentService.enqueueWork(context, MdmIntentServiceHandler.class, 927539, i);
                        } else {
                            i.setClass(context, MdmServiceHandler.class);
                            context.startService(i);
                        }
                    }

                } else {
                    Intent intent = new Intent();
                    intent.putExtra("DATA", responseBody);
                    processActionRequest(intent);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends an Idle status check-in, but only when enrolled. directBoot reports whether user
     * storage is still locked.
     */
    public void syncDevice() {
        String url = "";
        boolean isEnrolled = DeviceUtil.isEnrolled(VelvivelApplication.context);
        if (isEnrolled) {
            Log.d("MdmServiceUtil", "syncDevice started");
            ServerUrls connectionUtil = ServerUrls.getInstance();
            JSONObject idleRequest = new JSONObject();
            try {
                idleRequest.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
                idleRequest.put("Status", "Idle");
                idleRequest.put("directBoot", DeviceUtil.isUserLocked(connectionUtil.context));
            } catch (Exception e) {
                // A failed put is only logged; the partial request is still sent.
                Log.e("ConnectionUtil", "getIdleRequest: ", e);
            }
            url = ServerUrls.getInstance().getEnrollCheckinUrl();
            HttpConnector httpConnect = new HttpConnector();
            httpConnect.connectServer(url, idleRequest.toString());
            int statusCode = httpConnect.statusCode;
            String responseBody = httpConnect.responseBody;
            handleServerResponse(statusCode ,responseBody);
        } else {
            AppLogger.warn("MdmServiceUtil", "Skipping idle request before enrollment");
        }

    }
}
