/*
 * Models one installed app, built from the package manager, from a row of the installedApps table,
 * or from a package name alone. Built from a name, it first looks in the shared pending set and
 * then in the database. Changed items go into the static pendingItems set through queuePending,
 * and commitChanges later writes that set through InstalledAppDao, putting entries back if saving
 * fails. toUsageDelta turns one usage JSON into a compact record for sending. It carries small
 * traffic amounts forward in the totals fields and queues the item when those, its name or its
 * version change.
 */
package app.database;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import app.agent.task.AppManager;
import app.log.AppLogger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of installed apps on device.
 */
public class AppItem {
    public String packagePath;

    public int versionCode;
    public boolean isSystemApp;
    public boolean isLaunchable;  // true if app is launchable (can be started via intent)

    // Usage data-ish
    public String packageName, appName, versionName, startTime;
    /**
     * Traffic carried over from earlier usage records that were too small to report; toUsageDelta
     * adds each new interval to these and sets them back to zero once the amounts are reported.
     */
    public long totalTxBytes = 0, totalRxBytes = 0, totalMobileBytes = 0;

    /**
     * Written only by toJsonArray, which stores its markAsSent argument here; a new item starts
     * out as true.
     */
    public boolean sent = true; // true if this app item has been sent to the server

    /**
     * Items waiting to be saved. They are keyed by package name alone, so at most one item per
     * package is held. Every access synchronizes on the set itself, and commitChanges drains it.
     */
    public static final Set<AppItemKey> pendingItems = new HashSet<AppItemKey>();

/**
 * Throws NameNotFoundException when the package is no longer installed; startTime and the traffic
 * totals keep their defaults, so an item built here carries no usage state.
 */
public AppItem(PackageInfo appPackage, PackageManager packageManager) throws PackageManager.NameNotFoundException{
        ApplicationInfo applicationInfo = null;
            applicationInfo = packageManager.getApplicationInfo(appPackage.packageName, 0);
            packageName = applicationInfo.packageName;
            appName = applicationInfo.loadLabel(packageManager).toString();
            packagePath = applicationInfo.sourceDir;
            versionName = appPackage.versionName;
            versionCode = AppManager.getVersionCode(appPackage);
            // FLAG_SYSTEM is one bit of the flags mask, so any nonzero result of the AND marks a
            // system app.
            isSystemApp = (applicationInfo.flags &  ApplicationInfo.FLAG_SYSTEM) != 0;
            // An app counts as launchable when the package manager can produce a launch intent for
            // it.
            isLaunchable = packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null;
    }

    /**
     * Reads the row the cursor is positioned on, so the caller must move it to a row first;
     * boolean columns are stored as integers and only 1 counts as true.
     */
    public AppItem(Cursor appCursor) {
        packageName = appCursor.getString(appCursor.getColumnIndex("packageName"));
        appName = appCursor.getString(appCursor.getColumnIndex("appName"));
        packagePath = appCursor.getString(appCursor.getColumnIndex("packagePath"));
        versionName = appCursor.getString(appCursor.getColumnIndex("versionName"));
        versionCode = appCursor.getInt(appCursor.getColumnIndex("versionCode"));
        isLaunchable = appCursor.getInt(appCursor.getColumnIndex("isLaunchable")) == 1;
        isSystemApp = appCursor.getInt(appCursor.getColumnIndex("isSystemApp")) == 1;
        startTime = appCursor.getString(appCursor.getColumnIndex("startTime"));
        totalTxBytes = appCursor.getLong(appCursor.getColumnIndex("totalTxBytes"));
        totalRxBytes = appCursor.getLong(appCursor.getColumnIndex("totalRxBytes"));
        // The stored column is named mobileTotalBytes although the field is totalMobileBytes.
        totalMobileBytes = appCursor.getLong(appCursor.getColumnIndex("mobileTotalBytes"));
    }

