package com.velvivel.mdm;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.security.KeyChain;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.velvivel.mdm.host.DevicePolicies;
import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.boot.RestrictionPolicy2;
import app.boot.SamsungAgent;
import app.policy.MdmContentObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's InstallPolicy command carries the device's full set of policies; the app applies each
 * payload through its own code, removes what the set no longer holds and tells the server in its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliciesJobTest {
    private EnrolledDevice enrolled;

    @Before
    public void enrol() throws Exception {
        enrolled = new EnrolledDevice();
        enrolled.server.enrolled("udid-7", "alice");
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    /** One profile per payload, as the server sends them: {PayloadIdentifier, PayloadContent: [payload]}. */
    private static String profile(String id, String type, String fields) {
        return "{\"PayloadIdentifier\":\"" + id + "\",\"PayloadContent\":[{\"PayloadType\":\"" + type
                + "\",\"PayloadIdentifier\":\"" + id + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}]}";
    }

    private String installPolicy(String... profiles) {
        return enrolled.queue("InstallPolicy", "{\"Policies\":[" + String.join(",", profiles) + "]}");
    }

    private Map<String, Object> reply(String uuid) {
        Map<String, Object> last = null;
        for (Map<String, Object> reply : enrolled.server.devices.get("udid-7").replies) {
            if (uuid.equals(reply.get("CommandUUID"))) last = reply;
        }
        if (last == null) throw new AssertionError("no reply to " + uuid);
        return last;
    }

    /** Plays the device until the condition holds (the app's own threads take real time), up to 10 s. */
    private static void until(DeviceRunner device, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            device.settle(Duration.ZERO);
        }
    }

    private static final String PASSCODE = "com.apple.mobiledevice.passwordpolicy";

    @Test
    public void installPolicyAppliesThePayloadAndASecondWithoutItRemovesIt() {
        DeviceRunner device = enrolled.device("deviceOwner=true");
        String install = installPolicy(profile("101", PASSCODE, "\"passwordType\":4,\"minLength\":6"));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        assertEquals("Acknowledged", reply(install).get("Status"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(null));
        assertTrue(enrolled.prefs.getString("Policies", "").contains(PASSCODE));

        String remove = installPolicy();
        device.step("wait:30");
        device.step("wait:30");
        assertEquals("Acknowledged", reply(remove).get("Status"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(null));
        assertTrue(!enrolled.prefs.getString("Policies", "").contains(PASSCODE));
    }

    private static final String COMMON = "com.velvivel.mdm.android.common";
    /** A self-signed CA certificate (CN=Office CA), DER in base64 as the server sends it. */
    private static final String CERTIFICATE = "MIIBfDCCASOgAwIBAgIUbQl365ZNhK+3zjnvGeWGqhGhuMMwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJT2ZmaWNlIENBMB4XDTI2"
            + "MTIxNjIwMDE0MFoXDTM2MTIxMzIwMDE0MFowFDESMBAGA1UEAwwJT2ZmaWNlIENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHoC4rB7r88XBeK4S"
            + "mNRgASEEP3K2v6GJgCzXrrvysBDnb3gUxjof/ObB0pK+WoqpaBdYq+r5VwBz1yo+lZ0F66NTMFEwHQYDVR0OBBYEFFzQPOtdtvQLD3+B3qY3v4qMkCE5"
            + "MB8GA1UdIwQYMBaAFFzQPOtdtvQLD3+B3qY3v4qMkCE5MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgZeRqsmA8lnm/Re9WSFL8pdHn"
            + "3qCaPriiI4ymuGArqTYCIBAnDTcpaLXzibzpNVgDtd1iOlT0xiguYYGVRvunv9RX";

    /** The device's common profile, as the server sends it: one payload per policy type. */
    private static String common(String... payloads) {
        StringBuilder content = new StringBuilder();
        for (String payload : payloads) {
            String[] typeAndFields = payload.split(" ", 2);
            content.append(content.length() == 0 ? "" : ",").append("{\"PayloadType\":\"").append(typeAndFields[0])
                    .append("\",\"PayloadIdentifier\":\"" + COMMON + "\"")
                    .append(typeAndFields.length > 1 ? "," + typeAndFields[1] : "").append("}");
        }
        return "{\"PayloadIdentifier\":\"" + COMMON + "\",\"PayloadContent\":[" + content + "]}";
    }

    private static final String PASSCODE_6 = PASSCODE + " \"passwordType\":4,\"minLength\":6";
    /** The server sends every restriction key; these two have no default in the app. */
    private static final String RESTRICTION = "com.velvivel.android.restriction \"allowGpsLocService\":true,\"enforceGpsLocation\":false,";
    private static final String CAMERA_OFF = RESTRICTION + "\"allowCamera\":false";
    private static final String OFFICE_WIFI = "com.velvivel.android.wifi \"SSID\":\"Office\",\"encryptionType\":\"2\","
            + "\"encryptionKey\":\"secret-key\",\"autoJoin\":true,\"isHidden\":false";
    private static final String CA_CERT = "com.velvivel.android.certificate \"CertificateList\":[{\"name\":\"Office CA\","
            + "\"certificate\":\"" + CERTIFICATE + "\",\"type\":\"CERT\"}]";

    private static List<String> networks(WifiManager wifi) {
        return wifi.getConfiguredNetworks().stream().map(c -> c.SSID).collect(Collectors.toList());
    }

    @Test
    public void commonProfileIsAppliedListedAndAPayloadLeftOutIsRemoved() {
        DeviceRunner device = enrolled.device("deviceOwner=true");
        String install = installPolicy(common(PASSCODE_6, CAMERA_OFF, OFFICE_WIFI, CA_CERT));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");
        WifiManager wifi = device.app.getSystemService(WifiManager.class);
        assertEquals("Acknowledged", reply(install).get("Status"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(networks(wifi).toString(), networks(wifi).contains("\"Office\""));
        assertEquals(List.of(CERTIFICATE), DevicePolicies.caCerts);

        device.start();
        device.step("tap:id/toggle_password_token");
        device.step("tap:id/btn_next");
        device.step("tap:Open navigation drawer");
        String list = device.step("tap:Policies");
        for (String title : new String[]{"Passcode", "Restrictions", "Wi-Fi", "Certificates"}) {
            assertTrue(list, list.contains(title));
        }

        String again = installPolicy(common(PASSCODE_6, CAMERA_OFF, CA_CERT));
        device.step("wait:30");
        device.step("wait:30");
        assertEquals("Acknowledged", reply(again).get("Status"));
        assertFalse(networks(wifi).contains("\"Office\""));
        assertTrue(dpm.getCameraDisabled(admin));
        assertFalse(enrolled.prefs.getString("Policies", "").contains("com.velvivel.android.wifi"));
    }

    /** A restriction payload that leaves out the GPS keys still applies, and so do the profiles after it. */
    @Test
    public void restrictionWithoutGpsKeysDoesNotStopTheInstall() {
        DeviceRunner device = enrolled.device("deviceOwner=true");
        String install = installPolicy(common("com.velvivel.android.restriction \"allowCamera\":false"),
                profile("101", PASSCODE, "\"passwordType\":4,\"minLength\":6"));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");
        assertEquals("Acknowledged", reply(install).get("Status"));
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
    }

    @Test
    public void certificateNotificationOpensTheInstallScreen() {
        DeviceRunner device = enrolled.device();
        installPolicy(common(CA_CERT));
        device.startProcess();
        String screen = device.step("notification:Certificate is available for installation. Tap to install");
        assertEquals("CertificateActivity", device.top().getClass().getSimpleName());
        assertTrue(screen, screen.contains("Office CA"));

        device.step("tap:Office CA");
        assertTrue(device.log.toString(), device.log.toString().contains(
                KeyChain.createInstallIntent().putExtra("name", "Office CA").toUri(0)));
    }

    /** A PKCS#12 entry whose text the server sent is not Base64: the progress closes and nothing opens. */
    @Test
    public void aCertificateThatIsNotBase64ClosesItsProgress() {
        DeviceRunner device = enrolled.device();
        installPolicy(common("com.velvivel.android.certificate \"CertificateList\":[{\"name\":\"Badge\","
                + "\"certificate\":\"not base64!\",\"type\":\"PKCS12\",\"Password\":\"pw\"}]"));
        device.startProcess();
        device.step("notification:Certificate is available for installation. Tap to install");
        String screen = device.step("tap:Badge");
        assertTrue(screen, !device.screen().contains("Preparing the certificate"));
        assertEquals("CertificateActivity", device.top().getClass().getSimpleName());
    }

    @Test
    public void storedPoliciesAreAppliedAgainAfterBoot() throws InterruptedException {
        enrolled.prefs.putString("Policies", "{\"" + COMMON + "\":{\"com.velvivel.android.restriction\":"
                + "{\"PayloadType\":\"com.velvivel.android.restriction\",\"PayloadIdentifier\":\"" + COMMON + "\",\"allowCamera\":false,"
                + "\"allowGpsLocService\":true,\"enforceGpsLocation\":false}}}");
        DeviceRunner device = enrolled.device("deviceOwner=true");
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");
        assertFalse(dpm.getCameraDisabled(admin));
        device.step("broadcast:android.intent.action.BOOT_COMPLETED");
        until(device, () -> dpm.getCameraDisabled(admin));
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void bluetoothSwitchedOnAgainstTheRestrictionIsSwitchedOffAgain() {
        DeviceRunner device = enrolled.device();
        installPolicy(common(RESTRICTION + "\"allowBluetooth\":false"));
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        device.startProcess();
        assertFalse(bluetooth.isEnabled());

        bluetooth.enable();
        device.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        device.step("wait:5");
        assertFalse(bluetooth.isEnabled());
    }

    /** A settings change checks each disallowed restriction, not only the first. */
    @Test
    public void everyDisallowedSettingThatIsOnIsMarkedNonCompliant() throws InterruptedException {
        // a new process: the settings observer is made anew (not one left from an earlier test, bound to its app)
        MdmContentObserver.instance = null;
        DeviceRunner device = enrolled.device();
        installPolicy(common(RESTRICTION + "\"allowMockLocations\":false,\"allowNonGoogleplayApp\":false"));
        device.startProcess();
        Settings.Secure.putString(device.app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, "1");
        device.app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS), null);
        until(device, () -> enrolled.prefs.getString("nonCompliantPolicyKey", "").contains("allowNonGoogleplayApp"));
        assertEquals("[\"allowNonGoogleplayApp\"]", enrolled.prefs.getString("nonCompliantPolicyKey", ""));
    }

    @Test
    public void appListPermissionsSystemUpdatesAndLogSettingsAreApplied() throws InterruptedException {
        DeviceRunner device = enrolled.device("deviceOwner=true");
        for (String pkg : new String[]{"com.example.game", "com.example.notes"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(device.app.getPackageManager()).installPackage(info);
        }
        installPolicy(common("com.velvivel.mdm.blacklist \"BlacklistType\":0,\"BlacklistAppIdentifiers\":[\"com.example.game\"]",
                "com.velvivel.mdm.app.permission \"AppPermissionList\":[{\"com.example.notes\":"
                        + "[{\"permission\":\"android.permission.CAMERA\",\"grantState\":2}]}]",
                "com.velvivel.android.settings \"systemUpdatetype\":1",
                "com.velvivel.android.applogsettings \"applogsettings\":{\"loglevel\":4,\"retainperiod\":7}"));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");
        until(device, () -> dpm.getPermissionGrantState(admin, "com.example.notes", "android.permission.CAMERA") != 0);

        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.notes"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, "com.example.notes", "android.permission.CAMERA"));
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
        assertEquals(4, enrolled.prefs.getInt("MinimumLogLevelPolicy", -1));
        assertEquals(7, enrolled.prefs.getInt("logStoringTime", -1));
    }

    @Test
    public void vendorPayloadsOnASamsungWithoutAKnoxLicenceAreKeptButNotApplied() {
        DeviceRunner device = enrolled.device("manufacturer=samsung", "model=SM-G991B");
        String install = installPolicy(common("com.velvivel.android.apn \"name\":\"Corp\",\"apn\":\"corp.example\"",
                "com.velvivel.android.globalproxy \"globalproxy\":{\"proxyType\":\"manual\",\"hostName\":\"proxy.example\",\"portNumber\":3128}",
                "com.velvivel.mdm.domain.filter \"blackListUrl\":[\"games.example\"]",
                RESTRICTION + "\"allowBluetoothTethering\":false"));
        device.startProcess();

        assertEquals("Acknowledged", reply(install).get("Status"));
        String stored = enrolled.prefs.getString("Policies", "");
        assertTrue(stored, stored.contains("com.velvivel.android.apn") && stored.contains("com.velvivel.mdm.domain.filter"));
        EnterpriseDeviceManager knox = EnterpriseDeviceManager.getInstance(device.app);
        assertTrue(knox.getApnSettingsPolicy().getApnList().isEmpty());
        assertEquals(null, knox.getGlobalProxy().getGlobalProxy());
        assertTrue(knox.getFirewall().domainFilterRules.isEmpty());
        assertTrue(knox.getRestrictionPolicy().get("setBluetoothTethering"));
    }

    /** The vendor agent's methods do what their names (and the restriction payload, their caller) mean. */
    @Test
    public void vendorAgentSettersReachTheirOwnKnoxSetting() {
        ShadowBuild.setManufacturer("samsung");
        RestrictionPolicy2 agent = SamsungAgent.getInstance();
        agent.setAllowWifiTethering(false);
        agent.setAllowTethering(false);
        agent.setAllowUsbTethering(false);
        agent.setAllowDataRoaming(false);
        agent.setAllowLockScreenWidget(false);

        EnterpriseDeviceManager knox = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        RestrictionPolicy restrictions = knox.getRestrictionPolicy();
        assertFalse(restrictions.get("setWifiTethering"));
        assertFalse(restrictions.get("setTethering"));
        assertFalse(restrictions.get("setUsbTethering"));
        assertFalse(knox.getRoamingPolicy().roamingDataEnabled);
        assertEquals(Boolean.FALSE, restrictions.lockScreenViews.get(1));
        assertTrue(restrictions.get("setUsbDebuggingEnabled"));
        assertTrue(restrictions.get("setUsbMediaPlayerAvailability"));
    }

    /** Wrong passwords already entered count towards the wipe limit. */
    @Test
    public void passcodeWipeLimitCountsTheFailuresAlreadyMade() {
        DeviceRunner device = enrolled.device("deviceOwner=true");
        DevicePolicies.failedPasswordAttempts = 2;
        installPolicy(common(PASSCODE + " \"passwordType\":3,\"maxFailedAttempts\":5"));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");

        assertEquals(7, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertTrue(enrolled.prefs.getBoolean("refreshPasswordFailedAttempt", false));
    }

    @Test
    public void workPasscodeIsSetOnTheWorkProfile() {
        DeviceRunner device = enrolled.device("profileOwner=true");
        installPolicy(common("com.apple.mobiledevice.workpasswordpolicy \"passwordType\":3,\"minLength\":4,\"maxInactivity\":5"));
        device.startProcess();
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, "com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver");

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(4, dpm.getPasswordMinimumLength(admin));
        assertEquals(300000L, dpm.getMaximumTimeToLock(admin));
    }
}
