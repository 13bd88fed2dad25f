package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The installed-policies list and a policy's details, from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class PoliciesScreenJobTest {
    private EnrolledDevice enrolled;

    @Before
    public void enrol() throws Exception {
        enrolled = new EnrolledDevice();
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    @Test
    public void storedPoliciesAreListedAndOneOpensItsSummary() {
        enrolled.prefs.putString("Policies", "{\"101\":{\"com.apple.mobiledevice.passwordpolicy\":{\"minLength\":6,\"passwordType\":2}},"
                + "\"102\":{\"com.velvivel.android.restriction\":{}}}");
        DeviceRunner device = enrolled.device();
        device.start();
        device.step("tap:Open navigation drawer");
        String list = device.step("tap:Policies");
        assertTrue(list, list.contains("Passcode") && list.contains("Restriction"));

        String detail = device.step("tap:Passcode");
        assertEquals("ConfigurationDetailActivity", device.top().getClass().getSimpleName());
        assertTrue(detail, detail.contains("Minimum length\n  6"));
    }

    @Test
    public void aKioskPolicyWithoutMainAppsOpensItsSummary() {
        enrolled.prefs.putString("Policies", "{\"103\":{\"com.velvivel.android.kiosk\":{\"kioskApps\":[\"com.example.notes\"]}}}");
        DeviceRunner device = enrolled.device();
        device.start();
        device.step("tap:Open navigation drawer");
        device.step("tap:Policies");
        String detail = device.step("tap:Kiosk");
        assertTrue(detail, detail.contains("Kiosk apps\n  0"));
    }

    @Test
    public void unreadableStoredPoliciesShowThePlaceholder() {
        enrolled.prefs.putString("Policies", "{not json");
        DeviceRunner device = enrolled.device();
        device.start();
        device.step("tap:Open navigation drawer");
        String list = device.step("tap:Policies");
        assertTrue(list, list.contains("No policies applied"));
    }
}
