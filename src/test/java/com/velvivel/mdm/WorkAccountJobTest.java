package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.host.WorkAppRunner;
import com.velvivel.mdm.ui.AdminActivationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.util.WorkAccountCreator;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The work app adds the managed Google Play account the server gives its user; without Play it goes on. */
@RunWith(WorkAppRunner.class)
public class WorkAccountJobTest {
    private MdmServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void workAccountCheckFailsAndEnrolmentGoesOn() throws Exception {
        server = new MdmServer(new File("stubs/mdmserver/accounts.txt"), null);
        int port = server.start(0);
        Map<String, Object> request = server.enrolmentRequest("bob");
        DeviceRunner device = new DeviceRunner(new HashMap<>());

        device.step("provision:{\"MdmServer\":\"127.0.0.1:" + port + "\",\"UserId\":" + request.get("UserId")
                + ",\"RequestId\":" + request.get("RequestId") + ",\"UserName\":\"bob\"}");
        device.step("wait:10");

        MdmServer.Device enrolled = server.devices.values().iterator().next();
        assertNotNull(enrolled.afwToken);
        assertEquals(4, WorkAccountCreator.getInstance().status);
        assertTrue(ShadowToast.showedToast("Work account not supported"));
        assertEquals(AdminActivationActivity.class, device.top().getClass());
    }
}
