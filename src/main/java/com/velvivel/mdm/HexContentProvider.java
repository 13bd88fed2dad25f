/*
 * Exposes two SQLite tables, webfilter and browserSettings, for reading through content URIs under
 * either of two authorities, and offers helper methods that write to the same database directly.
 * query maps a URI with path cte or brs, optionally followed by one segment, to a table and a
 * projection map, and opens the database lazily if onCreate did not. The provider's own insert,
 * update and delete return fixed values and change nothing. Writes instead go through
 * insertOrUpdate and deleteRow, which each open their own DatabaseHelper and reassign the shared
 * database field.
 */
package com.velvivel.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import app.database.DatabaseHelper;

import java.util.LinkedHashMap;

/**
 * A simple content provider that stores data.
 * Runs on both applications (owner and Work profile)
 */
public class HexContentProvider extends ContentProvider {

    /**
     * Shared handle used by query. onCreate sets it, and each call to deleteRow or insertOrUpdate
     * overwrites it.
     */
    public SQLiteDatabase database;
    /**
     * With strict mode on in query, a caller may request only columns listed as keys here, and
     * each key maps to the column of the same name.
     */
    public static LinkedHashMap<String, String> webfilterProjection;
    public static LinkedHashMap<String, String> browserSettingsProjection;
    public static final UriMatcher uriMatcher;

    static {
        webfilterProjection = new LinkedHashMap<String, String>();

        webfilterProjection.put("id", "id");
        webfilterProjection.put("key", "key");
        webfilterProjection.put("payload", "payload");

        browserSettingsProjection = new LinkedHashMap<String, String>();
        browserSettingsProjection.put("payload", "payload");

        // Both authorities map to the same codes: 1 selects webfilter and 2 selects
        // browserSettings. The * forms accept one extra path segment; for example, cte/abc still
        // matches code 1, but query never uses that segment as a filter.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.velvivel.mdm.HexContentProvider", "cte", 1);
        uriMatcher.addURI("com.velvivel.mdm.HexContentProvider", "cte/*", 1);
        uriMatcher.addURI("com.velvivel.mdm.work.HexContentProvider", "cte", 1);
        uriMatcher.addURI("com.velvivel.mdm.work.HexContentProvider", "cte/*", 1);

        uriMatcher.addURI("com.velvivel.mdm.HexContentProvider", "brs", 2);
        uriMatcher.addURI("com.velvivel.mdm.HexContentProvider", "brs/*", 2);
        uriMatcher.addURI("com.velvivel.mdm.work.HexContentProvider", "brs", 2);
        uriMatcher.addURI("com.velvivel.mdm.work.HexContentProvider", "brs/*", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selArgs) {
        // Does nothing else
        return 0;
    }

    /*
     * Deletes the matching rows from the given table.
     */
    public void deleteRow(Context context, String tableName, String selection, String[] args) {
        // The helper is closed when the try block exits. The row count returned by delete is only
        // logged, and nothing is returned to the caller.
        long rows;
        try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
                database = dbHelper.getWritableDatabase();
                Log.d("HexContentProvider", "delete row");
                rows = database.delete(tableName, selection, args);
                Log.d("HexContentProvider", String.valueOf(rows));
        }
    }


    @Override
    public String getType(Uri uri) {
        // Only code 1 has a MIME type. Any other result, including code 2, throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/cte";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // isCreated becomes false only when getWritableDatabase returns null. An exception while
        // opening is caught and leaves it true with database still null, and query then opens the
        // database itself.
        boolean isCreated = true;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
            if (database == null) isCreated = false;

        } catch (Exception e) {
        }

        return isCreated;
    }

    /**
     * Updates the matching rows and inserts the values when no row was updated.
     */
    public void insertOrUpdate(Context context, ContentValues contentvalues, String tableName, String selection, String[] selectionArgs){
        int rows;
        try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
            database = dbHelper.getWritableDatabase();
            Log.d("HexContentProvider", "insertorupdate");
            // The code updates first and counts the matched rows. If no row matched, the same
            // values are inserted as a new row. For example, selection key=? with argument x and
            // no row whose key is x gives rows 0, so one row is inserted.
            rows = database.update(tableName, contentvalues, selection, selectionArgs);
            Log.d("HexContentProvider", String.valueOf(rows));
            if (rows < 1) {
                Log.d("HexContentProvider", "insertorupdate count is lessthan");
                long result = database.insert(tableName, "", contentvalues);
                Log.d("HexContentProvider", String.valueOf(result));
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
                sqliteQueryBuilder.setTables("webfilter");
                sqliteQueryBuilder.setProjectionMap(webfilterProjection);
                // webfilter results are sorted by key when the caller passes no sort order or a
                // blank one. browserSettings keeps whatever order the caller gave.
                if (sortOrder==null || sortOrder.equals(""))
                    sortOrder = "key";
                break;
            case 2:
                sqliteQueryBuilder.setTables("browserSettings");
                sqliteQueryBuilder.setProjectionMap(browserSettingsProjection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

        // Strict mode makes the builder reject requested columns that are missing from the
        // projection map, and it also checks the selection.
        sqliteQueryBuilder.setStrict(true);
        // database is null here when onCreate could not open it.
        if (database == null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
            database = databaseHelper.getWritableDatabase();
        }

        Cursor cursor = sqliteQueryBuilder.query(database, strings, selection, selectionArgs, null, null, sortOrder);
        // The cursor is told about changes when someone calls notifyChange on this URI through the
        // content resolver.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection, String[] args) {
        // Does nothing else
        return 0;
    }
}
