/*
 * Keeps the installedApps table in step with app records held by the rest of the program.
 * populateTable bulk-inserts positional JSON rows, getAppsNotIn reads back the rows whose package
 * is not in a given list, and saveApp either removes a row or upserts it by packageName. Each
 * instance opens its own DatabaseHelper from the application's static context.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InstalledAppDao {

    public Context context;
    public DatabaseHelper dbHelper;

    /**
     * Constructing the helper opens a writable database right away, so the application context
     * must already be set before this runs.
     */
    public InstalledAppDao() {
        this.context = VelvivelApplication.context;
        this.dbHelper = new DatabaseHelper(this.context);

    }

    public void populateTable(JSONArray arr){
        try {
            int len = arr.length();
            for(int i = 0; i < len; i++){
                // Each element must be an array in this fixed order: name, package, path, version
                // name, version code, system flag, launchable flag. The traffic columns take their
                // defaults of 0, and startTime stays null.
                JSONArray row = arr.getJSONArray(i);
                ContentValues cv = new ContentValues();
                cv.put("appName", row.getString(0));
                cv.put("packageName", row.getString(1));
                cv.put("packagePath", row.getString(2));
                cv.put("versionName", row.getString(3));
                cv.put("versionCode", row.getInt(4));
                cv.put("isSystemApp", row.getBoolean(5));
                cv.put("isLaunchable", row.getBoolean(6));
                // There is no transaction and no conflict handling. A duplicate packageName makes
                // insert return -1 instead of throwing, and a malformed row stops the loop while
                // earlier rows stay inserted.
                dbHelper.db.insert("installedApps", null, cv);

            }
            len = arr.length();
        }
        catch (JSONException e){
            Log.e("c", "populateTable: ",e );
        }
    }

    /**
     * Doubling inside double quotes means a list ["a", "b\"c"] becomes "a","b""c". The trailing
     * comma is removed before the list is placed in the query.
     */
    public ArrayList<AppItem> getAppsNotIn(List<String> pkgList){
        StringBuilder pkgString = new StringBuilder();
        for(String pkg: pkgList){
            // double any quote so a value cannot end the quoted token early
            pkgString.append("\"" + pkg.replace("\"", "\"\"") + "\",");
        }
        if(pkgString.length() > 0)
            pkgString.deleteCharAt(pkgString.length() - 1);

        String query = "SELECT * FROM installedApps WHERE packageName NOT IN (" + pkgString  + ")";
        Cursor cursor = dbHelper.rawSelect(query);
        // The loop runs exactly getCount() times, building one AppItem from each row in turn after
        // moveToFirst.
        ArrayList<AppItem> appList = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        for(int i=0;i<cursor.getCount();i++){
            AppItem appItem = new AppItem(cursor);
            appList.add(appItem);
            cursor.moveToNext();
        }
        cursor.close();
        return appList;
    }

    public void saveApp(AppItem appItem){
        // An item not marked as sent is removed from the table instead of being stored, so it
        // shows up again in later getAppsNotIn results only if it is re-saved.
        if(!appItem.sent){
            dbHelper.deleteRows("installedApps", "packageName=?", new String []{appItem.packageName});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("appName", appItem.appName);
        cv.put("packageName", appItem.packageName);
        cv.put("packagePath", appItem.packagePath);
        cv.put("versionName", appItem.versionName);
        cv.put("versionCode", appItem.versionCode);
        cv.put("isSystemApp", appItem.isSystemApp);
        cv.put("isLaunchable", appItem.isLaunchable);
        cv.put("totalTxBytes", appItem.totalTxBytes);
        cv.put("totalRxBytes", appItem.totalRxBytes);
        cv.put("mobileTotalBytes", appItem.totalMobileBytes);
        cv.put("startTime", appItem.startTime);
        // The query only tests whether packageName exists: update if it does, insert if it does
        // not, with both writes using the same values.
        Cursor cursor = dbHelper.queryRows("installedApps", new String[]{"packageName"}, "packageName=?", new String[]{appItem.packageName}, null, null, null);
        if(cursor.getCount() > 0)
             dbHelper.updateRows("installedApps", cv, "packageName=?", new String[]{appItem.packageName});
        else
            dbHelper.db.insert("installedApps", null, cv);
        cursor.close();
    }

}
