/*
 * Collects device, storage, battery, telephony, network and security facts on Android and returns
 * them as JSONObject maps or plain strings. getDeviceData, getNetworkInfo and getSecurityInfo are
 * the three aggregators, and each fills one JSONObject from platform services and helper
 * utilities. They rely on smaller helpers for subscriber IDs, phone numbers, IMEIs, storage paths
 * and Ethernet details. Instance methods read the stored Context, while the static helpers take
 * their own Context. Nearly every read is wrapped so that a failure yields an empty string, 0 or
 * false instead of an exception.
 */
package app.agent.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velvivel.mdm.VelvivelApplication;

import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.RestrictionPolicyUtil;
import app.boot.SystemAppAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds only a Context, so an instance can be created and queried at any time; each call queries
 * the system again and nothing is cached between calls.
 */
public class HardwareInfo {
    /**
     * Compiled once and reused by getExternalStoragePath to split a storage path into its folder
     * names.
     */
    public static final Pattern SLASH_PATTERN = Pattern.compile("/");
    /**
     * Used by every instance method to reach system services; the static helpers ignore it and use
     * the Context they are passed.
     */
    public Context context;

    public HardwareInfo(Context context) {
        this.context = context;
    }

    /**
     * Joins the release string and the build ID in the form "Android <release> (<id>)".
     */
    public static String getOsName() {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.ID + ")";
    }

    /**
     * Divides by 1024 at most twice, so the unit depends on the input: 68719476736 bytes becomes
     * 67108864 and then 65536 (MiB), while 500 stays "500" and 2048 becomes "2".
     */
    public final String formatCapacity(long availableMemory) {
        if(availableMemory >= 1024) availableMemory = availableMemory / 1024;
        if(availableMemory >= 1024) availableMemory = availableMemory / 1024;
        return Long.toString(availableMemory);
    }

