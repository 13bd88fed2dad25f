/*
 * Keeps one row per app in the installedApps table, with metadata, accumulated tx, rx and mobile
 * byte counts and a start time, and turns rows back into AppItem objects. Each instance opens its
 * own DatabaseHelper, so each use must end with close(), as AppItem's commit and load paths do.
 * populateTable seeds rows from positional JSON arrays, and updateToDB upserts or deletes a single
 * item.
 */
package com.velvivel.mdm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.devicemanager.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InstalledApps {

    /**
     * AppItem's cursor constructor looks up each of these names with getColumnIndex, so they must
     * match the table's columns exactly.
     */
    static final String VERSION_CODE = "versionCode";
    static final String VERSION_NAME = "versionName";
    static final String APP_NAME = "appName";
    static final String PACKAGE_NAME = "packageName";
    static final String IS_LAUNCHABLE = "isLaunchable";
    static final String PACKAGE_PATH = "packagePath";
    static final String IS_SYSTEM_APP = "isSystemApp";
    static final String TX = "totalTxBytes";
    static final String RX = "totalRxBytes";
    static final String MOBILE = "mobileTotalBytes";
    static final String FROM = "startTime";
    static final String INSTALLED_APPS = "installedApps";

    private static final String TAG = "InstalledApps";

    // Dynamic Variables
    @NonNull
    private Context context;
    @NonNull
    private DatabaseHelper DBHelper;

    public InstalledApps() {
        context = VelvivelApplication.getContext();
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * This is AppItem.loadFromDB's fallback when the item is not held in memory. It returns null
     * for no match and otherwise builds from the first row.
     */
    @Nullable
    AppItem getAppByPackage(String packageName) {

        Cursor cursor = DBHelper.query(INSTALLED_APPS, null, "packageName=?", new String[]{packageName}, null, null, null);

        final int count = cursor.getCount();
        Log.d(TAG, "getAppByPackage: " + cursor.getCount());
        if (count == 0) {
            cursor.close();
            return null;
        }
        // A cursor starts before its first row, so it must be moved before AppItem reads columns.
        cursor.moveToFirst();
        final AppItem app;
        app = new AppItem(cursor);
        cursor.close();
        return app;
    }

    /**
     * Returns this so the call can be chained into populateTable.
     */
    public InstalledApps clearAll() {
        DBHelper.delete(INSTALLED_APPS, null, null);
        return this;
    }

    public boolean isAppsTableEmpty() {
        Cursor cursor = DBHelper.select("SELECT " + PACKAGE_NAME + " FROM " + INSTALLED_APPS + " LIMIT 1");

        final int count = cursor.getCount();
        cursor.close();

        return count == 0;
    }

    public void populateTable(@Nullable JSONArray existingAppsToBePopulated) {
        try {

            // A null argument falls back to AppManager's current list. Each element is read by
            // position in fullInfoArray's order: name, package, path, version name, version code,
            // system flag, launchable flag.
            JSONArray appList = existingAppsToBePopulated != null
                    ? existingAppsToBePopulated
                    : new AppManager(context).getInstalledApps(false).getJSONArray("AppList");

            // Usage columns are not set here. A JSONException ends the loop and leaves earlier
            // rows inserted.
            for (int i = 0; i < appList.length(); ++i) {
                JSONArray app = appList.getJSONArray(i);
                ContentValues values = new ContentValues();
                values.put(APP_NAME, app.getString(0));
                values.put(PACKAGE_NAME, app.getString(1));
                values.put(PACKAGE_PATH, app.getString(2));
                values.put(VERSION_NAME, app.getString(3));
                values.put(VERSION_CODE, app.getInt(4));
                values.put(IS_SYSTEM_APP, app.getBoolean(5));
                values.put(IS_LAUNCHABLE, app.getBoolean(6));
                DBHelper.insert(INSTALLED_APPS, values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void updateToDB(@NonNull AppItem app) {
        // An uninstalled item's row is deleted, and its accumulated usage goes with it.
        if (!app.isInstalled) {
            DBHelper.delete(INSTALLED_APPS, "packageName=?", new String[]{app.packageName});
            return;
        }
        ContentValues values = new ContentValues();
        values.put(APP_NAME, app.appName);
        values.put(PACKAGE_NAME, app.packageName);
        values.put(PACKAGE_PATH, app.packagePath);
        values.put(VERSION_NAME, app.versionName);
        values.put(VERSION_CODE, app.versionCode);
        values.put(IS_SYSTEM_APP, app.isSystemApp);
        values.put(IS_LAUNCHABLE, app.isLaunchable);
        values.put(TX, app.tx);
        values.put(RX, app.rx);
        values.put(MOBILE, app.mobile);
        values.put(FROM, app.startTime);

        // An existing row is updated in place and a new one is inserted otherwise, so this path
        // never adds a second row for a package.
        Cursor cursor = DBHelper.query(INSTALLED_APPS, new String[]{PACKAGE_NAME}, PACKAGE_NAME + "=?",
                new String[] { app.packageName }, null, null, null);

        if (cursor.getCount() > 0) {
            DBHelper.update(INSTALLED_APPS, values, PACKAGE_NAME + "=?", new String[]{app.packageName});
        } else {
            DBHelper.insert(INSTALLED_APPS, values);
        }

        cursor.close();
    }

    public ArrayList<AppItem> getExcludedApps(ArrayList<String> exceptionList) {

        // One bound placeholder per excluded package name
        StringBuilder command = new StringBuilder();
        String[] args = new String[exceptionList.size()];
        // Example: ["a","b"] builds "?,?," and args {"a","b"}. The names are bound as arguments,
        // not written into the SQL.
        for (int i = 0; i < args.length; ++i) {
            command.append("?,");
            args[i] = String.valueOf(exceptionList.get(i));
        }

        // Drops the trailing comma, so "?,?," becomes "?,?"; an empty list leaves command empty.
        if (command.length() > 0) command.deleteCharAt(command.length() - 1);

        Cursor cursor = DBHelper.query(INSTALLED_APPS, null, PACKAGE_NAME + " NOT IN (" + command + ")",
                args, null, null, null);

        ArrayList<AppItem> items = new ArrayList<>(cursor.getCount());

        // On an empty cursor, the loop below runs zero times, so no row is read.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); ++i) {
            items.add(new AppItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }

    public void close() {
        DBHelper.close();
    }
}
