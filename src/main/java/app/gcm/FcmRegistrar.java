/*
 * Gets a push token from either Pushy or Firebase, stores it and hands off to the enrollment
 * service. startRegistration picks the provider from a stored push mode and Google Play services
 * availability, then runs one of two AsyncTasks. The Firebase path finishes in
 * TokenRefreshListener on the main thread. A stored token goes through saveTokenAndNotify, which
 * persists it and then broadcasts and queues enrollment work. Failures go through
 * reportGcmFailure, which re-runs startRegistration up to three times, counted in preferences,
 * before passing the error on to enrollment.
 */
package app.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.InstanceIdResult;
import app.location.LocationUtil;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import me.pushy.sdk.Pushy;

public class FcmRegistrar {

    public FcmRegistrar(){}

    /**
     * The three keys are written in one batch so they are committed together. type is 1 for
     * Firebase and 2 for Pushy, as the callers here pass it. Preferences use the application-wide
     * context, while the broadcast and the enrollment work use the given context.
     */
    public static void saveTokenAndNotify(Context context, String token, int type) {
        PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
        prefs.beginBatch();
        prefs.putString("gcmToken", token);
        prefs.putBoolean("gcmRegistered", true);
        prefs.putInt("pushType", type);
        prefs.commit();

        sendFailureBroadcast(context);
        sendEnrollmentIntent(context);
    }

    /**
     * Sends an implicit broadcast with this action and no extras. Both saveTokenAndNotify and the
     * reporting branch of reportGcmFailure call it before enrollment work is queued.
     */
    private static void sendFailureBroadcast(Context context) {
        Intent tokenStatusIntent = new Intent();
        tokenStatusIntent.setAction("com.velvivel.mdm.GCM_FAILED");
        context.sendBroadcast(tokenStatusIntent);
    }

    /**
     * Retries while no token is registered and fewer than three retries are recorded. Example:
     * with the counter at 0, 1 and 2, each failure starts a new attempt and stores 1, 2 and 3; the
     * next failure sees 3 and forwards the error. startRegistration only launches async work, so
     * the counter is written before that attempt finishes.
     */
    public static void reportGcmFailure(Context context, String error) {
        Log.d(TAG, "sendGCMErrorToServer");
        Boolean isGcmRegistered = LocationUtil.isGcmRegistered(context);
        int enableAttemptCount = PreferenceStore.create(context.getApplicationContext()).getInt("gcmEnableRetryAttempt", 0);
        if (!isGcmRegistered && enableAttemptCount < 3) {
            startRegistration(context);
            enableAttemptCount++;
            new PreferenceStore(context.getApplicationContext()).putInt("gcmEnableRetryAttempt", enableAttemptCount);
        } else {
            sendFailureBroadcast(context);
            sendEnrollmentIntent(context, error);
        }
    }

    /**
     * A result of 0 is ConnectionResult.SUCCESS; any other status, such as services missing,
     * disabled or out of date, returns false.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        if (result != 0) {
            AppLogger.debug(TAG, "Google play not supported");
            return false;
        }

        return true;
    }

    /**
     * Reads the mode from device-protected storage on Android N and later when PrefKeys knows the
     * key. Otherwise it reads normal preferences if the user is unlocked, and falls back to 0 when
     * neither is readable.
     */
    public static Boolean shouldUsePushy(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPrefs = null;
        SharedPreferences deviceSharedPrefs = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = appContext.createDeviceProtectedStorageContext();
            deviceSharedPrefs = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        if (!DeviceUtil.isUserLocked(appContext)) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        // Any value other than 2 or 3, including the fallback 0, yields false, so
        // startRegistration tries Firebase.
        int pushMode;
        if (PrefKeys.isKnownKey("pushMode") && deviceSharedPrefs != null) {
            pushMode = deviceSharedPrefs.getInt("pushMode", 0);
        } else if (sharedPrefs != null) {
            pushMode = sharedPrefs.getInt("pushMode", 0);
        } else {
            pushMode = 0;
        }

        // Mode 3 always uses Pushy; mode 2 falls back to it without Google Play services
        if ((pushMode == 2 && !isGooglePlayAvailable(context)) || pushMode == 3) {
            return true;
        }
        return false;
    }

    /**
     * From Android O, work goes through JobIntentService instead of startService. The job id must
     * match the other overload, because JobIntentService expects one id per service class. Older
     * versions start the service directly, with the error in the gcmerror extra.
     */
    private static void sendEnrollmentIntent(Context context, String error) {
        Intent tokenUpdateIntent = new Intent("com.velvivel.mdm.TOKENUPDATE");
        tokenUpdateIntent.putExtra("gcmerror", error);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, tokenUpdateIntent);

        } else {
            tokenUpdateIntent.setClass(context, EnrollmentService.class);
            context.startService(tokenUpdateIntent);
        }
    }

    /**
     * Same routing and job id as the overload above, but sends no gcmerror extra;
     * saveTokenAndNotify uses this one.
     */
    private static void sendEnrollmentIntent(Context context) {
        Intent tokenUpdateIntent = new Intent("com.velvivel.mdm.TOKENUPDATE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, EnrollmentJobService.class, 927541, tokenUpdateIntent);
            
        } else {
            Intent i = new Intent("com.velvivel.mdm.TOKENUPDATE", null, context, EnrollmentService.class);
            context.startService(i);
        }
    }

    /**
     * Pushy.register runs synchronously, so it is called on the AsyncTask worker thread. Any
     * exception goes to reportGcmFailure, which may start another registration. The exception is
     * also returned, but onPostExecute ignores it.
     */
    public static class PushyRegisterTask extends AsyncTask<Void,Void,Exception> {
        @Override
        protected Exception doInBackground( Void... params ) {
            Context context = VelvivelApplication.context;
            try {
                String pushyToken = Pushy.register(context);
                AppLogger.debug("Pushy", "Pushy device token registration ");
                // push type 2: Pushy
                saveTokenAndNotify(context, pushyToken, 2);
            }
            catch ( Exception exc ) {
                reportGcmFailure(context, exc.getMessage());
                AppLogger.debug("Pushy", "Pushy execption: " + exc);
                return exc;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
        }
    }

    /**
     * Only starts the Firebase instance-ID request and returns; the token or error arrives later
     * in TokenRefreshListener. The catch covers exceptions thrown while starting the request.
     */
    public static class TokenRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Context context = VelvivelApplication.context;
            try {
                Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
                task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new TokenRefreshListener(this, context));
            } catch (Exception ex) {
                AppLogger.debug(TAG, "Failed to complete token refresh: " + ex);
                reportGcmFailure(context, ex.getMessage());
                Log.e(TAG, "doInBackground: ", ex);
            }
            return null;
        }
    }

    private static final String TAG = "FcmListenerService";

    /**
     * Pushy is checked first, and Pushy.listen is called before its token request. If Pushy is not
     * selected and Play services are missing, nothing runs, no failure is reported and the retry
     * counter stays as it is.
     */
    public static void startRegistration(Context context) {
        AppLogger.info(TAG,"GCM Registration called ");
        if (shouldUsePushy(context)) {
            Pushy.listen(context);
            new PushyRegisterTask().execute();
        } else if (isGooglePlayAvailable(context)) {
            new TokenRefreshTask().execute();
        }
    }
}
