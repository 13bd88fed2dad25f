/*
 * Applies device-management settings and reads device state back: Wi-Fi, hotspot, Bluetooth,
 * camera, storage encryption, screen rotation, the lock password and user restrictions. Settings
 * come from PolicyDataManager payloads, RestrictionPolicy2 and preferences, and results go to
 * DevicePolicyManager, system settings or hidden platform methods reached by reflection. Almost
 * every failure is logged and swallowed, so callers get a default value rather than an exception.
 * Root detection offers four checks plus a file probe over rootPaths. canExecuteSu records its
 * outcome under "rootedDevice", and isDeviceRooted reads that flag before running the one check
 * chosen by a stored preference.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.log.AppLogger;
import app.policy.MdmContentObserver;
import app.policy.PasscodePolicy;
import app.policy.PolicyDataManager;
import app.boot.RestrictionPolicy2;
import app.util.DeviceUtil;
import app.kiosk.util.VelvivelHelper;
import core.proxy.ProxyInvoker;
import core.security.RootDetector;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds no per-instance state, so the shared instance and a fresh one behave the same; the static
 * helpers can be called without any instance.
 */
public class RestrictionPolicyUtil {

    /**
     * Filled lazily by getInstance on first use and returned on every later call.
     */
    public static RestrictionPolicyUtil instance = null;
    /**
     * Filled by the static block below. runAllRootMethods checks every entry and uses each path
     * string as its own JSON key. Because the list is public and mutable, entries added elsewhere
     * are checked too.
     */
    public static ArrayList<String> rootPaths = new ArrayList<>();

    static {
        rootPaths.add("/system/xbin/su");
        rootPaths.add("/system/bin/su");
        rootPaths.add("/system/app/Superuser.apk");
        rootPaths.add("/sbin/su");
        rootPaths.add("/data/local/bin/su");
        rootPaths.add("/data/local/xbin/su");
        rootPaths.add("/system/bin/failsafe/su");
        rootPaths.add("/data/local/su");
        rootPaths.add("/system/sd/xbin/su");
    }

    /**
     * Runs canExecuteSu off the calling thread, because that call starts a process and blocks
     * until it exits. The result is stored under "hasRootAccess". canExecuteSu separately writes
     * "rootedDevice", so one run updates both keys.
     */
    public static class RootCheckTask extends AsyncTask<Void, Void, Boolean> {

        public Context context;

        public RootCheckTask(Context context) {
            this.context = context;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            boolean hasRootAccess = RestrictionPolicyUtil.canExecuteSu();
            // Stored through a store built from the task's context, while canExecuteSu writes
            // through PreferenceStore.getInstance(), so the two keys may go through different
            // store objects.
            PreferenceStore.create(context).putBoolean("hasRootAccess", hasRootAccess);
            return hasRootAccess;
        }

    }
    
    public static RestrictionPolicyUtil getInstance() {
        if (null == instance) {
            instance = new RestrictionPolicyUtil();
        }
        return instance;
    }

    /**
     * Stored value 0 turns the radio off and disallows Wi-Fi. Value 1, the default when nothing is
     * stored, allows Wi-Fi without enforcing it. Value 2 allows Wi-Fi and enforces it. Any other
     * value changes nothing. If RestrictionPolicy2 is unavailable, only case 0 has an effect,
     * because only the radio toggle remains.
     */
    public void applyPreferredWifiState(Context context){
        int preferredWiFiState = PreferenceStore.getInstance().getInt("preferredWiFiState", 1);
        RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();

        switch (preferredWiFiState){
            case 0:
                // Only the off state is pushed to the radio; cases 1 and 2 leave the current
                // on/off state alone and change only the policy flags.
                setWifiPolicy(context,false);
                if(restrictionPolicy!=null) {
                    restrictionPolicy.setAllowWifi(false);
                }
                break;
            case 2:
                if(restrictionPolicy!=null) {
                    restrictionPolicy.setAllowWifi(true);
                    restrictionPolicy.setWifiEnforced(true);
                }
                break;
            case 1:
                if(restrictionPolicy!=null) {
                    restrictionPolicy.setWifiEnforced(false);
                    restrictionPolicy.setAllowWifi(true);
                }
                break;
        }
    }

