/*
 * Holds the list of preference keys the code recognises, a small name–type–value holder, and a
 * reader for a version number kept in device-protected storage. isKnownKey is an exact,
 * case-sensitive lookup in that list.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class PrefKeys {

    public static final List<String> preferenceKeys = Arrays.asList(
            "directBootVersion",
            "MdmServer",
            "DeviceId",
            "UDID",
            "lsatReported",
            "isAutoSyncConfigured",
            "isAutoSyncTime",
            "passwordresettoken",
            "lastAutoSyncTime",
            "periodicSyncType",
            "Enrolled",
            "api_key",
            "aes_api_key",
            "isEncryptedServer"
    );

    public enum ValueType {
        STRING, BOOLEAN, INTEGER, FLOAT, LONG, DOUBLE
    }

    /**
     * Pairs a preference name with its ValueType so the value can be handled by type. LONG values
     * are held as their string form.
     */
    public static class TypedValue2 {
        public final String name;
        public final ValueType type;
        public final Object value;

        public TypedValue2(String name, ValueType type, Object value) {
            this.name = name;
            this.type = type;
            // Example: a LONG value of 5L is stored as the string "5". A null value throws
            // NullPointerException here for LONG only.
            if (type == ValueType.LONG)
                this.value = value.toString();
            else
                this.value = value;
        }
    }

    public static int getDirectBootVersion(Context context) {
        // Device-protected storage can be read before the user first unlocks the device.
        // createDeviceProtectedStorageContext needs API 24 or later. Without a stored value the
        // result is 0.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
        return pref.getInt("directBootVersion", 0);
    }

    public static boolean isKnownKey(String key) {
        return preferenceKeys.contains(key);
    }
}
