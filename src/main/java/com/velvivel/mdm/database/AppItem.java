package com.velvivel.mdm.database;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvivel.mdm.devicemanager.AppManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One installed app as stored in the installedApps table. Its interval traffic counters (tx, rx,
 * mobile) accumulate until they are large enough to report. Changed items wait in memoryDB until
 * commitChangesToDB writes them.
 */
public class AppItem {

    static final class Info {
        static final String VERSION_CODE = "VersionCode";
        static final String VERSION_NAME = "VersionName";
        static final String APP_NAME = "AppName";
        static final String PACKAGE_NAME = "PackageName";
        static final String PACKAGE_PATH = "PackagePath";
        static final String IS_LAUNCHABLE = "isLaunchable";
        static final String IS_SYSTEM_APP = "isSystemApp";
    }

    /**
     * Report threshold in bytes: 5 * 1024 = 5120. A counter is reported only when it is strictly
     * greater than this.
     */
    private static final int _5_KB = 5 * 1024;
    /**
     * A set to track the changed app items which need to be maintained on memory 
     * to keep last usage data information and update the changes into database on demand.
     */
    private static final Set<AppItemWrapper> memoryDB = new HashSet<>();

    /**
     * Identity by package name only, so memoryDB holds at most one pending item per package.
     * HashSet.add does not replace an equal element, so a later item for the same package is
     * dropped while the first is pending.
     */
    static class AppItemWrapper {
        AppItem item;
        AppItemWrapper(AppItem appItem) {
            item = appItem;
        }
        @Override
        public boolean equals(@Nullable Object obj) {
            return obj instanceof AppItemWrapper && ((AppItemWrapper) obj).item.packageName.equals(item.packageName);
        }
        @Override
        public int hashCode() {
            return item.packageName.hashCode();
        }
    }

    /**
     * Exp holds the keys read from the usage API response. Comp holds the shorter keys written
     * into the compressed report.
     */
    public static final class Usage {
        static final class Exp {
            private static final String PKG_NAME = "appIdentifier";
            private static final String USAGE_ID = "usageId";
            private static final String START_TIME = "startTime";
            private static final String END_TIME = "endTime";
            private static final String APP_NAME = "appName";
            private static final String VERSION = "appVersion";
            private static final String APP_UID = "appUid";
            private static final String TX = "intervalTxBytes";
            private static final String RX = "intervalRxBytes";
            private static final String MOBILE = "intervalMobileTxRxBytes";
        }

        public static final class Comp {
            private static final String PKG_NAME = "pkg";
            private static final String USAGE_ID = "id";
            private static final String START_TIME = "startTime";
            private static final String END_TIME = "endTime";
            private static final String APP_NAME = "name";
            private static final String VERSION = "version";
            private static final String APP_UID = "uid";
            public static final String TX = "tx";
            public static final String RX = "rx";
            public static final String MOBILE = "mob";
        }
    }

    String packageName;
    String appName;
    String packagePath;
    String versionName;
    boolean isSystemApp;
    int versionCode;
    boolean isLaunchable;
    boolean isInstalled = true;
    long tx = 0;
    long rx = 0;
    long mobile = 0;
    @Nullable
    String startTime = null;

