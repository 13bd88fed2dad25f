package com.velvivel.mdm.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The device's VPN: a tunnel established from an app's VpnService.Builder, with the apps routed into it. */
@Implements(VpnService.Builder.class)
public class DeviceVpn {
    /** The last tunnel established, and the apps routed into it (none named: all apps). */
    public static ParcelFileDescriptor tunnel;
    public static boolean tunnelOpen;
    public static List<String> allowedApps = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> allowed = new ArrayList<>();

    // addresses, routes and DNS servers are taken as given (the JVM can't parse them as the device's libcore does)
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    /** The apps this builder routes into its tunnel: only an installed app can be named, as on a device. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        allowedApps = new ArrayList<>(allowed);
        tunnelOpen = true;
        ParcelFileDescriptor end = ParcelFileDescriptor.createPipe()[0];
        tunnel = new ParcelFileDescriptor(end) {
            @Override
            public void close() throws IOException {
                tunnelOpen = false;
                end.close();
            }
        };
        return tunnel;
    }

    @Resetter
    public static void reset() {
        tunnel = null;
        tunnelOpen = false;
        allowedApps = new ArrayList<>();
    }
}
