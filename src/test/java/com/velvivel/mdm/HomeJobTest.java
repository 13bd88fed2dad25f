package com.velvivel.mdm;

import android.app.Activity;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.MainActivity;
import com.velvivel.mdm.ui.TermsOfServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home dashboard of an enrolled device: user card, Sync now, drawer navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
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
    public void homeShowsTheUserSyncsAndItsDrawerOpensEachScreen() {
        DeviceRunner device = enrolled.device();
        String home = device.start();
        assertEquals(MainActivity.class, device.top().getClass());
        String today = new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date());
        assertTrue(home, home.contains("Jane Doe") && home.contains("jane@example.com") && home.contains(today));

        device.step("tap:id/action_sync_now");
        assertEquals(1, enrolled.requests("/enrollandroidcheckin/", "\"UDID\":\"udid-7\""));

        Map<String, String> items = new LinkedHashMap<>();
        items.put("Messages", "MessageActivity");
        items.put("Apps", "AppsActivity");
        items.put("App Catalog", "AppCatalogActivity");
        items.put("Policies", "ConfigurationListActivity");
        items.put("Certificates", "CertificateActivity");
        items.put("App Logs", "AppLogsActivity");
        items.put("About", "MdmSettingsActivity");
        items.put("EULA", "TermsOfServiceActivity");
        items.put("Privacy Policy", "TermsOfServiceActivity");
        for (Map.Entry<String, String> item : items.entrySet()) {
            device.step("tap:Open navigation drawer");
            device.step("tap:" + item.getKey());
            Activity shown = device.top();
            assertEquals(item.getKey(), item.getValue(), shown.getClass().getSimpleName());
            if (shown instanceof TermsOfServiceActivity) {
                assertTrue(shown.getIntent().getStringExtra("url").contains(item.getKey().equals("EULA") ? "eula" : "privacy"));
            }
            device.step("back");
            assertEquals(MainActivity.class, device.top().getClass());
        }
    }
}