    /**
     * This has no effect on usage data.
     *
     * @param info {@link PackageInfo} object required to instantiate an app item
     * @param m {@link PackageManager} object required to instantiate an app item
     * @throws PackageManager.NameNotFoundException when the package is not installed
     */
    public AppItem(PackageInfo info, PackageManager m) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = m.getApplicationInfo(info.packageName, 0);
        packageName = ai.packageName;
        appName = ai.loadLabel(m).toString();
        packagePath = ai.sourceDir;
        versionName = info.versionName;
        versionCode = AppManager.getVersionCode(info);
        isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        isLaunchable = m.getLaunchIntentForPackage(ai.packageName) != null;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first.
     * isInstalled stays true.
     */
    AppItem(Cursor app) {
        packageName = app.getString(app.getColumnIndex(InstalledApps.PACKAGE_NAME));
        appName = app.getString(app.getColumnIndex(InstalledApps.APP_NAME));
        packagePath = app.getString(app.getColumnIndex(InstalledApps.PACKAGE_PATH));
        versionName = app.getString(app.getColumnIndex(InstalledApps.VERSION_NAME));
        versionCode = app.getInt(app.getColumnIndex(InstalledApps.VERSION_CODE));
        isLaunchable = app.getInt(app.getColumnIndex(InstalledApps.IS_LAUNCHABLE)) == 1;
        isSystemApp = app.getInt(app.getColumnIndex(InstalledApps.IS_SYSTEM_APP)) == 1;
        startTime = app.getString(app.getColumnIndex(InstalledApps.FROM));
        tx = app.getLong(app.getColumnIndex(InstalledApps.TX));
        rx = app.getLong(app.getColumnIndex(InstalledApps.RX));
        mobile = app.getLong(app.getColumnIndex(InstalledApps.MOBILE));
    }

    /**
     * @param pkgName Package name of the app in question
     */
    public AppItem(String pkgName) {
        packageName = pkgName;
        loadFromDB();
    }

