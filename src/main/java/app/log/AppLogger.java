/*
 * Level-filtered logging to logcat, with optional persistence into the "logs" table held by
 * LogStore. Each level call compares its level against getMinLogLevel(). When the call's level is
 * at least the threshold, the message goes to logcat and a row insert is queued on a single-thread
 * executor, which keeps inserts and the age-based cleanup in submission order. Below the
 * threshold, it reaches logcat only when debugEnabled. The threshold comes from a policy value
 * overriding a global one, cached in minLogLevel with -1 meaning not yet read; share and
 * encryption settings for exported logs are also kept in preferences here.
 */
package app.log;

import android.content.ContentValues;
import android.util.Log;

import app.util.PreferenceStore;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AppLogger {

    /**
     * A single worker serializes all database writes off the caller's thread.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * May be null when LogStore.getInstance() refuses while the user is locked; rows are then
     * skipped until resetLogStore() is called.
     */
    public static LogStore logStore = LogStore.getInstance();
    public static boolean debugEnabled = false;
    public static int minLogLevel = -1;


    public static void clearOldLogs() {
        try {

            long logStoringInterval = PreferenceStore.getInstance().getInt("logStoringTime", 7);
            // Example: the default 7 days gives now minus 604 800 000 ms, and rows with an older
            // time are deleted.
            final long timeThreshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(logStoringInterval);
            Log.d("LogDB", "clearOldLogs: older than timestamp=" + timeThreshold);
            if (logStore != null)
                executor.submit(() -> {
                    deleteLogsBefore(timeThreshold);
                });
        } catch (Exception e) {
            Log.w("LogDB", "clearOldLogs: failed", e);
        }

    }

    public static void debug(String tag, Object... msg) {
        try {
            // Debug is level 0: with the default global threshold 2 it reaches logcat only when
            // debugEnabled and is never stored.
            if (getMinLogLevel() > 0) {
                if (debugEnabled)
                    Log.d(tag, formatArgs(msg));
            } else {

                String logMessage = formatArgs(msg);
                Log.d(tag, logMessage);
                if (logStore != null)
                    executor.submit(() -> {
                        insertDebugRow(tag, logMessage);
                    });
            }

        } catch (Exception e) {
            // Fallback if formatting or submission throws: the raw arguments are still printed.
            Log.d(tag, Arrays.toString(msg));
        }
    }

    public static void error(String tag, Object... msg) {
        try {
            // Error is level 3; it is dropped only when the threshold is 4 or higher.
            if (getMinLogLevel() > 3) {
                if (debugEnabled)
                    Log.e(tag, formatArgs(msg));
            } else {
                String logMessage = formatArgs(msg);
                Log.e(tag, logMessage);
                if (logStore != null)
                    executor.submit(() -> {
                        insertErrorRow(tag, logMessage);
                    });
            }

        } catch (Exception e) {
            Log.e(tag, Arrays.toString(msg));
        }
    }


    public static String getEncryptionKey() {
        return PreferenceStore.getInstance().getString("logsEncryptionKey", "");
    }

    public static int getMinLogLevel() {
        // -1 marks an unread cache; a stored policy level wins, otherwise the global level is
        // used, defaulting to 2.
        if (minLogLevel == -1) {
            minLogLevel = PreferenceStore.getInstance().getInt("MinimumLogLevelPolicy", -1);
            if (minLogLevel == -1) {
                minLogLevel = PreferenceStore.getInstance().getInt("MinimumLogLevelGlobal", 2);
            }
        }
        return minLogLevel;
    }

    public static void info(String tag, Object... msg) {
        try {
            if (getMinLogLevel() > 1) {
                if (debugEnabled)
                    Log.i(tag, formatArgs(msg));
            } else {
                String logMessage = formatArgs(msg);
                Log.i(tag, logMessage);
                if (logStore != null)
                    executor.submit(() -> {
                        insertInfoRow(tag, logMessage);
                    });
            }
        } catch (Exception e) {
            Log.i(tag, Arrays.toString(msg));
        }
    }

    public static void resetLogStore() {
        logStore = LogStore.getInstance();
    }

    public static boolean isSendLogsSilently() {
        return PreferenceStore.getInstance().getBoolean("sendLogsSilently", false);
    }

    public static boolean isNeverShareLog() {
        return PreferenceStore.getInstance().getBoolean("neverShareLog", false);
    }

    public static void setSendLogsSilently(boolean value) {
        PreferenceStore.getInstance().putBoolean("sendLogsSilently", value);
        // Turning silent sending on clears neverShareLog; turning it off leaves neverShareLog as
        // is.
        if (value) {
            PreferenceStore.getInstance().putBoolean("neverShareLog", false);
        }
    }

    public static void setNeverShareLog(boolean value) {
        PreferenceStore.getInstance().putBoolean("neverShareLog", value);
    }

    public static void setEncryptionKey(String encryptionKey) {
        PreferenceStore.getInstance().putString("logsEncryptionKey", encryptionKey);
    }

    public static void setGlobalMinLogLevel(int minLogLevel) {
        int policyLevel = PreferenceStore.getInstance().getInt("MinimumLogLevelPolicy", -1);
        // A stored policy level takes precedence, so the cache changes only if none exists; the
        // global value is stored either way.
        if (policyLevel == -1)
            AppLogger.minLogLevel = minLogLevel;
        PreferenceStore.getInstance().putInt("MinimumLogLevelGlobal", minLogLevel);
    }

    public static void setPolicyMinLogLevel(int minLogLevel) {
        // -1 drops the cached level and recomputes it from stored preferences; any other value is
        // cached and stored as the policy level.
        if (minLogLevel == -1) {
            AppLogger.minLogLevel = -1;
            getMinLogLevel();
        } else {
            AppLogger.minLogLevel = minLogLevel;
            PreferenceStore.getInstance().putInt("MinimumLogLevelPolicy", minLogLevel);
        }
    }

    public static void deleteLogsBefore(long timeThreshold) {
        // time is stored in epoch milliseconds, so the threshold compares directly.
        logStore.database.deleteRows("logs", "time < ?", new String[]{String.valueOf(timeThreshold)});
    }

    public static void insertDebugRow(String tag, String message) {
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("time", currentTime);
        values.put("tag", tag);
        values.put("log", message);
        values.put("level", 0);
        // Writes through LogStore.instance rather than the logStore field; level codes are 0
        // debug, 1 info, 2 warn and 3 error.
        LogStore.instance.database.db.insert("logs", null, values);
    }

    public static void insertErrorRow(String tag, String message) {
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("time", currentTime);
        values.put("tag", tag);
        values.put("log", message);
        values.put("level", 3);
        LogStore.instance.database.db.insert("logs", null, values);
    }

    public static void insertInfoRow(String tag, String message) {
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("time", currentTime);
        values.put("tag", tag);
        values.put("log", message);
        values.put("level", 1);
        LogStore.instance.database.db.insert("logs", null, values);
    }

    public static void insertWarnRow(String tag, String message) {
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("time", currentTime);
        values.put("tag", tag);
        values.put("log", message);
        values.put("level", 2);
        LogStore.instance.database.db.insert("logs", null, values);
    }

    public static String formatArgs(Object[] args) {
        StringBuilder message = new StringBuilder();
        for (Object arg : args) {
            // Throwables become stack traces wrapped in newlines; other arguments, null included,
            // are appended followed by "; ", e.g. ("id", 5) gives "id; 5; ".
            if (arg instanceof Throwable) {
                message.append("\n");
                message.append(Log.getStackTraceString((Throwable) arg));
                message.append("\n");
            } else {
                message.append(arg);
                message.append("; ");
            }
        }

        return message.toString();
    }


    public static void warn(String tag, Object... msg) {
        try {
            // Warn is level 2, so with the default threshold 2 warnings are both printed and
            // stored.
            if (getMinLogLevel() > 2) {
                if (debugEnabled)
                    Log.w(tag, formatArgs(msg));
            } else {
                String logMessage = formatArgs(msg);
                Log.w(tag, logMessage);
                if (logStore != null)
                    executor.submit(() -> {
                        insertWarnRow(tag, logMessage);
                    });
            }
        } catch (Exception e) {
            Log.w(tag, Arrays.toString(msg));
        }
    }

}
