/*
 * Wraps two SharedPreferences files. One is the default file in credential-protected storage,
 * opened only when DeviceUtil.isUserLocked is false; the other is a device-protected copy, opened
 * on Android N and later. Keys that PrefKeys.isKnownKey accepts are read from the protected copy
 * when it exists, and writes go to the normal file while also mirroring accepted keys to the
 * protected one. Each put commits at once unless beginBatch was called, in which case edits wait
 * for commit(). getInstance and create build a new object each time, so batch state belongs to one
 * instance.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velvivel.mdm.VelvivelApplication;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceStore {
    /**
     * Null while the user is locked; every access checks it first.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    /**
     * Null below Android N.
     */
    public SharedPreferences protectedPrefs = null;
    public SharedPreferences.Editor protectedEditor;
    public boolean batchMode = false;

    public static PreferenceStore getInstance() {
        return create(VelvivelApplication.context);
    }

    public static PreferenceStore create(Context ctx) {
        return new PreferenceStore(ctx.getApplicationContext());
    }

    /**
     * Opening the protected file first means known keys stay readable and writable even when prefs
     * is left null.
     */
    public PreferenceStore(final Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            protectedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.createDeviceProtectedStorageContext());
        }
        if (!DeviceUtil.isUserLocked(ctx)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
    }

    /**
     * Ends batch mode, writes both editors synchronously, and drops them so the next write opens
     * fresh editors.
     */
    public void commit(){
        batchMode = false;
        if (editor != null)
            editor.commit();
        if (protectedEditor != null)
            protectedEditor.commit();
        editor = null;
        protectedEditor = null;
    }

    /**
     * During a batch this does nothing, leaving the edits pending until commit().
     */
    public final void commitIfNotBatched() {
        if (!batchMode) {
            if (editor != null) {
                editor.commit();
                editor = null;
            }
            if (protectedEditor != null) {
                protectedEditor.commit();
                protectedEditor = null;
            }
        }
    }

    /**
     * Outside a batch, editors are opened lazily; an absent file leaves its editor null, so writes
     * to it are skipped. During a batch the editors from beginBatch are kept.
     */
    public final void ensureEditors(){
        if (!batchMode) {
            if (editor == null && prefs != null)
                editor = prefs.edit();
            if (protectedEditor == null && protectedPrefs != null)
                protectedEditor = protectedPrefs.edit();
        }
    }

    /**
     * Turns on in-memory only batch mode for preference editors
     */
    public void beginBatch(){
        // Calling this again before commit() replaces both editors, so edits made since the
        // earlier call are not written.
        batchMode = true;
        if (prefs != null)
            editor = prefs.edit();
        if (protectedPrefs != null)
            protectedEditor = protectedPrefs.edit();
    }

    public boolean getBoolean(String key, boolean def){
        // A known key falls back to prefs when the protected file is absent; with neither file the
        // default is returned.
        if (PrefKeys.isKnownKey(key) && protectedPrefs != null) {
            return protectedPrefs.getBoolean(key, def);
        } else if (prefs!=null) {
            return prefs.getBoolean(key, def);
        } else {
            return def;
        }
    }

    /**
     * Doubles are stored as strings, so values come from putString. For example, "3.5" gives 3.5,
     * while "abc" gives def.
     */
    public double getDouble(String key, double def){
        try {
            if (PrefKeys.isKnownKey(key) && protectedPrefs != null) {
                return Double.valueOf(protectedPrefs.getString(key, String.valueOf(def)));
            } else if (prefs != null) {
                return Double.valueOf(prefs.getString(key, String.valueOf(def)));
            } else {
                return def;
            }
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int getInt(String key, int defaultValue) {
        if (PrefKeys.isKnownKey(key) && protectedPrefs != null) {
            return protectedPrefs.getInt(key, defaultValue);
        } else if (prefs!=null) {
            return prefs.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        if (PrefKeys.isKnownKey(key) && protectedPrefs != null) {
            return protectedPrefs.getLong(key, defaultValue);
        } else if (prefs!=null) {
            return prefs.getLong(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public String getString(String key, String defValue) {
        if (PrefKeys.isKnownKey(key) && protectedPrefs!=null) {
            return protectedPrefs.getString(key, defValue);
        } else if (prefs!=null) {
            return prefs.getString(key, defValue);
        } else {
            return defValue;
        }
    }

    public void putInt(String key, int value) {
        ensureEditors();
        // Every key goes to the normal file, and only known keys are mirrored, so while the user
        // is locked only known keys are stored at all.
        if (editor!=null) editor.putInt(key, value);
        if (PrefKeys.isKnownKey(key) && protectedEditor!= null) protectedEditor.putInt(key, value);
        commitIfNotBatched();
    }

    public void putLong(String key, long value) {
        ensureEditors();
        if (editor!=null) editor.putLong(key, value);
        if (PrefKeys.isKnownKey(key) && protectedEditor!= null) protectedEditor.putLong(key, value);
        commitIfNotBatched();
    }

    public void putString(String key, String value) {
        ensureEditors();
        if (editor!=null) editor.putString(key, value);
        if (PrefKeys.isKnownKey(key) && protectedEditor != null) protectedEditor.putString(key, value);
        commitIfNotBatched();
    }

    public void putBoolean(String key, boolean value){
        ensureEditors();
        if (editor!=null) editor.putBoolean(key, value);
        if (PrefKeys.isKnownKey(key) && protectedEditor!=null) protectedEditor.putBoolean(key, value);
        commitIfNotBatched();
    }

    /**
     * An empty argument list still runs the commit step, which writes nothing.
     */
    public void remove(String ... keys) {
        ensureEditors();
        for (String key : keys) {
            if (editor != null) editor.remove(key);
            if (PrefKeys.isKnownKey(key) && protectedEditor != null) protectedEditor.remove(key);
        }
        commitIfNotBatched();
    }
}