    /**
     * Snapshots and clears the set under the lock, so items added during the write wait for the
     * next commit. If a write throws, the snapshot is queued again for the next commit.
     */
    public static void commitChangesToDB() {
        final Set<AppItemWrapper> changedList;
        synchronized (memoryDB) {
            if (memoryDB.isEmpty()) return;
            changedList = new HashSet<>(memoryDB);
            memoryDB.clear();
        }
        InstalledApps db = null;
        try {
            db = new InstalledApps();
            for (AppItemWrapper wrapper : changedList) {
                db.updateToDB(wrapper.item);
            }
        } catch (Exception ex) {
            Log.e("AppItem", "commitChangesToDB: ", ex);
            synchronized (memoryDB) {
                memoryDB.addAll(changedList);
            }
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Copies every field except isInstalled. The target must have the same package name, or a
     * RuntimeException is thrown.
     */
    private void copyTo(AppItem newItem) throws RuntimeException {
        if (!newItem.packageName.equals(packageName)) {
            throw new RuntimeException(String.format("Package name of destination (%s) doesn't match that of source (%s)",
                    newItem.packageName, packageName));
        }
        newItem.appName = appName;
        newItem.versionName = versionName;
        newItem.versionCode = versionCode;
        newItem.isLaunchable = isLaunchable;
        newItem.isSystemApp = isSystemApp;
        newItem.packagePath = packagePath;
        newItem.mobile = mobile;
        newItem.startTime = startTime;
        newItem.tx = tx;
        newItem.rx = rx;
    }

    /**
     * Only positive counters are written, so a zero counter has no key and readers must treat a
     * missing key as zero.
     */
    private void addUsageData(JSONObject newUsageObj, long tx, long rx, long mob) throws JSONException {
        if (tx > 0) newUsageObj.put(Usage.Comp.TX, tx);
        if (rx > 0) newUsageObj.put(Usage.Comp.RX, rx);
        if (mob > 0) newUsageObj.put(Usage.Comp.MOBILE, mob);
    }

    /**
     * Sets historical usage data to app item
     *
     * @param newTx new Transmitted data usage
     * @param newRx new Received data usage
     * @param newMobile new mobile data usage
     * @return TRUE when any usage value changed FALSE otherwise
     */
    private boolean resetUsageTo(long newTx, long newRx, long newMobile) {
        if (tx == newTx && rx == newRx && mobile == newMobile) return false;
        tx = newTx;
        rx = newRx;
        mobile = newMobile;
        return true;
    }

    /**
     * Compresses the usage API response into its simplest format.
     *
     * @param usageJson single usage JSON in an array of usage objects obtained by usage API
     * @return an object with compressed usage report
     */
    @NonNull
    public JSONObject compressUsageData(@NonNull JSONObject usageJson) throws JSONException {
        // Throws JSONException if usageJson is for another package or lacks a required key. The
        // first start time seen is kept and sent in every later report. Name and version are sent
        // only when they differ from the stored ones. Any change, including to the counters,
        // queues this item for commitChangesToDB.
        JSONObject newUsageObj = new JSONObject();
        String pkg = usageJson.getString(Usage.Exp.PKG_NAME);
        if (!packageName.equals(pkg)) {
            throw new JSONException(String.format("original JSON (%s) doesn't match with this app item (%s).",
                    usageJson.getString(Usage.Exp.PKG_NAME), packageName));
        }
        newUsageObj.put(Usage.Comp.PKG_NAME, packageName);
        newUsageObj.put(Usage.Comp.USAGE_ID, usageJson.getString(Usage.Exp.USAGE_ID));
        newUsageObj.put(Usage.Comp.END_TIME, usageJson.getString(Usage.Exp.END_TIME));
        if (startTime == null) {
            startTime = usageJson.getString(Usage.Exp.START_TIME);
            newUsageObj.put(Usage.Comp.START_TIME, startTime);
            addToChangeList();
        } else {
            newUsageObj.put(Usage.Comp.START_TIME, startTime);
        }
        boolean hasChanged = add5KbOrMoreUsages(usageJson, newUsageObj);
        newUsageObj.put(Usage.Comp.APP_UID, usageJson.getInt(Usage.Exp.APP_UID));
        String version = usageJson.getString(Usage.Exp.VERSION);
        String name = usageJson.getString(Usage.Exp.APP_NAME);
        if (!name.equals(appName)) {
            newUsageObj.put(Usage.Comp.APP_NAME, name);
            hasChanged = true;
        }
        if (!version.equals(versionName)) {
            newUsageObj.put(Usage.Comp.VERSION, version);
            hasChanged = true;
        }
        if (hasChanged) {
            // It has some differences. So save its changes into db
            appName = name;
            versionName = version;
            addToChangeList();
        }
        return newUsageObj;
    }

    /**
     * Positional layout: name, package, path, version name, version code, system flag, launchable
     * flag, then 1 or 0 for installed. InstalledApps.populateTable reads indices 0 to 6 in this
     * order. Setting isInstalled to false makes updateToDB delete the row on the next commit.
     */
    public JSONArray fullInfoArray(boolean isInstalled) {
        this.isInstalled = isInstalled;
        JSONArray arr = new JSONArray();
        arr.put(appName);
        arr.put(packageName);
        arr.put(packagePath);
        arr.put(versionName);
        arr.put(versionCode);
        arr.put(isSystemApp);
        arr.put(isLaunchable);
        if (isInstalled) arr.put(1);
        else arr.put(0);
        return arr;
    }

    public JSONObject fullInfoObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Info.APP_NAME, appName);
        obj.put(Info.PACKAGE_NAME, packageName);
        obj.put(Info.PACKAGE_PATH, packagePath);
        obj.put(Info.VERSION_NAME, versionName);
        obj.put(Info.VERSION_CODE, versionCode);
        obj.put(Info.IS_SYSTEM_APP, isSystemApp);
        obj.put(Info.IS_LAUNCHABLE, isLaunchable);
        return obj;
    }

