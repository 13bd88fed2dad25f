package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.remote.RemoteManager;
import mdmserver.MdmServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote-view companion app's install from the server, and a session's consent screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewJobTest {
    private MdmServer server;

    private DeviceRunner enrolledDevice() throws Exception {
        // a new process: the application's start registers its manager anew (not one left from an earlier test)
        RemoteManager.instance = null;
        RemoteManager.getInstance();
        File files = Files.createTempDirectory("files").toFile();
        Files.write(new File(files, "com.velvivel.hexnoderemote.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        EnrolledDevice enrolled = new EnrolledDevice(files);
        server = enrolled.server;
        enrolled.prefs.putBoolean("keyEnableRemote", true);
        return enrolled.device();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void remoteViewButtonDownloadsTheCompanionAppAndInstallsIt() throws Exception {
        DeviceRunner device = enrolledDevice();
        device.start();
        device.step("tap:id/btn_remote_view");
        device.step("tap:id/btn_continue");
        for (int i = 0; i < 100 && !device.log.toString().contains("package-archive"); i++) {
            Thread.sleep(100);
            device.settle(Duration.ofSeconds(1));
        }
        // the system's package installer is asked to install the downloaded file
        assertTrue(device.log.toString(), device.log.toString().contains("started (outside the app): content://com.velvivel.mdm"
                + ".provider/external/Velvivel/EnterpriseApp/com.velvivel.hexnoderemote_VN_1.apk#Intent;type=application/vnd.android.package-archive"));
        assertTrue(server.records.get(server.records.size() - 1).startsWith("GET /getremoteapp/"));
    }

    @Test
    public void sessionRequestShowsTheConsentScreenAndForwardsTheAnswer() throws Exception {
        DeviceRunner device = enrolledDevice();
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.velvivel.hexnoderemote";
        shadowOf(device.app.getPackageManager()).installPackage(companion);
        device.start();

        String consent = request(device, "s-1");
        assertTrue(consent, consent.startsWith("=== RemoteViewRequestActivity") && consent.contains("GRANT") && consent.contains("DENY"));
        device.step("tap:GRANT");
        String granted = started(device, "S.session_id=s-1;");
        assertTrue(granted, granted.contains("component=com.velvivel.hexnoderemote/.view.ScreenCapture;")
                && granted.contains("S.remote_server=rv.example.com;") && !granted.contains("deniedPermission"));
        request(device, "s-2");
        device.step("tap:DENY");
        assertTrue(started(device, "S.session_id=s-2;").contains("B.deniedPermission=true;"));

        // another app, without the permission, names the companion: no consent screen opens
        device.app.sendBroadcast(sessionRequest("s-9"));
        String ignored = device.settle(Duration.ofSeconds(1));
        assertTrue(ignored, !ignored.contains("RemoteViewRequestActivity") && !device.log.toString().contains("s-9"));
    }

    @Test
    public void remoteControlCommandOpensTheConsentScreenWithTheServersRemoteSetting() throws Exception {
        DeviceRunner device = enrolledDevice();
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.velvivel.hexnoderemote";
        shadowOf(device.app.getPackageManager()).installPackage(companion);
        server.enrolled("udid-7", "alice");
        Map<String, Object> data = new HashMap<>();
        data.put("session_id", "s-3");
        data.put("isRemoteEnabled", true);
        server.queueCommand("udid-7", "RemoteControl", data);
        device.start();
        String consent = device.step("tap:id/action_sync_now");

        assertTrue(consent, consent.startsWith("=== RemoteViewRequestActivity")
                && consent.contains("The administrator will see your screen until the session ends."));
        device.step("tap:GRANT");
        assertTrue(started(device, "S.session_id=s-3;").contains("component=com.velvivel.hexnoderemote/.view.ScreenCapture;"));
    }

    /** The activity start, outside this build, whose intent holds the text. */
    private String started(DeviceRunner device, String text) {
        for (String line : device.log.toString().split("\n")) if (line.startsWith("started") && line.contains(text)) return line;
        return device.log.toString();
    }

    /**
     * The companion app, which holds the app's signature permission, asks for a session (the test host hands a
     * receiver that asks for a permission only what is sent with that permission).
     */
    private String request(DeviceRunner device, String session) {
        device.app.sendBroadcast(sessionRequest(session), RemoteManager.SESSION_PERMISSION);
        return device.settle(Duration.ofSeconds(1));
    }

    private static Intent sessionRequest(String session) {
        return new Intent("com.velvivel.mdm.REMOTE_SESSION_REQUEST").putExtra("package", "com.velvivel.hexnoderemote")
                .putExtra("session_id", session).putExtra("remote_server", "rv.example.com").putExtra("portal", "portal");
    }
}
