package com.velvivel.mdm;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.DeviceOwnershipActivity;
import com.velvivel.mdm.ui.EULAActivity;
import com.velvivel.mdm.ui.EnrollmentActivity;
import com.velvivel.mdm.ui.IntroScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The intro pages, the EULA and the ownership choice, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class IntroJobTest {
    private final PreferenceStore prefs = PreferenceStore.create(RuntimeEnvironment.getApplication());

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void pagingThroughTheIntroAndAcceptingTheEulaLeadsToEnrolment() {
        DeviceRunner device = new DeviceRunner(new HashMap<>());
        assertTrue(device.start().contains(text(R.string.intro_title_setup_device)));
        for (int page = 1; page < 6; page++) device.step("tap:Next");
        String last = device.screen();
        assertTrue(last, last.contains(text(R.string.intro_video_text)) && last.contains("Let's Go!"));
        assertFalse(last, last.contains("intro_skipButton"));

        device.step("tap:Let's Go!");
        assertEquals(EULAActivity.class, device.top().getClass());
        assertTrue(prefs.getBoolean("isIntroScreenOpened", false));

        device.step("tap:id/eula_btn_next");
        assertTrue(prefs.getBoolean("acceptEula", false));
        assertEquals(DeviceOwnershipActivity.class, device.top().getClass());

        device.step("tap:id/radioCorporate");
        device.step("tap:id/btn_continue");
        assertEquals(2, prefs.getInt("deviceOwnership", 0));
        assertEquals(EnrollmentActivity.class, device.top().getClass());
    }

    @Test
    public void skipJumpsToTheLastIntroPage() {
        DeviceRunner device = new DeviceRunner(new HashMap<>());
        device.start();
        device.step("tap:id/intro_skipButton");
        assertTrue(device.screen().contains("Let's Go!"));
        assertEquals(IntroScreenActivity.class, device.top().getClass());
    }
}