    /**
     * Returns "" when the address cannot be read, including when there is no default adapter (the
     * null dereference falls into the catch) or when the internal service object is null.
     */
    public String getBluetoothMac() {
        String bluetoothMAC = "";
        try {
            BluetoothAdapter mBluetoothadapter = BluetoothAdapter.getDefaultAdapter();
            // From API 23 on, the address is read by reflection from the adapter's private
            // mService field and its getAddress method, rather than through the public adapter
            // call used on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Field mServiceField = mBluetoothadapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);

                Object btManagerService = mServiceField.get(mBluetoothadapter);

                if (btManagerService != null) {
                    bluetoothMAC = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
                }
            } else {
                bluetoothMAC = mBluetoothadapter.getAddress();
            }
        } catch (Exception e) {
            AppLogger.error("bluetooth: bluetooth exception");
        }
        return bluetoothMAC;
    }

    /**
     * Any exception escaping the inner guards stops filling at that point, so the caller can
     * receive a partially filled object instead of an error.
     */
    public JSONObject getDeviceData() {
        JSONObject data = new JSONObject();
        try {
            data.put("DeviceName", Build.MANUFACTURER + Build.MODEL);
            data.put("OSVersion", Build.VERSION.RELEASE);
            data.put("BuildVersion", Build.DISPLAY);
            data.put("OSName", getOsName());
            data.put("SerialNumber", DeviceUtil.getSerialNumber());
            data.put("Model", Build.MODEL);
            data.put("ModelName", Build.MODEL);
            data.put("ProductName", Build.MANUFACTURER);
            data.put("Manufacture", Build.MANUFACTURER);
            data.put("UDID", DeviceUtil.getUdid(context));
            data.put("androidId", DeviceUtil.getAndroidId(context));

            // Starts at 1 and changes only for a TV (7) or a large or xlarge screen (8 when
            // DeviceUtil.isPhone is true, else 2); if the screen check throws, the value stays 1.
            int deviceType = 1;
            if (DeviceUtil.isTvDevice(context)) {
                deviceType = 7;
            } else {
                try {
                    // The masked size constants run small, normal, large, xlarge, so a value of 3
                    // or more means large or xlarge.
                    boolean isTablet = (context.getResources().getConfiguration().screenLayout
                            & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
                    if (isTablet) {
                        deviceType = DeviceUtil.isPhone(context) ? 8 : 2;
                    }
                } catch (Exception e) {
                    Log.e("exception", e.getLocalizedMessage());
                }
            }
            data.put("deviceType", deviceType);

            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Block size and count are widened to long before multiplying so the total byte count
            // of the data partition does not overflow int.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getBlockCount();
            data.put("DeviceCapacity", formatCapacity(bytesAvailable));

            StatFs av_stat = new StatFs(Environment.getDataDirectory().getPath());
            // Uses available rather than total blocks, so this figure is the free space on the
            // data partition.
            bytesAvailable = (long) av_stat.getBlockSize() * (long) av_stat.getAvailableBlocks();
            data.put("AvailableDeviceCapacity", formatCapacity(bytesAvailable));

            // When no removable card is found, or storage access is not granted, both external
            // keys are set to "" instead of being left out.
            String extDcardStr = getExternalStoragePath();
            String extCapacityStr;
            if (extDcardStr != null) {
                StatFs edstat = new StatFs(extDcardStr);
                bytesAvailable = (long) edstat.getBlockSize() * (long) edstat.getBlockCount();
                extCapacityStr = formatCapacity(bytesAvailable);
                data.put("ExternalCapacity", extCapacityStr);
            } else {
                extCapacityStr = "";
                data.put("ExternalCapacity", extCapacityStr);
            }

            String ex_av_dcardStr = getExternalStoragePath();
            String ext_av_capacityStr;
            if (ex_av_dcardStr != null) {
                StatFs edstat = new StatFs(ex_av_dcardStr);
                bytesAvailable = (long) edstat.getBlockSize() * (long) edstat.getAvailableBlocks();
                ext_av_capacityStr = formatCapacity(bytesAvailable);
                data.put("AvailableExternalCapacity", ext_av_capacityStr);
            } else {
                ext_av_capacityStr = "";
                data.put("AvailableExternalCapacity", ext_av_capacityStr);
            }

            Log.d("Battery", "getBatteryLevel");
            // Registering a null receiver for the sticky battery broadcast just returns the last
            // battery Intent without subscribing to updates.
            Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Stored as a fraction, not a percentage: level 45 with scale 100 gives 0.45.
            data.put("BatteryLevel", (float) level / (float) scale);

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a TelephonyManager the object is returned with only the device, storage and
            // battery keys.
            if(manager == null) {
                return data;
            }

            int phoneType;
            try{
                phoneType = manager.getPhoneType();
            }catch(Exception e) {
                phoneType = 0;
            }

            // Falls back to 0 if reading the phone type throws.
            data.put("CellularTechnology", phoneType);
            data.put("IMEI",DeviceUtil.getImei(context));

            Log.d("Util", "getMEID:");
            TelephonyManager meidManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String meid;
            try {
                // MEID is read only on API 26 and later; older releases, a null result or an
                // exception all give "".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    meid = meidManager.getMeid();
                    if (meid == null) {
                        meid = "";
                    }
                } else {
                    meid = "";
                }
            } catch (Exception e) {
                Log.e("Util", "getMEID: Exception:", e);
                meid = "";
            }
            data.put("MEID", meid);

            String mcc;
            try{
                mcc = manager.getSimCountryIso();
            }catch(Exception e) {
                mcc = "";
            }

            // The SIMMCC key receives the SIM country ISO code read above, and SIMMNC below
            // receives the network operator name.
            data.put("SIMMCC", mcc);

            String mnc;
            try{
                mnc = manager.getNetworkOperatorName();
            }catch(Exception e) {
                mnc = "";
            }

            data.put("SIMMNC", mnc);

        } catch (Exception e) {
            Log.e("HardwareInfo", "getData: ", e);
        }
        return data;
    }

    /**
     * Checks run in priority order and the first true one wins: 2, then 3, then 4, else 1; an
     * exception returns whatever value had been set when it was thrown.
     */
    public int getDeviceType() {
        int deviceType = 1;
        try {
            if (VelvivelHelper.isKnoxElmReady()) {
                deviceType = 2;
            } else if (DeviceUtil.isOemManagementAvailable()) {
                deviceType = 3;
            } else if (DeviceUtil.isVendorManagementAvailable()) {
                deviceType = 4;
            }
        } catch (Exception e) {
        }

        return deviceType;
    }

    /**
     * Drops the first three characters, which hold the MCC in an MCC+MNC operator string: "12345"
     * gives 45. Null or strings of up to two characters give 0.
     */
    public int parseOperatorMnc(String operator) {
        if (operator == null || operator.length() <= 2) {
            return 0;
        }

        return Integer.parseInt(operator.substring(3));
    }

    /**
     * Resolves the active subscription in the given SIM slot, then asks a TelephonyManager bound
     * to that subscription for its subscriber ID. It returns "" below API 24 or on any exception,
     * including an empty slot.
     */
    public static String getSubscriberIdForSlot(Context context, int slot) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SubscriptionManager manager = (SubscriptionManager) VelvivelApplication.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.createForSubscriptionId(manager.getActiveSubscriptionInfoForSimSlotIndex(slot).getSubscriptionId()).getSubscriberId();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static ArrayList<String> getSubscriberIdList(Context context) {
        ArrayList<String> subscriberIds = new ArrayList<String>();

        try {
            // Per-slot lookup is used on API 24 to 28, or on any release when the helper reports
            // privileged phone access; otherwise only the default subscription's ID is read.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) || DeviceUtil.hasPrivilegedPhoneAccess(context)) {
                SubscriptionManager manager = (SubscriptionManager) VelvivelApplication.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                // Each index up to the active subscription count is treated as a SIM slot index,
                // so two active SIMs query slots 0 and 1.
                for (int i = 0, n = manager.getActiveSubscriptionInfoCount(); i < n; i++) {
                    subscriberIds.add(getSubscriberIdForSlot(context, i));
                }
            } else {
                // A failure here gives a single "" entry, so this branch always adds exactly one
                // element.
                String subscriberId;
                try {
                    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    subscriberId = tm.getSubscriberId();
                } catch (Exception e) {
                    subscriberId = "";
                }
                subscriberIds.add(subscriberId);
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
            Log.e("HardwareInfo", "getSubscriberIdList: ", e);
        }

        return subscriberIds;
    }

    /**
     * The returned list always holds at least two entries, with slot 0's number first. On any
     * exception the entries already inserted are kept.
     */
    public static ArrayList<String> getSubscriberNumbers(Context context) {
        AppLogger.debug("HardwareInfo", "getSubscriberNumbers: check started ");
        // Pre-filled with two empty strings so that get(0) and get(1) always succeed in callers.
        ArrayList<String> subscriberNumbers = new ArrayList<String>(Arrays.asList("", ""));
        if (Build.VERSION.SDK_INT < 22) {
            String mPhoneNumber;
            mPhoneNumber = getTelephoneNumber(context);
            // add(index, value) inserts rather than replaces, so [ "", "" ] becomes [ number, "",
            // "" ].
            subscriberNumbers.add(0, mPhoneNumber);
        } else {
            try {
                // The permission checked depends on the API level: READ_PHONE_NUMBERS from 26 on
                // and READ_PHONE_STATE on 22 to 25. If it is missing, only the default line number
                // is used.
                if ((Build.VERSION.SDK_INT >= 26 && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) ||
                        ((Build.VERSION.SDK_INT < 26) && ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                    AppLogger.debug("HardwareInfo", "getSubscriberNumbers: permission denied ");
                    subscriberNumbers.add(0, getTelephoneNumber(context));
                } else {
                    SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(
                            Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    for (SubscriptionInfo subscriptionInfo : localSubscriptionManager.getActiveSubscriptionInfoList()) {
                        // Only slots 0 and 1 are used. When they arrive in slot order, inserting
                        // at 0 and then at 1 gives [ first, second, "", "" ].
                        if (subscriptionInfo.getSimSlotIndex() <= 1) {
                            subscriberNumbers.add(subscriptionInfo.getSimSlotIndex(),
                                    getPhoneNumberForSubId(context, subscriptionInfo.getSubscriptionId()));
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("HardwareInfo", "getSubscriberNumber: Exception in fetching phone numbers ", e);
            }
        }
        AppLogger.debug("HardwareInfo", "getSubscriberNumbers: check returning numbers " + subscriberNumbers);
        return subscriberNumbers;
    }

    /**
     * Calls getLine1Number(int) by reflection with the subscription ID. Reflection failures and
     * Errors leave the result as "".
     */
    public static String getPhoneNumberForSubId(Context appContext, int subId) {
        String phoneNumber = "";
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = telephonyManager.getClass().getMethod("getLine1Number", int.class);
            phoneNumber = (String) method.invoke(telephonyManager, subId);
        }
        catch (NoSuchMethodException e) {
            AppLogger.debug("HardwareInfo", "getPhoneNumberForSubId: ", e);
        } catch (IllegalAccessException e) {
            AppLogger.debug("HardwareInfo", "getPhoneNumberForSubId: ", e);
        } catch (InvocationTargetException e) {
            AppLogger.debug("HardwareInfo", "getPhoneNumberForSubId: ", e);
        } catch (Error e) {
            AppLogger.debug("HardwareInfo", "getPhoneNumberForSubId error ", e);
        }
        return phoneNumber;
    }

    /**
     * Reads the default line number. An exception gives "", but the platform's own result is
     * passed through as returned.
     */
    public static String getTelephoneNumber(Context context) {
        String mPhoneNumber = "";
        try {
            AppLogger.debug("HardwareInfo", "getTelephoneNumber: check returning lack of android version " +
                    android.os.Build.VERSION.SDK_INT);
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneNumber = tMgr.getLine1Number();
        } catch (Exception exception) {
            AppLogger.error("HardwareInfo", "getTelephoneNumber: Exception ", exception);
        }
        return mPhoneNumber;
    }

    /**
     * Like getDeviceData, this returns a partial object if an unguarded step throws. It also
     * returns early with no phone keys when there is no TelephonyManager, and with no Wi-Fi,
     * Bluetooth or Ethernet keys when there is no WifiManager.
     */
    @SuppressLint("MissingPermission")
    public JSONObject getNetworkInfo() {
        JSONObject data = new JSONObject();
        try {
            Log.d("NetworkInfo","getNetworkInfo start");

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(manager == null) {
                return data;
            }

            String phoneNumber, phoneNumberTwo;
            try {
                // Takes the first two entries of the subscriber-number list as the two SIM
                // numbers.
                ArrayList<String> subscriberNumbers = getSubscriberNumbers(context);
                phoneNumber = subscriberNumbers.get(0);
                if (subscriberNumbers.size() > 1) {
                    phoneNumberTwo = subscriberNumbers.get(1);
                } else {
                    phoneNumberTwo = "";
                }
            } catch (Exception exception) {
                phoneNumber = "";
                phoneNumberTwo = "";
                AppLogger.debug("HardwareInfo", "getNetworkInfo: check first catch ", exception);
            }
            // Only when both slot numbers are empty does it fall back to the default line number
            // for the first number.
            if(phoneNumber.isEmpty() && phoneNumberTwo.isEmpty()){
                try {
                    phoneNumber = getTelephoneNumber(context);
                } catch (Exception exception) {
                    phoneNumber = "";
                    AppLogger.debug("HardwareInfo", "getNetworkInfo: check second catch ", exception);
                }
            }
            data.put("PhoneNumber", phoneNumber);
            data.put("PhoneNumberTwo", phoneNumberTwo);

            String subscriberId;
            try{
                subscriberId = manager.getSubscriberId();
            }catch(Exception e) {
                subscriberId = "";
            }
            data.put("SimSubscriberId", subscriberId);

            boolean isRoaming;
            try{
                isRoaming = manager.isNetworkRoaming();
            }catch(Exception e) {
                isRoaming = false;
            }
            data.put("IsRoaming", isRoaming);

            int networkType;
            try{
                networkType = manager.getNetworkType();
            }catch(Exception e) {
                networkType = 0;
            }
            data.put("NetworkType", networkType);

            String networkCarrierName;
            try{
                networkCarrierName = manager.getNetworkOperatorName();
            }catch(Exception e) {
                networkCarrierName = "";
            }
            data.put("CurrentCarrierNetwork", networkCarrierName);

            String mcc;
            try{
                mcc = manager.getNetworkCountryIso();
            }catch(Exception e) {
                mcc = "";
            }
            data.put("CurrentMCC", mcc);

            int mnc;
            try{
                // The parse exception for a non-numeric or too-short remainder is caught here and
                // recorded as 0.
                mnc = parseOperatorMnc(manager.getNetworkOperator());
            }catch(Exception e) {
                mnc = 0;
            }
            data.put("CurrentMNC", mnc);

            String simCarrier;
            try{
                simCarrier = manager.getSimOperatorName();
            }catch(Exception e) {
                simCarrier = "";
            }
            data.put("SIMCarrierNetwork", simCarrier);

            String simMcc;
            try{
                simMcc = manager.getSimCountryIso();
            }catch(Exception e) {
                simMcc = "";
            }
            data.put("SubscriberMCC", simMcc);

            int simMnc;
            try{
                simMnc = parseOperatorMnc(manager.getSimOperator());
            }catch(Exception e) {
                simMnc = 0;
            }
            data.put("SubscriberMNC", simMnc);

            String iccid;
            try{
                iccid = manager.getSimSerialNumber();
            }catch(Exception e) {
                iccid = "";
            }
            data.put("ICCID", iccid);

            String imei;
            try{
                imei = DeviceUtil.getImei(context);
            }catch(Exception e) {
                imei = "";
            }
            data.put("imei", imei);
            String imei_2;
            try{
                // The second IMEI is filled only on dual-SIM devices; single-SIM devices give "".
                imei_2 = getImeis(manager)[1];
            }catch(Exception e) {
                imei_2 = "";
            }

            data.put("imei_2", imei_2);
            // getImeis catches its own exceptions, so calling it again here outside a try still
            // yields a string.
            data.put("imei_1", getImeis(manager)[0]);

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager == null) {
                return data;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String wifiMac;
            try{
                wifiMac = DeviceUtil.getWifiMacAddress(context);
            }catch(Exception e) {
                wifiMac = "";
            }
            data.put("WiFiMAC", wifiMac);

            String ipAddress;
            try{
                ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            }catch(Exception e) {
                ipAddress = "";
            }
            data.put("IpAddress", ipAddress);

            String ssid;
            try{
                ssid = wifiInfo.getSSID();
            }catch(Exception e) {
                ssid = "";
            }
            data.put("WifiSSID", ssid);

            String bluetoothMac;
            try{
                bluetoothMac = getBluetoothMac();
            }catch(Exception e) {
                bluetoothMac = "";
            }
            data.put("BluetoothMAC", bluetoothMac);

            data.put("EthernetMACs", getEthernetMacAddress());
            data.put("EthernetIP", getEthernetIP());

            Log.d("NetworkInfo","getNetworkInfo end");

        } catch (Exception e) {
            Log.d("NetworkInfo","getNetworkInfo exception");
            Log.e("HardwareInfo", "getNetworkInfo: ", e);
        }
        return data;
    }

    /**
     * Returns the first candidate that qualifies as a removable, non-emulated card, or null.
     * Candidates sit in a HashSet, so duplicates are merged and the order in which they are
     * checked is not fixed.
     */
    public String getExternalStoragePath() {
        if(!DeviceUtil.hasExternalStorageAccess()) {
            return null;
        }

        String path = null;
        HashSet<String> availablePaths = new HashSet<String>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");

        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        // When EMULATED_STORAGE_TARGET is unset, EXTERNAL_STORAGE is used, or "/storage/sdcard0"
        // if that is empty too.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                availablePaths.add("/storage/sdcard0");
            } else {
                availablePaths.add(rawExternalStorage);
            }
        } else {
            String rawUserId = "";
            // On API 17 and later, a numeric last folder of the primary external path is taken as
            // the user ID. For example, "/storage/emulated/0" gives "0", and the candidate becomes
            // the target followed by "/0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final String path3 = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = SLASH_PATTERN.split(path3);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                availablePaths.add(rawEmulatedStorageTarget);
            } else {
                availablePaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // SECONDARY_STORAGE may list several paths joined by the path separator, and each one
        // becomes a separate candidate.
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            final String[] rawSecondaryStorages =
                    rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(availablePaths, rawSecondaryStorages);
        }

        final String[] paths = availablePaths.toArray(new String[availablePaths.size()]);

        for (String dir : paths) {
            File dirFile = new File(dir);
            boolean isSdCard = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final String state = Environment.getExternalStorageState(dirFile);
                // On API 21 and later a path qualifies only if it is mounted, removable and not
                // emulated.
                isSdCard = state.equals(Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable(dirFile) && !Environment.isExternalStorageEmulated(dirFile);
            } else {
                // Before API 21 the only test is that the path does not contain "/emulated".
                isSdCard = !dir.contains("/emulated");
            }
            if (isSdCard) {
                path = dir;
                break;
            }
        }

        return path;
    }

    /**
     * Each key comes from a policy or agent helper. If any of them throws, the keys after it are
     * skipped and the partly filled object is still returned.
     */
    public JSONObject getSecurityInfo() {
        JSONObject data = new JSONObject();
        try {
            data.put("storage_encryption", RestrictionPolicyUtil.getInstance().getEncryptionStatus(context));
            data.put("is_rooted", RestrictionPolicyUtil.getInstance().isDeviceRooted());
            data.put("rootMethodsResult", RestrictionPolicyUtil.getInstance().runAllRootMethods());
            data.put("hasRootAccess", KioskUtil.hasRootAccess(context));
            data.put("is_MdmSystemApp", KioskUtil.hasInstallPermission(context));
            data.put("isSystemAppAgentConnected", SystemAppAgent.isServiceBound());
            data.put("isSystemMdmSystemApp", SystemAppAgent.isSysMdmSystemApp());
            data.put("isSystemMdmSignatureSigned", SystemAppAgent.hasSysMdmPermissions());
            data.put("device_type", getDeviceType());
            data.put("ProvisioningType", getProvisioningType(context));
            data.put("is_passcode_present", RestrictionPolicyUtil.isPasswordConfigured(context));
            data.put("is_passcode_compliant_profile", RestrictionPolicyUtil.getInstance().isPasswordSufficient(context));
            data.put("storageAccessGranted", DeviceUtil.hasExternalStorageAccess());
        } catch(Exception ex) {
            Log.e("HardwareInfo", "getSecurityInfo: ", ex);
        }
        return data;
    }

    /**
     * Device owner is checked before profile owner, giving 1, then 2, and 0 when neither applies.
     */
    public static int getProvisioningType(Context context) {
        if (DeviceUtil.isDeviceOwner(context)) {
            return 1;
        }
        if (DeviceUtil.isProfileOwner(context)) {
            return 2;
        }
        return 0;
    }

    /**
     * Takes an Object but casts it to TelephonyManager. It always returns a two-element array,
     * with "" in both places unless the device reports exactly two phones.
     */
    @SuppressLint("MissingPermission")
    public String[] getImeis(Object telephony) {
        String imei_1 = "";
        String imei_2 = "";

        try {
            // getImei is used on API 26 and later, and getDeviceId with a slot index on API 23 to
            // 25.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((TelephonyManager)telephony).getPhoneCount() == 2) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei_1 = ((TelephonyManager) telephony).getImei(0);
                    imei_2 = ((TelephonyManager) telephony).getImei(1);
                } else {
                    imei_1 = ((TelephonyManager) telephony).getDeviceId(0);
                    imei_2 = ((TelephonyManager) telephony).getDeviceId(1);
                }
            }
        } catch (Exception e) {
            Log.e("HardwareInfo", "getSim2DeviceId Exception ", e);
        }

        return new String[]{imei_1, imei_2};
    }

    /**
     * Only an interface named eth0, compared case-insensitively, is considered. Its first listed
     * address is returned, which may be IPv4 or IPv6, and "" is returned if none is found or an
     * error occurs.
     */
    public static String getEthernetIP() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("eth0")) continue;

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                if (!addrs.isEmpty()) {
                    InetAddress addr = addrs.get(0);
                    return addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.e("HardwareInfo", "getEthernetIP: ", e);
        }
        return "";
    }

    /**
     * Formats the hardware address of the first eth0 interface as colon-separated hex. It returns
     * "" when there is no such interface, no hardware address, or an error.
     */
    public static String getEthernetMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("eth0")) continue;

                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macAddrSb = new StringBuilder();
                for (byte macByte : macBytes) {
                    // %02X prints a byte as two uppercase hex digits and treats negative values as
                    // unsigned, so byte -85 becomes "AB:".
                    macAddrSb.append(String.format("%02X:", macByte));
                }

                if (macAddrSb.length() > 0) {
                    // Removes the colon added after the last byte, so six bytes yield the familiar
                    // "00:1A:2B:3C:4D:5E" form.
                    macAddrSb.deleteCharAt(macAddrSb.length() - 1);
                }
                return macAddrSb.toString();

            }
        } catch (Exception e) {
            Log.e("HardwareInfo", "getEthernetMacAddress: ", e);
        }
        return "";
    }

}
