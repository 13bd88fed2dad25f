package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.res.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import app.log.AppLogger;
import app.util.DeviceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app logs screen: silent switch, upload to the server with its 30 s cool-down, encrypted export. */
@RunWith(RobolectricTestRunner.class)
public class AppLogsJobTest {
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
    public void logsAreUploadedOncePerThirtySecondsAndExportedEncrypted() throws Exception {
        DeviceRunner device = enrolled.device("access=admin|usage|overlay|writeSettings|unknownSources|allFiles|notifications");
        device.start();
        device.step("tap:Open navigation drawer");
        device.step("tap:App Logs");
        device.step("tap:id/switch_btn");
        assertTrue(AppLogger.isSendLogsSilently());

        device.step("tap:id/upload_btn");
        assertEquals(1, enrolled.requests("/enrollandroidcheckin/", "\"executeapplogaction\":\"sendapplog\""));
        assertTrue(device.step("wait:10").contains("Please retry after"));
        device.step("tap:id/upload_btn");
        assertEquals(1, enrolled.requests("/enrollandroidcheckin/", "sendapplog"));
        device.step("wait:30");
        device.step("tap:id/upload_btn");
        assertEquals(2, enrolled.requests("/enrollandroidcheckin/", "sendapplog"));

        AppLogger.info("AppLogsJobTest", "a line that must not stand in plain text");
        device.step("tap:Download logs");
        File zip = new File(DeviceUtil.getStoragePath("/Logs/", ""), "logs.zip");
        assertTrue(device.screen(), device.screen().contains("Downloaded to " + zip.getAbsolutePath()));
        try (ZipFile file = new ZipFile(zip)) {
            String text = new String(file.getInputStream(file.getEntry("logs.txt")).readAllBytes(), StandardCharsets.ISO_8859_1);
            assertFalse(text.isEmpty() || text.contains("must not stand in plain text"));
        }

        // the screen turns while an export runs: it stays, and shows where the file went
        device.step("tap:OK");
        Activity screen = device.top();
        device.find("Download logs").performClick();
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        device.activities.get(device.activities.size() - 1).configurationChange(landscape);
        assertTrue(device.settle(Duration.ofSeconds(1)), device.top() == screen && device.screen().contains("Downloaded to"));
    }
}
