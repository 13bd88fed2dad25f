package app.action;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.remotefilemanager.RemoteFileManagerService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.service.HexVpnService;
import com.velvivel.mdm.service.MdmServiceHandler;
import com.velvivel.mdm.util.Constants;

import app.agent.task.InventoryDataCollector;
import app.agent.task.ProfileManager;
import app.boot.RestrictionPolicy2;
import app.download.Downloader;
import app.gcm.FcmRegistrar;
import app.location.LocationUtil;
import app.log.AppLogger;
import app.log.LogStore;
import app.policy.PolicyDataManager;
import app.policy.Profile;
import app.remote.RemoteManager;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.RingDevice;
import app.util.RingtoneTitleUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Runs one server command. executeAction hands each RequestType to the code that does the work
 * and leaves the outcome in the command (status, errorCode, responseExtra, remarks); the caller
 * (MdmServiceUtil) sends the reply. Results that come later (bug report, logs) are sent through
 * DeviceUtil.sendActionResult.
 */
public class ActionManager {
    private static final String TAG = "ActionManager";

    public static final int ERROR_ADMIN_INACTIVE = 1000;
    public static final int ERROR_UNSUPPORTED_ACTION = 1004;
    public static final int ERROR_LOG_SHARING_DENIED = 1009;
    public static final int ERROR_BUG_REPORT_FAILED = 1011;
    public static final int LOG_SHARING_NOTIFICATION_ID = 7247364;

    public Context context;
    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;