    /**
     * Gives the current state for a package: a queued, not yet committed item wins over the
     * database row, and if neither exists only packageName is set. A null name throws
     * IllegalStateException after being assigned.
     */
    public AppItem(String packageName) {
        this.packageName = packageName;
        if (packageName == null) {
            throw new IllegalStateException("Package name should not be null");
        }

        AppItemKey selfKey = new AppItemKey(this);
        synchronized (pendingItems) {
            // contains uses the key's package-name equality as a quick test; the loop then finds
            // the stored key so that its item, not this new object, is copied from.
            if (pendingItems.contains(selfKey)) {
                for (AppItemKey key: pendingItems) {
                    if (key.equals(selfKey)) {
                        // Returning here skips the database query, so uncommitted changes are
                        // never overwritten by older stored values.
                        key.item.copyTo(this);
                        return;
                    }
                }
            }
        }

        InstalledAppDao appDao=new InstalledAppDao();

        AppItem ai = null;
        // Queries installedApps for rows matching this package name; when several match, only the
        // first row is used.
        Cursor cursor = appDao.dbHelper.db.query("installedApps", null, "packageName=?",
                new String[]{packageName}, null, null, null);
        boolean isAppPresent=cursor.getCount()!=0;
        Log.d("c", "getAppByPackage: "+cursor.getCount());
        if (isAppPresent) {
            cursor.moveToFirst();
            ai = new AppItem(cursor);
        }
        // The cursor is closed before copying because the temporary item already holds its own
        // copy of the values.
        cursor.close();
        if (ai != null) {
            ai.copyTo(this);
        }
        appDao.dbHelper.close();
    }

    /**
     * HashSet.add keeps an existing key, so if another object for this package is already queued,
     * that object stays in the set and this one is not added.
     */
    public void queuePending() {
        synchronized (pendingItems) {
            pendingItems.add(new AppItemKey(this));
        }
    }

    /**
     * Wraps an item so the set compares by package name alone; an item with a null packageName
     * would throw from equals and hashCode.
     */
    public static class AppItemKey {
        public AppItem item;
        public AppItemKey(AppItem item) {
            this.item = item;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof AppItemKey) && ((AppItemKey)obj).item.packageName.equals(item.packageName);
        }

