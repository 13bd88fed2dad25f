package com.velvivel.mdm;

import android.app.Application;
import android.app.admin.DevicePolicyManager;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.AfwSetupActivity;
import com.velvivel.mdm.ui.EnrollmentActivity;
import com.velvivel.mdm.ui.KnoxActivationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.kiosk.util.VelvivelHelper;
import app.util.PreferenceStore;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Android Enterprise provisioning (setup wizard) and Knox licence activation, from the host's events. */
@RunWith(RobolectricTestRunner.class)
public class AfwJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MdmServer server;

    @Before
    public void startServer() throws Exception {
        server = new MdmServer(new File("stubs/mdmserver/accounts.txt"), null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void managedDeviceProvisioningHandsItsAdminExtrasToEnrolment() throws Exception {
        int port = server.start(0);
        Map<String, Object> request = server.enrolmentRequest("alice");
        DeviceRunner device = new DeviceRunner(new HashMap<>());

        device.step("provision:{\"MdmServer\":\"127.0.0.1:" + port + "\",\"UserId\":" + request.get("UserId")
                + ",\"RequestId\":" + request.get("RequestId") + ",\"UserName\":\"alice\"}");
        device.step("wait:10");

        MdmServer.Device enrolled = server.devices.values().iterator().next();
        assertEquals("alice", enrolled.account.user);
        assertNotNull(enrolled.deviceId);
        assertEquals(enrolled.deviceId, PreferenceStore.create(app).getString("DeviceId", null));
    }

    @Test
    public void provisioningWithAnUnknownRequestShowsTheServersRefusal() throws Exception {
        int port = server.start(0);
        DeviceRunner device = new DeviceRunner(new HashMap<>());

        device.step("provision:{\"MdmServer\":\"127.0.0.1:" + port + "\",\"UserId\":1,\"RequestId\":7}");
        String screen = device.step("wait:10");

        assertTrue(screen, screen.contains("There is no pending enrollment request for this user."));
        assertFalse(PreferenceStore.create(app).getBoolean("Enrolled", false));
    }

    @Test
    public void setupWizardStartOpensAfwSetupWhichProvisionsTheDevice() {
        DeviceRunner device = new DeviceRunner(Collections.singletonMap("provisioned", "false"));
        String screen = device.step("launch:{\"is_setup_wizard\":true}");
        assertEquals(AfwSetupActivity.class, device.top().getClass());
        assertTrue(screen, screen.contains("Setup Work Device"));

        device.step("tap:id/btn_continue");
        device.step("tap:Continue");

        assertTrue(app.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(app.getPackageName()));
        assertEquals(EnrollmentActivity.class, device.top().getClass());
    }

    @Test
    public void knoxActivationShowsTheRefusedLicence() {
        DeviceRunner device = enrolledSamsung();
        device.start();
        assertEquals(KnoxActivationActivity.class, device.top().getClass());

        device.step("tap:id/btn_continue");

        assertEquals("Knox license activation failed", ShadowToast.getTextOfLatestToast());
        assertFalse(VelvivelHelper.isElmActive());
        assertEquals(KnoxActivationActivity.class, device.top().getClass());
    }

    @Test
    public void samsungExcludedFromKnoxSkipsLicenceActivation() {
        DeviceRunner device = enrolledSamsung();
        PreferenceStore.create(app).putBoolean("isKnoxExcluded", true);
        device.start();

        assertEquals(AdminActivationActivity.class, device.top().getClass());
    }

    private DeviceRunner enrolledSamsung() {
        PreferenceStore prefs = PreferenceStore.create(app);
        prefs.putBoolean("isIntroScreenOpened", true);
        prefs.putBoolean("acceptEula", true);
        prefs.putInt("deviceOwnership", 2);
        prefs.putBoolean("Enrolled", true);
        return new DeviceRunner(Collections.singletonMap("manufacturer", "samsung"));
    }
}
