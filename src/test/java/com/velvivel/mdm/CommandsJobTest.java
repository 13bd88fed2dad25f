package com.velvivel.mdm;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.velvivel.mdm.host.DevicePolicies;
import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.RingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util.DeviceUtil;
import app.util.OtaUpdater;
import app.util.PreferenceStore;
import app.util.RingDevice;
import mdmserver.Json;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On an enrolled device the app checks in with the server (at start and each sync period), runs the
 * server's queued commands one after another through its own code and replies with their results.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = new File("target/mdmserver-files");
    private MdmServer server;
    private String deviceId;
    private DeviceRunner device;
    private int port;

    @Before
    public void enrolledDevice() throws Exception {
        files.mkdirs();
        server = new MdmServer(new File("stubs/mdmserver/accounts.txt"), files);
        port = server.start(0);
        deviceId = server.enrolled("udid-1", "alice");
        // what the enrolment leaves behind
        PreferenceStore prefs = PreferenceStore.create(app);
        prefs.putString("MdmServer", "127.0.0.1:" + port);
        prefs.putBoolean("Enrolled", true);
        prefs.putString("DeviceId", deviceId);
        prefs.putString("UDID", "udid-1");
        prefs.putString("api_key", server.devices.get("udid-1").account.user);
    }

    /** A company-owned device (the app is its owner) with a SIM and storage. */
    private void ownedDevice() {
        Map<String, String> settings = new HashMap<>();
        settings.put("deviceOwner", "true");
        settings.put("model", "Pixel 6");
        settings.put("phoneNumber", "+15550100");
        settings.put("permissions", "android.permission.WRITE_EXTERNAL_STORAGE|android.permission.READ_EXTERNAL_STORAGE");
        device = new DeviceRunner(settings);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private String queue(String type, String data) {
        return server.queueCommand(deviceId, type, data == null ? null : (Map<String, Object>) Json.parse(data));
    }

    private List<Map<String, Object>> replies() {
        return new ArrayList<>(server.devices.get("udid-1").replies);
    }

    /** The latest reply to a command. */
    private Map<String, Object> reply(String uuid) {
        Map<String, Object> last = null;
        for (Map<String, Object> reply : replies()) if (uuid.equals(reply.get("CommandUUID"))) last = reply;
        if (last == null) throw new AssertionError("no reply to " + uuid + " in " + replies());
        return last;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> extra(String uuid, String... path) {
        Map<String, Object> map = reply(uuid);
        for (String key : path) map = (Map<String, Object>) map.get(key);
        return map;
    }

    /** Plays the device until the condition holds (work on the app's own threads takes real time), up to 10 s. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            device.settle(Duration.ZERO);
        }
    }

    private static PackageInfo app(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void syncAtStartRunsTheQueueInTurnAndTheNextSyncComesByItself() {
        ownedDevice();
        String lock = queue("DeviceLock", null);
        String password = queue("SetPassword", "{\"Password\":\"1234\"}");
        device.startProcess();

        assertEquals(2, replies().size());
        assertEquals(lock, replies().get(0).get("CommandUUID"));
        assertEquals(password, replies().get(1).get("CommandUUID"));
        assertEquals("Acknowledged", reply(lock).get("Status"));

        String network = queue("NetworkInfo", null);
        device.step("wait:30");
        assertEquals(2, replies().size());
        device.step("wait:30");
        assertEquals("Acknowledged", reply(network).get("Status"));
    }

    @Test
    public void theServersAutoSyncSettingsTurnTheSyncOffOrSetItsPeriod() {
        ownedDevice();
        PreferenceStore prefs = PreferenceStore.create(app);
        prefs.putBoolean("isAutoSyncConfigured", false);
        String info = queue("DeviceInfo", null);
        device.startProcess();
        device.step("wait:30");
        device.step("wait:30");
        assertEquals(0, replies().size());

        prefs.putBoolean("isAutoSyncConfigured", true);
        prefs.putInt("isAutoSyncTime", 2);
        device.startProcess();
        assertEquals("Acknowledged", reply(info).get("Status"));
        String network = queue("NetworkInfo", null);
        for (int i = 0; i < 3; i++) device.step("wait:30");
        assertEquals(1, replies().size());
        device.step("wait:30");
        assertEquals("Acknowledged", reply(network).get("Status"));
    }

    @Test
    public void syncNowOnTheHomeScreenRunsTheQueuedCommands() throws Exception {
        EnrolledDevice home = new EnrolledDevice();
        try {
            String id = home.server.enrolled("udid-7", "alice");
            DeviceRunner phone = home.device();
            phone.start();
            String lock = home.server.queueCommand(id, "DeviceLock", null);
            phone.step("tap:id/action_sync_now");
            assertEquals(lock, home.server.devices.get("udid-7").replies.get(0).get("CommandUUID"));
        } finally {
            home.server.stop();
        }
    }

    @Test
    public void unknownAndMissingTypesGetErrorsAndAnEmptyReplyEndsTheSync() {
        ownedDevice();
        queue(null, null);
        String unknown = queue("MakeCoffee", null);
        String restart = queue("RestartDevice", null);
        device.startProcess();

        Map<String, Object> missing = replies().get(0);
        assertEquals("Error", missing.get("Status"));
        assertEquals(1002L, missing.get("ErrorCode"));
        assertEquals(1001L, reply(unknown).get("ErrorCode"));
        assertEquals("Acknowledged", reply(restart).get("Status"));
        // the restart waits for the end of the sync
        assertTrue(server.records.get(server.records.size() - 1).endsWith("-> \"\""));
        assertTrue(PreferenceStore.create(app).getLong("lsatReported", 0) > 0);
        assertEquals(1, DevicePolicies.reboots);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceCommandsActOnTheDevice() throws Exception {
        ownedDevice();
        shadowOf(app.getPackageManager()).installPackage(app("com.example.notes"));
        String[] uuids = {queue("SetPassword", "{\"Password\":\"1234\"}"), queue("DeviceLock", null),
                queue("setApplicationHidden", "{\"identifier\":\"com.example.notes\",\"hidden\":true}"),
                queue("EraseDevice", null), queue("KioskExit", null)};
        String logs = queue("uploadAppLogs", null);
        device.startProcess();

        for (String uuid : uuids) assertEquals("Acknowledged", reply(uuid).get("Status"));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertTrue(dpm.isApplicationHidden(new ComponentName(app, VelvivelDeviceAdminReceiver.class), "com.example.notes"));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        // the kiosk exit is reported to the server as the kiosk's new state
        Map<String, Object> kiosk = (Map<String, Object>) server.devices.get("udid-1").reported.get("KioskInfo");
        assertEquals(false, kiosk.get("isKioskLocked"));
        assertEquals(3006L, kiosk.get("exitType"));
        // the log upload waits for the user's consent, then sends the logs
        assertEquals("waiting for user consent", extra(logs, "uploadAppLogs").get("status"));
        device.step("notification:Share");
        until(() -> extra(logs, "uploadAppLogs").containsKey("fileData"));
        assertEquals("success", extra(logs, "uploadAppLogs").get("status"));
    }

    @Test
    public void infoCommandsReplyWithTheDevicesOwnData() {
        ownedDevice();
        shadowOf(app.getPackageManager()).installPackage(app("com.example.notes"));
        String info = queue("DeviceInfo", null);
        String network = queue("NetworkInfo", null);
        String security = queue("SecurityInfo", null);
        String apps = queue("InstalledApplicationList", null);
        device.startProcess();

        assertEquals("Pixel 6", extra(info, "DeviceInfo", "HardwareInfo").get("Model"));
        assertEquals("+15550100", extra(network, "NetworkInfo", "NetworkInfo").get("PhoneNumber"));
        assertTrue(extra(security, "SecurityInfo", "SecurityInfo").containsKey("storage_encryption"));
        assertTrue(Json.write(extra(apps, "InstalledApplicationList")).contains("\"PackageName\":\"com.example.notes\""));
    }

    @Test
    public void lostModeRingShowsTheMessageAndStopsAfterItsDuration() {
        ownedDevice();
        String ring = queue("PlayLostModeSound", "{\"Message\":\"Found me? Call 555 0100\",\"RingDuration\":20}");
        device.startProcess();

        assertEquals("Acknowledged", reply(ring).get("Status"));
        assertEquals(RingActivity.class, device.top().getClass());
        assertTrue(device.screen().contains("Found me? Call 555 0100"));
        assertTrue(RingDevice.player.isPlaying());
        device.step("wait:20");
        assertFalse(RingDevice.ringing);
        assertNull(device.top());
    }

    @Test
    public void osUpgradeDownloadsThePackageAtTheEndOfTheSync() throws Exception {
        ownedDevice();
        byte[] ota = "OTA package".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(files, "ota.zip").toPath(), ota);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(ota)));
        String upgrade = queue("upgradeFirmware", "{\"osPackageUrl\":\"https://127.0.0.1:" + port
                + "/getfile/?file=ota.zip\",\"osPackageMD5\":\"" + md5 + "\"}");
        device.startProcess();
        until(OtaUpdater::verifyOtaMd5);

        assertEquals("Acknowledged", reply(upgrade).get("Status"));
        assertTrue(OtaUpdater.verifyOtaMd5());
        assertFalse(PreferenceStore.create(app).getBoolean("upgadeOS", true));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void osUpgradeTheUserIsToBeAskedForShowsOnTheHomeScreenOnceDownloaded() throws Exception {
        EnrolledDevice home = new EnrolledDevice(files);
        try {
            byte[] ota = "OTA package 2".getBytes(StandardCharsets.UTF_8);
            Files.write(new File(files, "ota2.zip").toPath(), ota);
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(ota)));
            home.server.queueCommand(home.server.enrolled("udid-7", "alice"), "upgradeFirmware", (Map<String, Object>) Json.parse(
                    "{\"osPackageUrl\":\"https://" + home.prefs.getString("MdmServer", "") + "/getfile/?file=ota2.zip\","
                            + "\"osPackageMD5\":\"" + md5 + "\",\"shouldPromptUser\":true}"));
            device = home.device();
            device.start();
            device.step("tap:id/action_sync_now");
            until(() -> device.screen().contains("A system update is ready."));

            assertTrue(device.screen(), device.screen().contains("A system update is ready."));
            device.step("tap:id/btn_upgrade");
            device.step("tap:OK");
            assertFalse(device.screen(), device.screen().contains("A system update is ready."));
        } finally {
            home.server.stop();
        }
    }

    @Test
    public void changeRingtoneMakesTheServersFileTheDefaultRingtoneWithItsTitle() throws Exception {
        ownedDevice();
        Files.write(new File(files, "bell.ogg").toPath(), "bell".getBytes(StandardCharsets.UTF_8));
        String change = queue("ChangeRingtone", "{\"ringtoneUrl\":\"https://127.0.0.1:" + port
                + "/ringtones/bell.ogg\",\"ringtoneTitle\":\"Office bell\"}");
        String missing = queue("ChangeRingtone", "{\"ringtoneUrl\":\"https://127.0.0.1:" + port
                + "/ringtones/none.ogg\",\"ringtoneTitle\":\"None\"}");
        device.startProcess();
        // each is acknowledged; the missing file's failed download comes back as an error
        until(() -> replies().size() == 3 && Settings.System.getString(app.getContentResolver(),
                Settings.System.RINGTONE).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));

        assertEquals("Acknowledged", reply(change).get("Status"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            row.moveToFirst();
            assertEquals("bell", new String(Files.readAllBytes(new File(row.getString(0)).toPath()), StandardCharsets.UTF_8));
            assertEquals("Office bell", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        assertEquals("Error", reply(missing).get("Status"));
    }

    @Test
    public void bugReportTheSystemTakesIsUploadedAsTheCommandsResult() throws Exception {
        ownedDevice();
        String report = queue("SystemBugReport", null);
        device.startProcess();
        until(() -> Json.write(reply(report)).contains("fileData"));

        Map<String, Object> extra = extra(report, "SystemBugReport");
        assertEquals("success", extra.get("status"));
        assertEquals("bug report of Pixel 6", new String(Base64.getDecoder().decode((String) extra.get("fileData")), StandardCharsets.UTF_8));
    }

    @Test
    public void disEnrolChecksOutAndTheDeviceSyncsNoMore() {
        ownedDevice();
        String disEnrol = queue("DisEnroll", null);
        device.startProcess();

        assertEquals("Acknowledged", reply(disEnrol).get("Status"));
        assertTrue(DeviceUtil.isAdminDisEnrolled());
        assertTrue(server.devices.get("udid-1").reported.containsKey("CheckOut"));
        assertNull(server.devices.get("udid-1").deviceId);
        int records = server.records.size();
        device.step("wait:30");
        device.step("wait:30");
        assertEquals(records, server.records.size());
    }
}
