package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.location.LocationFetcher;
import app.location.LocationService;
import i.f.location.LocationServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server asks an enrolled device for its location (LocationInfo), turns location tracking on or off and
 * asks for high-accuracy location (Settings); the user pushes the location with a note from the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {
    private static final String TRACKING_ON = "{\"LocationSettings\":{\"locationTrackingDisabled\":false}}";
    private EnrolledDevice enrolled;
    private DeviceRunner device;

    @Before
    public void enrol() throws Exception {
        // a new app process: no location service, manager or queued fetch kept from an earlier one
        LocationService.instance = null;
        LocationServiceManager.instance = null;
        LocationFetcher.pendingTasks.clear();
        enrolled = new EnrolledDevice();
        enrolled.server.enrolled("udid-7", "alice");
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    private List<Map<String, Object>> replies() {
        return new ArrayList<>(enrolled.server.devices.get("udid-7").replies);
    }

    /** The LocationInfo of the latest reply to a command. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> location(String uuid) {
        Map<String, Object> last = null;
        for (Map<String, Object> reply : replies()) if (uuid.equals(reply.get("CommandUUID"))) last = reply;
        if (last == null) throw new AssertionError("no reply to " + uuid + " in " + replies());
        return (Map<String, Object>) last.get("LocationInfo");
    }

    /**
     * The reply with the result of a fetch (LocationInfo.LocationInfo), or null. It goes out on its own thread, so an
     * error found at once can reach the server before the command's own "in progress" reply.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fetched(String uuid) {
        for (Map<String, Object> reply : replies()) {
            Object info = reply.get("LocationInfo");
            if (uuid.equals(reply.get("CommandUUID")) && ((Map<String, Object>) info).containsKey("LocationInfo")) {
                return (Map<String, Object>) info;
            }
        }
        return null;
    }

    /** Plays the device until the condition holds (a later reply goes out on the app's own thread), up to 10 s. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            device.settle(Duration.ZERO);
        }
    }

    private static final String PERMISSIONS = "permissions=android.permission.ACCESS_FINE_LOCATION"
            + "|android.permission.ACCESS_COARSE_LOCATION|android.permission.READ_PHONE_STATE|android.permission.WRITE_CONTACTS"
            + "|android.permission.READ_CONTACTS|android.permission.READ_PHONE_NUMBERS";

    @Test
    @SuppressWarnings("unchecked")
    public void locationInfoRepliesWithTheDevicesPosition() throws Exception {
        enrolled.queue("Settings", TRACKING_ON);
        String snapshot = enrolled.queue("LocationInfo", null);
        String fetched = enrolled.queue("LocationInfo", "{\"useNewLocationModule\":true}");
        device = enrolled.device(PERMISSIONS, "location=51.5,-0.12");
        device.startProcess();

        assertEquals(51.5, (Double) location(snapshot).get("latitude"), 0.001);
        assertEquals(-0.12, (Double) location(snapshot).get("longitude"), 0.001);
        // the fetch answers at once, and again when the location service has a fix
        until(() -> fetched(fetched) != null);
        Map<String, Object> fix = fetched(fetched);
        assertEquals(51.5, (Double) ((Map<String, Object>) fix.get("LocationInfo")).get("latitude"), 0.001);
        // without Play services the fused provider is skipped for GPS
        assertEquals("GPS_PROVIDER", fix.get("LocationProvider"));
        // "in progress", then the fix, once
        assertEquals(2, replies().stream().filter(r -> fetched.equals(r.get("CommandUUID"))).count());
    }

    @Test
    public void trackingTurnedOffByTheServerAnswers2001() throws Exception {
        enrolled.queue("Settings", TRACKING_ON);
        String on = enrolled.queue("LocationInfo", null);
        enrolled.queue("Settings", "{\"LocationSettings\":{\"locationTrackingDisabled\":true}}");
        String snapshot = enrolled.queue("LocationInfo", null);
        String fetched = enrolled.queue("LocationInfo", "{\"useNewLocationModule\":true}");
        device = enrolled.device(PERMISSIONS, "location=51.5,-0.12");
        device.startProcess();

        assertEquals(51.5, (Double) location(on).get("latitude"), 0.001);
        assertEquals(2001L, location(snapshot).get("ErrorCode"));
        assertEquals(2001L, location(fetched).get("ErrorCode"));
    }

    @Test
    public void locationOffAnswers2004() throws Exception {
        enrolled.queue("Settings", TRACKING_ON);
        String off = enrolled.queue("LocationInfo", null);
        device = enrolled.device(PERMISSIONS, "location=51.5,-0.12", "locationProviders=");
        device.startProcess();

        assertEquals(2004L, location(off).get("ErrorCode"));
    }

    @Test
    public void locationTurnedOffDuringAFetchAnswers2004() throws Exception {
        enrolled.queue("Settings", TRACKING_ON);
        String fetching = enrolled.queue("LocationInfo", "{\"useNewLocationModule\":true}");
        // location is on, but the device has no position yet
        device = enrolled.device(PERMISSIONS, "locationProviders=gps|network");
        device.startProcess();
        assertNull(fetched(fetching));

        device.switchLocation("");
        until(() -> fetched(fetching) != null);
        assertEquals(2004L, ((Map<?, ?>) fetched(fetching).get("LocationInfo")).get("ErrorCode"));
    }

    @Test
    public void missingLocationPermissionAnswers2006() throws Exception {
        enrolled.queue("Settings", TRACKING_ON);
        String denied = enrolled.queue("LocationInfo", "{\"useNewLocationModule\":true}");
        device = enrolled.device("permissions=android.permission.READ_PHONE_STATE", "location=51.5,-0.12");
        device.startProcess();

        until(() -> fetched(denied) != null);
        assertEquals(2006L, ((Map<?, ?>) fetched(denied).get("LocationInfo")).get("ErrorCode"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushLocationFromTheHomeMenuSendsTheNoteAndThePosition() throws Exception {
        device = enrolled.device(PERMISSIONS, "location=48.85,2.35");
        device.start();
        device.step("tap:id/action_location");
        device.step("type:lMessage=At the depot");
        device.step("tap:Send");

        until(() -> replies().stream().anyMatch(r -> r.containsKey("LocationNote")));
        Map<String, Object> pushed = replies().stream().filter(r -> r.containsKey("LocationNote")).findFirst().get();
        assertEquals("At the depot", pushed.get("LocationNote"));
        assertEquals("Acknowledged", pushed.get("Status"));
        Map<String, Object> fix = (Map<String, Object>) ((Map<String, Object>) pushed.get("LocationInfo")).get("LocationInfo");
        assertEquals(48.85, (Double) fix.get("latitude"), 0.001);
        assertEquals(2.35, (Double) fix.get("longitude"), 0.001);
    }

    @Test
    public void highAccuracyRequiredByTheServerShowsTheCardUntilTheUserTurnsItOn() throws Exception {
        enrolled.queue("Settings", "{\"LocationSettings\":{\"locationTrackingDisabled\":false},\"enforceLocationAccuracy\":true}");
        // location off (from Android 9 on, location that is on counts as high accuracy)
        device = enrolled.device(PERMISSIONS, "locationProviders=");
        device.startProcess();
        String home = device.start();
        assertTrue(home, home.contains("Your organisation requires location in high accuracy mode."));

        home = device.step("tap:id/btn_location_enforce");
        assertTrue(device.log.toString(), device.log.toString().contains("android.settings.LOCATION_SOURCE_SETTINGS"));
        assertFalse(home, home.contains("Your organisation requires location"));
    }
}