    public ActionManager(Context context) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
    }

    public void executeAction(DeviceCommand command) {
        // Unknown or missing request types already carry their error (1001 / 1002).
        if (command == null || command.status != 1 || command.requestType == null) {
            return;
        }
        String type = command.requestType;
        JSONObject data = command.commandData != null ? command.commandData : new JSONObject();
        AppLogger.info(TAG, "executeAction:", type, command.commandUuid);
        try {
            if (command.isInfoCommand()) {
                command.setExtraData(new InventoryDataCollector(context).collectInfo(type, data));
                return;
            }
            switch (type) {
                case "DeviceLock":
                    if (isAdminActive(command)) {
                        devicePolicyManager.lockNow();
                    }
                    break;
                case "ClearPasscode":
                    RestrictionPolicyUtil.getInstance().setPassword(context, "");
                    break;
                case "SetPassword":
                    RestrictionPolicyUtil.getInstance().setPassword(context, DeviceUtil.getJsonOptString(data, "Password", ""));
                    break;
                case "EraseDevice":
                    if (isAdminActive(command)) {
                        devicePolicyManager.wipeData(0);
                    }
                    break;
                case "InstallPolicy":
                    new ProfileManager().installPolicies(command);
                    break;
                case "RemovePolicy":
                    removePolicy(DeviceUtil.getJsonOptString(data, "PayloadIdentifier", null));
                    break;
                case "InstallApplication":
                    DeviceUtil.installApplication(context, data, command.commandUuid);
                    break;
                case "RemoveApplication":
                    DeviceUtil.uninstallApplication(context, data);
                    break;
                case "RestartDevice": {
                    PreferenceStore store = PreferenceStore.create(context);
                    store.putBoolean("rebootDevice", true);
                    store.putString("rebootActionUuid", command.commandUuid);
                    break;
                }
                case "ShutDownDevice":
                    PreferenceStore.create(context).putBoolean("powerOffDevice", true);
                    break;
                case "upgradeFirmware":
                    scheduleOsUpgrade(command, data);
                    break;
                case "DisEnroll":
                    disEnroll(command);
                    break;
                case "KioskEnable":
                    KioskUtil.getInstance().enableKioskIfConfigured(context);
                    break;
                case "KioskExit":
                    context.sendBroadcast(new Intent("com.velvivel.mdm.KIOSK_REMOTE_EXIT"));
                    KioskUtil.updateKioskState(context, false, Constants.KIOSK_REMOTE_EXIT);
                    break;
                case "enableKioskLockDown": {
                    boolean lockDown = DeviceUtil.getJsonBoolean(data, "EnableKioskLockDown", true);
                    KioskUtil.saveKioskLockDown(context, lockDown, data);
                    // the running kiosk launcher shows the change, on or off
                    if (lockDown || KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                        KioskUtil.getInstance().enableLauncherActivity(context);
                    }
                    break;
                }
                case "PlayLostModeSound": {
                    RingDevice ringDevice = RingDevice.getInstance();
                    if (!ringDevice.startRinging(data.toString())) {
                        command.setError(ERROR_UNSUPPORTED_ACTION);
                    } else {
                        long duration = DeviceUtil.getJsonInt(data, "RingDuration", 0);
                        if (duration > 0) {
                            ringDevice.scheduleStop(duration * 1000L);
                        }
                    }
                    break;
                }
                case "LocationInfo": {
                    JSONObject reply = LocationUtil.getLocationInfo(context, command);
                    command.setExtraData(reply.optJSONObject("LocationInfo"));
                    break;
                }
                case "Settings":
                    LocationUtil.create().updateLocationSettings(context, data);
                    break;
                case "wipeAppData":
                    wipeAppData(command, DeviceUtil.getJsonOptString(data, "identifier", null));
                    break;
                case "setApplicationHidden":
                    new PolicyController(context).setAppHidden(DeviceUtil.getJsonOptString(data, "identifier", ""),
                            DeviceUtil.getJsonBoolean(data, "hidden", true));
                    break;
                case "ChangeRingtone":
                    changeRingtone(command, data);
                    break;
                case "rootCheckMethod": {
                    String rootMethod = DeviceUtil.getJsonOptString(data, "rootMethod", null);
                    if (rootMethod != null) {
                        PreferenceStore.create(context).putString("rootMethodByAction", rootMethod);
                    }
                    command.setExtraData(RestrictionPolicyUtil.getInstance().runAllRootMethods());
                    break;
                }
                case "SystemBugReport":
                    requestBugReport(command);
                    break;
                case "uploadAppLogs":
                    requestLogUpload(command);
                    break;
                case "registerGcm":
                    FcmRegistrar.startRegistration(context);
                    break;
                case "AndroidId":
                    AfwUtil.updateAndroidId(context);
                    break;
                case "DataRestriction":
                    PreferenceStore.create(context).putString("restrictionPayload", data.toString());
                    HexVpnService.sendReloadCommand(context);
                    break;
                case "ActionFileManager":
                    startFileManager(data);
                    break;
                case "RemoteControl":
                    RemoteManager.getInstance().requestSession(context, RemoteManager.connectedPackage, toBundle(data));
                    break;
                default:
                    // Known to DeviceCommand, but no part of this agent carries it out.
                    command.setError(ERROR_UNSUPPORTED_ACTION);
                    break;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "executeAction:", type, e);
            command.setError(ERROR_UNSUPPORTED_ACTION);
        }
    }

    public boolean isAdminActive(DeviceCommand command) {
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
            return true;
        }
        command.setError(ERROR_ADMIN_INACTIVE);
        return false;
    }

    public void removePolicy(String identifier) {
        if (identifier == null) {
            return;
        }
        new Profile(identifier).uninstall();
        new PolicyDataManager().removePayloadData(identifier, null);
    }

    /** Stores what MdmServiceHandler needs to download and apply the update at the end of the sync. */
    public void scheduleOsUpgrade(DeviceCommand command, JSONObject data) {
        PreferenceStore store = PreferenceStore.create(context);
        String url = DeviceUtil.getJsonOptString(data, "osPackageUrl", null);
        String md5 = DeviceUtil.getJsonOptString(data, "osPackageMD5", "");
        String oldMd5 = store.getString("osPackageMD5", "");
        store.putBoolean("osPackageChanged", !md5.equals(oldMd5));
        store.putString("osPackageUrl", url);
        store.putString("osPackageMD5", md5);
        store.putString("upgradeActionUuid", command.commandUuid);
        store.putBoolean("shouldPromptUser", DeviceUtil.getJsonBoolean(data, "shouldPromptUser", false));
        store.putBoolean("upgadeOS", url != null);
    }

    /**
     * Downloads the server's ringtone file to shared storage; once the media scanner has it,
     * RingtoneTitleUpdater gives it the command's title and makes it the default ringtone. A failed
     * download is sent back as the command's error.
     */
    public void changeRingtone(DeviceCommand command, JSONObject data) throws Exception {
        String url = DeviceUtil.getJsonOptString(data, "ringtoneUrl", null);
        String name = Uri.parse(url).getLastPathSegment();
        String title = DeviceUtil.getJsonOptString(data, "ringtoneTitle", name);
        Downloader downloader = new Downloader(10, url, DeviceUtil.getStoragePath("/Ringtones/", ""), name);
        downloader.setCallbacks(() -> MediaScannerConnection.scanFile(context, new String[]{downloader.getFilePath()}, null,
                new RingtoneTitleUpdater(title)), e -> sendError(command, e.getCode(), "Failed to download " + name));
        DownloadService.getInstance().enqueue(downloader);
    }

    public void wipeAppData(DeviceCommand command, String packageName) {
        if (packageName == null) {
            return;
        }
        RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
        if (restrictionPolicy != null) {
            restrictionPolicy.wipeAppData(packageName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && DeviceUtil.isDeviceOwner(context)) {
            devicePolicyManager.clearApplicationUserData(adminComponent, packageName, context.getMainExecutor(),
                    (pkg, succeeded) -> AppLogger.info(TAG, "wipeAppData:", pkg, succeeded));
        } else {
            command.setError(ERROR_UNSUPPORTED_ACTION);
        }
    }

    /** Removes every stored policy, restores the system UI, marks the device as disenrolled and checks out. */
    public void disEnroll(DeviceCommand command) {
        PolicyDataManager dataManager = new PolicyDataManager();
        ArrayList<String> identifiers = dataManager.getPolicyKeys();
        for (String identifier : identifiers) {
            removePolicy(identifier);
        }
        PreferenceStore store = PreferenceStore.create(context);
        store.putBoolean("AdminDisEnrolled", true);
        store.putString("DisEnrollUUID", command.commandUuid);
        MdmServiceHandler.applySystemUiState(context, false, "DisEnroll");
        executeCheckOut();
    }

    /** Sends the CheckOut message through the enrollment service. */
    public void executeCheckOut() {
        try {
            JSONObject params = new JSONObject();
            params.put("UDID", DeviceUtil.getUdid(context));
            params.put("MessageType", "CheckOut");
            Intent intent = new Intent("com.velvivel.mdm.CHECKOUT");
            intent.putExtra("parameter", params.toString());
            intent.putExtra("url", EnrollmentService.getEnrollUrl());
            intent.putExtra("authKey", DeviceUtil.getApiKey(context));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, intent);
            } else {
                intent.setClass(context, EnrollmentService.class);
                context.startService(intent);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "executeCheckOut", e);
        }
    }

    /**
     * Asks the system for a bug report (device owner, N+). The report arrives later in
     * VelvivelDeviceAdminReceiver, which answers this command through uploadLogs or sendError.
     */
    public void requestBugReport(DeviceCommand command) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !DeviceUtil.isDeviceOwner(context)) {
            command.setError(ERROR_UNSUPPORTED_ACTION);
            return;
        }
        VelvivelApplication.setCallback(command);
        if (!devicePolicyManager.requestBugreport(adminComponent)) {
            command.setError(ERROR_BUG_REPORT_FAILED);
        }
    }

    /**
     * Uploads the app logs at once when logs are sent silently; refuses when the user chose never
     * to share them; otherwise asks the user with a notification whose answers reach
     * HexAlarmReceiver (LOG_SHARED / LOG_SHARING_DENIED).
     */
    public void requestLogUpload(DeviceCommand command) throws Exception {
        if (AppLogger.isSendLogsSilently()) {
            uploadLogsInBackground(command);
            return;
        }
        if (AppLogger.isNeverShareLog()) {
            command.setError(ERROR_LOG_SHARING_DENIED);
            command.setExtraData(new JSONObject().put("status", "user denied log sharing"));
            return;
        }
        String commandJson = command.request.toString();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "serviceChannel")
                .setSmallIcon(R.drawable.ic_hex_notification)
                .setContentTitle("Share app logs?")
                .setContentText("Your administrator asks for the app logs of this device.")
                .setAutoCancel(true)
                .setContentIntent(logSharingIntent("com.velvivel.mdm.LOG_SHARED", commandJson, 1))
                .addAction(0, "Share", logSharingIntent("com.velvivel.mdm.LOG_SHARED", commandJson, 1))
                .addAction(0, "Deny", logSharingIntent("com.velvivel.mdm.LOG_SHARING_DENIED", commandJson, 2));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(LOG_SHARING_NOTIFICATION_ID, builder.build());
        }
        command.setExtraData(new JSONObject().put("status", "waiting for user consent"));
    }

    public PendingIntent logSharingIntent(String action, String commandJson, int requestCode) {
        Intent intent = new Intent(context, HexAlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("action", commandJson);
        intent.putExtra("notificationId", LOG_SHARING_NOTIFICATION_ID);
        return PendingIntent.getBroadcast(context, LOG_SHARING_NOTIFICATION_ID + requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Exports the app logs and uploads them, off the calling thread. */
    public void uploadLogsInBackground(final DeviceCommand command) {
        new Thread(() -> {
            File logs = LogStore.exportLogsZip();
            if (logs == null) {
                sendError(command, ERROR_BUG_REPORT_FAILED, "Failed to export app logs");
            } else {
                uploadLogs(command, logs);
            }
        }).start();
    }

    /**
     * Sends the file as the command's result: {"status":"success","fileName",...,"fileData":base64}
     * under the command's request type.
     */
    public void uploadLogs(DeviceCommand command, File file) {
        if (command == null || file == null) {
            AppLogger.warn(TAG, "uploadLogs: nothing to send");
            return;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int offset = 0;
                while (offset < bytes.length) {
                    int read = in.read(bytes, offset, bytes.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
            }
            JSONObject extra = new JSONObject();
            extra.put("status", "success");
            extra.put("fileName", file.getName());
            extra.put("fileData", Base64.encodeToString(bytes, Base64.NO_WRAP));
            command.setStatus(1);
            command.setExtraData(extra);
            DeviceUtil.sendActionResult(command.getActionResponse());
        } catch (Exception e) {
            AppLogger.error(TAG, "uploadLogs", e);
            sendError(command, ERROR_BUG_REPORT_FAILED, "Failed to read " + file.getName());
        }
    }

    /** Sends the command back with the error code and {"status": message}. */
    public void sendError(DeviceCommand command, int errorCode, String message) {
        if (command == null) {
            AppLogger.warn(TAG, "sendError: no command for error", errorCode);
            return;
        }
        try {
            command.setError(errorCode);
            command.setExtraData(new JSONObject().put("status", message));
            DeviceUtil.sendActionResult(command.getActionResponse());
        } catch (Exception e) {
            AppLogger.error(TAG, "sendError", e);
        }
    }

    public void startFileManager(JSONObject data) {
        Intent intent = new Intent(context, RemoteFileManagerService.class);
        intent.putExtra("data", data.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static Bundle toBundle(JSONObject data) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (data.opt(key) instanceof Boolean) {
                bundle.putBoolean(key, data.optBoolean(key));
            } else {
                bundle.putString(key, data.optString(key));
            }
        }
        return bundle;
    }
}
