/*
 * Static and instance helpers that check and change the device's location state and answer
 * location commands. Settings checks read LocationManager providers, the secure location mode,
 * permissions and Play services availability; requestLocationSettings and
 * LocationDialogClickListener use them to prompt the user or open system settings. The tracking
 * flag is kept as a JSON string inside the "LocationSettings" preference. updateLocationSettings
 * writes it, and isLocationTrackingEnabled and getLocationInfo read it, so location replies and
 * the LocationService singleton follow the server setting. Location results from LocationFetcher
 * are sent back through intents, either from getLocationInfo or from the user-initiated note
 * dialog.
 */
package app.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.MdmIntentServiceHandler;
import com.velvivel.mdm.service.CommunicationService;
import com.velvivel.mdm.service.MdmServiceHandler;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.service.MdmServiceUtil;
import app.ui.callback.StatusListener;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationUtil
{

    /**
     * Plain factory for the instance methods (note dialog and tracking settings); no state is
     * held, so each call gives an independent object.
     */
    public static LocationUtil create()
    {

        return new LocationUtil();
    }

    public static void goToLocationSettings(Context context)
    {
        try
        {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a
            // service; failures, e.g. no activity handling the action, are only logged.
            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        catch (Exception e)
        {
            AppLogger.error("LocationUtil", "goToLocationSettings: ", e);
        }
    }

    public static boolean isOnlyGpsEnabled(Context context)
    {
        // GPS on with network off gives true; both on, or GPS off, gives false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsEnabled && !isNetworkEnabled;
    }

    // Check to see if google play services app is available.
    public static boolean isPlayServicesAvailable(Context context)
    {
        // Zero is the success result of GoogleApiAvailability, so any other code (missing,
        // outdated or disabled services) counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    ///check wiether location is enabled or not
    public static boolean isLocationEnabled(Context context)
    {

        // Counts location as on when either the GPS or the network provider is enabled; other
        // providers are not checked.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when either fine or coarse location permission is granted.
     */
    public static boolean isLocationPermissionGranted(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // return ture if High accuracy selected
    public static boolean isHighAccuracyMode(Context context)
    {
        // Up to API 19 this always returns true
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
        {
            // Starts at LOCATION_MODE_OFF so a missing setting yields false rather than an
            // exception.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try
            {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("LocationUtil", "isLocationModeHighAccuracy: ", e);
            }
            return (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        return true;
    }

    /**
     * Reads the "gcmRegistered" flag, preferring device-protected storage on API 24+ when PrefKeys
     * knows the key, since that storage is readable before the user unlocks. Otherwise it falls
     * back to the normal preferences, which are skipped while the user is locked. Example: a
     * locked device on API 23 has no readable store and returns false.
     */
    public static boolean isGcmRegistered(Context context)
    {
        Context directBootContext = context.getApplicationContext();
        SharedPreferences directBootSharedPrefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            directBootContext = context.getApplicationContext().createDeviceProtectedStorageContext();
            directBootSharedPrefs = PreferenceManager.getDefaultSharedPreferences(directBootContext);
        }
        SharedPreferences prefs = DeviceUtil.isUserLocked(context.getApplicationContext()) ? null : PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isRegistered = false;
        if (PrefKeys.isKnownKey("gcmRegistered") && directBootSharedPrefs != null)
        {
            isRegistered = directBootSharedPrefs.getBoolean("gcmRegistered", false);
        }
        else if (prefs != null)
        {
            isRegistered = prefs.getBoolean("gcmRegistered", false);
        }
        return isRegistered;
    }

    /**
     * action must be non-null because commandData is read outside the try; every other failure is
     * swallowed and may leave message without LocationInfo.
     */
    public static JSONObject getLocationInfo(final Context context, final DeviceCommand action)
    {
        Log.d("Location", "Inside location nfo");
        JSONObject locationInfo = action.commandData;
        JSONObject message = new JSONObject();

        try
        {

            // The new module answers asynchronously: it returns "in progress" now, and the real
            // location is sent later by the fetcher callback. Without the flag, the reply carries
            // the location synchronously.
            if (locationInfo != null && locationInfo.optBoolean("useNewLocationModule", false))
            {
                PreferenceStore mPrefs = PreferenceStore.create(VelvivelApplication.context);
                String isLocationTrackingDisabled = "true";
                try
                {
                    // A missing or unparsable "LocationSettings" preference leaves the default
                    // "true", so tracking counts as disabled unless the stored string is exactly
                    // "false".
                    final org.json.JSONObject settingsPref = new org.json.JSONObject(mPrefs.getString("LocationSettings", null));
                    isLocationTrackingDisabled = (settingsPref.getString("locationTrackingDisabled"));
                }
                catch (Exception e)
                {
                }

                if (isLocationTrackingDisabled.equals("false"))
                {
                    LocationFetcher locationFetcher = new LocationFetcher(context, result ->
                    {
                        Intent respIntent = new Intent();
                        respIntent.putExtra("DATA", result.toString());
                        // The response is sent from a new thread so sending does not run on the
                        // callback's thread.
                        new Thread(() ->
                        {
                            new MdmServiceUtil().sendResponse(respIntent);
                        }).start();
                    });
                    // Fetching is queued and this method returns before any location is known.
                    locationFetcher.enqueueFetch(action);
                    JSONObject locationData = new JSONObject();
                    locationData.put("LocationInfoStatus", "in progress");
                    message.put("LocationInfo", locationData);
                }
                else
                {
                    JSONObject locationData = new JSONObject();
                    // Error 2001 is returned both here and in the legacy branch when tracking is
                    // off.
                    locationData.put("ErrorCode", 2001);
                    locationData.put("ErrorMessage", "Location tracking not enabled for this device");
                    message.put("LocationInfo", locationData);

                }
            }
            else
            {


                PreferenceStore mPrefs = PreferenceStore.create(VelvivelApplication.context);
                String isLocationTrackingDisabled = "true";
                try
                {

                    final org.json.JSONObject settingsPref = new org.json.JSONObject(mPrefs.getString("LocationSettings", null));
                    isLocationTrackingDisabled = (settingsPref.getString("locationTrackingDisabled"));
                }
                catch (Exception e)
                {
                }

                if (isLocationTrackingDisabled.equals("false"))
                {
                    // Legacy path: the LocationService singleton supplies the location inline in
                    // this reply.
                    message.put("LocationInfo", LocationService.getInstance(context).getLocation());
                }
                else
                {
                    JSONObject locationData = new JSONObject();
                    locationData.put("ErrorCode", 2001);
                    locationData.put("ErrorMessage", "Location tracking not enabled for this device");
                    message.put("LocationInfo", locationData);
                }


            }

        }
        catch (Exception e)
        {
        }
        return message;
    }

    /**
     * Checks the location settings through a Google API client and reacts to the result.
     *
     * @param listener - {@link StatusListener} whose onStatusResult method is called when the settings need a resolution.
     */


    public static void requestLocationSettings(Context context, final StatusListener listener)
    {
        final String TAG = "LocationUtil";
        GoogleApiClient googleApiClient;
        GoogleApiClient.Builder apiClientBuilder;
        // A fresh client is built on each call and kept only in this local variable, so it lives
        // only for this pending settings check.
        apiClientBuilder = new GoogleApiClient.Builder(context);

        apiClientBuilder.addApi(LocationServices.API);
        googleApiClient = apiClientBuilder.build();

        //first the client will connect. Connection is asynchronous
        googleApiClient.connect();

        // The request describes what the check must satisfy: high accuracy, updates every 10 000
        // ms and no faster than every 5 000 ms.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(100); // high accuracy
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);

        ArrayList<LocationRequest> requests = new ArrayList<>();
        requests.add(locationRequest);


        // setAlwaysShow(true) marks location as required, which changes how the resolution dialog
        // is presented.
        final LocationSettingsRequest request = new LocationSettingsRequest.Builder().addAllLocationRequests(requests).setAlwaysShow(true).build();


        // The callback runs after the asynchronous connect and check finish; only the four status
        // codes below are handled, and any other result is ignored.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, request).setResultCallback(new ResultCallback<Result>()
        {
            @Override
            public void onResult(Result apiResult)
            {
                // The cast relies on checkLocationSettings delivering a LocationSettingsResult.
                final LocationSettingsResult result = (LocationSettingsResult) apiResult;
                final Status status = result.getStatus();
                switch (status.getStatusCode())
                {
                    case 0: // settings satisfied
                        AppLogger.debug(TAG, "All location settings are satisfied.");
                        // Even when the settings are satisfied, the user is sent to system
                        // settings if DeviceUtil.isMiuiDevice() is true on API 28+, location is on
                        // but not in high-accuracy mode, and kiosk mode is off.
                        if (DeviceUtil.isMiuiDevice() && Build.VERSION.SDK_INT >= 28 && isLocationEnabled(context) && !isHighAccuracyMode(context) && !KioskUtil.getInstance().isKioskModeEnabled2(context))
                        {
                            goToLocationSettings(context);
                        }
                        break;
                    case 6: // resolution required
                        AppLogger.error(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");
                        // With a null listener nothing is shown and the settings stay unchanged.
                        if (listener != null)
                        {
                            listener.onStatusResult(status);
                        }
                        break;
                    case 8502: // settings change unavailable
                        AppLogger.error(TAG, "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        // In kiosk mode the settings screen is not opened, but the broadcast still
                        // tells receivers the location flow has ended.
                        if (!KioskUtil.getInstance().isKioskModeEnabled2(context))
                        {
                            goToLocationSettings(context);
                        }
                        context.sendBroadcast(new Intent("LOCATION_DIALOG_CLOSED"));
                        break;
                    case 17: // API not connected
                        AppLogger.error(TAG, "Google play service API not connected ");
                        // Same kiosk rule as above, but no LOCATION_DIALOG_CLOSED broadcast is
                        // sent for this case.
                        if(!KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                            goToLocationSettings(context);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Shows a non-cancelable note prompt: Send acknowledges with the typed note plus a freshly
     * fetched location, and Cancel just closes it. The context must be able to host an
     * AlertDialog.
     */
    public void showLocationNoteDialog(final Context context)
    {
        EditText messageInput;

        try
        {
            Log.d("LocationUtil", "getMessage()");
            final LayoutInflater li = LayoutInflater.from(context);
            final View view = li.inflate(R.layout.push_location, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);

            messageInput = (EditText) view.findViewById(R.id.lMessage);
            builder.setCancelable(false).setPositiveButton("Send", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Dismissal happens before the fetch starts; the broadcast from the dismiss
                    // listener does not wait for the location result.
                    dialogInterface.dismiss();

                    try
                    {
                        Log.d("LocationUtil", "onClickSend");

                        final JSONObject message = new JSONObject();

                        // On Android's JSONObject a null value removes the key, so the reply
                        // carries no CommandUUID.
                        message.put("CommandUUID", null);
                        message.put("Status", "Acknowledged");

                        String lMessage = messageInput.getText().toString();
                        Log.d("LocationUtil", "LocationNote" + " " + lMessage);
                        // An empty note is replaced by "no note" so the field is never blank.
                        if (lMessage.equals(""))
                        {
                            lMessage = "no note";
                        }

                        message.put("LocationNote", lMessage);

                        // The application context outlives the dialog's context, which may be gone
                        // by the time the fetch completes.
                        final Context appContext = context.getApplicationContext();

                        final LocationFetcher locationFetcher = new LocationFetcher(appContext, result ->
                        {
                            message.put("LocationInfo", result);

                            final Intent resultIntent = new Intent("com.velvivel.mdm.PROCESS_ACTION_RESULT");
                            resultIntent.putExtra("DATA", message.toString());

                            // Routing: when DeviceUtil.isPeriodicSyncType() is true, the result
                            // goes to CommunicationService. Otherwise API 26+ enqueues a
                            // JobIntentService job, since background service starts are restricted
                            // there, and older versions start MdmServiceHandler directly.
                            if (DeviceUtil.isPeriodicSyncType())
                            {
                                CommunicationService.dispatchIntent(resultIntent);
                            }
                            else
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    JobIntentService.enqueueWork(appContext, MdmIntentServiceHandler.class, 927539, resultIntent);
                                }
                                else
                                {
                                    resultIntent.setClass(appContext, MdmServiceHandler.class);
                                    appContext.startService(resultIntent);
                                }
                            }
                        });
                        // No command is passed; the callback above builds the whole reply itself.
                        locationFetcher.enqueueFetch(null);
                    }
                    catch (Exception e)
                    {
                        Log.e("LocationUtil", "dataCollection Exception " + e.toString());
                    }

                }

            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // cancel() also triggers the dismiss listener, so Cancel sends
                    // LOCATION_DIALOG_CLOSED as well.
                    dialogInterface.cancel();
                }
            });

            // create alert dialog
            AlertDialog alertDialog = builder.create();
            // show it
            alertDialog.show();
            // Set after show() but before any button can dismiss the dialog, so it fires for Send
            // and Cancel alike.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    context.sendBroadcast(new Intent("LOCATION_DIALOG_CLOSED"));
                }
            });
        }
        catch (Exception e1)
        {
            Log.d("LocationUtil", "getMessage() Exception " + e1);
            Log.e("LocationUtil", "getLocInfo: ", e1);
        }
    }

    /**
     * Only the exact stored string "false" counts as enabled; no preference, bad JSON or a missing
     * key all give false.
     */
    public boolean isLocationTrackingEnabled()
    {

        PreferenceStore mPrefs1 = PreferenceStore.create(VelvivelApplication.context);
        String isLocationTrackingDisabled1 = "true";
        try
        {

            final org.json.JSONObject settingsPref = new org.json.JSONObject(mPrefs1.getString("LocationSettings", null));
            isLocationTrackingDisabled1 = (settingsPref.getString("locationTrackingDisabled"));
        }
        catch (Exception e)
        {
        }

        return isLocationTrackingDisabled1.equals("false");

    }

    public void updateLocationSettings(final Context context, final JSONObject deviceInfo)
    {
        // Snapshot taken before writing, so a change can be detected and the LocationService
        // started or torn down only on transitions.
        boolean isLocationTrackingEnabledBefore = isLocationTrackingEnabled();

        try
        {
            final org.json.JSONObject locationSettings = deviceInfo.getJSONObject("LocationSettings");
            if (locationSettings != null)
            {
                // getBoolean throws when the key is missing or not coercible to boolean, aborting
                // the whole update so nothing is stored.
                final Boolean locationTrackingDisabled = locationSettings.getBoolean("locationTrackingDisabled");
                final Boolean enforceLocationHighAccuracy = DeviceUtil.getJsonBoolean(deviceInfo, "enforceLocationAccuracy", Boolean.FALSE);
                // Stored as the string "true" or "false" because readers compare it as a string.
                String trackingDisabledValue = locationTrackingDisabled.toString();
                PreferenceStore settingsStore = PreferenceStore.create(VelvivelApplication.context);
                String savedSettings = settingsStore.getString("LocationSettings", null);
                JSONObject settingsPref = new JSONObject();
                try
                {
                    if (savedSettings != null)
                    {
                        // Existing JSON is merged so other keys in the LocationSettings preference
                        // survive.
                        settingsPref = new JSONObject(savedSettings);
                    }
                    settingsPref.put("locationTrackingDisabled", trackingDisabledValue);
                    settingsStore.putString("LocationSettings", settingsPref.toString());
                }
                catch (Exception e)
                {
                    Log.e("PolicyDataManager", "updateSettingsPref: ", e);
                }
                PreferenceStore.getInstance().putBoolean("enforceLocationHighAccuracy", enforceLocationHighAccuracy);
            }
        }
        catch (Exception e)
        {
            Log.e("LocationUtil", "updateLocationSettings: ", e);
        }

        // Example: a stored "true" before and false received now turns tracking on and calls
        // LocationService.getInstance; the reverse tears the service down.
        if (isLocationTrackingEnabledBefore != isLocationTrackingEnabled())
        {
            // Start or stop the location service to match the new setting
            if (isLocationTrackingEnabled())
            {
                LocationService.getInstance(context);
            }
            else
            {
                // Teardown order: disconnect the API client, stop LocationManager updates
                // addressed to the service, then null the static instance.
                LocationService locationService = LocationService.getInstance(context);
                if (locationService.apiClient.isConnected())
                {
                    locationService.apiClient.disconnect();
                }
                if (locationService.locationManager != null)
                {
                    locationService.locationManager.removeUpdates(locationService);
                }
                LocationService.instance = null;
            }

        }

    }
}
