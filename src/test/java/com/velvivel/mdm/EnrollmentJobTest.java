package com.velvivel.mdm;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.EnrollValidationActivity;
import com.velvivel.mdm.ui.PostProvisioningActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.util.DeviceUtil;
import app.util.PreferenceStore;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Enrolment with the management-server stand-in, by hand from the app's start and by provisioning extras. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = PreferenceStore.create(app);
    private MdmServer server;
    private String address;

    @Before
    public void startServer() throws Exception {
        server = new MdmServer(new File("stubs/mdmserver/accounts.txt"), null);
        address = "127.0.0.1:" + server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private DeviceRunner atEnrolment() {
        prefs.putBoolean("isIntroScreenOpened", true);
        prefs.putBoolean("acceptEula", true);
        prefs.putInt("deviceOwnership", 2);
        DeviceRunner device = new DeviceRunner(new HashMap<>());
        device.start();
        return device;
    }

    private MdmServer.Device serverSide() {
        return server.devices.get(DeviceUtil.getUdid(app));
    }

    @Test
    public void userEntersTheServerSignsInAndTheDeviceEnrols() {
        DeviceRunner device = atEnrolment();
        device.step("type:server_Text=" + address);
        device.step("tap:id/btn_enroll_server");
        assertEquals(EnrollValidationActivity.class, device.top().getClass());
        device.step("type:email_Text=alice");
        device.step("type:password_Text=alice-pass-1");
        device.step("tap:id/btn_enroll_validation");

        assertEquals("alice", serverSide().account.user);
        assertEquals("1", serverSide().deviceId);
        assertTrue(prefs.getBoolean("Enrolled", false));
        assertEquals("1", prefs.getString("DeviceId", null));
        assertEquals("Alice Example", prefs.getString("UserName", null));
        assertEquals(AdminActivationActivity.class, device.top().getClass());
    }

    @Test
    public void emptyServerRejectedUserNameAndWrongPasswordShowTheirErrors() {
        DeviceRunner device = atEnrolment();
        assertTrue(device.step("tap:id/btn_enroll_server").contains(app.getString(R.string.enroll_empty_server)));
        assertTrue(server.records.isEmpty());

        device.step("type:server_Text=" + address);
        device.step("tap:id/btn_enroll_server");
        device.step("type:email_Text=a\\b\\c");
        device.step("type:password_Text=alice-pass-1");
        assertTrue(device.step("tap:id/btn_enroll_validation").contains(app.getString(R.string.enroll_inavlid_username)));
        assertEquals(1, server.records.size());

        device.step("type:email_Text=alice");
        device.step("type:password_Text=wrong");
        assertTrue(device.step("tap:id/btn_enroll_validation").contains(app.getString(R.string.enroll_invalid_authentication)));
        assertNull(serverSide().deviceId);
        assertFalse(prefs.getBoolean("Enrolled", false));
        assertEquals(EnrollValidationActivity.class, device.top().getClass());
    }

    @Test
    public void qrExtrasGivenAfterProvisioningEnrolWithoutTyping() {
        Map<String, String> settings = new HashMap<>();
        settings.put("profileOwner", "true");
        DeviceRunner device = new DeviceRunner(settings);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("MdmServer", address + "/");
        extras.putString("username", "bob");
        extras.putString("password", "bob-pass-2");
        app.startActivity(new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .setClass(app, PostProvisioningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        device.settle(Duration.ofSeconds(5));

        assertEquals("AutoEnroll", serverSide().reported.get("MessageType"));
        assertEquals("bob", serverSide().account.user);
        assertTrue(prefs.getBoolean("Enrolled", false));
        assertEquals(serverSide().deviceId, prefs.getString("DeviceId", null));
    }
}
