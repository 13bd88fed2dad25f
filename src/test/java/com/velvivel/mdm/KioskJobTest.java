package com.velvivel.mdm;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.UserHandle;

import android.webkit.WebViewClient;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.WebViewActivity;

import app.util.KioskServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kiosk mode from an InstallPolicy with a kiosk payload. */
@RunWith(RobolectricTestRunner.class)
public class KioskJobTest {
    static final String KIOSK = "{\"PayloadType\":\"com.velvivel.android.kiosk\",\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\","
            + "\"kisok_pw\":\"4321\",\"KioskExitAllow\":true,\"kioskApps\":[\"com.example.notes\",\"com.example.maps\"],"
            + "\"kioskMainApps\":[{\"identifier\":\"com.example.notes\",\"appId\":\"1\",\"type\":1},"
            + "{\"identifier\":\"com.example.maps\",\"appId\":\"2\",\"type\":1},"
            + "{\"type\":2,\"appId\":\"3\",\"name\":\"Docs\",\"url\":\"https://docs.example.com/start\"},"
            + "{\"type\":8,\"appId\":\"4\",\"name\":\"Manual\",\"path\":\"/sdcard/manual.pdf\",\"shortcut_type\":1}],"
            + "\"KioskWebUrls\":{\"WHITELIST\":[\"docs.example.com\"]}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private EnrolledDevice enrolled;
    private DeviceRunner device;

    @Before
    public void enrolledDevice() throws Exception {
        enrolled = new EnrolledDevice();
        enrolled.server.enrolled("udid-7", "alice");
        installApp("com.example.notes", "Notes");
        installApp("com.example.maps", "Maps");
    }

    @After
    public void stopServer() {
        if (device != null) device.shutDown();
        // a new process starts without the kiosk service's state
        KioskServiceUtil.instance = null;
        KioskServiceUtil.blockingOverlay = null;
        enrolled.server.stop();
    }

