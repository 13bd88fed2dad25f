package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import java.util.Map;

import mdmserver.Json;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The inbox, a message's details and its read state at the server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {
    private MdmServer server;

    private DeviceRunner enrolledDevice() throws Exception {
        EnrolledDevice enrolled = new EnrolledDevice();
        server = enrolled.server;
        return enrolled.device();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void inboxShowsTheServersMessagesAndOpeningOneMarksItRead() throws Exception {
        DeviceRunner device = enrolledDevice();
        server.addMessage("udid-7", "Ann", "Please update the device");
        device.start();
        device.step("tap:Open navigation drawer");
        assertTrue(device.step("tap:Messages").contains("Please update the device"));

        String details = device.step("tap:Please update the device");
        assertTrue(details, details.startsWith("=== MessageDetailsActivity") && details.contains("Please update the device"));
        device.step("back");
        device.step("tap:id/action_sync_now");
        assertEquals(2, server.devices.get("udid-7").messages.get(0).get("status"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void kioskLauncherMessagesTileOpensTheInbox() throws Exception {
        EnrolledDevice enrolled = new EnrolledDevice();
        server = enrolled.server;
        server.addMessage("udid-7", "Ann", "Shift starts at 9");
        server.queueCommand(server.enrolled("udid-7", "alice"), "InstallPolicy", (Map<String, Object>) Json.parse(
                "{\"Policies\":[{\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\",\"PayloadContent\":[{\"PayloadType\":"
                        + "\"com.velvivel.android.kiosk\",\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\",\"showMessage\":true,\"kioskMainApps\":[]}]}]}"));
        DeviceRunner device = enrolled.device("deviceOwner=true");
        String home = device.startProcess();
        assertTrue(home, home.startsWith("=== LauncherActivity") && home.contains("Messages"));

        String inbox = device.step("tap:Messages");
        assertTrue(inbox, inbox.startsWith("=== MessageActivity") && inbox.contains("Shift starts at 9"));
    }

    @Test
    public void syncAfterTheServerEmptiedTheInboxShowsItsEmptyState() throws Exception {
        DeviceRunner device = enrolledDevice();
        server.addMessage("udid-7", "Ann", "Please update the device");
        device.start();
        device.step("tap:Open navigation drawer");
        device.step("tap:Messages");
        server.devices.get("udid-7").messages.clear();

        String inbox = device.step("tap:id/action_sync_now");
        assertTrue(inbox, inbox.contains("No messages") && !inbox.contains("Please update the device"));
    }

    @Test
    public void emptyInboxShowsItsEmptyState() throws Exception {
        DeviceRunner device = enrolledDevice();
        device.start();
        device.step("tap:Open navigation drawer");
        String inbox = device.step("tap:Messages");
        assertTrue(inbox, inbox.startsWith("=== MessageActivity") && inbox.contains("No messages"));
    }
}