        @Override
        public int hashCode() {
            return item.packageName.hashCode();
        }
    }

    /**
     * Takes a snapshot of the pending set and clears it under the lock, then saves outside the
     * lock so that other threads can keep queueing during the database work.
     */
    public static void commitChanges() {
        final Set<AppItemKey> pendingItemsCopy;
        synchronized (pendingItems) {
            if (pendingItems.isEmpty()) return;

            pendingItemsCopy = new HashSet<AppItemKey>(pendingItems);
            pendingItems.clear();
        }

        InstalledAppDao appDao = null;
        try {
            appDao = new InstalledAppDao();
            for (AppItemKey key : pendingItemsCopy) {
                appDao.saveApp(key.item);
            }
        } catch (Exception e) {
            // On failure every entry of the snapshot is put back for the next commit to retry,
            // including entries that were saved before the error.
            AppLogger.debug("AppItem: commitChangesToDB: ", e);
            synchronized (pendingItems) {
                // Newer queued entries are kept; HashSet.add does not replace existing keys.
                pendingItems.addAll(pendingItemsCopy);
            }
        } finally {
            // appDao stays null when its constructor threw, so only a created DAO is closed; this
            // runs on success and failure alike.
            if (appDao != null) appDao.dbHelper.close();
        }
    }

    /**
     * Copy fields in this app item to another item.
     * @param other
     */
    public final void copyTo(AppItem other) {
        // Items are identified by package name, so copying between different packages is refused;
        // packageName and sent are never copied.
        if (!other.packageName.equals(this.packageName)) {
            throw new RuntimeException(
                    String.format("Package name of destination (%s) doesn't match that of source (%s)",
                            other.packageName, this.packageName));
        }
        other.appName = appName;
        other.versionName = versionName;
        other.versionCode = versionCode;
        other.isLaunchable = isLaunchable;
        other.isSystemApp = isSystemApp;
        other.packagePath = packagePath;
        other.totalMobileBytes = totalMobileBytes;
        other.startTime = startTime;
        other.totalTxBytes = totalTxBytes;
        other.totalRxBytes = totalRxBytes;
    }

    /**
     * Put bytes info to usage json.
     */
    public final void putTrafficBytes(JSONObject usageJson, long txBytes, long rxBytes, long mobileBytes)
                                                                                        throws JSONException {
        // Zero or negative amounts are left out of the JSON, so the receiver only ever sees
        // positive counts.
        if (txBytes > 0) {
            usageJson.put("tx", txBytes);
        }
        if (rxBytes > 0) {
            usageJson.put("rx", rxBytes);
        }
        if (mobileBytes > 0) {
            usageJson.put("mob", mobileBytes);
        }
    }

    /**
     * Set total bytes values. Returns true if the value is changed.
     * @return true if there is change
     */
    public final boolean setTotals(long txBytes, long rxBytes, long mobileBytes) {
        // Returns whether any of the three totals changed, which callers use to decide whether the
        // item must be saved again.
        if (this.totalTxBytes != txBytes || this.totalRxBytes != rxBytes || this.totalMobileBytes != mobileBytes) {
            this.totalTxBytes = txBytes;
            this.totalRxBytes = rxBytes;
            this.totalMobileBytes = mobileBytes;
            return true;
        }
        return false;
    }

    /**
     * Construct an "usage delta" JSON from a usage JSON.
     *
     * Traffic totals of 5120 bytes or less are kept and added to the next usage instead of being reported.
     *
     * @param usageJson
     * @return
     * @throws JSONException
     */
    public JSONObject toUsageDelta(JSONObject usageJson) throws JSONException {
        // The usage JSON must belong to this package, and every key read below must be present, or
        // a JSONException is thrown.
        boolean isDirty = false;
        JSONObject jsonToSend = new JSONObject();

        if (!packageName.equals(usageJson.getString("appIdentifier"))) {
            throw new JSONException(String.format("original JSON (%s) doesn't match with this app item (%s).",
                    usageJson.getString("appIdentifier"), packageName));
        }
        jsonToSend.put("pkg", packageName);
        jsonToSend.put("id", usageJson.getString("usageId"));


        jsonToSend.put("endTime", usageJson.getString("endTime"));

        // startTime is taken from the first usage record only and then kept; the item is queued so
        // that this value is stored.
        if (startTime == null) {
            startTime = usageJson.getString("startTime");
            queuePending();
        }
        jsonToSend.put("startTime", startTime);

        // Each interval is added to the amounts carried over from earlier records before the
        // threshold checks.
        long newTxBytes = usageJson.getLong("intervalTxBytes") + totalTxBytes;
        long newRxBytes = usageJson.getLong("intervalRxBytes") + totalRxBytes;
        long newMobileBytes = usageJson.getLong("intervalMobileTxRxBytes") + totalMobileBytes;
        long bytesSum = newTxBytes + newRxBytes;

        // if == then consistent
        if (bytesSum == newMobileBytes) {
            // Example: tx 3000, rx 3000 and mob 6000 give a sum equal to mobile and above 5120, so
            // all three are reported and the totals reset; tx 1000, rx 1000 and mob 2000 stay in
            // the totals.
            if (newMobileBytes > 5120L) {
                // Report Tx, Rx and mobile bytes
                putTrafficBytes(jsonToSend, newTxBytes, newRxBytes, newMobileBytes);
                isDirty = setTotals(0, 0, 0);
            } else {
                // <= threshold, don't report it
                isDirty = setTotals(newTxBytes, newRxBytes, newMobileBytes);
            }

        } else if (newMobileBytes > 5120L) {
            // mobile consumption is considerable
            putTrafficBytes(jsonToSend, newTxBytes, newRxBytes, newMobileBytes);
            // Mobile traffic alone exceeds the threshold, so everything is reported and the totals
            // restart from zero.
            isDirty = setTotals(0, 0, 0);
        } else if (bytesSum > 5120L) {
            // It's tricky, because mob is low but Tx and Rx is high.
            // Report the non-mobile share of Tx/Rx assuming proportion, without mobile bytes
            long sendTx = newTxBytes * newMobileBytes / bytesSum;
            // Because bytesSum is above 5120, the divisor is never zero. Example: tx 8000, rx
            // 2000, mob 1000 and sum 10000 give sendTx 800 and sendRx 200. pendingTx is then 7200
            // and pendingRx 1800. Since 7200 > 5120, those two are reported and 800, 200 and 1000
            // stay as totals.
            long sendRx = newRxBytes * newMobileBytes / bytesSum;
            long pendingTx = newTxBytes - sendTx;
            long pendingRx = newRxBytes - sendRx;

            if (pendingRx > 5120L
                    || pendingTx > 5120L) {
                putTrafficBytes(jsonToSend, pendingTx, pendingRx, 0);
                isDirty = setTotals(sendTx, sendRx, newMobileBytes);
            } else {
                // Neither split share is above the threshold, so nothing is reported and all three
                // sums are kept.
                isDirty = setTotals(newTxBytes, newRxBytes, newMobileBytes);
            }

        } else {
            // Neither Tx Rx nor Mobile is significant
            isDirty = setTotals(newTxBytes, newRxBytes, newMobileBytes);
        }

        jsonToSend.put("uid", usageJson.getInt("appUid"));

        // Check if app name / version name is updated
        String newVersionName = usageJson.getString("appVersion");
        String newAppName = usageJson.getString("appName");
        // A name or version differing from the stored one is sent and marks the item dirty, even
        // when no traffic totals changed.
        if (!newAppName.equals(appName)) {
            jsonToSend.put("name", newAppName);
            isDirty = true;
        }
        if (!newVersionName.equals(versionName)) {
            jsonToSend.put("version", newVersionName);
            isDirty = true;
        }

        // This object is queued, but when another object for the package is already pending, that
        // one is what commitChanges saves.
        if (isDirty) {
            // Update copy of current items as well.
            this.appName = newAppName;
            this.versionName = newVersionName;

            queuePending();
        }

        return jsonToSend;
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints with an indent of two spaces.
            return toJson().toString(2);
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Holds only the descriptive fields under capitalized keys; startTime, the traffic totals and
     * sent are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("AppName", appName);
        json.put("PackageName", packageName);
        json.put("PackagePath", packagePath);
        json.put("VersionName", versionName);
        json.put("VersionCode", versionCode);
        json.put("isSystemApp", isSystemApp);
        json.put("isLaunchable", isLaunchable);

        return json;
    }

    /**
     * Positional form with a fixed order: name, package, path, version name, version code, system
     * flag and launchable flag, then 1 or 0 for the sent flag.
     */
    public JSONArray toJsonArray(boolean markAsSent) {
        sent = markAsSent;
        JSONArray json = new JSONArray();
        json.put(appName);
        json.put(packageName);
        json.put(packagePath);
        json.put(versionName);
        json.put(versionCode);
        json.put(isSystemApp);
        json.put(isLaunchable);

        if (markAsSent) {
            json.put(1);
        } else {
            json.put(0);
        }

        return json;
    }

    /**
     * Compares only the descriptive fields. A null appName, packageName or packagePath on the
     * other item makes the result false even when both sides are null, while two null versionNames
     * count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AppItem)) {
            return false;
        }

        AppItem otherAppItem = (AppItem) other;
        boolean value = true;

        // fast equality tests
        value = value && otherAppItem.isLaunchable == isLaunchable;
        value = value && otherAppItem.versionCode == versionCode;
        value = value && otherAppItem.isSystemApp == isSystemApp;

        // Slow tests
        value = value && otherAppItem.packageName != null &&
                otherAppItem.packageName.equals(packageName);
        value = value && otherAppItem.appName != null &&
                otherAppItem.appName.equals(appName);
        value = value && (otherAppItem.versionName == null ? versionName == null :
                otherAppItem.versionName.equals(versionName));
        value = value && otherAppItem.packagePath != null &&
                otherAppItem.packagePath.equals(packagePath);

        return value;
    }

    @Override
    public int hashCode() {
        // Null fields are skipped rather than mixed in, and only fields that equals also compares
        // are hashed, so equal items give equal hashes.
        int hash = 17;
        hash = hash * 31 + versionCode;

        if (appName != null) {
            hash = hash * 31 + appName.hashCode();
        }
        if (packageName != null) {
            hash = hash * 31 + packageName.hashCode();
        }
        if (packagePath != null) {
            hash = hash * 31 + packagePath.hashCode();
        }

        if (versionName != null) {
            hash = hash * 31 + versionName.hashCode();
        }

        return hash;
    }
}
