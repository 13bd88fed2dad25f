package com.velvivel.mdm;

import android.app.Application;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.util.DeviceUtil;
import app.util.PreferenceStore;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Push registration after enrolment (its back end can't be reached: the error goes to the server) and the Android ID update. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MdmServer server;
    private String address;

    @Before
    public void startServer() throws Exception {
        File accounts = folder.newFile("accounts.txt");
        Files.writeString(accounts.toPath(), "account|alice|alice-pass-1|Alice Example|alice@example.org\npush|3\n");
        server = new MdmServer(accounts, null);
        address = "127.0.0.1:" + server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void failedPushRegistrationIsReportedAndTheAndroidIdReachesTheServer() {
        PreferenceStore prefs = PreferenceStore.create(app);
        prefs.putBoolean("isIntroScreenOpened", true);
        prefs.putBoolean("acceptEula", true);
        prefs.putInt("deviceOwnership", 1);
        Map<String, String> settings = new HashMap<>();
        settings.put("gsfAndroidId", "255");
        DeviceRunner device = new DeviceRunner(settings);
        device.start();
        device.step("type:server_Text=" + address);
        device.step("tap:id/btn_enroll_server");
        device.step("type:email_Text=alice");
        device.step("type:password_Text=alice-pass-1");
        device.step("tap:id/btn_enroll_validation");
        device.step("wait:10");

        MdmServer.Device enrolled = server.devices.get(DeviceUtil.getUdid(app));
        @SuppressWarnings("unchecked")
        Map<String, Object> tokenUpdate = (Map<String, Object>) enrolled.reported.get("TokenUpdate");
        assertNotNull(tokenUpdate.get("error"));
        assertEquals(3, prefs.getInt("gcmEnableRetryAttempt", 0));

        server.queueCommand(enrolled.deviceId, "AndroidId", null);
        DeviceUtil.syncDevice();
        device.settle(Duration.ofSeconds(5));
        @SuppressWarnings("unchecked")
        Map<String, Object> idUpdate = (Map<String, Object>) enrolled.reported.get("AndroidIDUpdate");
        assertEquals("ff", idUpdate.get("AndroidID"));
        assertTrue(prefs.getBoolean("androidIdUpdate", false));
    }
}
