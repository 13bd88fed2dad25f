package com.velvivel.mdm;

import android.content.Intent;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.ui.DialogActivity;
import com.velvivel.mdm.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app-wide prompts, shown through DialogController as an overlay window or in DialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class PromptsJobTest {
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
    public void batteryPromptShowsOverTheAppAndRemembersIgnore() {
        DeviceRunner device = enrolled.device("access=admin|usage|overlay|writeSettings|unknownSources|allFiles|notifications");
        device.start();
        String shown = device.step("broadcast:com.velvivel.IGNORE_BATTERY_OPT");
        assertEquals(MainActivity.class, device.top().getClass());
        assertTrue(shown, shown.contains("--- window\n  Battery optimisation"));

        String after = device.step("tap:IGNORE");
        assertTrue(enrolled.prefs.getBoolean("isBatteryOptimizationSkipped", false));
        assertTrue(after, !after.contains("Battery optimisation"));
    }

    @Test
    public void aPromptDoesNotStackOnOneThatIsShowing() {
        DeviceRunner device = enrolled.device("access=admin|usage|overlay|writeSettings|unknownSources|allFiles|notifications");
        device.start();
        device.step("broadcast:com.velvivel.IGNORE_BATTERY_OPT");
        String twice = device.step("broadcast:com.velvivel.IGNORE_BATTERY_OPT");
        assertEquals(twice, twice.indexOf("Battery optimisation"), twice.lastIndexOf("Battery optimisation"));
        device.step("tap:IGNORE"); // the prompt is static app state: close it for the next test
    }

    @Test
    public void withoutOverlayThePasswordPromptOpensDialogActivityAndItsButtonActs() {
        DeviceRunner device = enrolled.device();
        device.start();
        // the password-prompt alarm, as it comes due
        device.app.sendBroadcast(new Intent("com.velvivel.mdm.PASSWORD_PROMPT").setClass(device.app, HexAlarmReceiver.class));
        String shown = device.settle(java.time.Duration.ofSeconds(2));
        assertEquals(DialogActivity.class, device.top().getClass());
        assertTrue(shown, shown.contains("Ask Later"));

        device.step("tap:Continue");
        assertEquals(MainActivity.class, device.top().getClass());
        assertTrue(device.log.toString(), device.log.toString().contains("android.app.action.SET_NEW_PASSWORD"));
    }

    @Test
    public void defaultLauncherPromptOpensTheOtherLaunchersDetails() {
        DeviceRunner device = enrolled.device("access=admin|usage|overlay|writeSettings|unknownSources|allFiles|notifications");
        device.start();
        // as the kiosk activation does when another launcher is the default
        VelvivelApplication.showDefaultLauncherAlert(device.top(), "com.other.launcher");
        device.step("tap:Clear Defaults");
        assertTrue(device.log.toString(), device.log.toString().contains("package:com.other.launcher"));
    }
}
