package app.tethering;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Model class for storing usage data
 */
public class UsageRecord {
    public long tetheringUsage;        // Data usage for tethering purpose
    public long otherUsage;            // Data usage for other purposes
    public List<JSONObject> entries;   // usage entries

    /**
     * Only the counter matching the type is set and the other stays 0. A null type counts as
     * OTHER.
     */
    public UsageRecord(long usage, UsageType type) {
        if (type == UsageType.TETHERING)
            tetheringUsage = usage;
        else
            otherUsage = usage;
        entries = new ArrayList<>();
    }

    /**
     * Constructor with usage entries
     * @param entries usage data
     */
    public UsageRecord(List<JSONObject> entries) {
        // The given list is kept as is, not copied, and both usage counters stay 0.
        this.entries = entries;
    }

    public UsageRecord() {

    }


    /**
     * Enumerator class for Usage Type
     */
    public enum UsageType {
        OTHER,
        TETHERING
    }
}
