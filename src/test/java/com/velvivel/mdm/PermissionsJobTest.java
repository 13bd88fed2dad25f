package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.MainActivity;
import com.velvivel.mdm.ui.PermissionActivity;
import com.velvivel.mdm.ui.PermissionsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.ViewGroup;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Admin activation switches, the first-run permission screen and the permissions list, after enrolment. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobTest {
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
    public void switchesAndPermissionsLeadToTheHomeScreen() {
        DeviceRunner device = enrolled.device("access=", "permissions=");
        device.start();
        assertEquals(AdminActivationActivity.class, device.top().getClass());
        device.step("tap:id/btn_next");
        assertEquals(AdminActivationActivity.class, device.top().getClass());
        for (String toggle : new String[]{"admin", "usage", "write_settings", "unknown_source", "manage_external_storage"}) {
            if (device.screen().contains("[ ] id/toggle_" + toggle)) device.step("tap:id/toggle_" + toggle);
        }
        // every switch is on but notification access: the screen asks for it before going on
        assertTrue(device.log.toString(), device.screen().contains("Are you sure?"));
        device.step("tap:Grant Permission");
        assertEquals(PermissionActivity.class, device.top().getClass());

        device.step("tap:id/btn_dngr_permissions");
        // then the background-location prompt (Android 11+), answered in the system's dialog too
        assertTrue(device.screen(), device.screen().contains("Allow location all the time"));
        device.step("tap:Grant access");
        assertTrue(device.log.toString(), device.log.toString().contains("allowed: android.permission.ACCESS_BACKGROUND_LOCATION"));
        assertEquals(device.log.toString(), MainActivity.class, device.top().getClass());

        device.step("tap:Open navigation drawer");
        device.step("tap:About");
        device.step("tap:More options");
        device.step("tap:Permissions");
        assertEquals(PermissionsListActivity.class, device.top().getClass());
    }

    /** The list asks for a missing permission first: background location, which needs a request of its own, waits. */
    @Test
    public void theListAsksForBackgroundLocationOnlyOnItsOwn() {
        DeviceRunner device = enrolled.device();
        device.start();
        shadowOf(device.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(device.app).denyPermissions("android.permission.READ_PHONE_NUMBERS");
        device.step("tap:Open navigation drawer");
        device.step("tap:About");
        device.step("tap:More options");
        device.step("tap:Permissions");
        // the row's switch, beside its title and text
        ViewGroup row = (ViewGroup) device.find("App permissions").getParent().getParent();
        row.getChildAt(1).performClick();
        device.settle(Duration.ofSeconds(1));
        assertTrue(device.log.toString(), device.log.toString().contains("allowed: android.permission.READ_PHONE_NUMBERS\n"));
    }

    @Test
    public void notNowOnTheBackgroundLocationPromptMovesOnWithoutIt() {
        DeviceRunner device = enrolled.device("permissions=");
        device.start();
        assertEquals(PermissionActivity.class, device.top().getClass());
        device.step("tap:id/btn_dngr_permissions");
        device.step("tap:Not now");
        assertTrue(device.log.toString(), !device.log.toString().contains("ACCESS_BACKGROUND_LOCATION"));
        assertEquals(device.log.toString(), MainActivity.class, device.top().getClass());
    }
}
