// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {
    public final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    public long preferredApn = -1;
    private long nextId = 1;

    public List<ApnSettings> getApnList() {
        return new ArrayList<>(apns.values());
    }

    public ApnSettings getApnSettings(long apnId) {
        return apns.get(apnId);
    }

    public long createApnSettings(ApnSettings settings) {
        long id = nextId++;
        settings.id = id;
        apns.put(id, settings);
        return id;
    }

    public boolean updateApnSettings(ApnSettings settings) {
        if (!apns.containsKey(settings.id)) {
            return false;
        }
        apns.put(settings.id, settings);
        return true;
    }

    public boolean setPreferredApn(long apnId) {
        if (!apns.containsKey(apnId)) {
            return false;
        }
        preferredApn = apnId;
        return true;
    }

    public boolean deleteApn(long apnId) {
        if (preferredApn == apnId) {
            preferredApn = -1;
        }
        return apns.remove(apnId) != null;
    }
}