    private void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = main.getClassName();
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = label;
        try {
            Object internal = Class.forName("android.content.pm.LauncherActivityInfoInternal")
                    .getConstructor(ActivityInfo.class, android.content.pm.IncrementalStatesInfo.class, UserHandle.class)
                    .newInstance(activity, null, Process.myUserHandle());
            java.lang.reflect.Constructor<LauncherActivityInfo> c = LauncherActivityInfo.class.getDeclaredConstructor(
                    android.content.Context.class, internal.getClass());
            c.setAccessible(true);
            shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), c.newInstance(app, internal));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private String installKiosk(DeviceRunner device) {
        enrolled.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\",\"PayloadContent\":[" + KIOSK + "]}]}");
        return device.startProcess();
    }

    private boolean kioskMode() {
        return enrolled.prefs.getBoolean("pref_kiosk_mode", false);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> kioskInfo() {
        return (Map<String, Object>) enrolled.server.devices.get("udid-7").reported.get("KioskInfo");
    }

    @Test
    public void kioskPolicyMakesTheLauncherTheHomeScreenWithItsItems() {
        device = enrolled.device("deviceOwner=true");
        String home = installKiosk(device);

        assertTrue(home, home.startsWith("=== LauncherActivity"));
        for (String item : new String[]{"Notes", "Maps", "Docs", "Manual", "Settings"}) assertTrue(home, home.contains(item));
        assertTrue(kioskMode());
        assertEquals(1, enrolled.requests("/enrollandroid/", "\"isKioskLocked\":true,\"isKioskLockDownEnabled\":false,\"exitType\":3002"));
        device.step("tap:Notes");
        assertTrue(device.log.toString(), device.log.toString().contains("component=com.example.notes/.Main"));
    }

    @Test
    public void webLinkOpensTheKioskBrowserWhichBlocksUrlsOutsideTheAllowList() {
        device = enrolled.device("deviceOwner=true");
        installKiosk(device);
        device.step("tap:Docs");

        WebViewActivity browser = (WebViewActivity) device.top();
        assertEquals("https://docs.example.com/start", shadowOf(browser.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, "https://elsewhere.example.org/"));
        String blocked = device.step("wait:1");
        assertTrue(blocked, blocked.contains("Forbidden") && blocked.contains("https://elsewhere.example.org/"));
    }

    @Test
    public void pdfShortcutOpensTheViewerAndHomeComesBackToTheLauncher() {
        device = enrolled.device("deviceOwner=true");
        installKiosk(device);
        assertTrue(device.step("tap:Manual").startsWith("=== PdfViewActivity"));
        // Back stays in the viewer while the kiosk is locked
        assertTrue(device.step("back").startsWith("=== PdfViewActivity"));
        assertTrue(device.step("home").startsWith("=== LauncherActivity"));
    }

    @Test
    public void exitPromptStaysInKioskOnAWrongPasswordAndLeavesWithThePolicysPassword() {
        device = enrolled.device("deviceOwner=true");
        installKiosk(device);
        String menu = device.step("tap:Settings");
        // the policy allows no Wi-Fi, hotspot or Bluetooth settings
        assertTrue(menu, menu.contains("Exit kiosk") && !menu.contains("Wi-Fi") && !menu.contains("Bluetooth"));
        device.step("tap:Exit kiosk");
        device.step("type:id/edittext=1111");
        device.step("tap:id/exitButton");
        assertTrue(kioskMode());
        assertTrue(ShadowToast.showedToast("incorrect password"));

        device.step("tap:Settings");
        device.step("tap:Exit kiosk");
        device.step("type:id/edittext=4321");
        device.step("tap:id/exitButton");
        assertFalse(kioskMode());
        assertEquals(3003L, kioskInfo().get("exitType"));
        assertEquals(false, kioskInfo().get("isKioskLocked"));
        assertEquals(0, device.activities.stream().filter(c -> c.get() instanceof LauncherActivity && !c.get().isFinishing()).count());
    }

    @Test
    public void kioskExitCommandLeavesKioskModeAndKioskEnableComesBack() {
        device = enrolled.device("deviceOwner=true");
        installKiosk(device);
        String exit = enrolled.queue("KioskExit", null);
        device.step("wait:30");
        device.step("wait:30");

        assertFalse(kioskMode());
        assertEquals(3006L, kioskInfo().get("exitType"));
        assertTrue(enrolled.server.devices.get("udid-7").replies.toString().contains(exit));
        assertEquals(0, device.activities.stream().filter(c -> c.get() instanceof LauncherActivity && !c.get().isFinishing()).count());

        // KioskEnable brings it back
        enrolled.queue("KioskEnable", null);
        device.step("wait:30");
        assertTrue(device.step("wait:30").startsWith("=== LauncherActivity"));
        assertTrue(kioskMode());
    }

    @Test
    public void lockDownOnAndOffReachTheRunningLauncherOnce() {
        device = enrolled.device("deviceOwner=true");
        installKiosk(device);
        assertTrue(device.screen().contains("Notes"));
        enrolled.queue("enableKioskLockDown", "{\"EnableKioskLockDown\":true}");
        device.step("wait:30");
        String screen = device.step("wait:30");

        assertTrue(screen, screen.startsWith("=== LauncherActivity") && screen.contains("Options") && !screen.contains("Notes"));
        assertTrue(enrolled.prefs.getBoolean("enableKioskLockDown", false));
        assertEquals(1, device.activities.stream().filter(c -> c.get() instanceof LauncherActivity).count());

        enrolled.queue("enableKioskLockDown", "{\"EnableKioskLockDown\":false}");
        device.step("wait:30");
        screen = device.step("wait:30");
        assertTrue(screen, screen.contains("Notes") && !screen.contains("Options"));
    }

    @Test
    public void anAppOutsideTheKioskBringsTheBlockScreenAndAKioskAppDoesNot() throws Exception {
        device = enrolled.device("deviceOwner=true", "access=admin|usage|overlay");
        installKiosk(device);
        device.step("open:com.example.notes");
        playFor(device, 1500);
        assertFalse(device.screen(), device.screen().contains("Access denied"));

        device.step("open:com.example.game");
        playFor(device, 1500);
        String blocked = device.screen();
        assertTrue(blocked, blocked.startsWith("=== LauncherActivity") && blocked.contains("Access denied"));
        assertEquals("com.example.game", KioskServiceUtil.blockingOverlay.blockedPackage);
    }

    /** The kiosk service checks the foreground app on its own thread, in real time. */
    private static void playFor(DeviceRunner device, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            device.settle(java.time.Duration.ZERO);
        }
    }

    @Test
    public void quickMenuShowsThePolicysSettingsAndOpensTheirScreens() {
        device = enrolled.device("deviceOwner=true");
        enrolled.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\",\"PayloadContent\":["
                + KIOSK.replace("\"KioskExitAllow\":true,", "\"KioskExitAllow\":true,\"KioskWifiAllow\":true,\"kioskShowBluetooth\":true,\"allowHotSpot\":true,") + "]}]}");
        device.startProcess();

        String menu = device.step("tap:Settings");
        assertTrue(menu, menu.contains("Wi-Fi") && menu.contains("Hotspot") && menu.contains("Bluetooth") && menu.contains("Exit kiosk"));
        assertTrue(device.step("tap:Wi-Fi").startsWith("=== WifiActivity"));
        device.step("home");
        device.step("tap:Settings");
        assertTrue(device.step("tap:Bluetooth").startsWith("=== BluetoothActivity"));
        device.step("home");
        device.step("tap:Settings");
        assertTrue(device.step("tap:Hotspot").startsWith("=== HotspotActivity"));
    }
}
