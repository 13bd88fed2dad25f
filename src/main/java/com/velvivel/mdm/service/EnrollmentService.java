/*
 * Sends device messages to the MDM server as JSON over HTTP and hands each reply back to the
 * caller or acts on it here. processIntent matches the intent action and calls one helper, and
 * each helper builds a JSON body from intent extras, stored preferences and device properties.
 * Most bodies are posted through HttpConnector to the URL from getEnrollUrl, and a caller-supplied
 * ResultReceiver gets a Bundle with the response body, status code and failure count. Auto-enroll
 * replies can also be processed here, which saves enrollment data and starts the next screen.
 * Data-usage replies are processed here too, deleting the usage rows the server has acknowledged.
 */
package com.velvivel.mdm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.EnrollValidationActivity;
import com.velvivel.mdm.ui.MainActivity;

import app.database.AppItem;
import app.gcm.FcmRegistrar;
import i.f.b.http.HttpConnector;
import app.log.AppLogger;
import app.util.AfwUtil;
import app.util.DataUsageUtil;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.KnoxEnrollmentUtil;
import app.util.PreferenceStore;
import app.util.ServerUrls;
import app.util.WorkAccountCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentService extends IntentService {

    private static final String LOG_TAG = "EnrollmentService";

    /**
     * Instantiates a new enrollment service.
     */
    public EnrollmentService() {
        // The name passed to IntentService names its worker thread, so every action below runs off
        // the main thread, one intent at a time.
        super(EnrollmentService.class.getName());
    }

    /**
     * Returns the enroll,authenticate url
     *
     * @return enroll,authenticate url
     */
    public static String getEnrollUrl() {
        // Most messages post to this one endpoint and the server tells them apart by the
        // MessageType field. The checkout, API request and e-mail/domain calls build their own
        // URLs instead.
        return "https://" + DeviceUtil.getMdmServerUrl() + "/enrollandroid/";
    }

    /**
     * Gets the enrollment parameter.
     *
     * @return the enrollment parameter
     */
    public static JSONObject getEnrollmentParameter() {
        // Builds the base body for enroll and AFW config messages from preferences and Build
        // fields. Callers add MessageType and their own keys afterwards.
        Context ctx = VelvivelApplication.context;
        PreferenceStore prefs= PreferenceStore.create(ctx);
        JSONObject params=new JSONObject();
        try{
            params.put("UDID",DeviceUtil.getUdid(ctx));
            // Missing preferences fall back to 0 for UserId and RequestId, and to 1 for Ownership.
            params.put("UserId", prefs.getInt("UserId",0));
            params.put("RequestId", prefs.getInt("RequestId", 0));
            params.put("Ownership",prefs.getInt("deviceOwnership", 1));
            params.put("DeviceName",Build.DEVICE);
            params.put("Version",Build.VERSION.RELEASE);
            params.put("Admin", VelvivelDeviceAdminReceiver.isAdminEnabled(ctx));
            params.put("RomEnroll", DeviceUtil.isServerKeySet());
            params.put("requireUid", true);
            params.put("ProvisioningType", DeviceUtil.getEnrollmentMode(ctx));
            params.put("GsuitUser", prefs.getString("afw_account_migrated", ""));
            params.put("SerialNumber", DeviceUtil.getSerialNumber());
        }catch (Exception ex){
            // A failed put is only logged, so the caller gets whatever keys were set before the
            // failure.
            Log.e(LOG_TAG, "getEnrollmentParameter: ", ex);
        }
        return params;
    }

    /**
     * Authenticates the device with the params.
     *
     * @param intent
     *            the intent
     */
    private static void authenticateDevice(Intent intent) {
        // The caller supplies the body as a JSON string in the "parameter" extra. This method adds
        // MessageType and the work-app flag, then returns the reply through the "receiver" extra
        // with result code 1.
        try {
            Bundle result=new Bundle();
            JSONObject params = new JSONObject(intent.getStringExtra("parameter"));
            params.put("MessageType", "Authenticate");
            params.put("isAfwApp", DeviceUtil.isWorkApp(VelvivelApplication.context));
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            Log.d(LOG_TAG, receiver.getClass().getName());
            String url = getEnrollUrl();
            HttpConnector connector = new HttpConnector();
            // The call is blocking and fills responseBody, statusCode and failureCount on the
            // connector, which are copied into the result Bundle below.
            connector.connectServer(url, params.toString());
            result.putString("response",connector.responseBody);
            result.putInt("statusCode",connector.statusCode);
            // The "errorCode" key carries the connector's failure count, not an error code sent by
            // the server.
            result.putInt("errorCode", connector.failureCount);
            receiver.send(1,result);

        }catch (Exception ex){
            // Any failure while parsing, sending or replying ends up here, and the receiver is
            // sent nothing.
            Log.e(LOG_TAG, "authenticateDevice: ", ex);
            Log.d(LOG_TAG,"Exception in authenticateDevice service");
        }
    }

    /**
     * Makes the device enroll request.
     *
     * @param intent
     *            the intent
     */
    private static void enrollDevice(Intent intent) {
        Log.d(LOG_TAG, "ENROLL update....");
        String url = getEnrollUrl();
        // Unlike authenticateDevice, the body does not come from the intent; it is rebuilt from
        // stored preferences and device properties.
        JSONObject params=getEnrollmentParameter();
        try{
            params.put("MessageType", "Enroll");
            params.put("modelName", Build.MODEL);
        }catch (JSONException ex){
            Log.e(LOG_TAG, "enrollDevice: ", ex);
        }
        Bundle result=new Bundle();
        // The receiver is read only after the body is built, and the reply goes back with result
        // code 1, the same code the authenticate flow uses.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Log.d(LOG_TAG, receiver.getClass().getName());
        HttpConnector connector = new HttpConnector();
        connector.connectServer(url, params.toString());
        result.putString("response",connector.responseBody);
        result.putInt("statusCode",connector.statusCode);
        result.putInt("errorCode", connector.failureCount);
        // Send failures are not caught in this method, unlike the authenticate flow.
        receiver.send(1, result);
    }

    /**
     * Makes the device auto enroll request.
     *
     * @param intent
     *            the intent
     */
    private static void autoEnrollDevice(Intent intent) {
        Log.d(LOG_TAG, "AUTO ENROLL update....");
        Context ctx = VelvivelApplication.context;
        JSONObject params;
        // Devices enrolled through any of these four paths already have an enrollment body from
        // their caller, so the "parameter" extra is used as the body.
        if(DeviceUtil.isKnoxEnrolled(ctx) || DeviceUtil.isKnoxDeviceOwnerEnrolled(ctx)|| DeviceUtil.isZeroTouchEnrollment(ctx) || DeviceUtil.isQrCodeEnrolment(ctx)){
            try {
                params = new JSONObject(intent.getStringExtra("parameter"));
            } catch (JSONException ex) {
                // If the extra cannot be parsed, the request still goes out with an empty body
                // plus the MessageType and modelName added below.
                params = new JSONObject();
                Log.e(LOG_TAG, "autoEnrollDevice: ", ex);
            }
        } else {
            // Other devices take their server from the ROM config, and it is stored as "MdmServer"
            // before the URL is built further down.
            String romServer = DeviceUtil.getRomConfigServer();
            if(romServer != null){
                PreferenceStore.create(VelvivelApplication.context)
                        .putString("MdmServer",romServer);
            } else {
                Log.d(LOG_TAG, "auto enroll server is null.");
                // With no ROM config server there is nowhere to send the request, so the method
                // returns without contacting anything or notifying a receiver.
                return;
            }

            // This body is smaller than getEnrollmentParameter's: it has no UserId, RequestId or
            // provisioning fields.
            params = getAutoEnrollmentParameter(ctx);
        }

        try {
            // These keys are put after either path is chosen, so both paths send the same
            // MessageType and model name.
            params.put("MessageType", "AutoEnroll");
            params.put("modelName", Build.MODEL);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "autoEnrollDevice: ", ex);
        }
        String url = getEnrollUrl();
        Bundle result = new Bundle();
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        HttpConnector connector = new HttpConnector();
        connector.connectServer(url, params.toString());
        result.putString("response", connector.responseBody);
        result.putInt("statusCode", connector.statusCode);
        result.putInt("errorCode", connector.failureCount);
        // With no receiver in the intent, the reply is handled here directly; otherwise the caller
        // handles it after result code 4 arrives.
        if (receiver == null) {
            processAutoEnrollResponse(result);
        } else {
            receiver.send(4, result);
        }
    }

    /**
     * Gets the auto enrollment parameter.
     *
     * @return the auto enrollment parameter
     */
    private static JSONObject getAutoEnrollmentParameter(Context ctx) {
        PreferenceStore prefs= PreferenceStore.create(ctx);
        JSONObject params=new JSONObject();
        try{
            // The keys and defaults match the start of getEnrollmentParameter, so both bodies
            // describe the device in the same way.
            params.put("UDID",DeviceUtil.getUdid(ctx));
            params.put("Ownership",prefs.getInt("deviceOwnership", 1));
            params.put("DeviceName",Build.DEVICE);
            params.put("Version",Build.VERSION.RELEASE);
            params.put("Admin", VelvivelDeviceAdminReceiver.isAdminEnabled(ctx));
            params.put("RomEnroll", DeviceUtil.isServerKeySet());
            params.put("requireUid", true);
        }catch (Exception ex){
            Log.e(LOG_TAG, "getAutoEnrollmentParameter: ", ex);
        }
        return params;
    }

    /**
     * Process auto enrollment response.
     *
     * @param result
     *            response received
     */
    private static void processAutoEnrollResponse(Bundle result) {
        int status=result.getInt("statusCode");
        AppLogger.debug(LOG_TAG, "processAutoEnrollResponse status: ", status);
        // Only HTTP 200 replies are read. Any other status, or a Status value outside the three
        // handled below, is only logged.
        if(status==200){
            try{
                Context ctx=VelvivelApplication.context;
                // A missing or unparsable body or Status field throws, and the catch at the end
                // logs it.
                JSONObject response = new JSONObject(result.getString("response"));
                String msgstatus=response.getString("Status");
                AppLogger.debug(LOG_TAG,"msg status: ",msgstatus);
                if(msgstatus.equals("Acknowledge")){
                    // Save the enrollment details from the response
                    DeviceUtil deviceUtil = new DeviceUtil(ctx);
                    // The enrollment details are saved before the next step starts, so the admin
                    // activation or home screen opened below runs after the saved values are
                    // written.
                    deviceUtil.saveEnrolledDetails(response);
                    deviceUtil.saveEnrollment(response);
                    // The flag defaults to false when the reply omits it.
                    PreferenceStore.getInstance().putBoolean("isKnoxExcluded",
                            DeviceUtil.getJsonBoolean(response, "isKnoxExcluded", false));


                    // Devices enrolled by either Knox path continue with admin activation instead
                    // of going to the home screen.
                    if (DeviceUtil.isKnoxEnrolled(ctx) || DeviceUtil.isKnoxDeviceOwnerEnrolled(ctx)) {

                        KnoxEnrollmentUtil.getInstance().startAdminActivation(ctx);
                    } else {
                        goToHome(ctx, response);
                    }

                }else if(msgstatus.equals("Error")){
                    // -1 stays as the logged value when the reply has no readable ErrorCode.
                    int errorCode = -1;
                    try{
                        // Devices enrolled by either Knox path get a broadcast with false before
                        // the error code is read, so the broadcast goes out even when ErrorCode is
                        // absent.
                        if (DeviceUtil.isKnoxEnrolled(ctx) || DeviceUtil.isKnoxDeviceOwnerEnrolled(ctx)) {
                            KnoxEnrollmentUtil.getInstance().sendKnoxEnrollBroadcast(false);
                        }

                        errorCode=response.getInt("ErrorCode");
                    }catch(Exception er){
                        // A missing error code keeps the default value.
                    }
                    Log.d(LOG_TAG, "auto enroll error code returned " + errorCode);

                }else if(msgstatus.equals("RequireAuthentication")){
                    Log.d(LOG_TAG, "RequireAuthentication ");
                    Intent handler = new Intent(ctx, EnrollValidationActivity.class);
                    // The context is the application context, not an Activity, and Android
                    // requires FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                    handler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    handler.putExtra("server", DeviceUtil.getMdmServerUrl());
                    // The whole reply is passed on as a string so the validation screen can read
                    // the same fields this method saw.
                    handler.putExtra("responseObject", response.toString());
                    ctx.startActivity(handler);
                }
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, "Exception: ", e);
            }
        }
    }

    /**
     * Send token update to app server.
     *
     * @param intent
     *            the intent
     */
    private static void updateGcmToken(Intent intent){

        Log.d(LOG_TAG, "Token update");
        String error=null;
        // Reading the extra only when the intent has extras leaves error null for a bare intent,
        // and a bare intent sends the stored token.
        if (intent.getExtras() != null) {
            error=intent.getStringExtra("gcmerror");
        }
        Log.d(LOG_TAG, "Token update");
        Context ctx = VelvivelApplication.context;
        PreferenceStore prefs= PreferenceStore.create(ctx);
        JSONObject params= new JSONObject();
        try{
            params.put("UDID",DeviceUtil.getUdid(ctx));
            params.put("RequestId", prefs.getInt("RequestId",0));
            params.put("MessageType", "TokenUpdate");
            // When an error is present it is sent in place of the token and push type, so the
            // server gets one or the other, never both.
            if(error !=null ){
                params.put("error", error);
            }  else {
                // The stored token and push type default to "" and 1 when they have not been
                // saved.
                params.put("Token", prefs.getString("gcmToken", ""));
                params.put("PushType", prefs.getInt("pushType", 1));
            }
            String url = getEnrollUrl();
            HttpConnector connector =new HttpConnector();
            connector.connectServer(url, params.toString());
            // gcmTokenUpdated is set only when the status is 200 and Status is "Acknowledge"; any
            // other outcome leaves the flag unchanged.
            if(connector.statusCode == 200){
                JSONObject resp = new JSONObject(connector.responseBody);
                String status = resp.getString("Status");
                if(status.equals("Acknowledge")){
                    prefs.putBoolean("gcmTokenUpdated", true);
                    Log.d(LOG_TAG,"token update successs");
                }
            }

        }catch (Exception ex){
            Log.e(LOG_TAG, "updateGcmToken: ", ex);
        }
    }

    private static void updateAndroidId(Intent intent){
        Context ctx = VelvivelApplication.context;
        String androidID = null;
        if (intent.getExtras() != null) {
            androidID = intent.getStringExtra("AndroidID");
        }

        // The request is skipped only when both the server update and the account migration are
        // already done; either one alone still sends it.
        boolean updated = PreferenceStore.getInstance().getBoolean("androidIdUpdate", false);
        if(updated && AfwUtil.hasMigratedAccount(ctx)){
            // If work account is already migrated and server has already updated then we need not
            // initiate this process again.
            return;
        }

        JSONObject params = new JSONObject();
        try{
            params.put("UDID", DeviceUtil.getUdid(ctx));
            params.put("MessageType", "AndroidIDUpdate");
            // When the extra is absent, androidID is null and JSONObject.put removes the key
            // instead of sending a null value.
            params.put("AndroidID", androidID);
            params.put("isWorkAccountConfigured", AfwUtil.hasMigratedAccount(ctx));
            params.put("accountCreationStatus",
                    WorkAccountCreator.getInstance().status);

            String url = getEnrollUrl();

            HttpConnector conn = new HttpConnector();
            // connectServer's return value and a 200 status must both hold before the flag is set,
            // so a failed send is retried on the next intent.
            if(conn.connectServer(url, params.toString()) &&
                    conn.statusCode == 200) {
                PreferenceStore pref = new PreferenceStore(ctx.getApplicationContext());
                pref.putBoolean("androidIdUpdate", true);
            }
        }catch (Exception ex){
            Log.e(LOG_TAG, "updateAndroidId: ", ex);
        }

    }

    /**
     * Makes the checkout request.
     *
     * @param intent
     *            the intent
     */
    private static void sendCheckOutMsg (Intent intent){
        Log.d(LOG_TAG,"com.velvivel.mdm.CHECKOUT serive message started");
        try{
            // Checkout takes its body, URL and the auth, AES and salt keys from the intent extras
            // rather than from stored settings.
            JSONObject checkOutParam =new JSONObject(intent.getStringExtra("parameter")) ;
            String mdmServerUrl=intent.getStringExtra("url");
            String authKey=intent.getStringExtra("authKey");
            String enckey=intent.getStringExtra("aesKey");
            String saltKey=intent.getStringExtra("saltKey");
            // The UDID passed to the connector comes from the body itself, and is "" if the body
            // lacks it.
            String udid=DeviceUtil.getJsonOptString(checkOutParam, "UDID","");

            HttpConnector connector=new HttpConnector();
            // The keys go to connectServerWithCredentials instead of the plain connectServer used
            // elsewhere, and the reply is only logged.
            connector.connectServerWithCredentials(mdmServerUrl, checkOutParam.toString(),enckey,saltKey,authKey,udid);
            if(connector.statusCode==200){
                Log.d(LOG_TAG, "sendCheckOutMsg success");
            }
        }catch(Exception ex){
            Log.e(LOG_TAG, "sendCheckOutMsg: ", ex);
            Log.d(LOG_TAG,"Exception in send checkout handling");
        }
    }

    /**
     * Sends a request to the server url given in the intent.
     *
     * @param intent
     *            the intent
     */
    private static void connectToServer(Intent intent){
        try {
            Bundle result=new Bundle();
            JSONObject params = new JSONObject(intent.getStringExtra("parameter"));
            // put replaces any MessageType the caller included, so this request is always sent as
            // Authenticate.
            params.put("MessageType", "Authenticate");
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            Log.d(LOG_TAG, receiver.getClass().getName());
            String url =intent.getStringExtra("url");
            // The "url" extra is passed through ServerUrls.buildServerUrl before use, so the
            // caller supplies input for that builder, not necessarily a full URL.
            url=ServerUrls.getInstance().buildServerUrl(url);
            HttpConnector connector = new HttpConnector();
            connector.connectServer(url, params.toString());
            result.putString("response",connector.responseBody);
            result.putInt("statusCode",connector.statusCode);
            result.putInt("errorCode", connector.failureCount);
            // The reply uses result code 1, the same code as the authenticate and enroll flows.
            receiver.send(1,result);

        }catch (Exception ex){
            Log.e(LOG_TAG, "connectToServer: ", ex);
            Log.d(LOG_TAG,"Exception in connectToServer");
        }
    }

    /**
     * Builds the kiosk info json.
     *
     * @param intent
     *            the intent
     * @return the JSONObject
     */
    public static JSONObject buildKioskInfo(Intent intent) {
        JSONObject message = new JSONObject();
        Context ctx = VelvivelApplication.context;
        try {

            message.put("MessageType", "KioskInfo" );
            message.put("isKioskConfigured", KioskUtil.getInstance().isHasKioskPolicy(ctx));
            // A missing key in the extras Bundle reads as false here and as 0 for exitType below.
            // If the intent has no extras at all, filling stops and the partly filled object is
            // returned.
            message.put("isKioskLocked", intent.getExtras().getBoolean("isKioskLocked"));
            message.put("isKioskLockDownEnabled", KioskUtil.isKioskLockDownEnabled(ctx));
            // The exit type is copied as given, so its meaning is set by whoever sent the intent.
            message.put("exitType", intent.getExtras().getInt("exitType"));
            message.put("UDID", DeviceUtil.getUdid(ctx));

        } catch (Exception e) {

        }

        return message;
    }


    /**
     * Builds the data usage report json.
     *
     * @param intent
     *            the intent
     * @return the JSONObject
     */
    public static JSONObject buildDataReport(Intent intent) {
        JSONObject message = new JSONObject();

        try {
            message.put("MessageType", "DataReport" );
            // With data saving enabled, the "parameter" extra is parsed as a JSON array, otherwise
            // as a single object, so the caller must send the matching shape or the report has no
            // usage data.
            if(DeviceUtil.isDataSavingEnabled()){
                message.put("dataUsageReport",
                        new JSONArray(intent.getStringExtra("parameter"))
                );
            } else {
                message.put("dataUsageReport",
                        new JSONObject(intent.getStringExtra("parameter"))
                );
            }
            message.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
            String idObj = intent.getStringExtra("idObj");
            // usageIds is added only when the caller passes an "idObj" extra.
            if(idObj != null){
                message.put("usageIds", new JSONObject(idObj));
            }
        } catch (Exception e) {}

        return message;
    }

    public static void goToHome(Context ctx, JSONObject response) {
        AppLogger.debug(LOG_TAG, "goToHome: ");
        // With kiosk lockdown enabled, the kiosk launcher is turned on instead of starting
        // MainActivity.
        if (KioskUtil.isKioskLockDownEnabled(ctx)) {
            String json = KioskUtil.getGlobalLockDownSettings(ctx);
            if (json != null) {
                try {
                    // The reply flag is inverted and used as the lockdown setting. For example, a
                    // reply without disableLockDownAfterEnrolment reads false, so lockdown is
                    // saved as true together with the stored global settings.
                    KioskUtil.saveKioskLockDown(
                            ctx,
                            !DeviceUtil.getJsonBoolean(response, "disableLockDownAfterEnrolment", false),
                            new JSONObject(json)
                    );
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, "Exception: ", e);
                }
            }
            // The launcher is enabled even when no global lockdown settings are stored or saving
            // them fails.
            KioskUtil.getInstance().enableLauncherActivity(ctx);
        } else {
            Intent handler = new Intent(ctx,MainActivity.class);
            // The context may not be an Activity, so the new-task flag is required to start
            // MainActivity from it.
            handler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(handler);
        }

        // Push registration starts after either branch, so it runs whichever screen the device
        // ends on.
        FcmRegistrar.startRegistration(VelvivelApplication.context);
    }

    private static void updateAppInstalledStatus (Intent intent){
        try{
            String url=getEnrollUrl();
            // Only UDID is added; the MessageType and the other fields come from the caller's
            // "parameter" JSON, and the reply is ignored.
            JSONObject params=new JSONObject(intent.getStringExtra("parameter"));
            params.put("UDID",DeviceUtil.getUdid(VelvivelApplication.context));
            HttpConnector connector =new HttpConnector();
            connector.connectServer(url, params.toString());
        }catch(Exception ex){
            Log.d(LOG_TAG, "Exception in updateAppInstalledStatus ", ex);
        }
    }

    private static void sendKioskInfo (Intent intent){
        try{
            String url=getEnrollUrl();
            // The kiosk body is built by buildKioskInfo and sent without waiting on or reading the
            // reply.
            JSONObject params = buildKioskInfo(intent);
            HttpConnector connector =new HttpConnector();
            connector.connectServer(url, params.toString());
        }catch(Exception ex){
            Log.d(LOG_TAG, "Exception in connectKioskTagServer ", ex);
        }
    }


    private static void updateMessageList (Intent intent){
        try{
            String url=getEnrollUrl();
            // The caller's JSON is sent unchanged, with no UDID or MessageType added here.
            JSONObject params=new JSONObject(intent.getStringExtra("parameter"));
            HttpConnector connector =new HttpConnector();
            connector.connectServer(url, params.toString());
        }catch(Exception ex){
            Log.d(LOG_TAG, "Exception in connectKioskTagServer ", ex);
        }
    }

    public static void checkIsEncryptedServer (Intent intent){
        try{
            Bundle result=new Bundle();
            // The body holds only the MessageType, so this call works before any device identity
            // has been sent.
            JSONObject params = new JSONObject();
            params.put("MessageType", "IsEncryptionSupported");
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            String url= getEnrollUrl();
            HttpConnector connector = new HttpConnector();
            connector.connectServer(url, params.toString());
            result.putString("response",connector.responseBody);
            result.putInt("statusCode",connector.statusCode);
            result.putInt("errorCode", connector.failureCount);
            // The reply uses result code 6, separate from the codes used by the other flows.
            receiver.send(6,result);
        }catch(Exception ex){
            Log.e(LOG_TAG, "checkIsEncryptedServer: ", ex);
        }
    }

    /**
     * Requests the AFW user token from the server.
     *
     * @param intent
     *            the intent
     */
    public static HttpConnector getAfwUserToken(Intent intent){
        String url = getEnrollUrl();
        JSONObject params = getEnrollmentParameter();
        Context ctx = VelvivelApplication.context;
        PreferenceStore prefs= PreferenceStore.create(ctx);
        try{
            params.put("MessageType", "AfwConfig");
            // These puts overwrite UDID, UserId and RequestId already set by
            // getEnrollmentParameter with values read the same way.
            params.put("UDID",DeviceUtil.getUdid(ctx));
            params.put("UserId", prefs.getInt("UserId",0));
            params.put("RequestId", prefs.getInt("RequestId", 0));
            params.put("accountCreationStatus",
                    WorkAccountCreator.getInstance().status);
        }catch (JSONException ex){
            Log.e(LOG_TAG, "getAfwUserToken: ", ex);
        }
        Bundle result=new Bundle();
        HttpConnector connector = new HttpConnector();
        connector.connectServer(url, params.toString());
        result.putString("response",connector.responseBody);
        result.putInt("statusCode",connector.statusCode);
        result.putInt("errorCode", connector.failureCount);
        // A null intent is allowed, so callers can use this method directly and read the returned
        // connector instead of a result code 3 reply.
        if(intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            receiver.send(3, result);
        }
        // The connector is returned so direct callers can read statusCode and responseBody after
        // the blocking call.
        return connector;
    }

    /**
     * Sends the xapk installation status to the server.
     *
     * @param intent the intent
     */
    public static void updateXapkInstallStatus(Intent intent) {
        try {
            String url = getEnrollUrl();
            JSONObject params = new JSONObject(intent.getStringExtra("parameter"));
            params.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
            // The MessageType is put after parsing, so it replaces any value the caller's JSON
            // carried.
            params.put("MessageType", "UpdateXapkInstallationStatus");
            HttpConnector connector = new HttpConnector();
            connector.connectServer(url, params.toString());
        } catch(Exception ex) {
            Log.d(LOG_TAG, "Exception in updateXapkInstallStatus ", ex);
        }
    }

    public static void onDataUsageResponse(int lastId,
        int lastTetheringId, int lastSpecialUsageId) {

        // AppItem changes are committed before any usage rows are deleted.
        AppItem.commitChanges();
        Log.d(LOG_TAG, "updateDataUsage response Success");
        Context ctx = VelvivelApplication.context;
        PreferenceStore prefs = PreferenceStore.create(ctx);
        int _lastTetheringId =
                prefs.getInt("lastTetheringId", 0);
        int _lastSpecialUsageId =
                prefs.getInt("lastSpecialUsageId", 0);
        // A stored id is removed only when it equals the id the server acknowledged. For example,
        // stored 12 and acknowledged 12 removes it, while acknowledged 10 keeps 12 for the next
        // report.
        if(_lastTetheringId == lastTetheringId)
            prefs.remove("lastTetheringId");
        if(lastSpecialUsageId == _lastSpecialUsageId)
            prefs.remove("lastSpecialUsageId");

        // The two deletes split specialUsageTable by uid, each up to its own acknowledged id, so
        // tethering rows and other special rows can be cleared to different points.
        DataUsageUtil usage_util = DataUsageUtil.getInstance();
        // Tethering usage is stored with uid -5
        DataUsageUtil.db.getWritableDatabase().execSQL("DELETE FROM specialUsageTable WHERE id <= "
                + lastTetheringId + " and uid = -5");
        DataUsageUtil.db.getWritableDatabase().execSQL("DELETE FROM specialUsageTable WHERE id <= "
                + lastSpecialUsageId + " and uid <> -5");
        // Device usage is cleared, then usage details are deleted up to the acknowledged lastId.
        usage_util.deleteDeviceUsage();
        usage_util.deleteUsageDetails(2, lastId);
        // The sync time is the moment this acknowledgment was processed, not the time the report
        // was built.
        long nextSyncTime = System.currentTimeMillis();
        new PreferenceStore(ctx.getApplicationContext())
                .putLong("lastUsageServerSyncTime", nextSyncTime);

        PreferenceStore preferenceStore = new PreferenceStore(ctx.getApplicationContext());
        long initTime = preferenceStore.getLong("initDataUsageTime", 0L);

        // The 90-day window is computed in long arithmetic: 90 × 24 × 60 × 60 × 1000 =
        // 7,776,000,000 ms, which would overflow an int. With the default initTime of 0, the first
        // call on Android M or later always resets.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            initTime < System.currentTimeMillis() - (90L * 24 * 60 * 60 * 1000)) {
            preferenceStore.putLong("initDataUsageTime", System.currentTimeMillis());
            // Resetting the last usage to zero together with the new initDataUsageTime starts a
            // fresh baseline for the next 90-day period.
            DataUsageUtil.setDeviceLastUsage(0L, 0L, 0L);
        }
    }

    public static void sendDataUsageReport(Intent intent){
        try{
            Context ctx = VelvivelApplication.context;
            String url = getEnrollUrl();
            JSONObject params= buildDataReport(intent);
            HttpConnector connector =new HttpConnector();
            connector.connectServer(url, params.toString());
            String msg = connector.responseBody;

            if(connector.statusCode == 200){
                JSONObject response = new JSONObject(msg);
                // A reply without Status reads as "failed", so cleanup runs only on an explicit
                // "Success", not the "Acknowledge" used by the other flows.
                String msgStatus = DeviceUtil.getJsonOptString(response, "Status", "failed");
                if(msgStatus.equals("Success")){
                    // Missing ids default to 0, and with id 0 the deletes only remove rows whose
                    // id is 0 or lower.
                    onDataUsageResponse(
                        DeviceUtil.getJsonInt(response, "lastRecordedId", 0),
                        DeviceUtil.getJsonInt(response, "lastTetheringId", 0),
                        DeviceUtil.getJsonInt(response, "lastSpecialUsageId", 0)
                    );
                }
            }

        }catch(Exception ex){
            Log.d(LOG_TAG, "Exception in updateDataUsage ", ex);
        }
    }

    /**
     * Authenticates the user's e-mail and domain with Okta.
     *
     * @param intent
     *            the intent
     */
    private static void oktaAuthenticateDevice(Intent intent) {
        try {
            Bundle result=new Bundle();
            JSONObject params = new JSONObject();
            // The body carries only the e-mail and domain from the extras, with no UDID or
            // MessageType.
            params.put("email", intent.getStringExtra("username"));
            params.put("domain", intent.getStringExtra("domain"));
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            Log.d(LOG_TAG, receiver.getClass().getName());
            // This call posts to its own path on the MDM host rather than to the enroll endpoint.
            String url = "https://" + DeviceUtil.getMdmServerUrl()+"/okta_android_auth/";
            HttpConnector connector = new HttpConnector();
            connector.connectServer(url, params.toString());
            result.putString("response",connector.responseBody);
            result.putInt("statusCode",connector.statusCode);
            result.putInt("errorCode", connector.failureCount);
            // The reply uses result code 5, so the receiver can tell it apart from the
            // authenticate reply sent with code 1.
            receiver.send(5,result);

        }catch (Exception ex){
            Log.e(LOG_TAG, "oktaauthenticateDevice: ", ex);
            Log.d(LOG_TAG,"Exception in authenticateDevice service");
        }
    }

    public static void processIntent(Intent intent) {
        // Only the extra keys are logged, the values may hold keys and credentials
        AppLogger.debug(LOG_TAG, "processIntent: action: extras:", intent.getAction(),
                intent.getExtras() != null ? intent.getExtras().keySet() : null);


        // Each check is a separate if, but the action strings are all different, so at most one
        // branch runs for any intent.
        if ("com.velvivel.mdm.AUTHENTICATE".equals(intent.getAction())) {
            authenticateDevice(intent);
        }
        if ("com.velvivel.mdm.OKTAAUTHENTICATE".equals(intent.getAction())) {
            oktaAuthenticateDevice(intent);
        }
        if ("com.velvivel.mdm.ENROLL".equals(intent.getAction())) {
            enrollDevice(intent);
        }
        if ("com.velvivel.mdm.AUTO_ENROLL".equals(intent.getAction())) {
            autoEnrollDevice(intent);
        }

        if ("com.velvivel.mdm.TOKENUPDATE".equals(intent.getAction())) {
            updateGcmToken(intent);
        }
        if ("com.velvivel.mdm.UPDATE_ANDROID_ID".equals(intent.getAction())) {
            updateAndroidId(intent);
        }
        if ("com.velvivel.mdm.CHECKOUT".equals(intent.getAction())) {
            sendCheckOutMsg(intent);
        }
        if ("com.velvivel.mdm.APIREQUEST".equals(intent.getAction())) {
            connectToServer(intent);
        }
        if ("com.velvivel.mdm.KIOSK_CHECKOUT".equals(intent.getAction())) {
            sendKioskInfo(intent);
        }
        if ("com.velvivel.mdm.MESSAGE_INFO".equals(intent.getAction())) {
            try {
                Log.d(LOG_TAG, "update message info");
                Bundle result=new Bundle();
                JSONObject params = new JSONObject(intent.getStringExtra("parameter"));
                // Instant messages are handled inline: the caller's JSON is tagged InstantMessage
                // and the reply goes back with result code 1.
                params.put("MessageType", "InstantMessage");
                ResultReceiver receiver = intent.getParcelableExtra("receiver");
                String url = getEnrollUrl();
                HttpConnector connector = new HttpConnector();
                connector.connectServer(url, params.toString());
                result.putString("response",connector.responseBody);
                result.putInt("statusCode",connector.statusCode);
                result.putInt("errorCode", connector.failureCount);
                receiver.send(1,result);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Exception in authenticateDevice service", ex);
            }
        }
        if ("com.velvivel.mdm.MESSAGE_INFO_UPDATE".equals(intent.getAction())) {
            updateMessageList(intent);
        }
        if("com.velvivel.mdm.DATA_USAGE_REPORT".equals(intent.getAction())){
            sendDataUsageReport(intent);
        }
        if ("com.velvivel.mdm.APP_STATUS".equals(intent.getAction())) {
            updateAppInstalledStatus(intent);
        }
        if ("com.velvivel.mdm.GET_AFW_USER".equals(intent.getAction())) {
            getAfwUserToken(intent);
        }
        if ("com.velvivel.mdm.INSTALLED_APP_STATUS".equals(intent.getAction())) {
            try{
                String url=getEnrollUrl();
                JSONObject params=new JSONObject(intent.getStringExtra("parameter"));
                // The body matches updateAppInstalledStatus's, except that MessageType is set to
                // InstalledApp here.
                params.put("MessageType", "InstalledApp");
                params.put("UDID",DeviceUtil.getUdid(VelvivelApplication.context));
                HttpConnector connector =new HttpConnector();
                connector.connectServer(url, params.toString());
            }catch(Exception ex){
                Log.d(LOG_TAG, "Exception in updateAppInstalledStatus ", ex);
            }
        }

        if ("com.velvivel.mdm.CHECK_ENCRYPTED_SERVER".equals(intent.getAction())) {
            checkIsEncryptedServer(intent);
        }

        if ("com.velvivel.mdm.XAPK_INSTALL_STATUS".equals(intent.getAction())) {
            updateXapkInstallStatus(intent);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, and such a call is ignored.
        if (intent != null) {
            processIntent(intent);
        }
    }

}
