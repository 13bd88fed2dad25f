package com.velvivel.mdm;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.database.DatabaseHelper;
import download.helpers.DownloadDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On an enrolled device that the app owns, the server's InstallApplication command downloads an enterprise
 * app from the server (its checksum checked) and installs it through the package installer; RemoveApplication
 * removes it; the apps, catalogue and downloads screens show them; a mandatory-apps policy lists the app still missing
 * in its dialog, whose Install fetches it for the system's installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = new File("target/apps-files");
    private EnrolledDevice home;
    private DeviceRunner device;

    @Before
    public void enrolledDevice() throws Exception {
        files.mkdirs();
        for (File file : files.listFiles()) file.delete();
        home = new EnrolledDevice(files);
        home.server.enrolled("udid-7", "alice");
        // the device's reachability check pings this machine
        home.prefs.putString("reachabilityHost", "127.0.0.1");
        // a new app process opens the downloads database of this device's storage
        DownloadDatabase.INSTANCE.database = new DatabaseHelper(app).getWritableDatabase();
    }

    @After
    public void stopServer() {
        home.server.stop();
    }

    /** A tiny APK of the package, made by aapt as a build makes one, in the server's folder as "<appId>.apk". */
    static File apk(File folder, String appId, String pkg, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode
                + "\"><application android:label=\"" + pkg + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder, appId + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private static String enterpriseApp(String appId, String pkg, int versionCode) {
        String name = pkg.substring(12, 13).toUpperCase() + pkg.substring(13);
        return "{\"type\":\"Enterprise\",\"appId\":\"" + appId + "\",\"identifier\":\"" + pkg + "\",\"name\":\"" + name + "\","
                + "\"version\":\"1." + versionCode + "\",\"versionCode\":" + versionCode + ",\"appUrl\":\"\"}";
    }

    private boolean installed(String pkg) {
        try {
            app.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Plays the device until the condition holds (downloads run on the app's own threads), up to a minute or more. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            device.settle(Duration.ZERO);
        }
    }

    @Test
    public void installApplicationDownloadsTheCheckedApkAndInstallsItThroughTheSession() throws Exception {
        apk(files, "12", "com.example.notes", 3);
        device = home.device("deviceOwner=true");
        home.queue("InstallApplication", enterpriseApp("12", "com.example.notes", 3));
        device.startProcess();
        until(() -> installed("com.example.notes"));

        assertTrue(installed("com.example.notes"));
        until(() -> home.requests("/enrollandroid/", "\"InstalledApp\"") > 0);
        assertTrue(home.requests("/enrollandroid/", "\"identifier\":\"com.example.notes\",\"status\":1") > 0);
    }

    @Test
    public void aStoreAppIsOfferedAfterTheWindowOfAnEndedProcess() throws Exception {
        // the install window as a process that ended inside it left it: marked open
        home.prefs.putBoolean("isFirstTime", true);
        home.prefs.putInt("isFirstHit", 1);
        device = home.device();
        home.queue("InstallApplication", "{\"type\":\"1\",\"appId\":\"15\",\"identifier\":\"com.example.radio\",\"name\":\"Radio\"}");
        device.startProcess();
        until(() -> device.log.toString().contains("market://details?id=com.example.radio"));

        assertTrue(device.log.toString(), device.log.toString().contains("started (outside the app): market://details?id=com.example.radio"));
    }

    /** The home screen past the activation page (a device owner also gives the password reset token). */
    private String home() {
        device.start();
        device.step("tap:id/toggle_password_token");
        device.step("tap:Next");
        return device.step("tap:Open navigation drawer");
    }

    @Test
    public void aChecksumMismatchEndsInTheFailedTabAndIsReported() throws Exception {
        File apk = apk(files, "13", "com.example.maps", 2);
        Files.write(new File(apk.getPath() + ".sha256").toPath(), "0badc0de".getBytes(StandardCharsets.UTF_8));
        device = home.device("deviceOwner=true");
        home.queue("InstallApplication", enterpriseApp("13", "com.example.maps", 2));
        device.startProcess();
        until(() -> home.requests("/enrollandroid/", "\"DownloadFailed\"") > 0);

        assertEquals(1, home.requests("/enrollandroid/", "\"ErrorCode\":4354"));
        assertFalse(installed("com.example.maps"));
        home();
        device.step("tap:Downloads");
        String failed = device.step("tap:Failed (1)");
        assertTrue(failed, failed.contains("com.example.maps_VN_2.apk"));
    }

    @Test
    public void anOlderVersionReplacesTheInstalledOneByRemovingItFirst() throws Exception {
        apk(files, "12", "com.example.notes", 3);
        PackageInfo newer = new PackageInfo();
        newer.packageName = "com.example.notes";
        newer.setLongVersionCode(5);
        newer.applicationInfo = new android.content.pm.ApplicationInfo();
        newer.applicationInfo.packageName = "com.example.notes";
        shadowOf(app.getPackageManager()).installPackage(newer);
        device = home.device("deviceOwner=true");
        home.queue("InstallApplication", enterpriseApp("12", "com.example.notes", 3));
        device.startProcess();
        until(() -> home.requests("/enrollandroid/", "\"status\":1") > 0);

        assertEquals(3, app.getPackageManager().getPackageInfo("com.example.notes", 0).getLongVersionCode());
        assertTrue(home.requests("/enrollandroid/", "\"identifier\":\"com.example.notes\",\"status\":3") > 0);
    }

    @Test
    public void removeApplicationUninstallsTheAppAndReportsIt() throws Exception {
        apk(files, "12", "com.example.notes", 3);
        device = home.device("deviceOwner=true");
        home.queue("InstallApplication", enterpriseApp("12", "com.example.notes", 3));
        device.startProcess();
        until(() -> installed("com.example.notes"));
        // the next check-in (a minute later) hands out the removal
        home.queue("RemoveApplication", "{\"identifier\":\"com.example.notes\"}");
        device.step("wait:30");
        device.step("wait:30");
        until(() -> !installed("com.example.notes"));

        assertFalse(installed("com.example.notes"));
        until(() -> home.requests("/enrollandroid/", "\"status\":3") > 0);
        assertTrue(home.requests("/enrollandroid/", "\"identifier\":\"com.example.notes\",\"status\":3") > 0);
    }

    @Test
    public void theAppsAndCatalogueScreensShowTheManagedApps() throws Exception {
        apk(files, "12", "com.example.notes", 3);
        device = home.device("deviceOwner=true");
        home.queue("InstallApplication", enterpriseApp("12", "com.example.notes", 3));
        device.startProcess();
        until(() -> installed("com.example.notes"));
        home();

        String apps = device.step("tap:Apps");
        assertTrue(apps, apps.contains("Notes\n  com.example.notes\n  Enterprise\n  INSTALLED"));
        device.step("back");
        device.step("tap:Open navigation drawer");
        device.step("tap:App Catalog");
        WebView catalogue = (WebView) device.find("id/catalogwebView");
        String url = shadowOf(catalogue).getLastLoadedUrl();
        assertTrue(url, url.matches("https://" + home.prefs.getString("MdmServer", "") + "/usercatalogueview/[0-9]+"));
        assertEquals("Bearer " + home.prefs.getString("api_key", ""),
                shadowOf(catalogue).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void aMandatoryAppsPolicyListsTheMissingAppInItsDialog() throws Exception {
        apk(files, "14", "com.example.scanner", 1);
        // the kiosk as its policy leaves it: on, the mandatory apps dialog every minute
        home.prefs.putBoolean("pref_kiosk_mode", true);
        home.prefs.putInt("mandatoryAppsDialogInterval", 1);
        device = home.device();
        home.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"201\",\"PayloadContent\":[{\"PayloadType\":"
                + "\"com.velvivel.mdm.android.mandatoryapps\",\"PayloadIdentifier\":\"201\",\"EnterpriseAppList\":["
                + enterpriseApp("14", "com.example.scanner", 1) + "]}]}]}");
        device.startProcess();
        device.step("wait:30");
        device.step("wait:30");
        String dialog = device.step("wait:10");
        assertTrue(dialog, dialog.startsWith("=== MandatoryAppsDialogActivity"));
        assertTrue(dialog, dialog.contains("Scanner\n  1.1\n  [button id/install_button] Install"));

        // Install: the app is fetched by its appId and handed to the system's installer
        device.step("tap:Install");
        until(() -> device.log.toString().contains("application/vnd.android.package-archive"));
        assertTrue(device.log.toString(), device.log.toString().contains("started (outside the app): content:"
                + "//com.velvivel.mdm.provider/external/Velvivel/EnterpriseApp/com.example.scanner_VN_1.apk#Intent;"
                + "type=application/vnd.android.package-archive;"));
        assertEquals(1, home.server.records.stream().filter(r -> r.startsWith("GET /appapk/?appId=14&") && r.endsWith("14.apk")).count());
    }
}
