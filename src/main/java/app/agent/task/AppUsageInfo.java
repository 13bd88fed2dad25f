package app.agent.task;

/**
 * Data-usage values. As the report configuration (built by DataUsageUtil.getInstance from the
 * data usage policy) it holds the upload interval, the enabled flag, the batch size and the fetch
 * interval. As a usage record it holds one app's (or uid's) byte counters for an interval.
 */
public class AppUsageInfo {

    // report configuration
    public long uploadIntervalMs;
    public boolean enabled;
    public int transactionLimit;
    public int intervalMinutes;

    // usage record
    public int uid;
    public String appName;
    public String appIdentifier;
    public String appVersion;
    public long totalTxBytes;
    public long totalRxBytes;
    public long lastTxBytes;
    public long lastRxBytes;
    public long intervalTxBytes;
    public long intervalRxBytes;
    public long startTime;
    public long endTime;
    public long lastMobileData;
    public long intervalMobileData;
    public long tetheringBytes;

    public AppUsageInfo(long uploadIntervalMs, boolean enabled, int transactionLimit, int intervalMinutes) {
        this.uploadIntervalMs = uploadIntervalMs;
        this.enabled = enabled;
        this.transactionLimit = transactionLimit;
        this.intervalMinutes = intervalMinutes;
    }

    public AppUsageInfo(long intervalTxBytes, long intervalRxBytes) {
        this.intervalTxBytes = intervalTxBytes;
        this.intervalRxBytes = intervalRxBytes;
    }

    public AppUsageInfo(int uid, String appName, String appIdentifier, String appVersion,
                        long totalTxBytes, long totalRxBytes, long lastTxBytes, long lastRxBytes,
                        long intervalTxBytes, long intervalRxBytes, long startTime, long endTime,
                        long lastMobileData, long intervalMobileData) {
        this.uid = uid;
        this.appName = appName;
        this.appIdentifier = appIdentifier;
        this.appVersion = appVersion;
        this.totalTxBytes = totalTxBytes;
        this.totalRxBytes = totalRxBytes;
        this.lastTxBytes = lastTxBytes;
        this.lastRxBytes = lastRxBytes;
        this.intervalTxBytes = intervalTxBytes;
        this.intervalRxBytes = intervalRxBytes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastMobileData = lastMobileData;
        this.intervalMobileData = intervalMobileData;
    }
}
