package com.velvivel.mdm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.android.Intents;
import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.CaptureActivityQR;
import com.velvivel.mdm.ui.EnrollValidationActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import app.util.DeviceUtil;
import app.util.PreferenceStore;
import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in (through Okta and the browser's redirect; Azure AD and Google, whose back ends can't be reached here) and
 * the server address from a scanned QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = PreferenceStore.create(app);
    private MdmServer server;
    private String address;

    private DeviceRunner atEnrolment(String accounts) throws Exception {
        File file = folder.newFile("accounts.txt");
        Files.writeString(file.toPath(), accounts);
        server = new MdmServer(file, null);
        address = "127.0.0.1:" + server.start(0);
        prefs.putBoolean("isIntroScreenOpened", true);
        prefs.putBoolean("acceptEula", true);
        prefs.putInt("deviceOwnership", 2);
        DeviceRunner device = new DeviceRunner(new HashMap<>());
        device.start();
        return device;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void oktaSignInInTheBrowserComesBackAndEnrols() throws Exception {
        DeviceRunner device = atEnrolment("account|alice|alice-pass-1|Alice Example|alice@example.org\nokta\n");
        device.step("type:server_Text=" + address);
        device.step("tap:id/btn_enroll_server");
        device.step("tap:id/authButtonOkta");
        device.step("type:email_Text=nobody@example.org");
        assertTrue(device.step("tap:id/btn_enroll_validation").contains("No Okta user nobody@example.org"));
        device.step("type:email_Text=alice@example.org");
        device.step("tap:id/btn_enroll_validation");
        assertTrue(device.log.toString(), device.log.toString().contains("started (outside the app)"));

        // the browser: the user signs in at the identity provider, which redirects to the app
        String state = server.oktaStates.keySet().iterator().next();
        String code = server.oktaSignIn(state, "alice-pass-1");
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("velvivelmdm://okta?state=" + state + "&code=" + code))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle(Duration.ofSeconds(5));

        assertEquals("alice", server.devices.get(DeviceUtil.getUdid(app)).account.user);
        assertTrue(prefs.getBoolean("Enrolled", false));
        assertEquals(AdminActivationActivity.class, device.top().getClass());
    }

    @Test
    public void azureAndGoogleSignInsEndInTheirFailurePaths() throws Exception {
        DeviceRunner device = atEnrolment("account|alice|alice-pass-1|Alice Example|alice@example.org\n"
                + "azure|5f0c2d1e-azure-app|velvivelmdm://azure\ngoogle|1234-web.apps.googleusercontent.com\n");
        device.step("type:server_Text=" + address);
        device.step("tap:id/btn_enroll_server");
        // ADAL asks the Azure AD back end, which can't be reached here: its error comes to the app's alert
        String alert = device.step("tap:id/authButtonMicrosoft");
        for (int i = 0; i < 60 && !alert.contains("Invalid Authentication : "); i++) {
            Thread.sleep(500);
            alert = device.settle(Duration.ofSeconds(1));
        }
        assertTrue(alert, alert.contains("Invalid Authentication : "));
        device.step("tap:OK");
        // without Play services the Google sign-in comes back failed
        ShadowLog.clear();
        device.step("tap:id/authButtonGoogle");
        assertTrue(ShadowLog.getLogsForTag("LoginActivityValidation").stream().anyMatch(item -> item.msg.startsWith("signInResult:failed")));
        assertEquals(EnrollValidationActivity.class, device.top().getClass());
    }

    @Test
    public void scannedQrCodeFillsTheServerAddress() throws Exception {
        DeviceRunner device = atEnrolment("account|alice|alice-pass-1|Alice Example|alice@example.org\n");
        device.step("tap:id/btn_scan_qr");
        Activity scanner = device.top();
        assertEquals(CaptureActivityQR.class, scanner.getClass());
        assertTrue(device.screen(), device.find("id/qr_scanner") != null);

        // the camera reads a code: the scanner returns it as zxing does
        scanner.setResult(Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "{\"MdmServer\":\"https://" + address + "/\"}")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        scanner.finish();
        assertTrue(device.settle(Duration.ofSeconds(1)).contains("[field id/server_Text] " + address + " "));
        device.step("tap:id/btn_enroll_server");
        assertEquals(EnrollValidationActivity.class, device.top().getClass());
        assertEquals(address, prefs.getString("MdmServer", null));
    }
}
