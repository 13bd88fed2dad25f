package com.velvivel.mdm.host;

import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Binder;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's network statistics service ("netstats"): the bytes each uid has sent and received on mobile and on
 * Wi-Fi since the device started, which NetworkStatsManager's summaries read (per uid, and for the whole device).
 */
public class DeviceNetworkStats {
    /** Network type (ConnectivityManager.TYPE_MOBILE or TYPE_WIFI) and uid to {rx, tx} bytes. */
    private static final Map<String, long[]> USAGE = new ConcurrentHashMap<>();

    /** The uid sends and receives bytes over the network (ConnectivityManager.TYPE_MOBILE or TYPE_WIFI). */
    public static void use(int networkType, int uid, long rxBytes, long txBytes) {
        long[] bytes = USAGE.computeIfAbsent(networkType + "/" + uid, k -> new long[2]);
        bytes[0] += rxBytes;
        bytes[1] += txBytes;
    }

    /** Publishes the service on a new device, with no traffic counted yet. */
    static void install() {
        USAGE.clear();
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(INetworkStatsSession.class.getClassLoader(),
                new Class<?>[]{INetworkStatsSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSummaryForAllUid":
                            return summary((NetworkTemplate) args[0], false);
                        case "getDeviceSummaryForNetwork":
                        case "getSummaryForNetwork":
                            return summary((NetworkTemplate) args[0], true);
                        case "asBinder":
                            return new Binder();
                        default:
                            return null;
                    }
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(INetworkStatsService.class.getClassLoader(),
                new Class<?>[]{INetworkStatsService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "openSession":
                        case "openSessionForUsageStats":
                            return session;
                        case "asBinder":
                            return new Binder();
                        default:
                            return method.getReturnType() == long.class ? 0L : null;
                    }
                });
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, service);
    }

    /** The template's network: each uid's bytes, or the device's total (one entry for all uids). */
    private static NetworkStats summary(NetworkTemplate template, boolean device) {
        int type = template.getMatchRule() == NetworkTemplate.MATCH_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkStats stats = new NetworkStats(System.currentTimeMillis(), 1);
        long rx = 0, tx = 0;
        for (Map.Entry<String, long[]> e : USAGE.entrySet()) {
            String[] key = e.getKey().split("/");
            if (Integer.parseInt(key[0]) != type) continue;
            rx += e.getValue()[0];
            tx += e.getValue()[1];
            if (!device) stats.insertEntry(null, Integer.parseInt(key[1]), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                    e.getValue()[0], 0, e.getValue()[1], 0, 0);
        }
        if (device) stats.insertEntry(null, NetworkStats.UID_ALL, NetworkStats.SET_ALL, NetworkStats.TAG_NONE, rx, 0, tx, 0, 0);
        return stats;
    }
}
