package com.velvivel.mdm;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvivel.mdm.host.DeviceNetworkStats;
import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.host.DeviceVpn;
import com.velvivel.mdm.service.DataUsageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util.DataUsageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data-usage report policy records the device's network statistics and reports them to the server. The
 * data restriction routes the listed apps into the VPN's tunnel once the user consents.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsageJobTest {
    static final String REPORT = "{\"PayloadType\":\"com.velvivel.android.data.usage.report\",\"PayloadIdentifier\":\"usage-1\","
            + "\"enableDataUsageReport\":true,\"usageFetchInterval\":1,\"usageSyncTime\":60,\"transactionLimit\":100}";
    static final String RESTRICTION = "{\"PayloadType\":\"com.velvivel.android.data.restriction\",\"PayloadIdentifier\":\"restrict-1\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private EnrolledDevice enrolled;
    private DeviceRunner device;

    @Before
    public void enrolledDevice() throws Exception {
        enrolled = new EnrolledDevice();
        enrolled.server.enrolled("udid-7", "alice");
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    private void installApp(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Plays the device until the condition holds (the usage service works on its own thread, in real time), up to 90 s. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 900 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            device.settle(Duration.ZERO);
        }
    }

    private static int rows(String table) {
        try (Cursor c = DataUsageUtil.db.rawSelect("SELECT * FROM " + table)) {
            return c.getCount();
        }
    }

    private List<Map<String, Object>> reports() {
        return enrolled.server.devices.get("udid-7").dataReports;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> part(Map<String, Object> report, String name) {
        return (List<Map<String, Object>>) ((Map<String, Object>) report.get("dataUsageReport")).get(name);
    }

    @Test
    public void usagePolicyRecordsTheDeviceStatsAndReportsThemUntilItIsRemoved() throws Exception {
        device = enrolled.device("deviceOwner=true");
        installApp("com.example.maps", 10050);
        DeviceNetworkStats.use(ConnectivityManager.TYPE_WIFI, 10050, 5000, 1000);
        enrolled.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"usage-1\",\"PayloadContent\":[" + REPORT + "]}]}");
        device.startProcess();
        // the first pass takes the device's and each app's counters as the baseline
        until(() -> rows("AppsDataUsageManager") > 0);
        DeviceNetworkStats.use(ConnectivityManager.TYPE_WIFI, 10050, 20000, 3000);
        device.step("wait:30");
        device.step("wait:30");
        // a minute on, the next pass records the interval
        until(() -> rows("AppsDataUsageDetails") > 0);
        enrolled.queue("dataUsageReport", null);
        device.step("wait:30");
        device.step("wait:30");
        assertEquals(2, reports().size());
        List<Map<String, Object>> apps = part(reports().get(0), "appsUsage");
        assertEquals(1, apps.size());
        assertEquals("com.example.maps", apps.get(0).get("appIdentifier"));
        assertEquals(20000, ((Number) apps.get(0).get("intervalRxBytes")).intValue());
        assertEquals(3000, ((Number) apps.get(0).get("intervalTxBytes")).intValue());
        assertEquals(23000, ((Number) part(reports().get(0), "totalUsage").get(1).get("intervalWiFiBytes")).intValue());
        // the acknowledged rows are deleted: the next report holds none of them
        assertEquals(List.of(), part(reports().get(1), "appsUsage"));
        assertEquals(List.of(), part(reports().get(1), "totalUsage"));
        assertEquals(0, rows("AppsDataUsageDetails"));

        enrolled.queue("RemovePolicy", "{\"PayloadIdentifier\":\"usage-1\"}");
        device.step("wait:30");
        device.step("wait:30");
        assertEquals(3, reports().size());
        until(() -> !DataUsageService.dataUsageThread.isAlive());
        assertFalse(DataUsageService.dataUsageThread.isAlive());
        assertEquals(0, rows("AppsDataUsageManager"));
    }

    @Test
    public void restrictionStartsTheVpnForTheListedAppsAfterConsentAndItsRemovalStopsIt() {
        device = enrolled.device("deviceOwner=true");
        installApp("com.example.video", 10060);
        // the device is on Wi-Fi
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        enrolled.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"restrict-1\",\"PayloadContent\":[" + RESTRICTION + "]}]}");
        enrolled.queue("DataRestriction", "{\"restrictedAppsInfo\":\"[{\\\"pkgName\\\":\\\"com.example.video\\\",\\\"wiFiBlocked\\\":true,"
                + "\\\"mobileBlocked\\\":true}]\",\"DeviceWiFiBlocked\":false,\"DeviceMobileBlocked\":false,\"excludedApps\":[]}");
        String screen = device.startProcess();
        assertTrue(screen, screen.contains("=== VpnActivationActivity"));
        assertFalse(DeviceVpn.tunnelOpen);
        device.step("tap:id/startVpnButton");
        assertEquals(List.of("com.example.video"), DeviceVpn.allowedApps);
        assertTrue(DeviceVpn.tunnelOpen);
        assertTrue(enrolled.prefs.getBoolean("isVpnServiceEnabled", false));

        enrolled.queue("RemovePolicy", "{\"PayloadIdentifier\":\"restrict-1\"}");
        device.step("wait:30");
        device.step("wait:30");
        assertFalse(DeviceVpn.tunnelOpen);
    }
}
