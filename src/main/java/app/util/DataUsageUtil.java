/*
 * Collects per-app and per-device network usage, keeps it in SQLite tables and shared preferences,
 * and turns it into a JSON report. getInstance must run first, because it sets the static context,
 * db and config that every other method reads. On API 23 and later, collectNetworkUsage feeds
 * NetworkStatsManager summaries through fillAppUsage into a uid-keyed map. Older releases use
 * getUidUsage instead. buildAppUsage turns these counts into rows for insertAppUsage and
 * updateUsage. getDataUsageReport reads the stored tables back, optionally regrouping them by
 * interval together with getSpecialUsage. sendUsageReport and deleteUsageDetails drive the
 * send-then-prune cycle, and intervalStart, intervalEnd and networkIds are read here but set
 * elsewhere.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.DataUsageService;
import com.velvivel.mdm.service.EnrollmentService;

import app.database.DatabaseHelper;
import app.agent.task.AppUsageInfo;
import app.log.AppLogger;
import app.database.AppItem;
import app.tethering.FileInfo;
import app.tethering.UsageRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUsageUtil {
    private static final String TAG = "DataUsageUtil";

    /**
     * Set from the application context on the first getInstance call and shared by all static
     * methods, including the query and preference helpers.
     */
    public static Context context;
    /**
     * Created once in getInstance, so any query before the first getInstance call finds it null.
     */
    public static DatabaseHelper db;
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    public static DataUsageUtil instance;
    /**
     * Copied into every row built by buildAppUsage, and stored as the last fetch time when
     * updateUsage finishes its batch path.
     */
    public static long intervalEnd;
    /**
     * Copied as the start time into every row built by buildAppUsage.
     */
    public static long intervalStart;
    /**
     * Subscriber ids for mobile queries. On Android Q and later, a list that is empty or holds
     * only empty strings makes a single query with a null subscriber. Below Q, an empty list means
     * no mobile query at all.
     */
    public static ArrayList<String> networkIds;
    /**
     * Rebuilt from the stored policy on every getInstance call, so a policy change takes effect on
     * the next call.
     */
    public static AppUsageInfo config;

    /**
     * Must be non-null whenever adjustCounter runs, because the negation there unboxes it.
     */
    public static Boolean isCounterReset;

    /**
     * Joins each details row to its app's manager row by identifier. It skips apps whose stored
     * totals are both zero, sends the oldest usageId first, and returns at most
     * config.transactionLimit rows, so one report is one batch.
     */
    public static JSONArray getAppUsageDetails() {
        Cursor cursor = db.rawSelect(
                "SELECT * FROM AppsDataUsageDetails LEFT JOIN AppsDataUsageManager ON AppsDataUsageDetails" +
                        ".identifier = " +
                        "AppsDataUsageManager.appIdentifier" +
                        " WHERE totalTxBytes != 0 OR totalRxBytes != 0" + " ORDER BY usageId LIMIT " +
                        config.transactionLimit);
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            // Column indexes are looked up once because every row of the cursor has the same
            // layout.
            int usageIdIndex = cursor.getColumnIndex("usageId");
            int uidIndex = cursor.getColumnIndex("appUid");
            int appNameIndex = cursor.getColumnIndex("appName");
            int appIdentifierIndex = cursor.getColumnIndex("appIdentifier");
            int appVersionIndex = cursor.getColumnIndex("appVersion");
            int totalTxBytesIndex = cursor.getColumnIndex("totalTxBytes");
            int totalRxBytesIndex = cursor.getColumnIndex("totalRxBytes");
            int intervalTxBytesIndex = cursor.getColumnIndex("intervalTxBytes");
            int intervalRxBytesIndex = cursor.getColumnIndex("intervalRxBytes");
            int startTimeIndex = cursor.getColumnIndex("startTime");
            int endTimeIndex = cursor.getColumnIndex("endTime");
            int intervalMobileDataIndex = cursor.getColumnIndex("intervalMobileData");

            do {
                // A row that fails to convert is logged and left out, while the remaining rows are
                // still added.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("usageId", cursor.getInt(usageIdIndex));
                    jsonObject.put("appUid", cursor.getInt(uidIndex));
                    jsonObject.put("appName", cursor.getString(appNameIndex));
                    jsonObject.put("appIdentifier", cursor.getString(appIdentifierIndex));
                    jsonObject.put("appVersion", cursor.getString(appVersionIndex));
                    jsonObject.put("totalTxBytes", cursor.getLong(totalTxBytesIndex));
                    jsonObject.put("totalRxBytes", cursor.getLong(totalRxBytesIndex));
                    jsonObject.put("startTime", DeviceUtil.formatUtcDate(cursor.getLong(startTimeIndex)));
                    jsonObject.put("endTime", DeviceUtil.formatUtcDate(cursor.getLong(endTimeIndex)));
                    jsonObject.put("intervalTxBytes", cursor.getLong(intervalTxBytesIndex));
                    jsonObject.put("intervalRxBytes", cursor.getLong(intervalRxBytesIndex));
                    // The stored intervalMobileData column is sent under a different JSON key than
                    // its column name.
                    jsonObject.put("intervalMobileTxRxBytes", cursor.getLong(intervalMobileDataIndex));
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    Log.e("DataUsageUtil", "getAppsDataUsageInfo: ", e);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return jsonArray;
    }

    public static long getInitTime() {
        // With no stored init time this falls back to now, so fillAppUsage then queries from two
        // hours before the current time.
        return PreferenceStore.create(context).getLong("initDataUsageTime", System.currentTimeMillis());
    }

    /**
     * Returns every device-usage row with no limit, one JSON object each. A row that fails to
     * convert is silently dropped.
     */
    public static JSONArray getDeviceUsageJson() {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = db.rawSelect("SELECT * FROM DeviceDataUsageManager");

        if (cursor.moveToFirst()) {
            int usageIdIndex = cursor.getColumnIndex("d_id");
            int startTimeIndex = cursor.getColumnIndex("startTime");
            int endTimeIndex = cursor.getColumnIndex("endTime");
            int intervalDevicebytesIndex = cursor.getColumnIndex("intervalDataBytes");
            int intervalDeviceMobilebytesIndex = cursor.getColumnIndex("intervalMobileBytes");
            int intervalDeviceWiFibytesIndex = cursor.getColumnIndex("intervalWiFiBytes");
            do {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("d_id", cursor.getInt(usageIdIndex));
                    jsonObject.put("startTime", DeviceUtil.formatUtcDate(cursor.getLong(startTimeIndex)));
                    jsonObject.put("endTime", DeviceUtil.formatUtcDate(cursor.getLong(endTimeIndex)));
                    jsonObject.put(
                            "intervalDataBytes", cursor.getLong(intervalDevicebytesIndex));
                    jsonObject.put(
                            "intervalMobileBytes",
                            cursor.getLong(intervalDeviceMobilebytesIndex));
                    jsonObject.put(
                            "intervalWiFiBytes",
                            cursor.getLong(intervalDeviceWiFibytesIndex));
                    jsonArray.put(jsonObject);
                } catch (Exception ignored) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return jsonArray;
    }

    /**
     * Only the first call creates the instance and the database helper. Every call re-reads the
     * report policy and replaces the static config.
     */
    public static DataUsageUtil getInstance() {
        if (instance == null) {
            context = VelvivelApplication.context;
            instance = new DataUsageUtil();
            db = new DatabaseHelper(context);
        }

        Context applicationContext = context.getApplicationContext();
        // Device-protected storage is only available from Android N, so on older releases this
        // stays null.
        SharedPreferences deviceProtectedPref = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                PreferenceManager.getDefaultSharedPreferences(applicationContext.createDeviceProtectedStorageContext())
                : null;
        // While the user is locked, the normal preferences cannot be read, so only the
        // device-protected copy can supply the policy.
        SharedPreferences userPref = DeviceUtil.isUserLocked(applicationContext) ? null :
                PreferenceManager.getDefaultSharedPreferences(applicationContext);

        String policyString = null;
        // When neither source is available or the key is absent, policyString stays null and all
        // four defaults below apply.
        if (PrefKeys.isKnownKey("dataUsageReportPolicy") && deviceProtectedPref != null) {
            policyString = deviceProtectedPref.getString("dataUsageReportPolicy", null);
        } else if (userPref != null) {
            policyString = userPref.getString("dataUsageReportPolicy", null);
        }

        // A policy that fails to parse is logged and treated like a missing one, giving the
        // defaults.
        JSONObject policyObj = null;
        if (policyString != null) {
            try {
                policyObj = new JSONObject(policyString);
            } catch (Exception e) {
                AppLogger.warn(TAG, "getDataReportPolicy", e);
            }
        }
        // Example: a policy with usageSyncTime 15 gives 15 * 60 * 1000 = 900000 ms. With no
        // policy, the values are 3600000 ms, reporting disabled, a limit of 100 rows and a fetch
        // interval of 10.
        config = new AppUsageInfo(
                DeviceUtil.getJsonLong(policyObj, "usageSyncTime", 60L) * 60 * 1000, // convert from minutes to milliseconds
                DeviceUtil.getJsonBoolean(policyObj, "enableDataUsageReport", Boolean.FALSE).booleanValue(),
                DeviceUtil.getJsonInt(policyObj, "transactionLimit", 100),
                DeviceUtil.getJsonInt(policyObj, "usageFetchInterval", 10));

        return instance;
    }

    /**
     * Merges one network's per-uid summary into usageMap and returns the same map. Calling it for
     * mobile and then for wifi on one map therefore adds both networks into a single total per
     * uid. The query window runs from 7200000 ms before the init time up to currentTime.
     */
    @TargetApi(23)
    public static SparseArray<AppUsageInfo> fillAppUsage(String subscriberId, int network,
                                                         SparseArray<AppUsageInfo> usageMap, long currentTime) {
        NetworkStats networkStats = null;
        try {
            networkStats = context.getSystemService(NetworkStatsManager.class)
                    .querySummary(network, subscriberId, getInitTime() - 7200000, currentTime);

            NetworkStats.Bucket networkStatsBucket;
            // The summary can hold several buckets for one uid, so bytes are accumulated per uid
            // rather than stored once.
            do {
                networkStatsBucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(networkStatsBucket);

                int uid = networkStatsBucket.getUid();
                AppUsageInfo usage = usageMap.get(uid);
                // For the first bucket of a uid, the entry starts from that bucket's bytes. Its
                // mobile share is recorded only when this call is for the mobile network.
                if (usage == null) {
                    usage = new AppUsageInfo(networkStatsBucket.getTxBytes(), networkStatsBucket.getRxBytes());
                    // uid -5 is the tethering bucket
                    if (uid == -5) {
                        usage.tetheringBytes = networkStatsBucket.getTxBytes() + networkStatsBucket.getRxBytes();
                    } else if (network == ConnectivityManager.TYPE_MOBILE) {
                        usage.lastMobileData = networkStatsBucket.getTxBytes() + networkStatsBucket.getRxBytes();
                    }
                    usageMap.append(uid, usage);
                } else {
                    // Later buckets replace the entry with summed bytes, since append on an
                    // existing key overwrites it. Example: a mobile bucket of tx 100 and rx 300,
                    // followed by a wifi bucket of tx 50 and rx 50, gives tx 150, rx 350 and
                    // lastMobileData 400.
                    AppUsageInfo appUsageInfo =
                            new AppUsageInfo(usage.intervalTxBytes + networkStatsBucket.getTxBytes(),
                                    usage.intervalRxBytes + networkStatsBucket.getRxBytes());
                    // Carries the mobile total forward so that a wifi bucket does not drop the
                    // mobile bytes counted earlier.
                    appUsageInfo.lastMobileData = usage.lastMobileData;
                    if (uid == -5) {
                        appUsageInfo.tetheringBytes = usage.tetheringBytes + networkStatsBucket.getRxBytes()
                                + networkStatsBucket.getTxBytes();
                    } else if (network == ConnectivityManager.TYPE_MOBILE) {
                        appUsageInfo.lastMobileData = usage.lastMobileData + networkStatsBucket.getTxBytes()
                                + networkStatsBucket.getRxBytes();
                    }
                    usageMap.append(uid, appUsageInfo);
                }
            } while (networkStats.hasNextBucket());
        } catch (Exception e) {
            // Any failure, such as a missing usage-stats permission, is logged. The map is
            // returned with whatever buckets were merged before the failure.
            AppLogger.debug(TAG, "getAppWiseDataUsage", e);
        } finally {
            // Closing in finally releases the stats object even when reading a bucket throws.
            if (networkStats != null) networkStats.close();
        }
        return usageMap;
    }

    /**
     * Returns older minus newer only when no reset has been flagged and older is non-zero.
     * Example: 5000 and 3000 give 2000, while a reset or older = 0 returns older unchanged.
     */
    public static long adjustCounter(long older, long newer) {
        return !isCounterReset && older != 0 ? older - newer : older;
    }

    /**
     * Builds one manager row for an app. The interval bytes come from usageMap on API 23 and
     * later, or from getUidUsage on older releases. Totals and last counters start at zero, and
     * the result is null when the label or version cannot be read.
     */
    public static AppUsageInfo buildAppUsage(ApplicationInfo appInfo, PackageManager pm, SparseArray<AppUsageInfo> usageMap) {
        long lastMobileData = -2;
        long intervalMobileData = -2;
        long currTx;
        long currRx;
        int uid = appInfo.uid;
        // On API 23 and later, an app missing from the map still gets a row with zero traffic. The
        // -2 mobile markers survive only on the older path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currTx = 0;
            currRx = 0;
            lastMobileData = 0;
            intervalMobileData = 0;
            AppUsageInfo uidInfo = usageMap.get(uid);
            if (uidInfo != null) {
                currTx = uidInfo.intervalTxBytes;
                currRx = uidInfo.intervalRxBytes;
                lastMobileData = uidInfo.lastMobileData;
                intervalMobileData = uidInfo.intervalMobileData;
            }
        } else {
            SparseArray<AppUsageInfo> usageMapUID = getUidUsage(uid);
            // getUidUsage returns an empty map without external storage access, and in that case
            // no row is built.
            if (usageMapUID.get(uid) == null) return null;
            currTx = usageMapUID.get(uid).intervalTxBytes;
            currRx = usageMapUID.get(uid).intervalRxBytes;
        }
        AppUsageInfo packageUsage;
        try {
            String name = appInfo.loadLabel(pm).toString();
            String identifier = appInfo.packageName;
            // The version comes from the context's package manager, while the label comes from the
            // pm argument.
            String version = context.getPackageManager().getPackageInfo(identifier, 0).versionName;
            packageUsage =
                    new AppUsageInfo(uid, name, identifier, version, 0, 0, currTx, currRx, 0, 0, intervalStart,
                            intervalEnd, lastMobileData, intervalMobileData);
        } catch (Exception e) {
            AppLogger.warn(TAG, "getAppsDataUsageInfo", e.getClass().getSimpleName());
            packageUsage = null;
        }
        return packageUsage;
    }

    /**
     * Below API 23 nothing is queried, and the map comes back unchanged.
     */
    public static SparseArray<AppUsageInfo> collectNetworkUsage(int network,
                                                                SparseArray<AppUsageInfo> separatedDataMap,
                                                                long currentTime) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (network == ConnectivityManager.TYPE_MOBILE) {
                    // On Q and later, an all-empty id list is treated as a request for every
                    // subscriber through a null subscriber id.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (allEmpty(networkIds))) {
                        fillAppUsage(null, network, separatedDataMap, currentTime);
                    } else {
                        for (String id : networkIds) {
                            fillAppUsage(id, network, separatedDataMap, currentTime);
                        }
                    }
                } else {
                    // Non-mobile networks do not use a subscriber, so an empty id is passed.
                    fillAppUsage("", network, separatedDataMap, currentTime);
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "getNetworkDataUsage", e);
        }
        return separatedDataMap;
    }

    /**
     * Returns true for an empty list as well, which is why an empty networkIds also triggers the
     * null-subscriber query on Q and later.
     */
    public static boolean allEmpty(List<String> list) {
        for (String s : list) {
            if (!s.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Returns the device-wide transmitted plus received bytes for the range. Any failure gives 0,
     * which cannot be told apart from a range with no traffic.
     */
    public static long getTotalUsage(String subscriberId, int network, long fromTime,
                                     long toTime) {
        try {
            NetworkStats.Bucket networkStats = context.getSystemService(NetworkStatsManager.class).querySummaryForDevice(network, subscriberId, fromTime, toTime);
            long txBytes = networkStats.getTxBytes();
            long rxBytes = networkStats.getRxBytes();
            return txBytes + rxBytes;
        } catch (Exception e) {
            Log.d(TAG, "getTotalDataUsageForDevice", e);
            return 0L;
        }
    }

    /**
     * Uses the same subscriber choice as collectNetworkUsage, but adds up per-subscriber device
     * totals. It returns 0 below API 23 or on failure.
     */
    public static long getTotalDeviceUsage(int network, long fromTime, long toTime) {
        long deviceUsage = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (network == ConnectivityManager.TYPE_MOBILE) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (allEmpty(networkIds))) {
                        deviceUsage = getTotalUsage(null, network, fromTime, toTime);
                    } else {
                        for (String id : networkIds) {
                            deviceUsage += getTotalUsage(id, network, fromTime, toTime);
                        }
                    }
                } else {
                    deviceUsage = getTotalUsage("", network, fromTime, toTime);
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "getTotalDeviceNetworkUsage", e);
        }
        return deviceUsage;
    }


    /**
     * Returns a map that holds only this uid, or an empty map when there is no external storage
     * access. Every other outcome keeps at least the zero entry added next.
     */
    public static SparseArray<AppUsageInfo> getUidUsage(int uid) {
        SparseArray<AppUsageInfo> usageMapUID = new SparseArray<>();
        if (!DeviceUtil.hasExternalStorageAccess()) return usageMapUID;
        // Seeding a zero entry means that a read failure below still yields a usable row with zero
        // bytes.
        usageMapUID.append(uid, new AppUsageInfo(0, 0));
        File dir = new File("/proc/uid_stat/");
        // Without the proc directory, the platform TrafficStats counters are used instead. These
        // report -1 when per-uid stats are unsupported.
        if (!dir.exists()) {
            long txBytes = TrafficStats.getUidTxBytes(uid);
            long rxBytes = TrafficStats.getUidRxBytes(uid);
            usageMapUID.append(uid, new AppUsageInfo(txBytes, rxBytes));
            return usageMapUID;
        }
        String[] children = dir.list();
        // A uid with no proc entry keeps the zero seed.
        if (!Arrays.asList(children).contains(String.valueOf(uid))) {
            return usageMapUID;
        }
        File uidFileDir = new File("/proc/uid_stat/" + uid);
        File uidActualFileSent = new File(uidFileDir, "tcp_snd");
        File uidActualFileReceived = new File(uidFileDir, "tcp_rcv");
        BufferedReader brSent = null;
        try {
            brSent = new BufferedReader(new FileReader(uidActualFileSent));
            // Each file's first line is parsed as a decimal byte counter. A missing line counts as
            // 0, and a parse or read error leaves the zero seed in place.
            BufferedReader brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
            try {
                String sentCounter = brSent.readLine();
                long txCount = sentCounter != null ? Long.valueOf(sentCounter) : 0;
                String rxCounter = brReceived.readLine();
                long rxCount = rxCounter != null ? Long.valueOf(rxCounter) : 0;
                usageMapUID.append(uid, new AppUsageInfo(txCount, rxCount));
            } finally {
                // The inner finally closes the received-bytes reader, while the outer finally
                // handles the sent-bytes reader, so both are released on every path.
                brReceived.close();
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "getUidTxRxBytes", e.getClass().getSimpleName());
        } finally {
            try {
                if (brSent != null)
                    brSent.close();
            } catch (Exception e) {
                AppLogger.debug(TAG, "getUidTxRxBytes", e.getClass().getSimpleName());
            }
        }
        return usageMapUID;
    }

    /**
     * Inserts all rows in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back the whole batch.
     */
    public static void insertAppUsage(ArrayList<AppUsageInfo> bean) {
        SQLiteDatabase database = db.getDatabase();
        database.beginTransaction();
        try {
            // One ContentValues is reused for every row. That works only because each row sets the
            // same keys and so overwrites the previous row's values.
            ContentValues cValues = new ContentValues();
            for (AppUsageInfo dataBean : bean) {
                cValues.put("appUid", dataBean.uid);
                cValues.put("appName", dataBean.appName);
                cValues.put("appIdentifier", dataBean.appIdentifier);
                cValues.put("appVersion", dataBean.appVersion);
                cValues.put("totalTxBytes", dataBean.totalTxBytes);
                cValues.put("totalRxBytes", dataBean.totalRxBytes);
                cValues.put("lastTxBytes", dataBean.lastTxBytes);
                cValues.put("lastRxBytes", dataBean.lastRxBytes);
                cValues.put("lastMobileData", dataBean.lastMobileData);
                database.insert("AppsDataUsageManager", null, cValues);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.debug(TAG, "insertInToAppsDataUsageTable", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores the three device counters together as a single JSON string, so they are always
     * written as one set.
     */
    public static void setDeviceLastUsage(long lastTotalData, long lastTotalMobile, long lastTotalWiFi) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("lastDataBytes", lastTotalData);
            jsonObject.put("lastMobileBytes", lastTotalMobile);
            jsonObject.put("lastWiFiBytes", lastTotalWiFi);
            PreferenceStore.create(context).putString("deviceLastUsageInfo", jsonObject.toString());
        } catch (Exception e) {
            AppLogger.debug(TAG, "setDeviceLastUsageInfo", e);
        }
    }

    public static void setLastFetchTime(long time) {
        PreferenceStore.create(context).putLong("lastDataUsageFetchTime", time);
    }

    /**
     * Takes the batch path when packageName is null. That path updates the manager rows, appends
     * one details row per bean, then records intervalEnd. With a package name, it only refreshes
     * that app's version and ignores bean.
     */
    public static void updateUsage(ArrayList<AppUsageInfo> bean, String packageName) {
        if (packageName == null) {
            SQLiteDatabase database = db.getDatabase();
            database.beginTransaction();
            try {
                ContentValues cValues = new ContentValues();
                for (int i = 0; i < bean.size(); i++) {
                    cValues.put("appUid", bean.get(i).uid);
                    cValues.put("appVersion", bean.get(i).appVersion);
                    cValues.put("totalTxBytes", bean.get(i).totalTxBytes);
                    cValues.put("totalRxBytes", bean.get(i).totalRxBytes);
                    cValues.put("lastTxBytes", bean.get(i).lastTxBytes);
                    cValues.put("lastRxBytes", bean.get(i).lastRxBytes);
                    cValues.put("lastMobileData", bean.get(i).lastMobileData);
                    // This only updates existing rows matched by identifier. An app without a
                    // manager row is not added here, but still gets a details row below.
                    database.update("AppsDataUsageManager", cValues,
                            "appIdentifier=?", new String[]{bean.get(i).appIdentifier});
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.debug(TAG, "updateAppsDataUsageTable", e);
            } finally {
                database.endTransaction();
            }

            // This is a separate transaction, so a failure in the manager update does not stop the
            // details from being inserted.
            database = db.getDatabase();
            database.beginTransaction();
            try {
                ContentValues cValues = new ContentValues();
                for (AppUsageInfo dataBean : bean) {
                    cValues.put("identifier", dataBean.appIdentifier);
                    cValues.put("startTime", dataBean.startTime);
                    cValues.put("endTime", dataBean.endTime);
                    cValues.put("intervalTxBytes", dataBean.intervalTxBytes);
                    cValues.put("intervalRxBytes", dataBean.intervalRxBytes);
                    cValues.put("intervalMobileData", dataBean.intervalMobileData);
                    database.insert("AppsDataUsageDetails", null, cValues);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.debug(TAG, "insertInToUsageDetailsTable", e);
            } finally {
                database.endTransaction();
                // Because this runs in finally, the fetch time advances even when the details
                // insert rolled back.
                setLastFetchTime(intervalEnd);
            }

        } else {
            try {
                ContentValues cValues = new ContentValues();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                cValues.put("appVersion", packageInfo.versionName);
                db.updateRows("AppsDataUsageManager", cValues,
                        "appIdentifier=?", new String[]{packageName});
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Instance accessor for the shared static config, which reflects the latest getInstance call.
     */
    public AppUsageInfo getConfig() {
        return config;
    }

    /**
     * Turns special-usage rows into report items. Rows with uid -956 and all other rows each keep
     * their own carry list, so small intervals are merged into the next row of the same kind. Ids
     * of emitted rows are stored in preferences for sendUsageReport.
     */
    public final List<FileInfo> getSpecialUsage() {
        List<FileInfo> mFiles = new ArrayList<>();
        List<Long> mTetheringUsage = new ArrayList<>();
        List<Long> mOtherUsage = new ArrayList<>();

        Cursor cursor = db.rawSelect("select id, uid, intervalBytes, startTime, endTime from specialUsageTable");
        try {
            int maxTetheringId = 0;
            int maxSpecialId = 0;
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String startCounter = DeviceUtil.formatUtcDate(cursor.getLong(cursor.getColumnIndex("startTime")));
                    String endCounter = DeviceUtil.formatUtcDate(cursor.getLong(cursor.getColumnIndex("endTime")));
                    long dataIntervalBytes = cursor.getLong(cursor.getColumnIndex("intervalBytes"));
                    int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                    // getDataUsageReport later reads each item's path and type as the interval
                    // strings, its index as the uid and its lastModified as the byte count.
                    List<Long> mUsage = uid == -956 ? mOtherUsage : mTetheringUsage;
                    if (!mUsage.isEmpty()) {
                        for (Long usage : mUsage) {
                            dataIntervalBytes += usage;
                        }
                    }
                    // small intervals are carried over until they add up to 5 KB
                    if (dataIntervalBytes < 5 * 1024) {
                        mUsage.clear();
                        mUsage.add(dataIntervalBytes);
                        // In a do-while, continue jumps to the moveToNext condition, so the
                        // skipped row is not revisited.
                        continue;
                    }
                    // Only rows that are actually emitted raise the stored maximum ids.
                    if (uid == -956) {
                        maxSpecialId = Math.max(maxSpecialId, id);
                    } else {
                        maxTetheringId = Math.max(maxTetheringId, id);
                    }
                    mFiles.add(new FileInfo(startCounter, endCounter, uid, dataIntervalBytes));
                    mUsage.clear();
                } while (cursor.moveToNext());
            }
            // Zero means nothing was emitted, so the previously stored ids are kept.
            if (maxSpecialId != 0) {
                PreferenceStore.create(context).putInt("lastSpecialUsageId", maxSpecialId);
            }
            if (maxTetheringId != 0) {
                PreferenceStore.create(context).putInt("lastTetheringId", maxTetheringId);
            }
        } finally {
            cursor.close();
        }

        return mFiles;
    }

    /**
     * Sends the report as a string extra, together with the last special-usage ids. Failures are
     * only logged, so a caller cannot tell whether the report was handed off.
     */
    public void sendUsageReport() {
        try {
            Intent intent = new Intent("com.velvivel.mdm.DATA_USAGE_REPORT");
            Object dataUsageReport = getDataUsageReport();
            intent.putExtra("parameter", dataUsageReport.toString());

            // These ids are read after getDataUsageReport runs, because its compressed path calls
            // getSpecialUsage, which updates them for this report.
            int tetheringId = PreferenceStore.create(context).getInt("lastTetheringId", 0);
            int specialUsageId = PreferenceStore.create(context).getInt("lastSpecialUsageId", 0);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lastTetheringId", tetheringId);
                jsonObject.put("lastSpecialUsageId", specialUsageId);
                intent.putExtra("idObj", jsonObject.toString());
            } catch (Exception e) {
                AppLogger.debug(TAG, "sendUsageData", e);
            }
            EnrollmentService.sendDataUsageReport(intent);
        } catch (Exception e) {
            AppLogger.debug(TAG, "sendUsageData", e);
        }
    }

    /**
     * Does nothing unless the loaded config enables reporting, so getInstance must have run first.
     */
    public void registerReceivers() {
        if (config.enabled) {
            ContextCompat.startForegroundService(context, new Intent(context, DataUsageService.class));
            try {
                IntentFilter applicationIntentFilter = new IntentFilter();
                applicationIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                // Package broadcasts carry package: URI data, and a filter without this scheme
                // would not match them.
                applicationIntentFilter.addDataScheme("package");
                context.registerReceiver(packageReceiver, applicationIntentFilter);
            } catch (Exception exception) {
                AppLogger.debug(TAG, "registerReceivers", exception);
            }
        }
    }

    /**
     * Records usage for each newly installed package through insertNewApp.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    Uri packageURI = intent.getData();
                    // strip the "package:" prefix
                    String packageName = packageURI != null ? packageURI.toString().substring(8) : null;
                    if (packageName != null) {
                        AppLogger.debug(TAG, "onReceive: new Package added:", packageName);
                        insertNewApp(DataUsageUtil.this, packageName);
                    }
                }
            } catch (Exception exception) {
                AppLogger.debug(TAG, "onReceive", exception);
            }
        }
    };

    /**
     * For a package that already has a manager row, this only refreshes its version. Otherwise it
     * gathers current mobile and wifi usage into one map, builds a single row and inserts it.
     * Nothing happens while reporting is disabled.
     */
    public static void insertNewApp(DataUsageUtil dataUsageUtil, String packageName) {
        try {
            if (config.enabled) {
                Cursor cursor = db.rawSelect(
                        "SELECT * FROM AppsDataUsageManager" +
                                " WHERE appIdentifier = '" +
                                packageName + "'");
                // On a fresh cursor, moveToNext moves to the first row, so this tests whether any
                // matching row exists.
                if (cursor.moveToNext()) {
                    updateUsage(null, packageName);
                } else {
                    AppLogger.debug(TAG, "insertDataUsageOfNewlyAddedApp", packageName);

                    ArrayList<AppUsageInfo> appUsageList = new ArrayList<>();
                    SparseArray<AppUsageInfo> usageMap;
                    usageMap = new SparseArray<>();
                    PackageManager pm = context.getPackageManager();
                    try {
                        // Below API 23 the map stays empty, and buildAppUsage then takes the
                        // per-uid counter path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            long currTime = System.currentTimeMillis();
                            collectNetworkUsage(ConnectivityManager.TYPE_MOBILE, usageMap, currTime);
                            collectNetworkUsage(ConnectivityManager.TYPE_WIFI, usageMap, currTime);
                        }
                        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                        AppUsageInfo usage = buildAppUsage(appInfo, pm, usageMap);
                        if (usage != null) appUsageList.add(usage);
                    } catch (Exception e) {
                        AppLogger.debug(TAG, "insertDataUsageOfNewlyAddedApp", e);
                    }

                    if (appUsageList.size() > 0) insertAppUsage(appUsageList);
                }
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "insertDataUsageOfNewlyAddedApp", e);
        }
    }

    /**
     * Returns the plain JSONObject when data saving is off, or when any compression step fails.
     * Otherwise it returns a JSONArray of intervals, which is why the type is Object and callers
     * only use toString.
     */
    public final Object getDataUsageReport() {
        JSONObject dataReportObj = new JSONObject();
        try {
            dataReportObj.put("totalUsage", getDeviceUsageJson());
            dataReportObj.put("appsUsage", getAppUsageDetails());
        } catch (Exception e) {
            AppLogger.debug(TAG, "getDataUsageReport", e);
        }
        if (!DeviceUtil.isDataSavingEnabled()) {
            Log.d(TAG, "getDataUsageReport: sending data usage report");
            return dataReportObj;
        }
        Log.d(TAG, "getDataUsageReport: compressing report to save data");

        UsageRecord.UsageType type;
        List<FileInfo> usage;
        Map<Pair<String, String>, UsageRecord> compressedData;
        int maxId = 0;
        try {
            JSONArray appsUsage = dataReportObj.getJSONArray("appsUsage");
            compressedData = new HashMap<>();

            JSONObject usageObj;
            // maxId tracks the highest usageId over all rows, including rows whose delta is later
            // dropped.
            for (int i = 0; i < appsUsage.length(); i++) {
                usageObj = appsUsage.getJSONObject(i);
                int id = usageObj.getInt("usageId");
                if (id > maxId) maxId = id;
                Pair<String, String> interval = new Pair<>(usageObj.getString("startTime"),
                        usageObj.getString("endTime"));
                AppItem appItem = new AppItem(usageObj.getString("appIdentifier"));
                List<JSONObject> entries;
                // Rows are grouped by their exact start and end strings, so rows from the same
                // interval share one record.
                if (!compressedData.containsKey(interval)) {
                    entries = new ArrayList<>();
                    compressedData.put(interval, new UsageRecord(entries));
                } else {
                    entries = compressedData.get(interval).entries;
                    if (entries == null) {
                        entries = new ArrayList<>();
                        compressedData.put(interval, new UsageRecord(entries));
                    }
                }
                JSONObject compressedUsage = appItem.toUsageDelta(usageObj);
                // Entries with no tx, rx or mob change are dropped. The times are removed because
                // the interval key already carries them.
                if (compressedUsage.has("tx") || compressedUsage.has("rx") || compressedUsage.has("mob")) {
                    compressedUsage.remove("startTime");
                    compressedUsage.remove("endTime");
                    entries.add(compressedUsage);
                }
            }
            // Special usage is only gathered on the compressed path, so the stored special-usage
            // ids only move forward when data saving is on.
            usage = getSpecialUsage();
        } catch (Exception e) {
            Log.d(TAG, "compress: ", e);
            return dataReportObj;
        }

        try {
            for (FileInfo info : usage) {
                int id = info.index;
                long usageSize = info.lastModified;
                Pair<String, String> interval = new Pair(info.path, info.type);
                type = id == -956 ? UsageRecord.UsageType.OTHER : UsageRecord.UsageType.TETHERING;
                // Special usage whose interval matches an app interval is attached to that record
                // as tethering or other. Otherwise it forms a record of its own.
                if (compressedData.containsKey(interval)) {
                    UsageRecord record = compressedData.get(interval);
                    if (record != null) {
                        if (type == UsageRecord.UsageType.TETHERING) {
                            record.tetheringUsage = usageSize;
                        } else {
                            record.otherUsage = usageSize;
                        }
                        compressedData.put(interval, record);
                    }
                } else {
                    compressedData.put(interval, new UsageRecord(usageSize, type));
                }
            }
        } catch (Exception exception) {
            Log.d(TAG, "compress: ", exception);
            return dataReportObj;
        }

        JSONArray usageArr = new JSONArray();
        try {
            for (Map.Entry<Pair<String, String>, UsageRecord> entry : compressedData.entrySet()) {
                // Intervals with no app entries and no tethering or other usage are left out of
                // the report.
                if (entry.getValue().entries.isEmpty() && entry.getValue().tetheringUsage == 0L
                        && entry.getValue().otherUsage == 0L) continue;
                String start = entry.getKey().first;
                String end = entry.getKey().second;

                JSONObject dataIntervalObj = new JSONObject();
                // The six characters removed are exactly the " +0000" suffix, so "X +0000" is sent
                // as "X".
                if (start.endsWith(" +0000")) {
                    dataIntervalObj.put("start", start.substring(0, start.length() - 6));
                } else {
                    dataIntervalObj.put("start", start);
                }

                if (end.endsWith(" +0000")) {
                    dataIntervalObj.put("end", end.substring(0, end.length() - 6));
                } else {
                    dataIntervalObj.put("end", end);
                }

                dataIntervalObj.put("apps", new JSONArray(entry.getValue().entries));
                dataIntervalObj.put("tethering", entry.getValue().tetheringUsage);
                dataIntervalObj.put("other", entry.getValue().otherUsage);
                usageArr.put(dataIntervalObj);
            }
        } catch (Exception e) {
            Log.d(TAG, "compress: ", e);
            return dataReportObj;
        }
        try {
            // the highest usage id is moved to the first app entry
            if (usageArr.length() != 0 && usageArr.getJSONObject(0).getJSONArray("apps").length() != 0) {
                JSONObject last = usageArr.getJSONObject(0).getJSONArray("apps").getJSONObject(0);
                for (int i = 0; i < usageArr.length(); i++) {
                    JSONArray apps = usageArr.getJSONObject(i).getJSONArray("apps");
                    for (int j = 0; j < apps.length(); j++) {
                        JSONObject appObj = apps.getJSONObject(j);
                        long id = appObj.getLong("id");
                        if (id == maxId) {
                            appObj.put("id", last.getLong("id"));
                        }
                    }
                }
                last.put("id", maxId);
            } else EnrollmentService.onDataUsageResponse(maxId, -1, -1);
            return usageArr;
        } catch (Exception e) {
            try {
                Log.e(TAG, "compress: ", e);
                return usageArr;
            } catch (Exception exception) {
                Log.d(TAG, "compress: ", exception);
            }
        }
        return dataReportObj;
    }

    public void deleteDeviceUsage() {
        db.deleteRows("DeviceDataUsageManager", "", new String[0]);
        AppLogger.debug(TAG, "deleteDeviceDataUsageTableEntries: done");
    }

    /**
     * Type 1 clears the details table. For other types, a non-zero fromTo deletes rows up to that
     * usageId and then sends the next report right away. Example: fromTo 250 removes every row
     * with usageId at most 250, so the next batch starts after it.
     */
    public void deleteUsageDetails(int type, int fromTo) {
        try {
            if (type == 1) {
                db.deleteRows("AppsDataUsageDetails", "", new String[0]);
                AppLogger.info(TAG, "deleteUsageDetailsTableEntries app data usage details table done");
            } else {
                // A fromTo of 0 deletes nothing and sends no report.
                if (fromTo != 0) {
                    db.executeSql("DELETE FROM AppsDataUsageDetails WHERE usageId <= " + fromTo);
                    sendUsageReport();
                    AppLogger.debug(TAG, "deleteUsageDetailsTableEntries: deleted where: from:to ", "usageId", fromTo);
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "deleteUsageDetailsTableEntries", e);
        }
    }
}
