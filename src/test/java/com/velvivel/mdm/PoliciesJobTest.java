package com.velvivel.mdm;

import android.app.admin.DevicePolicyManager;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import mdmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J21-J28: the server's InstallPolicy command carries the device's full set of policies; the app applies each
 * payload through its own code, removes what the set no longer holds and tells the server in its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliciesJobTest {
    private EnrolledDevice enrolled;
    private String deviceId;

    @Before
    public void enrol() throws Exception {
        enrolled = new EnrolledDevice();
        deviceId = enrolled.server.enrolled("udid-7", "alice");
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    /** One profile per payload, as the server sends them: {PayloadIdentifier, PayloadContent: [payload]}. */
    private static String profile(String id, String type, String fields) {
        return "{\"PayloadIdentifier\":\"" + id + "\",\"PayloadContent\":[{\"PayloadType\":\"" + type
                + "\",\"PayloadIdentifier\":\"" + id + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}]}";
    }

    @SuppressWarnings("unchecked")
    private String installPolicy(String... profiles) {
        return enrolled.server.queueCommand(deviceId, "InstallPolicy",
                (Map<String, Object>) Json.parse("{\"Policies\":[" + String.join(",", profiles) + "]}"));
    }

    private Map<String, Object> reply(String uuid) {
        Map<String, Object> last = null;
        for (Map<String, Object> reply : enrolled.server.devices.get("udid-7").replies) {
            if (uuid.equals(reply.get("CommandUUID"))) last = reply;
        }
        if (last == null) throw new AssertionError("no reply to " + uuid);
        return last;
    }

    private static final String PASSCODE = "com.apple.mobiledevice.passwordpolicy";

    @Test
    public void installPolicyAppliesThePayloadAndASecondWithoutItRemovesIt() {
        DeviceRunner device = enrolled.device("deviceOwner=true");
        String install = installPolicy(profile("101", PASSCODE, "\"passwordType\":4,\"minLength\":6"));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        assertEquals("Acknowledged", reply(install).get("Status"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(null));
        assertTrue(enrolled.prefs.getString("Policies", "").contains(PASSCODE));

        String remove = installPolicy();
        device.step("wait:30");
        device.step("wait:30");
        assertEquals("Acknowledged", reply(remove).get("Status"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(null));
        assertTrue(!enrolled.prefs.getString("Policies", "").contains(PASSCODE));
    }
}
