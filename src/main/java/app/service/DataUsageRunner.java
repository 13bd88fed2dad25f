package app.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.velvivel.mdm.service.DataUsageService;

import app.agent.task.AppUsageInfo;
import app.agent.task.HardwareInfo;
import app.log.AppLogger;
import app.util.DataUsageUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Polling loop for the data usage service. Each pass that is due records device, per-app,
 * tethering and removed-app traffic for the interval since the last fetch, then prunes old
 * baselines, sleeps and exits once the service stops running.
 */
public class DataUsageRunner implements Runnable {

    public final DataUsageService dataUsageService;

    public DataUsageRunner(DataUsageService dataUsageService) {
        this.dataUsageService = dataUsageService;
    }

    @Override
    public void run() {
        while (true) {
            if (DataUsageService.isFetchDue(dataUsageService)) {
                AppLogger.debug("DataUsageService", "run: fetchTime reached.");
                boolean isDeviceBooted = false;
                long initTime = System.currentTimeMillis();
                // With no stored fetch time, the start falls back to initTime, so the first
                // interval is almost zero-length.
                DataUsageUtil.intervalStart = PreferenceStore.create(DataUsageUtil.context).getLong("lastDataUsageFetchTime", initTime);
                DataUsageUtil.intervalEnd = System.currentTimeMillis();

                Context appContext = DataUsageUtil.context.getApplicationContext();
                SharedPreferences prefs = null, protectedPrefs = null;
                // Device-protected storage is readable before the user unlocks the device; the
                // default preferences are opened only once unlocked, so prefs stays null while
                // locked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    protectedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());

                if (!DeviceUtil.isUserLocked(appContext))
                    prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                // Cache keys are read from protected storage when it exists; if neither store is
                // available the flag stays false.
                if (PrefKeys.isKnownKey("isDeviceBooted") && protectedPrefs != null)
                    isDeviceBooted = protectedPrefs.getBoolean("isDeviceBooted", false);
                else if (prefs != null)
                    isDeviceBooted = prefs.getBoolean("isDeviceBooted", false);
                // On pre-M devices a set flag makes every app row count as having usage below,
                // even with negative or zero deltas. It is cleared at the end of the pass.
                DataUsageUtil.isCounterReset = isDeviceBooted;

                DataUsageUtil.networkIds = HardwareInfo.getSubscriberIdList(DataUsageUtil.context);
                try {
                    // This check only logs; its result changes nothing else.
                    File file = new File("/proc/uid_stat/");
                    if (!file.exists())
                        AppLogger.debug("DataUsageUtil", "/proc/uid_stat/ doesn't exist");
                } catch (Exception ignore) {
                }
                AppLogger.info("DataUsageUtil", "init: usageStartTime=", DataUsageUtil.intervalStart, "usageEndTime=", DataUsageUtil.intervalEnd, "isDeviceBooted=", DataUsageUtil.isCounterReset);

                long currentTotalDataUsage;
                long currentTotalMobileDataUsage;
                long currentTotalWIFIDataUsage;

                //Get whole device usage
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // counted from two hours before the init time
                    currentTotalMobileDataUsage = DataUsageUtil.getTotalDeviceUsage(ConnectivityManager.TYPE_MOBILE, DataUsageUtil.getInitTime() - 7200000L, DataUsageUtil.intervalEnd);

                    // Both queries share the same window, so their sum is a cumulative total that
                    // is only meaningful against a baseline taken the same way.
                    currentTotalWIFIDataUsage = DataUsageUtil.getTotalDeviceUsage(ConnectivityManager.TYPE_WIFI, DataUsageUtil.getInitTime() - 7200000L, DataUsageUtil.intervalEnd);

                    currentTotalDataUsage = currentTotalMobileDataUsage + currentTotalWIFIDataUsage;

                } else {
                    // Pre-M counters run since boot. Wi-Fi is derived as total minus mobile, so it
                    // takes in all non-mobile traffic: total 500, mobile 200 gives 300.
                    currentTotalDataUsage = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes();
                    currentTotalMobileDataUsage = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();

                    currentTotalWIFIDataUsage = currentTotalDataUsage - currentTotalMobileDataUsage;
                }

                // Diffs stay 0 when there is no baseline or it fails to parse. A row with zero
                // intervals is then written, and the current totals become the baseline.
                long totalDataUsageDiff = 0, totalMobileDataUsageDiff = 0, totalWIFIDataUsageDiff = 0;
                String lastDeviceUsage = PreferenceStore.create(DataUsageUtil.context).getString("deviceLastUsageInfo", null);
                if (lastDeviceUsage != null) {
                    try {
                        JSONObject lastDeviceUsageJson = new JSONObject(lastDeviceUsage);
                        long oldTotalDataUsage = DeviceUtil.getJsonLong(lastDeviceUsageJson, "lastDataBytes", 0);
                        long oldTotalMobileDataUsage = DeviceUtil.getJsonLong(lastDeviceUsageJson, "lastMobileBytes", 0);
                        long oldTotalWIFIDataUsage = DeviceUtil.getJsonLong(lastDeviceUsageJson, "lastWiFiBytes", 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A plain subtraction here can go negative. The check below then skips
                            // the row and keeps the old baseline.
                            totalDataUsageDiff = currentTotalDataUsage - oldTotalDataUsage;
                            totalMobileDataUsageDiff = currentTotalMobileDataUsage - oldTotalMobileDataUsage;
                            totalWIFIDataUsageDiff = currentTotalWIFIDataUsage - oldTotalWIFIDataUsage;
                        } else {
                            totalDataUsageDiff = DataUsageUtil.adjustCounter(currentTotalDataUsage, oldTotalDataUsage);
                            totalMobileDataUsageDiff = DataUsageUtil.adjustCounter(currentTotalMobileDataUsage, oldTotalMobileDataUsage);
                            totalWIFIDataUsageDiff = DataUsageUtil.adjustCounter(currentTotalWIFIDataUsage, oldTotalWIFIDataUsage);
                        }

                    } catch (Exception e) {
                        Log.d("DataUsageUtil", "processTotalNetworksUsage", e);
                    }
                } else {
                    // First sample only: stores when tracking began, which the 90-day pruning
                    // below measures from.
                    PreferenceStore.create(DataUsageUtil.context).putLong("initDataUsageTime", DataUsageUtil.intervalStart);
                    DataUsageUtil.setLastFetchTime(DataUsageUtil.intervalEnd);
                }

                boolean recorded = false;
                // Any negative delta writes no row, so the next pass compares against the same
                // stored totals.
                if(totalDataUsageDiff >= 0 && totalMobileDataUsageDiff >= 0 && totalWIFIDataUsageDiff >= 0) {
                    try {
                        ContentValues deviceUsageValues = new ContentValues();
                        deviceUsageValues.put("startTime", DataUsageUtil.intervalStart);
                        deviceUsageValues.put("endTime", DataUsageUtil.intervalEnd);
                        deviceUsageValues.put("intervalDataBytes", totalDataUsageDiff);
                        deviceUsageValues.put("intervalMobileBytes", totalMobileDataUsageDiff);
                        deviceUsageValues.put("intervalWiFiBytes", totalWIFIDataUsageDiff);
                        deviceUsageValues.put("lastDataBytes", currentTotalDataUsage);
                        deviceUsageValues.put("lastMobileBytes", currentTotalMobileDataUsage);
                        deviceUsageValues.put("lastWiFiBytes", currentTotalWIFIDataUsage);
                        DataUsageUtil.db.getDatabase().insert("DeviceDataUsageManager", null, deviceUsageValues);
                        recorded = true;
                    } catch (Exception e) {
                        AppLogger.debug("DataUsageUtil", "insertInToDeviceDataUsageTable", e);
                    }
                }

                // The baseline moves only after the insert succeeds, so traffic from a failed
                // insert is counted in the next interval.
                if (recorded) {
                    DataUsageUtil.setDeviceLastUsage(currentTotalDataUsage, currentTotalMobileDataUsage, currentTotalWIFIDataUsage);
                }

                //Get app's network usage
                ArrayList<AppUsageInfo> appUsageList = new ArrayList<>();
                // Keyed by uid. It is filled only on M and later, so it stays empty on older
                // devices.
                SparseArray<AppUsageInfo> appDataUsage = new SparseArray<>();
                Cursor cursor = DataUsageUtil.db.rawSelect("SELECT * FROM AppsDataUsageManager");
                // A non-empty table means apps are already tracked and get delta updates. An empty
                // table means the first run, which inserts every installed app.
                if (cursor.moveToFirst()) {
                    int appNameIndex = cursor.getColumnIndex("appName");
                    int appIdentifierIndex = cursor.getColumnIndex("appIdentifier");
                    int totalTxIndex = cursor.getColumnIndex("totalTxBytes");
                    int totalRxIndex = cursor.getColumnIndex("totalRxBytes");
                    int lastTxIndex = cursor.getColumnIndex("lastTxBytes");
                    int lastRxIndex = cursor.getColumnIndex("lastRxBytes");
                    int lastMobileIndex = cursor.getColumnIndex("lastMobileData");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        DataUsageUtil.collectNetworkUsage(ConnectivityManager.TYPE_MOBILE, appDataUsage, DataUsageUtil.intervalEnd);
                        DataUsageUtil.collectNetworkUsage(ConnectivityManager.TYPE_WIFI, appDataUsage, DataUsageUtil.intervalEnd);
                    }
                    do {
                        String appName = cursor.getString(appNameIndex);
                        String appIdentifier = cursor.getString(appIdentifierIndex);
                        try {
                            // Throws for a package that is no longer installed; the catch below
                            // skips just that row.
                            int uid = DataUsageUtil.context.getPackageManager().getApplicationInfo(appIdentifier, 0).uid;
                            long txBytes, rxBytes, mobileBytes, intervalTx, intervalRx, intervalMobile;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                SparseArray<AppUsageInfo> uidUsage = DataUsageUtil.getUidUsage(uid);
                                txBytes = uidUsage.get(uid).intervalTxBytes;
                                rxBytes = uidUsage.get(uid).intervalRxBytes;
                                intervalTx = DataUsageUtil.adjustCounter(txBytes, cursor.getLong(lastTxIndex));
                                intervalRx = DataUsageUtil.adjustCounter(rxBytes, cursor.getLong(lastRxIndex));
                                // -2 marks mobile bytes as unavailable before M.
                                mobileBytes = -2;
                                intervalMobile = -2;
                            } else {
                                AppUsageInfo usage = appDataUsage.get(uid);
                                // An app missing from the stats gets all zeros, which fail the
                                // usage check below (0 + 0 <= 0), so it is left out.
                                if (usage == null) {
                                    rxBytes = 0;
                                    txBytes = 0;
                                    mobileBytes = 0;
                                    intervalTx = 0;
                                    intervalRx = 0;
                                    intervalMobile = 0;
                                } else {
                                    txBytes = usage.intervalTxBytes;
                                    rxBytes = usage.intervalRxBytes;
                                    mobileBytes = usage.lastMobileData;
                                    intervalTx = txBytes - cursor.getLong(lastTxIndex);
                                    intervalRx = rxBytes - cursor.getLong(lastRxIndex);
                                    intervalMobile = mobileBytes - cursor.getLong(lastMobileIndex);
                                }
                            }
                            boolean hasUsage;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                hasUsage = DataUsageUtil.isCounterReset || !(intervalTx < 0 || intervalRx < 0 || intervalTx + intervalRx <= 0);
                            } else {
                                // A row counts only when no delta is negative and tx plus rx is
                                // above zero.
                                hasUsage = !(intervalTx < 0 || intervalRx < 0 || intervalMobile < 0 || intervalTx + intervalRx <= 0);
                            }
                            if (hasUsage) {
                                // The new cumulative total is the stored total plus this interval.
                                appUsageList.add(new AppUsageInfo(uid, appName, appIdentifier,
                                        DataUsageUtil.context.getPackageManager().getPackageInfo(appIdentifier, 0).versionName,
                                        cursor.getLong(totalTxIndex) + intervalTx, cursor.getLong(totalRxIndex) + intervalRx, txBytes,
                                        rxBytes, intervalTx, intervalRx, DataUsageUtil.intervalStart, DataUsageUtil.intervalEnd, mobileBytes, intervalMobile));
                            }
                        } catch (Exception e) {
                            AppLogger.error("DataUsageUtil", "processAppsDataUsage", e);
                        }
                    } while (cursor.moveToNext());
                    DataUsageUtil.updateUsage(appUsageList, null);
                } else {
                    PackageManager appPackageManager = DataUsageUtil.context.getPackageManager();
                    List<ApplicationInfo> installedApplications = DataUsageUtil.context.getPackageManager().getInstalledApplications(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        DataUsageUtil.collectNetworkUsage(ConnectivityManager.TYPE_MOBILE, appDataUsage, DataUsageUtil.intervalEnd);
                        DataUsageUtil.collectNetworkUsage(ConnectivityManager.TYPE_WIFI, appDataUsage, DataUsageUtil.intervalEnd);
                    }
                    for (ApplicationInfo info : installedApplications) {
                        AppUsageInfo usage = DataUsageUtil.buildAppUsage(info, appPackageManager, appDataUsage);
                        if (usage != null) {
                            appUsageList.add(usage);
                        }
                    }
                    DataUsageUtil.insertAppUsage(appUsageList);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //getTetheringUsage
                    AppUsageInfo tetheringDataUsage = appDataUsage.get(-5);
                    if (tetheringDataUsage != null) {
                        String lastTetheringUsage = PreferenceStore.create(DataUsageUtil.context).getString("lastTetheringUsage", null);
                        long tetheringTrafficVol = tetheringDataUsage.tetheringBytes;
                        if (lastTetheringUsage != null) {
                            // A negative delta is taken as a counter restart, so the whole current
                            // value counts: last 1000, now 300 gives 300.
                            long tetheringIntervalBytes = tetheringTrafficVol - Long.parseLong(lastTetheringUsage);
                            if (tetheringIntervalBytes < 0)
                                tetheringIntervalBytes = tetheringTrafficVol;

                            // The baseline advances only when a nonzero interval is written.
                            if (tetheringIntervalBytes != 0) {
                                ContentValues tetheringTrafficValues = new ContentValues();
                                tetheringTrafficValues.put("uid", -5);
                                tetheringTrafficValues.put("intervalBytes", tetheringIntervalBytes);
                                tetheringTrafficValues.put("startTime", DataUsageUtil.intervalStart);
                                tetheringTrafficValues.put("endTime", DataUsageUtil.intervalEnd);

                                DataUsageUtil.db.getDatabase().insert("specialUsageTable", null, tetheringTrafficValues);
                                PreferenceStore.create(DataUsageUtil.context).putString("lastTetheringUsage", String.valueOf(tetheringTrafficVol));
                            }
                        } else {
                            // First sighting: store the baseline only, with no row for this pass.
                            PreferenceStore.create(DataUsageUtil.context).putString("lastTetheringUsage", String.valueOf(tetheringTrafficVol));
                        }
                    }

                }


                long removedAppTotalUsage = 0;
                PackageManager packageManager = DataUsageUtil.context.getPackageManager();
                List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
                List<Integer> installedUids = new ArrayList<>();
                for (ApplicationInfo applicationInfo : installedApps) {
                    installedUids.add(applicationInfo.uid);
                }
                try {
                    for (int i = 0; i < appDataUsage.size(); i++) {
                        int uid = appDataUsage.keyAt(i);
                        // Stats uids not owned by any installed app are summed as removed-app
                        // traffic and stored under uid -956. On pre-M devices the map is empty, so
                        // the sum is 0.
                        if (uid != -5 && !installedUids.contains(uid)) {
                            AppUsageInfo removedApp = appDataUsage.valueAt(i);
                            removedAppTotalUsage = removedAppTotalUsage + removedApp.intervalTxBytes + removedApp.intervalRxBytes;
                        }
                    }

                    String lastRemovedAppUsge = PreferenceStore.create(DataUsageUtil.context).getString("lastSpecialUsage", null);
                    if (lastRemovedAppUsge != null) {
                        long removedAppIntervalUsage = removedAppTotalUsage - Long.parseLong(lastRemovedAppUsge);
                        // Same restart rule as tethering: a negative delta counts the whole
                        // current sum.
                        if (removedAppIntervalUsage < 0)
                            removedAppIntervalUsage = removedAppTotalUsage;

                        if (removedAppIntervalUsage != 0) {
                            ContentValues removedAppTrafficValues = new ContentValues();
                            removedAppTrafficValues.put("uid", -956);
                            removedAppTrafficValues.put("intervalBytes", removedAppIntervalUsage);
                            removedAppTrafficValues.put("startTime", DataUsageUtil.intervalStart);
                            removedAppTrafficValues.put("endTime", DataUsageUtil.intervalEnd);

                            DataUsageUtil.db.getDatabase().insert("specialUsageTable", null, removedAppTrafficValues);
                            PreferenceStore.create(DataUsageUtil.context).putString("lastSpecialUsage", String.valueOf(removedAppTotalUsage));
                        }
                    } else {
                        PreferenceStore.create(DataUsageUtil.context).putString("lastSpecialUsage", String.valueOf(removedAppTotalUsage));
                    }
                } catch (Exception ignore) {
                }
                cursor.close();

                Context context = DataUsageUtil.context.getApplicationContext();
                SharedPreferences protectedPref = null, pref = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Context protectedAppContext = context.createDeviceProtectedStorageContext();
                    protectedPref = PreferenceManager.getDefaultSharedPreferences(protectedAppContext);
                }
                if (!DeviceUtil.isUserLocked(context))
                    pref = PreferenceManager.getDefaultSharedPreferences(context);

                // With no recorded server sync, the interval is measured from the init time.
                long lastTime = DataUsageUtil.getInitTime();
                if (PrefKeys.isKnownKey("lastUsageServerSyncTime") && protectedPref != null)
                    lastTime = protectedPref.getLong("lastUsageServerSyncTime", lastTime);
                else if (pref != null)
                    lastTime = pref.getLong("lastUsageServerSyncTime", lastTime);
                // A report is sent only once uploadIntervalMs has passed since the last sync.
                if (DataUsageUtil.intervalEnd - lastTime >= DataUsageUtil.config.uploadIntervalMs) {
                    DataUsageService.usageAssessor.sendUsageReport();
                }


                AppLogger.debug("DataUsageUtil", "resetDataUsageParams: changing IS_DEVICE_BOOTED=false");
                // Cleared after the pass, so only the first fetch after a boot sees the flag set.
                PreferenceStore.create(DataUsageUtil.context).putBoolean("isDeviceBooted", false);

            }


            // Runs on every iteration, whether or not a fetch was due.
            PreferenceStore handle = PreferenceStore.create(dataUsageService.context);
            long startTime = System.currentTimeMillis(), installTime = handle.getLong("initDataUsageTime", startTime);
            // stored usage baselines are dropped after 90 days
            if (startTime - installTime > 7776000000L) {
                handle.remove("initDataUsageTime");
                handle.remove("deviceLastUsageInfo");
                handle.remove("lastTetheringUsage");
                handle.remove("lastSpecialUsage");
            }

            try {
                Thread.sleep(DataUsageService.getFetchIntervalMillis());
            } catch (InterruptedException ie) {
                Log.w("DataUsageService", "Thread interrupted");
                Thread.currentThread().interrupt();
            }
            // running is checked only after the sleep, so a stop can take up to one fetch interval
            // to take effect.
            if(!dataUsageService.running) {
                AppLogger.debug("DataUsageService", "run: stopping thread");
                dataUsageService.stopSelf();
                break;
            }
        }

    }
}
