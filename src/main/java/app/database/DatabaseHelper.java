/*
 * Creates and upgrades the app's single SQLite database and gives the rest of the program thin
 * wrappers for reading and writing it. The helper opens one writable connection in its constructor
 * and keeps it in a public field that every wrapper method uses directly. onCreate builds the full
 * schema for a new install. onUpgrade re-runs the same idempotent CREATE statements, adds two
 * columns for old databases, and moves rows from two legacy file tables into FileManagement before
 * dropping those tables.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Writable connection opened by the constructor; public so callers such as InstalledAppDao can
	 * call insert on it directly, and the wrapper methods below assume it is already non-null.
	 */
	public SQLiteDatabase db = null;

	/**
	 * Version 12 is what SQLiteOpenHelper compares against the stored version, so opening here
	 * triggers onCreate for a fresh file or onUpgrade for an older one before the constructor
	 * returns.
	 */
	public DatabaseHelper(Context context) {
		super(context, "hexnodedb", null, 12);
		db = this.getWritableDatabase();
	}

	/**
	 * Runs once when the database file has no tables yet. Every statement uses IF NOT EXISTS
	 * except the two ALTERs, so a new install ends up with the same columns an upgraded one gets.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DatabaseHelper", "create table");
		db.execSQL(" CREATE TABLE IF NOT EXISTS webfilter " +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"  key TEXT UNIQUE, " +
				" payload TEXT NOT NULL" +
				");"
		);

		db.execSQL(" CREATE TABLE IF NOT EXISTS kioskBlockedPackage (id INTEGER PRIMARY KEY AUTOINCREMENT, launchedApp TEXT NOT NULL, blockedPkg TEXT NOT NULL, blockedTime INTEGER NOT NULL, blockedCount INTEGER NOT NULL); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS DeviceDataUsageManager(d_id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, lastDataBytes INTEGER NOT NULL, lastMobileBytes INTEGER NOT NULL, lastWiFiBytes INTEGER NOT NULL, intervalDataBytes INTEGER NOT NULL, intervalMobileBytes INTEGER NOT NULL, intervalWiFiBytes INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE IF NOT EXISTS AppsDataUsageManager(id INTEGER PRIMARY KEY AUTOINCREMENT, appUid INTEGER NOT NULL, appName TEXT NOT NULL, appIdentifier TEXT NOT NULL, appVersion TEXT NOT NULL, totalTxBytes INTEGER NOT NULL, totalRxBytes INTEGER NOT NULL, lastTxBytes INTEGER NOT NULL, lastRxBytes INTEGER NOT NULL); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS AppsDataUsageDetails(usageId INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, intervalTxBytes INTEGER NOT NULL, intervalRxBytes INTEGER NOT NULL, FOREIGN KEY (identifier) REFERENCES AppsDataUsageManager(appIdentifier));");

		// The table was created just above without these columns, so they are added here to match
		// what onUpgrade gives databases older than version 5.
		db.execSQL("ALTER TABLE AppsDataUsageManager ADD lastMobileData INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE AppsDataUsageDetails ADD intervalMobileData INTEGER NOT NULL DEFAULT -1");

		db.execSQL("CREATE TABLE IF NOT EXISTS iconTable " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT NOT NULL, iconId TEXT NOT NULL, fileType INTEGER NOT NULL, downloadStatus INTEGER NOT NULL)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS screensaver (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS LauncherLayoutTable(appId TEXT PRIMARY KEY, appInfo TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, folderId TEXT NOT NULL DEFAULT -1, position INTEGER NOT NULL); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS signage (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");
		db.execSQL(" CREATE TABLE IF NOT EXISTS browserSettings (payload TEXT NOT NULL);");

		db.execSQL( " CREATE TABLE IF NOT EXISTS installedApps (packageName VARCHAR(512) PRIMARY KEY NOT NULL, appName VARCHAR(256) NOT NULL, packagePath VARCHAR(2048), versionName VARCHAR(128), versionCode INTEGER, isSystemApp BOOLEAN, isLaunchable BOOLEAN, totalTxBytes INTEGER DEFAULT 0, totalRxBytes INTEGER DEFAULT 0, mobileTotalBytes INTEGER DEFAULT 0, startTime VARCHAR(25))");

		db.execSQL("CREATE TABLE IF NOT EXISTS specialUsageTable (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, uid INTEGER NOT NULL DEFAULT -956, intervalBytes INTEGER NOT NULL);");

		db.execSQL("CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, tag VARCHAR(128) NOT NULL, log TEXT NOT NULL, level INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS Downloads (id TEXT PRIMARY KEY NOT NULL, url TEXT NOT NULL, downloadPath TEXT NOT NULL, fileDetails TEXT, checksum TEXT, status TEXT, dependingId TEXT DEFAULT NULL, completedDate TEXT DEFAULT NULL, failureCause TEXT DEFAULT NULL,invokedFrom INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS FileManagement( id INTEGER PRIMARY KEY NOT NULL, uuid TEXT NOT NULL, fileName TEXT NOT NULL, checksum TEXT, path TEXT NOT NULL )");
	}

	/**
	 * Each CREATE uses IF NOT EXISTS, so tables an older schema already has are left as they are
	 * and missing ones are created, whatever the old version was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DatabaseHelper", "onUpgrade table");

		db.execSQL(" CREATE TABLE IF NOT EXISTS kioskBlockedPackage (id INTEGER PRIMARY KEY AUTOINCREMENT, launchedApp TEXT NOT NULL, blockedPkg TEXT NOT NULL, blockedTime INTEGER NOT NULL, blockedCount INTEGER NOT NULL); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS DeviceDataUsageManager(d_id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, lastDataBytes INTEGER NOT NULL, lastMobileBytes INTEGER NOT NULL, lastWiFiBytes INTEGER NOT NULL, intervalDataBytes INTEGER NOT NULL, intervalMobileBytes INTEGER NOT NULL, intervalWiFiBytes INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE IF NOT EXISTS AppsDataUsageManager(id INTEGER PRIMARY KEY AUTOINCREMENT, appUid INTEGER NOT NULL, appName TEXT NOT NULL, appIdentifier TEXT NOT NULL, appVersion TEXT NOT NULL, totalTxBytes INTEGER NOT NULL, totalRxBytes INTEGER NOT NULL, lastTxBytes INTEGER NOT NULL, lastRxBytes INTEGER NOT NULL); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS AppsDataUsageDetails(usageId INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, intervalTxBytes INTEGER NOT NULL, intervalRxBytes INTEGER NOT NULL, FOREIGN KEY (identifier) REFERENCES AppsDataUsageManager(appIdentifier));");
		// ALTER TABLE ADD fails if the column already exists, so it runs only for databases older
		// than version 5; newer ones already have these columns.
		if(oldVersion < 5) {
			db.execSQL("ALTER TABLE AppsDataUsageManager ADD lastMobileData INTEGER NOT NULL DEFAULT -1");
			db.execSQL("ALTER TABLE AppsDataUsageDetails ADD intervalMobileData INTEGER NOT NULL DEFAULT -1");
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS iconTable " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT NOT NULL, iconId TEXT NOT NULL, fileType INTEGER NOT NULL, downloadStatus INTEGER NOT NULL)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS screensaver (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS LauncherLayoutTable(appId TEXT PRIMARY KEY, appInfo TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, folderId TEXT NOT NULL DEFAULT -1, position INTEGER NOT NULL); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS signage (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");
		db.execSQL(" CREATE TABLE IF NOT EXISTS browserSettings (payload TEXT NOT NULL);");

		db.execSQL( " CREATE TABLE IF NOT EXISTS installedApps (packageName VARCHAR(512) PRIMARY KEY NOT NULL, appName VARCHAR(256) NOT NULL, packagePath VARCHAR(2048), versionName VARCHAR(128), versionCode INTEGER, isSystemApp BOOLEAN, isLaunchable BOOLEAN, totalTxBytes INTEGER DEFAULT 0, totalRxBytes INTEGER DEFAULT 0, mobileTotalBytes INTEGER DEFAULT 0, startTime VARCHAR(25))");

		db.execSQL("CREATE TABLE IF NOT EXISTS specialUsageTable (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, uid INTEGER NOT NULL DEFAULT -956, intervalBytes INTEGER NOT NULL);");

		db.execSQL("CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, tag VARCHAR(128) NOT NULL, log TEXT NOT NULL, level INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS Downloads (id TEXT PRIMARY KEY NOT NULL, url TEXT NOT NULL, downloadPath TEXT NOT NULL, fileDetails TEXT, checksum TEXT, status TEXT, dependingId TEXT DEFAULT NULL, completedDate TEXT DEFAULT NULL, failureCause TEXT DEFAULT NULL,invokedFrom INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS FileManagement( id INTEGER PRIMARY KEY NOT NULL, uuid TEXT NOT NULL, fileName TEXT NOT NULL, checksum TEXT, path TEXT NOT NULL )");

		// The constructor passes 12 as the version, so this migration block runs on every upgrade
		// this helper performs.
		if(newVersion > 11) {
			try {
				/** table migration */
				boolean migrationTablesExist;
				Cursor checkTableCursor1 = db.rawQuery("SELECT name from sqlite_master where type='table' and name = 'fileManager'", null);
				Cursor checkTableCursor2 = db.rawQuery("SELECT name from sqlite_master where type='table' and name = 'filePathManager'", null);
				// Migration runs only when both legacy tables are present; if either is missing
				// the join below cannot run and the block is skipped.
				migrationTablesExist = (checkTableCursor1.moveToFirst() && checkTableCursor2.moveToFirst());
				checkTableCursor1.close();
				checkTableCursor2.close();

				if (migrationTablesExist) {
					String query = "SELECT fm.fId, fm.fName,fm.fUid,fpm.fPath  " +
							"FROM fileManager as fm " +
							"INNER JOIN filePathManager as fpm " +
							"ON fm.id = fpm.fileIndex ORDER BY fm.fId";
					Cursor cursor = db.rawQuery(query, null);
					// On an empty join, moveToFirst leaves the cursor past the end, so the loop
					// body never runs and nothing is inserted before the drops.
					cursor.moveToFirst();
					HashMap<Integer, JSONObject> fileMap = new HashMap<Integer, JSONObject>();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex("fId"));
						String fileName = cursor.getString(cursor.getColumnIndex("fName"));
						String filePath = cursor.getString(cursor.getColumnIndex("fPath"));
						String uuid = cursor.getString(cursor.getColumnIndex("fUid"));
						// Rows are grouped by fId so a file with several paths becomes one record.
						// For example, rows (3, "/a") and (3, "/b") give {"id":3,
						// "path":["/a","/b"], ...}, with fileName and uuid taken from the first
						// row seen.
						if (fileMap.containsKey(id)) {
							JSONObject json = fileMap.get(id);
							JSONArray jArray = json.getJSONArray("path");
							jArray.put(filePath);
							json.put("path", jArray);
							fileMap.put(id, json);
						} else {
							JSONObject json = new JSONObject();
							json.put("fileName", fileName);
							json.put("id", id);
							JSONArray jArray = new JSONArray();
							jArray.put(filePath);
							json.put("path", jArray);
							json.put("uuid", uuid);
							fileMap.put(id, json);
						}

						cursor.moveToNext();
					}
					cursor.close();

					// SQLiteOpenHelper already runs onUpgrade inside its own transaction, so this
					// one is nested in it; the inserts are committed only if the outer upgrade
					// also completes.
					db.beginTransaction();
					try {
						for(JSONObject fileRecord : fileMap.values()){
							Log.d("FileMgmt", "migrateTable: " + fileRecord);
							ContentValues contentValues = new ContentValues();
							contentValues.put("id", fileRecord.getInt("id"));
							contentValues.put("uuid", fileRecord.getString("uuid"));
							contentValues.put("fileName", fileRecord.getString("fileName"));
							contentValues.put("path", fileRecord.getJSONArray("path").toString());
							// A failed insert for one record is logged and skipped, so the other
							// records are still migrated and the legacy tables are still dropped
							// afterwards.
							try {
								db.insert("FileManagement", null, contentValues);
							} catch (Exception e) {
								Log.d("FileMgmt", "addFileRecordsToDb: insert failed " + e.getMessage());
							}
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// The drops come only after the copy loop, so the source rows are still
					// readable for every insert.
					db.execSQL("DROP TABLE IF EXISTS fileManager");
					db.execSQL("DROP TABLE IF EXISTS filePathManager");
					Log.d("FileMgmt", "migrateTable: migration complete");

				}
			} catch (JSONException e) {
				// The JSONException leaves onUpgrade unchanged, without being wrapped. This aborts
				// the upgrade, so the stored version is not advanced.
				throw rethrow(e);
			}
		}

	}
	
	/**
	 * Reopens the writable database only when the field has been cleared; otherwise it returns the
	 * connection opened by the constructor.
	 */
	public SQLiteDatabase getDatabase(){
		if(db == null)
			db = this.getWritableDatabase();
		return db;
	}

	/**
	 * Runs any statement that returns no rows, as given and with no bind arguments.
	 */
	public void executeSql(String sql){
		Log.d("DatabaseHelper", "delete");
		db.execSQL(sql);
	}
	
	/**
	 * whereArgs fill the ? placeholders in whereClause in order; a null whereClause deletes every
	 * row in the table.
	 */
	public void deleteRows(String tableName, String whereClause,String[] whereArgs) {
		Log.d("DatabaseHelper", "delete");
		db.delete(tableName, whereClause, whereArgs);
	}
	
	public void updateRows(String tableName, ContentValues values,String whereClause,String[] whereArgs) {
		Log.d("DatabaseHelper", "update table");
		db.update(tableName, values, whereClause, whereArgs);
	}
	
	/**
	 * Passes straight through to SQLiteDatabase.query, where a null argument means no filter,
	 * grouping or ordering. The caller owns the returned cursor and must close it.
	 */
	public Cursor queryRows(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having, String orderBy){
			 return db.query(table, columns, selection,selectionArgs, groupBy, having, orderBy);
	}
	/**
	 * The SQL is run with no bind arguments, so any values must already be inside the string. The
	 * caller must close the cursor.
	 */
	public Cursor rawSelect(String sql){
		 Log.d("DatabaseHelper", "select " + sql);
		 return db.rawQuery(sql, null);
}

	// Rethrows a checked exception unchanged, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
