package com.velvivel.mdm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.util.DeviceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk quick menu's Wi-Fi, hotspot and Bluetooth screens. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobTest {
    static final String KIOSK = "{\"PayloadType\":\"com.velvivel.android.kiosk\",\"PayloadIdentifier\":\"kiosk-1\","
            + "\"kisok_pw\":\"4321\",\"KioskWifiList\":true,\"kioskShowBluetooth\":true,\"allowHotSpot\":true,"
            + "\"kioskApps\":[],\"kioskMainApps\":[]}";
    private EnrolledDevice enrolled;

    @Before
    public void enrolledDevice() throws Exception {
        enrolled = new EnrolledDevice();
        enrolled.server.enrolled("udid-7", "alice");
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    /** An owned device: its check-in at start installs the kiosk policy; the launcher is its home screen. */
    private DeviceRunner kioskDevice() {
        DeviceRunner device = enrolled.device("deviceOwner=true", "access=admin|usage|overlay|writeSettings|unknownSources|allFiles|notifications");
        enrolled.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"kiosk-1\",\"PayloadContent\":[" + KIOSK + "]}]}");
        device.startProcess();
        device.start();
        device.step("tap:id/toggle_password_token");
        device.step("tap:id/btn_next");
        device.step("wait:10");
        return device;
    }

    /** Opens the kiosk launcher's quick menu (its Settings tile) and picks the item. */
    private String quickMenu(DeviceRunner device, String item) {
        device.step("tap:Settings");
        return device.step("tap:" + item);
    }

    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.capabilities = capabilities;
        result.level = -50;
        result.frequency = 2437;
        return result;
    }

    private List<String> savedNetworks(DeviceRunner device) {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration c : device.app.getSystemService(WifiManager.class).getConfiguredNetworks()) ssids.add(c.SSID);
        return ssids;
    }

    @Test
    public void wifiScreenListsTheScanAndSavesAndForgetsANetwork() {
        DeviceRunner device = kioskDevice();
        shadowOf(device.app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                scanResult("HomeNet", "[WPA2-PSK-CCMP][ESS]"), scanResult("Cafe", "[ESS]")));
        String screen = quickMenu(device, "Wi-Fi");
        assertTrue(screen, screen.contains("=== WifiActivity") && screen.contains("HomeNet") && screen.contains("Cafe"));
        device.step("tap:HomeNet");
        device.step("type:id/password=secret1");
        screen = device.step("tap:SAVE");
        assertTrue(screen, screen.contains("Provide an 8-character long password."));
        assertEquals(List.of(), savedNetworks(device));
        device.step("type:id/password=secret12");
        device.step("tap:SAVE");
        assertEquals(List.of("\"HomeNet\""), savedNetworks(device));
        device.step("tap:HomeNet");
        device.step("tap:FORGET");
        assertEquals(List.of(), savedNetworks(device));
    }

    @Test
    public void addingANetworkWithoutSsidIsRefusedAndAnOpenOneNeedsNoPassword() {
        DeviceRunner device = kioskDevice();
        quickMenu(device, "Wi-Fi");
        device.step("tap:Add network");
        String screen = device.step("tap:SAVE");
        assertTrue(screen, screen.contains("Please Enter SSID"));
        assertEquals(List.of(), savedNetworks(device));
        // security "None": the password field is hidden and no length rule applies
        device.step("type:id/network_name=Lobby");
        device.step("tap:SAVE");
        assertEquals(List.of("\"Lobby\""), savedNetworks(device));
    }

    @Test
    public void hotspotScreenTurnsTheHotspotOnAndOff() {
        DeviceRunner device = kioskDevice();
        String screen = quickMenu(device, "Hotspot");
        assertTrue(screen, screen.contains("=== HotspotActivity") && screen.contains("[ ] id/toggle_hotspot"));
        screen = device.step("tap:id/toggle_hotspot");
        assertTrue(DeviceUtil.isHotspotEnabled(device.app));
        device.step("back");
        screen = quickMenu(device, "Hotspot");
        assertTrue(screen, screen.contains("[x] id/toggle_hotspot"));
        device.step("tap:id/toggle_hotspot");
        assertFalse(DeviceUtil.isHotspotEnabled(device.app));
    }

    private static BluetoothDevice bluetoothDevice(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        return device;
    }

    @Test
    public void bluetoothScreenSwitchesTheAdapterAndListsPairedAndFoundDevices() {
        DeviceRunner device = kioskDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(bluetoothDevice("00:11:22:33:44:55", "Headset", BluetoothDevice.BOND_BONDED)));
        String screen = quickMenu(device, "Bluetooth");
        assertTrue(screen, screen.contains("=== BluetoothActivity") && !screen.contains("Headset"));
        screen = device.step("tap:id/toggle_bluetooth");
        assertTrue(adapter.isEnabled());
        assertTrue(screen, screen.contains("Headset") && screen.contains("Paired"));
        // a nearby device answers the discovery
        device.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                bluetoothDevice("66:77:88:99:AA:BB", "Speaker", BluetoothDevice.BOND_NONE)));
        screen = device.step("wait:1");
        assertTrue(screen, screen.contains("Speaker"));
        screen = device.step("tap:id/toggle_bluetooth");
        assertFalse(adapter.isEnabled());
        assertFalse(screen, screen.contains("Headset"));
    }
}
