/*
 * Supports enrollment through the launch-parameter provider and the enrollment broadcast.
 * startAdminActivation reports an existing enrollment and opens the admin activation screen.
 * getLaunchParam reads single values from the provider. sendEnrollmentToServer turns the enroll
 * fields on the singleton into an AUTO_ENROLL request for a background service. context is
 * assigned only in sendKnoxEnrollBroadcast, so sendEnrollmentToServer depends on that call having
 * run.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.ui.AdminActivationActivity;

import app.gcm.FcmRegistrar;

import org.json.JSONObject;

public class KnoxEnrollmentUtil {
    public static KnoxEnrollmentUtil instance;
    public Context context;
    public String enrollUrl ="";
    public String enrollToken = "";
    public String enrollUser = "";
    public String enrollFlag = "";
    public String appSecret = "";
    public JSONObject enrollParams;

    /**
     * Builds the shared instance lazily on first call, with no synchronization.
     */
    public static KnoxEnrollmentUtil getInstance() {
        if (instance == null) {
            instance = new KnoxEnrollmentUtil();
        }
        return instance;
    }

    /**
     * When the device is already enrolled in either mode, it reports success, syncs the device and
     * starts push registration. The activation screen opens in both cases. NEW_TASK is needed
     * because mContext may not be an activity.
     */
    public void startAdminActivation(Context mContext) {
        if (DeviceUtil.isKnoxEnrolled(mContext) || DeviceUtil.isKnoxDeviceOwnerEnrolled(mContext)){
            getInstance().sendKnoxEnrollBroadcast(true);
            DeviceUtil.syncDevice();
            FcmRegistrar.startRegistration(mContext);
        }
        Intent knoxEnrollActivity = new Intent(mContext,AdminActivationActivity.class);
        knoxEnrollActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(knoxEnrollActivity);
    }

    /**
     * Returns the named column from the provider's first row. It returns null when there is no row
     * or when any exception is raised. The input parameter is reused to carry the result.
     */
    public String getLaunchParam(Context mContext, String input) {
        try {
            Context appContext = mContext.getApplicationContext();
            ContentResolver contentResolver = appContext.getContentResolver();
            Uri uri = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/launchparam");
            Cursor registrationInfoCursor = contentResolver.query(uri, null, null, null, null);
            try {
                if (registrationInfoCursor.moveToFirst()) {
                    int mdmurlIndex = registrationInfoCursor.getColumnIndex(input);
                    input = registrationInfoCursor.getString(mdmurlIndex);
                    return input;
                }
            } finally {
                if (registrationInfoCursor != null) {
                    registrationInfoCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sends the result with the app secret and the stored DeviceId. The permission argument limits
     * delivery to receivers that hold that permission.
     */
    public void sendKnoxEnrollBroadcast(boolean result){
        Log.d("KnoxEnrollmentUtil","knox broadcast called : "+result);
        context = VelvivelApplication.context;
        String KNOX_ENROLLMENT = "com.sec.enterprise.knox.intent.action.ENROLL";
        String EXTRA_KNOX_PERMISSION = "com.sec.enterprise.knox.cloudmdm.smdms.permission.SAMSUNG_MDM_SERVICE";
        String EXTRA_APP_SECRET = "com.sec.enterprise.knox.intent.extra.APP_SECRET";
        String EXTRA_DEVICE_ID = "com.sec.enterprise.knox.intent.extra.DEVICE_ID";
        String EXTRA_RESULT = "com.sec.enterprise.knox.intent.extra.RESULT";
        Intent knoxEnrollBroadcastIntent = new Intent(KNOX_ENROLLMENT);
        knoxEnrollBroadcastIntent.putExtra(EXTRA_APP_SECRET, appSecret);
        knoxEnrollBroadcastIntent.putExtra(EXTRA_DEVICE_ID, PreferenceStore.create(context).getString("DeviceId", ""));
        knoxEnrollBroadcastIntent.putExtra(EXTRA_RESULT, result);
        context.sendBroadcast(knoxEnrollBroadcastIntent, EXTRA_KNOX_PERMISSION);
    }

    /**
     * Replaces every occurrence of the full prefix with www, or else of the bare https prefix,
     * anywhere in the string, not just at its start. Plain http strings come back unchanged.
     */
    public static String stripScheme(String uri) {
        String urlString = uri;
        if (uri.contains("https://www.")) {
            urlString =uri.replace("https://www.", "");
        } else if (uri.contains("https://")) {
            urlString =uri.replace("https://", "");
        }
        return urlString;
    }

    /**
     * On O and later the request goes through JobIntentService, because background startService is
     * restricted there; its job id must stay the same for that service. Any failure is only
     * logged.
     */
    public void sendEnrollmentToServer(){
        try {
            DeviceUtil deviceUtil = new DeviceUtil(context);
            enrollParams = deviceUtil.getEnrollJsonParameter2(enrollUrl, enrollUser, enrollToken, enrollFlag);
            Intent enroll = new Intent("com.velvivel.mdm.AUTO_ENROLL");
            enroll.putExtra("parameter", enrollParams.toString());
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, enroll);
            }else{
                enroll.setClass(context,EnrollmentService.class);
                context.startService(enroll);
            }
        } catch (Exception e) {
            Log.e("KnoxEnrollmentUtil","sendToServer: ",e);
        }

    }

}