    /**
     * Accumulates the interval usages onto the usages kept by this app item and reports
     * them into the compressed object only once they exceed 5 KB; smaller usages are kept
     * for the succeeding reports.
     *
     * @param usageObj array element of JSON array containing App usages in a day for a single app
     * @param newUsageObj new JSON object which encapsulates compressed usages
     * @return true if any change happened within the this app item otherwise false
     * @throws JSONException when a required key is missing
     */
    private boolean add5KbOrMoreUsages(@NonNull final JSONObject usageObj, @NonNull final JSONObject newUsageObj) throws JSONException {

        // Stored counters plus this interval's bytes. A report clears the counters, and anything
        // not reported is carried into the next call.
        final long currentTx = this.tx + usageObj.getLong(Usage.Exp.TX);
        final long currentRx = this.rx + usageObj.getLong(Usage.Exp.RX);
        final long currentMob = this.mobile + usageObj.getLong(Usage.Exp.MOBILE);

        final long currentSum = currentTx + currentRx;

        // Mobile equal to tx + rx means all traffic was mobile, so tx, rx and mobile are reported
        // together once mobile passes 5120.
        if (currentSum == currentMob) {
            if (currentMob > _5_KB) {
                addUsageData(newUsageObj, currentTx, currentRx, currentMob);
                return resetUsageTo(0, 0, 0); // Reset all values
            }
            return resetUsageTo(currentTx,currentRx,currentMob); // Keep them
        }

        // Total mobile data usage should be compared among usages
        if (currentMob > _5_KB) {
            addUsageData(newUsageObj, currentTx, currentRx, currentMob);
            // Everything was reported, so all three counters restart at zero.
            return resetUsageTo(0, 0, 0);
        } else if (currentSum > _5_KB) {
            // calculate mobile data usage among all Tx bytes...
            final long txMob = (currentTx * currentMob) / currentSum;
            final long rxMob = (currentRx * currentMob) / currentSum;
            // currentSum is above 5120 in this branch, so the divisions above cannot divide by
            // zero. Mobile is split in proportion to tx and rx. Example: tx 9000, rx 1000 and mob
            // 3000 give txMob 2700 and rxMob 300, which leaves Wi-Fi tx 6300 and rx 700.
            final long currentWifiTx = currentTx - txMob;
            final long currentWifiRx = currentRx - rxMob;
            // and compare
            if (currentWifiRx > _5_KB || currentWifiTx > _5_KB) {
                addUsageData(newUsageObj, currentWifiTx, currentWifiRx, 0);
                // Only the Wi-Fi share is reported. The mobile share stays, with the full mobile
                // total, until mobile alone passes 5120. In the example, 6300 and 700 are sent,
                // and 2700, 300 and 3000 are kept.
                return resetUsageTo(txMob, rxMob, currentMob);
            } else {
                return resetUsageTo(currentTx, currentRx, currentMob);
            }
        } else {
            return resetUsageTo(currentTx, currentRx, currentMob);
        }
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Compares app metadata only, not the usage counters, startTime or isInstalled. A null
        // string on either item gives false, except two null version names.
        if (!(o instanceof AppItem)) return false;
        AppItem item = (AppItem) o;
        return item.isLaunchable == isLaunchable
                && item.versionCode == versionCode
                && item.isSystemApp == isSystemApp
                && item.packageName != null && item.packageName.equals(packageName)
                && item.appName != null && item.appName.equals(appName)
                && (item.versionName == null ? versionName == null : item.versionName.equals(versionName))
                && item.packagePath != null && item.packagePath.equals(packagePath);
    }

    @Override
    @NonNull
    public String toString() {
        try {
            return fullInfoObject().toString(2);
        } catch (JSONException ignore) {
            return "{}";
        }
    }

    /**
     * If an item for the same package is already pending, that pending item stays and this one is
     * not added.
     */
    public void addToChangeList() {
        synchronized (memoryDB) {
            memoryDB.add(new AppItemWrapper(this));
        }
    }

    private void loadFromDB() {
        if (packageName == null) {
            throw new IllegalStateException("Package name should not be null");
        }
        // The pending copy wins over the database row, since it holds changes not yet committed.
        AppItemWrapper wrapper = new AppItemWrapper(this);
        synchronized (memoryDB) {
            if (memoryDB.contains(wrapper)) {
                for (AppItemWrapper item : memoryDB) {
                    if (item.equals(wrapper)) {
                        item.item.copyTo(this);
                        return;
                    }
                }
            }
        }
        InstalledApps db = new InstalledApps();
        AppItem item = db.getAppByPackage(packageName);
        if (item != null) item.copyTo(this);
        db.close();
    }
}