    /**
     * Maps a state code and a description code to a hotspot action. State 2 with desc 11 starts
     * tethering, and state 2 with desc 14 stops it. State 2 with any other desc does nothing, and
     * so does any state other than 1 or 2. Any exception, including one from the hotspot query, is
     * logged at debug level and dropped.
     */
    public void setWifiTethering(Context context,int settingState, int settingDesc){
        try {
            AppLogger.info("RestrictionPolicyUtil", "setWifiTethering: hotspotSettings: state:",
                    settingState, settingDesc);
            switch (settingState) {
                case 1:
                    // state 1 only ever turns the hotspot off
                    if (settingDesc == 13 || DeviceUtil.isHotspotEnabled(context)) {
                        // With settingDesc 13 the stop is issued without asking isHotspotEnabled,
                        // so it runs even when the hotspot already reads as off.
                        setTethering(context, false);
                    }
                    break;
                case 2:
                    if (settingDesc == 11) {
                        setTethering(context, true);
                    } else if (settingDesc == 14) {
                        setTethering(context, false);
                    }
                    break;
            }
        }catch (Exception e){
            Log.d("RestrictionPolicyUtil","setWifiTethering Exception");
        }
    }

    /**
     * On Android O and later, enabling goes through the hidden ConnectivityManager.startTethering
     * with a generated callback, and disabling goes to stopTethering. Below O, both directions use
     * the hidden WifiManager.setWifiApEnabled. No path reports success back to the caller.
     */
    public void setTethering(Context context,boolean enable)  {
        Log.e("RestrictionPolicyUtil","tethering");
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if(enable) {

                // The generated callback class needs a writable directory for its dex output; the
                // code cache directory gets a "v1" subfolder, and mkdir is harmless when the
                // folder already exists.
                File outputDir = context.getCodeCacheDir();
                Object callback = null;
                try {
                    // If loading the callback class or building the proxy throws, callback stays
                    // null and the startTethering call below still runs with that null argument.
                    Class onStartTetheringCallbackClass = getTetheringCallbackClass();

                    ProxyInvoker proxyInvoker = new ProxyInvoker(onStartTetheringCallbackClass);
                    (proxyInvoker.dexCacheDir = new File(outputDir, "v" + Integer.toString(1))).mkdir();
                    proxyInvoker.listener = new TetheringCallbackHandler(this);
                    callback = proxyInvoker.build();
                }catch (Exception e){
                    Log.e("RestrictionPolicyUtil","enableTetheringOreo Exception: ",e);
                }

                ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);

                try
                {
                    // The parameter types must match the hidden signature exactly, including the
                    // callback class. getDeclaredMethod reports a missing method by throwing, and
                    // the Exception handler logs that.
                    Method method = manager.getClass()
                            .getDeclaredMethod("startTethering", int.class,boolean.class, getTetheringCallbackClass(), Handler.class);
                    if(method == null){
                        Log.e("RestrictionPolicyUtil","startTetheringMethod is null");
                        return;
                    }
                    // Failures inside the target method arrive wrapped in
                    // InvocationTargetException and are logged by the first handler, so the caller
                    // never learns whether tethering started.
                    method.invoke(manager, 0,true,callback, null);

                }catch (Exception e){
                    Log.e("RestrictionPolicyUtil","enableTetheringNew: ",e);
                }catch (NoSuchMethodError error){
                    Log.e("RestrictionPolicyUtil","enableTetheringOreo: NoSuchMethodError");
                }catch (NoClassDefFoundError error){
                    Log.e("RestrictionPolicyUtil","enableTetheringOreo: NoClassDefFoundError");
                }
            }
            else
                stopTethering(context);
        }
        else {
            // Pre-O path: setWifiApEnabled takes a configuration and a flag and returns whether
            // the request was accepted.
            WifiManager wM = (WifiManager) context.getSystemService
                    (Context.WIFI_SERVICE);
            WifiConfiguration wificonfiguration = null;
            try {
                // A configuration is built only when enabling while Wi-Fi is on. Wi-Fi is switched
                // off first, then the access-point configuration is fetched and added as a
                // network. When enabling with Wi-Fi already off, or when disabling, a null
                // configuration is passed.
                if (enable && wM.isWifiEnabled()) {
                    wM.setWifiEnabled(false);
                    wificonfiguration = getWifiApConfiguration(wM);
                    wM.addNetwork(wificonfiguration);
                }
                Method setWifiApEnabled = wM.getClass().getMethod(
                        "setWifiApEnabled", WifiConfiguration.class, boolean.class);
                // The returned boolean is only logged; it is not returned to the caller.
                boolean status = (boolean) setWifiApEnabled.invoke(wM,
                        wificonfiguration, enable);
                AppLogger.info("RestrictionPolicyUtil", "setHotspotState: enabled: status:", enable, status);
            } catch (Exception e) {
                AppLogger.error("RestrictionPolicyUtil", "setHotspotState", e);
            }
        }
    }

    /**
     * Looks up a hidden nested class by name each time it is called, and setTethering calls it
     * twice. A missing class is logged and reported as null rather than thrown.
     */
    public final Class getTetheringCallbackClass() {
        Class onStartTetheringCallbackClass=null;
        try {
            onStartTetheringCallbackClass=Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
        } catch (ClassNotFoundException e) {
            Log.e("RestrictionPolicyUtil","classOnStartTetheringCallback: ClassNotFoundException");
        }
        return onStartTetheringCallbackClass;
    }

    /**
     * Calls the hidden stopTethering(int) with argument 0 by reflection. A missing method, a
     * missing class or a failure inside the call is logged, never thrown.
     */
    public void stopTethering(Context context)
    {
        try
        {
            ConnectivityManager manager  = context.getSystemService(ConnectivityManager.class);
            Method method = manager.getClass()
                    .getDeclaredMethod("stopTethering", int.class);
            if(method == null){
                Log.e("RestrictionPolicyUtil","stopTetheringMethod is null");
                return;
            }
            method.invoke(manager, 0);
            Log.d("RestrictionPolicyUtil",
                    "stopTethering invoked");
        }
        catch (Exception e){
            Log.e("RestrictionPolicyUtil","stopTethering error: ",e);
        }catch (NoSuchMethodError e) {
            Log.e("RestrictionPolicyUtil", "stopTethering: ", e);
        }catch (NoClassDefFoundError e){
            Log.e("RestrictionPolicyUtil","stopTethering: ",e);
        }
    }

    /**
     * Uses the application context for the WifiManager lookup and toggles the radio only when its
     * current state differs from the requested one. A null manager falls into the same else branch
     * as a matching state, so only a debug line is written.
     */
    public void setWifiPolicy( Context context, boolean option){

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled() != option) {
            wifiManager.setWifiEnabled(option);
            AppLogger.debug("RestrictionPolicyUtil", "setWifiPolicy: param:", option);
        } else{
            AppLogger.debug("RestrictionPolicyUtil", "setWifiPolicy: ignored same state param=",
                    option);
        }
    }

    /**
     * enable() and disable() only report whether the change was started; the result is logged and
     * not returned. A missing adapter, as on devices without Bluetooth, takes the "ignored"
     * branch.
     */
    public void setBluetoothPolicy(Boolean status)  {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()!= status){
            boolean result;
            if (status) {
                result = bluetoothAdapter.enable();
            } else {
                result = bluetoothAdapter.disable();
            }
            AppLogger.debug("RestrictionPolicyUtil", "setBlueToothPolicy: param: result:", status, result);
        }
        else{
            AppLogger.info("RestrictionPolicyUtil", "setBlueToothPolicy: ignored same status param:",
                    status);
        }
    }

    /**
     * value means "camera allowed", so it is inverted for setCameraDisabled. For example,
     * value=false calls setCameraDisabled(admin, true). When isRestrictionBypassAllowed is false,
     * nothing is applied and only an error line is logged.
     */
    public void setCameraPolicy(Context context, boolean value){
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDevicePolicyManager == null) {
            return;
        }

        ComponentName componentName = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        try {

            if (DeviceUtil.isRestrictionBypassAllowed()) {
                mDevicePolicyManager.setCameraDisabled(componentName,!value);
                Log.d("RestrictionPolicyUtil", "setCameraPolicy: camera "
                        + (value?"enabled":"disabled"));
            } else {
                Log.e("RestrictionPolicyUtil", "setCameraPolicy: devicePolicyManager.setCameraDisabled is not executed. "+
                        "It will throw SecurityException for non-device/profile owner enrolment");
            }
        }catch (Exception e){
            AppLogger.error("RestrictionPolicyUtil","setCameraPolicy",e);
        }
    }

    /**
     * Acts only below Android R; on R and later the call does nothing. Encryption is requested
     * only from INACTIVE and released only from ACTIVE or ACTIVATING. Other statuses, such as
     * ACTIVE_DEFAULT_KEY, are left unchanged. The status returned by setStorageEncryption is not
     * checked.
     */
    public void setEncryptionPolicy(Context context, Boolean enable){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName =  new ComponentName(context, VelvivelDeviceAdminReceiver.class);
            if (devicePolicyManager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
                if(enable && devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE){
                    devicePolicyManager.setStorageEncryption(componentName, true);
                    AppLogger.debug("RestrictionPolicyUtil", "setEncryptionPolicy: storage encryption enabled");
                }else if (!enable && (devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                        || devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING)){
                    devicePolicyManager.setStorageEncryption(componentName, false);
                    AppLogger.debug("RestrictionPolicyUtil", "setEncryptionPolicy: storage encryption disabled");
                }
            }else{
                AppLogger.warn("RestrictionPolicyUtil", "setEncryptionPolicy: Not supported");
            }
        }
    }

    /**
     * Never returns null; when no restriction payload is stored, the caller gets an empty
     * JSONObject, so lookups fall back to their defaults.
     */
    public JSONObject getRestrictionSettings(){
        PolicyDataManager policyDataManager = new PolicyDataManager();
        JSONObject payload = policyDataManager.getPayloadObject("com.velvivel.mdm.android.common",
                "com.velvivel.android.restriction");
        return (payload==null)?new JSONObject():payload;
    }

    /**
     * allowRotation true fixes the orientation: sensor rotation is set to 0 and USER_ROTATION to
     * surfaceRotation. allowRotation false sets sensor rotation back to 1 and ignores
     * surfaceRotation. Writing Settings.System needs the write-settings permission; a
     * SecurityException or any other failure is logged.
     */
    @SuppressWarnings("deprecation")
    public static void setScreenRotation(Context context,boolean allowRotation,
                                         int surfaceRotation){
        try {
            if (allowRotation) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.USER_ROTATION, surfaceRotation);
            } else {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        }catch (Exception e){
            AppLogger.error("RestrictionPolicyUtil","setScreen",e);
        }
    }

    /**
     * Code 3 maps to ROTATION_90, code 4 to ROTATION_270 and code 5 to ROTATION_180, so the codes
     * do not follow ascending angles. Any other value, including the 0 that getRotationPolicy
     * returns when nothing is stored, leaves the settings untouched.
     */
    public static void setScreenRotationState(Context context,int attr){
        // 1 restores auto-rotation, 2..5 lock the screen to a fixed rotation
        switch (attr){
            case 1:
                setScreenRotation(context,false,0);
                break;
            case 2:
                setScreenRotation(context,true,Surface.ROTATION_0);
                break;
            case 3:
                setScreenRotation(context,true,Surface.ROTATION_90);
                break;
            case 4:
                setScreenRotation(context,true,Surface.ROTATION_270);
                break;
            case 5:
                setScreenRotation(context,true,Surface.ROTATION_180);
                break;
        }
    }

    /**
     * When the restriction bypass is allowed, quality is lowered to UNSPECIFIED first. Below R the
     * minimum length is also set to 0, so resetPassword accepts any string, including an empty one
     * that clears the lock. When the new password is empty, the stored passcode policy is
     * installed again afterwards, restoring its requirements. The password text itself is never
     * logged.
     */
    public void setPassword(Context context,String strPassword){
        try {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            if(mDevicePolicyManager!=null) {
                if (DeviceUtil.isRestrictionBypassAllowed()) {
                    ComponentName componentName =
                            new ComponentName(context, VelvivelDeviceAdminReceiver.class);
                    mDevicePolicyManager.setPasswordQuality(componentName,
                            DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                    // setPasswordMinimumLength is applied only below R; on R and later only the
                    // quality is lowered before the reset.
                    if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        mDevicePolicyManager.setPasswordMinimumLength(componentName, 0);
                    }
                    mDevicePolicyManager.resetPassword(strPassword,
                            DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                }
            }
            // This branch runs even when no DevicePolicyManager was found or the bypass was
            // refused, so an empty password still triggers the policy reinstall.
            if(strPassword.equals("")) {
                PolicyDataManager policyDataManager = new PolicyDataManager();
                JSONObject payload = policyDataManager.getPayloadObject("com.velvivel.mdm.android.common",
                        "com.apple.mobiledevice.passwordpolicy");

                if (payload != null) {
                    new PasscodePolicy(payload).install(null);
                }

                AppLogger.info("RestrictionPolicyUtil", "setPassword: context password: [<blank>]");
            }else {
                AppLogger.info("RestrictionPolicyUtil", "setPassword: context password: [xxxxx]");
            }
        } catch (Exception e) {
            AppLogger.error("RestrictionPolicyUtil", "setPassword", e);
        }
    }

    /**
     * Registers the shared MdmContentObserver on the sensor-rotation setting, including descendant
     * URIs. On O and later its handler runs on the main looper. Below O it uses the calling
     * thread's looper, and new Handler() throws on a thread without a looper; that is caught and
     * logged here.
     */
    public void registerRotationObserver(Context _context){

        try {
            MdmContentObserver source;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                source = MdmContentObserver
                        .getInstance(new Handler(Looper.getMainLooper()));
            }else{
                source = MdmContentObserver
                        .getInstance(new Handler());
            }
            _context.getContentResolver().registerContentObserver(Settings.System
                    .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, source);

        }catch (Exception e){
            Log.e("RestrictionPolicyUtil","setScreenLayout: ",e);
        }
        // Runs whether or not registration succeeded, so the stored rotation code is always
        // applied once right away.
        setScreenRotationState(_context,getRotationPolicy(_context));
    }

    /**
     * Acts only on API 21 or later and only when this package is the profile owner or the device
     * owner; otherwise the call returns silently. value true adds the named restriction, and false
     * clears it. Failures are logged at debug level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyUserRestriction(Context context, String userRestriction, boolean value) {
        ComponentName adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        if(android.os.Build.VERSION.SDK_INT >= 21 && mDevicePolicyManager != null && (mDevicePolicyManager.isProfileOwnerApp(context.getPackageName()) || mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()))) {
            try {
                if (value) {
                    mDevicePolicyManager.addUserRestriction(adminComponent, userRestriction);
                } else {
                    mDevicePolicyManager.clearUserRestriction(adminComponent, userRestriction);
                }
            } catch (Exception e) {
                AppLogger.debug("RestrictionPolicyUtil", "applyUserRestrictionPolicy", e);
            }
        }
    }


    /**
     * Device owner only. "allowApplicationUninstallation" defaults to true, and the user
     * restriction takes its inverse. For example, a payload value of false adds
     * "no_uninstall_apps" and sets setAllowAppUninstallation(false). Without a payload, nothing
     * changes.
     */
    public void resetAllowUninstallAdvRestriction(Context _context){
        if(DeviceUtil.isDeviceOwner(_context)) {
            PolicyDataManager policyDataManager = new PolicyDataManager();
            JSONObject payloadObject = policyDataManager.getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.advancerestriction");
            if (payloadObject != null) {
                applyUserRestriction(_context, "no_uninstall_apps", !DeviceUtil.getJsonBoolean(payloadObject, "allowApplicationUninstallation",true));
                RestrictionPolicy2 restrictionPolicy = DeviceUtil.getRestrictionPolicy();
                if(restrictionPolicy!=null) {
                    restrictionPolicy.setAllowAppUninstallation(
                            DeviceUtil.getJsonBoolean(payloadObject, "allowApplicationUninstallation", true));
                }
                AppLogger.debug("RestrictionPolicyUtil","resetAllowUninstallAdvRestriction: completed");
            }
        } else {
            AppLogger.debug("RestrictionPolicyUtil","resetAllowUninstallAdvRestriction: not device owner. Ignoring call");
        }
    }

    /**
     * An empty stored value means no timeout is configured and yields -1. Any other text goes to
     * parseInt, and non-numeric text throws NumberFormatException to the caller.
     */
    public static int  getScreenTimeout(){
        String screenTimeoutValue = new PolicyDataManager().
                getRestriction("screenTimeout");
        return screenTimeoutValue.equals("") ? -1 : Integer.parseInt(screenTimeoutValue);
    }

    /**
     * Reads "allowRotation" with default 0. On N and later, device-protected storage is used when
     * PrefKeys knows the key. Otherwise the default preferences are read, but only once the user
     * has unlocked. For example, below N while the user is still locked, the result is 0. The same
     * lookup order is repeated in getHotspotSettings, getSafeModeConfiugured and isDeviceRooted.
     */
    public static int getRotationPolicy(Context context){
        SharedPreferences dpsharedPreferences = null;
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = appContext.createDeviceProtectedStorageContext();
            dpsharedPreferences = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        SharedPreferences sharedPreferences = null;
        // Credential-protected preferences cannot be opened before the user's first unlock, so
        // they are skipped while locked; device-protected storage stays readable.
        if (!DeviceUtil.isUserLocked(appContext)) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if(!PrefKeys.isKnownKey("allowRotation") || dpsharedPreferences == null){
            if(sharedPreferences != null) {
                return sharedPreferences.getInt("allowRotation", 0);
            }
            else{
                return 0;
            }
        }
        else{
            return dpsharedPreferences.getInt("allowRotation", 0);
        }
    }

    /**
     * Same storage selection as getRotationPolicy for "hotspotSettings", with -1 meaning no stored
     * value or no readable storage.
     */
    public int getHotspotSettings(Context context){
        SharedPreferences dpsharedPreferences = null;
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = appContext.createDeviceProtectedStorageContext();
            dpsharedPreferences = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        SharedPreferences sharedPreferences = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if(!PrefKeys.isKnownKey("hotspotSettings") || dpsharedPreferences == null){
            if(sharedPreferences != null) {
                return sharedPreferences.getInt("hotspotSettings", -1);
            }
            else{
                return -1;
            }
        }
        else{
            return dpsharedPreferences.getInt("hotspotSettings", -1);
        }
    }

    /**
     * Returns 1 for encrypted and 2 otherwise, combining two sources. The DevicePolicyManager
     * check gives 1 only for ACTIVE or ACTIVE_DEFAULT_KEY. The ro.crypto.state property gives 1,
     * 2, or -1 when unreadable or unrecognised. When the sources disagree, a known property value
     * wins. For example, a DPM status of ACTIVE_PER_USER (2) with the property "encrypted" (1)
     * returns 1.
     */
    public int getEncryptionStatus(Context context){
        DevicePolicyManager _devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // == binds tighter than ||, which binds tighter than ?:, so the whole OR selects between 1
        // and 2.
        int encryptionStateMethod1 = _devicePolicyManager.getStorageEncryptionStatus()
                == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || _devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY? 1: 2;
        AppLogger.debug("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod1: status="+encryptionStateMethod1);

        int encryptionStateMethod2 = -1;
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.crypto.state");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // All output is drained until read returns -1 before waitFor, so the child cannot
            // stall on a full output pipe.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            // Waits for the command to finish.
            process.waitFor();
            Log.d("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod2: "+output.toString());
            // trim() removes the trailing newline the property tool prints, so the comparison is
            // exact.
            if(output.toString().trim().equals("encrypted")){
                encryptionStateMethod2 = 1;
                AppLogger.debug("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod2: status="+encryptionStateMethod2);
            }else if(output.toString().trim().equals("unencrypted")){
                encryptionStateMethod2 = 2;
                AppLogger.debug("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod2: status="+encryptionStateMethod2);
            }else
                AppLogger.debug("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod2: status="+encryptionStateMethod2);
        } catch (Exception e) {
            AppLogger.warn("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod2",e);
            AppLogger.debug("RestrictionPolicyUtil", "getStorageEncryptionStatusMethod2: status="+encryptionStateMethod2);
        }

        // The property result decides whenever it is known (1 or 2); the DPM result is used only
        // when the property gave -1.
        if(encryptionStateMethod1 == encryptionStateMethod2){
            return encryptionStateMethod1;
        }else if(encryptionStateMethod2 != -1){
            return encryptionStateMethod2;
        }else{
            return encryptionStateMethod1;
        }
    }

    /**
     * Reads Settings.Secure through the application-wide context, so no caller context is needed.
     * A missing key (null) or any failure yields "", which callers cannot tell apart.
     */
    public String getCurrentAndroidSetting(String setting){
        String currentSetting = "";
        try {
            currentSetting = Settings.Secure.
                    getString(VelvivelApplication.context.getContentResolver(), setting);
            if(currentSetting == null){
                currentSetting = "";
            }
        }catch (Exception e){
            Log.e("RestrictionPolicyUtil","getCurrentAndroidSetting: ",e);
        }
        return currentSetting;
    }


    /**
     * Invokes the first declared method named getWifiApConfiguration with no arguments. If such a
     * method exists, its result is returned as is, even if it is null. The fallback below is used
     * only when no such method exists or the call throws.
     */
    public WifiConfiguration getWifiApConfiguration(WifiManager wM) {
        try {
            for (Method method : wM.getClass().getDeclaredMethods()) {
                if (method.getName().equals("getWifiApConfiguration")) {
                    return (WifiConfiguration) method.invoke(wM);
                }
            }
        }
        catch (Exception e) {
            AppLogger.warn("RestrictionPolicyUtil", "getWifiApConfiguration",e);
        }
        // fall back to an open configuration named after the current network
        WifiConfiguration wificonfiguration = new WifiConfiguration();
        wificonfiguration.SSID = wM.getConnectionInfo().getSSID();
        wificonfiguration.allowedKeyManagement.set(0);
        return wificonfiguration;
    }

    /**
     * Runs /system/xbin/which su and treats any line of output as su being present. Any Throwable,
     * such as the tool being absent, gives false. The process is always destroyed in finally.
     * runAllRootMethods stores the result as "rootMethod2".
     */
    public static boolean isSuFoundByWhich(){
        Log.e("RestrictionPolicyUtil","checkRootMethod2()");
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;

        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null)
                process.destroy();
        }
        return false;
    }

    /**
     * Returns true only when su starts and exits with code 0 after receiving "exit".
     * "rootedDevice" is written as true as soon as su starts, before the exit code is known. A
     * device where su exists but refuses still keeps that flag, while this method returns false.
     * An IOException from a missing binary stores false and returns false.
     */
    public static Boolean canExecuteSu(){
        Process process;
        try {
            process = Runtime.getRuntime().exec("su");
            PreferenceStore.getInstance().putBoolean("rootedDevice",true);
        } catch (IOException e) {
            AppLogger.info("RestrictionPolicyUtil", "canExecuteSu",e);
            Log.d("RestrictionPolicyUtil", "su ex ",e);
            PreferenceStore.getInstance().putBoolean("rootedDevice",false);
            return false;
        }
        try {
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Writing "exit" lets the shell end on its own, so waitFor below can return. A failed
            // write is only logged, and the wait still follows.
            os.writeBytes("exit\n");
            os.flush();
        } catch (Exception e) {
            AppLogger.info("RestrictionPolicyUtil", "canExecuteSu",e);
        }
        int suAccess;
        try {
            suAccess = process.waitFor();
        } catch (InterruptedException e) {
            AppLogger.info("RestrictionPolicyUtil", "canExecuteSu",e);
            // Restores the interrupt flag cleared by the exception, so code further up the thread
            // can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
        AppLogger.info("RestrictionPolicyUtil","canExecuteSu=",suAccess);
        return suAccess == 0;
    }

    /**
     * Build.TAGS holds the signing tags of the system image; null tags count as not rooted.
     */
    public static boolean hasTestKeys(){
        Log.e("RestrictionPolicyUtil","checkRootMethod1()");
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * getPackageInfo throws when the named package is not installed, and any exception maps to
     * false. runAllRootMethods stores the result as "rootMethod3".
     */
    public final boolean hasSuperSuPackage(){
        Log.e("RestrictionPolicyUtil","checkRootMethod3()");
        try {
            VelvivelApplication.context.getPackageManager().getPackageInfo("eu.chainfire.supersu", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * On M and later this reports whether the device has a PIN, pattern or password lock (or a
     * locked SIM). Below M, and on any failure, it returns true, so callers treat the password as
     * present there.
     */
    public static boolean isPasswordConfigured(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                return keyguardManager.isDeviceSecure();
            } else {
                return true;
            }
        } catch(Exception e){
            Log.e("RestrictionPolicyUtil","isPasswordConfigured: Exception");
            return true;
        }
    }


    /**
     * Same storage selection as getRotationPolicy for "isSafeModeConfigured", defaulting to true
     * when nothing is stored or no storage is readable.
     */
    public Boolean getSafeModeConfiugured(Context context)
    {
        SharedPreferences dpsharedPreferences = null;
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = appContext.createDeviceProtectedStorageContext();
            dpsharedPreferences = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        SharedPreferences sharedPreferences = null;
        if (!DeviceUtil.isUserLocked(appContext)) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if(!PrefKeys.isKnownKey("isSafeModeConfigured") || dpsharedPreferences == null){
            if(sharedPreferences != null) {
                return sharedPreferences.getBoolean("isSafeModeConfigured", true);
            }
            else{
                return true;
            }
        }
        else{
            return dpsharedPreferences.getBoolean("isSafeModeConfigured", true);
        }
    }

    /**
     * Builds a report with keys rootMethod1 to rootMethod4 plus one key per rootPaths entry,
     * matching the names isDeviceRooted accepts. A RootDetector failure records false. A failing
     * put ends the loop early and returns the partial object.
     */
    public JSONObject runAllRootMethods(){
        JSONObject rootCheckResult = new JSONObject();
        try{
            rootCheckResult.put("rootMethod1",hasTestKeys());
            rootCheckResult.put("rootMethod2",isSuFoundByWhich());
            rootCheckResult.put("rootMethod3",hasSuperSuPackage());
            boolean rooted;
            try {
                rooted = RootDetector.isRooted(VelvivelApplication.context);
            }catch(Exception e){
                Log.e("RestrictionPolicyUtil","checkRootMethod4: ",e);
                rooted = false;
            }
            rootCheckResult.put("rootMethod4",rooted);
            for(int i=0;i<rootPaths.size();i++){
                String rootPath = rootPaths.get(i);
                rootCheckResult.put(rootPath,isRootPathExist(rootPath));
            }

        }catch (Exception e){
            AppLogger.error("RestrictionPolicyUtil","runAllRootMethods",e);
        }
        return rootCheckResult;
    }

    /**
     * A stored "rootedDevice" true short-circuits everything. Otherwise exactly one check runs,
     * selected by the stored "rootMethodByAction" (default "rootMethod4") through the same storage
     * order as getRotationPolicy. For example, a stored "/sbin/su" runs
     * isRootPathExist("/sbin/su").
     */
    public boolean isDeviceRooted(){
        if(PreferenceStore.getInstance().getBoolean("rootedDevice",false)){
            return true;
        }

            Context velvivelContext = VelvivelApplication.context.getApplicationContext();
            SharedPreferences dpsharedPreferences = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = velvivelContext.createDeviceProtectedStorageContext();
                dpsharedPreferences = PreferenceManager.getDefaultSharedPreferences(deviceContext);
            }
            SharedPreferences sharedPreferences = null;
            if (!DeviceUtil.isUserLocked(velvivelContext)) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(velvivelContext);
            }
            String rootMethod = "rootMethod4";
            // Unlike the other readers, a missing storage here keeps the "rootMethod4" default set
            // above instead of returning early.
            if(!PrefKeys.isKnownKey("rootMethodByAction") || dpsharedPreferences == null){
                if(sharedPreferences != null) {
                    rootMethod = sharedPreferences.getString("rootMethodByAction", "rootMethod4");
                }
            }
            else{
                rootMethod = dpsharedPreferences.getString("rootMethodByAction", "rootMethod4");
            }
            boolean rooted;
            // any other stored value is treated as a path to check
            switch (rootMethod){
                case "rootMethod1":
                    rooted = hasTestKeys();
                    break;
                case "rootMethod2":
                    rooted = isSuFoundByWhich();
                    break;
                case "rootMethod3":
                    rooted = hasSuperSuPackage();
                    break;
                case "rootMethod4":
                    try {
                        rooted = RootDetector.isRooted(VelvivelApplication.context);
                    }catch(Exception e){
                        Log.e("RestrictionPolicyUtil","checkRootMethod4: ",e);
                        rooted = false;
                    }

                    break;
                default:rooted = isRootPathExist(rootMethod);
                    break;
            }
            if(rooted){
                return true;
            }
        return false;
    }
    /**
     * Returns false without looking when DeviceUtil.hasExternalStorageAccess is false. A
     * SecurityException or any other failure from the file check also gives false.
     */
    public static boolean isRootPathExist(String rootPath){
        Log.e("RestrictionPolicyUtil","isRootPathExist()");
        if (!DeviceUtil.hasExternalStorageAccess())
            return false;
        try {
            File f = new File(rootPath);
            return f.exists();
        }catch(Exception e){
            Log.e("RestrictionPolicyUtil","isRootPathExist: ",e);
            return false;
        }

    }

    /**
     * Returns true, meaning compliant, for television devices, a missing DevicePolicyManager, no
     * stored passcode policy, a refused restriction bypass, or any exception. For a profile owner
     * on Nougat or later, the check moves to the parent profile, so the device lock is judged
     * rather than the work profile. Otherwise the result is sufficient when the device is secure
     * and the active password meets the policy, or when the helper's readiness check passes and
     * credential storage status reads 2.
     */
    public Boolean isPasswordSufficient(Context context) {
        try {
            if (DeviceUtil.isTelevision(context)) {
                return true;
            }
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager == null) {
                return true;
            }
            ComponentName componentName = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
            PolicyDataManager policyDataManager = new PolicyDataManager();
            JSONObject payload = policyDataManager.getPayloadObject("com.velvivel.mdm.android.common",
                    "com.apple.mobiledevice.passwordpolicy");
            if (payload == null) {
                AppLogger.debug("RestrictionPolicyUtil", "isPasswordSufficient: passcode policy is null");
                return true;
            }
            if (DeviceUtil.isApiAtLeastNougat() && devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                // Swapped before the bypass check, so isActivePasswordSufficient below queries the
                // parent instance for profile owners.
                devicePolicyManager = devicePolicyManager.getParentProfileInstance(componentName);
            }
            if (!DeviceUtil.isRestrictionBypassAllowed()) {
                return true;
            }
            return (isPasswordConfigured(context) && devicePolicyManager.isActivePasswordSufficient()) ||
                    (VelvivelHelper.isKnoxElmReady() && DeviceUtil.getRestrictionPolicy().getCredentialStorageStatus() == 2);
        } catch (Exception e) {
            AppLogger.error("RestrictionPolicyUtil", "isPasswordSufficient", e);
            return true;
        }
    }

    /**
     * Queries the caller's own DevicePolicyManager with no parent-profile swap, so for a profile
     * owner it reflects the work profile's password. Any exception, including a SecurityException
     * when this app is not an active admin, returns true.
     */
    public Boolean isWorkPasswordSufficient(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            boolean isWorkPasswordSufficient = devicePolicyManager.isActivePasswordSufficient();
            AppLogger.debug("RestrictionPolicyUtil","isWorkPasswordSufficient",isWorkPasswordSufficient);
            return isWorkPasswordSufficient;
        }catch(Exception e){
            AppLogger.warn("RestrictionPolicyUtil","isWorkPasswordSufficient", e);
            return true;
        }
    }
}
