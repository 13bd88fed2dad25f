package com.velvivel.mdm;

import android.os.Build;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The MDM settings / about screen, opened from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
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
    public void aboutListsTheServerDeviceIdModelAndOs() {
        DeviceRunner device = enrolled.device("manufacturer=Google", "model=Pixel 6");
        device.start();
        device.step("tap:Open navigation drawer");
        String top = device.step("tap:About");
        assertTrue(top, top.contains("MDM Server\n  " + enrolled.prefs.getString("MdmServer", null)));
        assertTrue(top, top.contains("Device ID\n  7"));
        device.step("scroll");
        String bottom = device.step("scroll");
        assertTrue(bottom, bottom.contains("Model\n  Pixel 6"));
        assertTrue(bottom, bottom.contains("OS Version\n  " + Build.VERSION.RELEASE));
    }
}
