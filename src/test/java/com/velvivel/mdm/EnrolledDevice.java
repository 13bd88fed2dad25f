package com.velvivel.mdm;

import com.velvivel.mdm.host.DeviceRunner;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.util.PreferenceStore;
import mdmserver.Json;
import mdmserver.MdmServer;

/** A device as the enrolment flow leaves it against the server stand-in (the prefs its screens store). */
class EnrolledDevice {
    final MdmServer server;
    final PreferenceStore prefs = PreferenceStore.create(RuntimeEnvironment.getApplication());

    EnrolledDevice() throws Exception {
        this(null);
    }

    /** With the server stand-in serving downloads from the given folder. */
    EnrolledDevice(File files) throws Exception {
        server = new MdmServer(new File("stubs/mdmserver/accounts.txt"), files);
        int port = server.start(0);
        prefs.putBoolean("isIntroScreenOpened", true);
        prefs.putBoolean("acceptEula", true);
        prefs.putInt("deviceOwnership", 2);
        prefs.putString("MdmServer", "127.0.0.1:" + port);
        prefs.putBoolean("Enrolled", true);
        prefs.putString("DeviceId", "7");
        prefs.putString("UserName", "Jane Doe");
        prefs.putString("Email", "jane@example.com");
        prefs.putString("UDID", "udid-7");
        prefs.putString("api_key", "key-7");
        prefs.putLong("enrolledTime", System.currentTimeMillis());
        prefs.putLong("lsatReported", System.currentTimeMillis());
    }

    /** The device with the access and permissions the activation screens ask for, or with the given settings. */
    DeviceRunner device(String... settings) {
        Map<String, String> map = new HashMap<>();
        map.put("screen", "w411dp-h891dp");
        map.put("access", "admin|usage|writeSettings|unknownSources|allFiles|notifications");
        map.put("permissions", "android.permission.ACCESS_FINE_LOCATION|android.permission.READ_PHONE_STATE"
                + "|android.permission.WRITE_CONTACTS|android.permission.READ_CONTACTS|android.permission.READ_PHONE_NUMBERS");
        for (String setting : settings) map.put(setting.split("=", 2)[0], setting.split("=", 2)[1]);
        return new DeviceRunner(map);
    }

    /** Queues a command for this device (udid-7) at the server stand-in, its data as JSON or null; returns its UUID. */
    @SuppressWarnings("unchecked")
    String queue(String type, String data) {
        return server.queueCommand("udid-7", type, data == null ? null : (Map<String, Object>) Json.parse(data));
    }

    /** Requests the server stand-in recorded on the given path. */
    long requests(String path, String containing) {
        return server.records.stream().filter(r -> r.startsWith("POST " + path) && r.contains(containing)).count();
    }
}
