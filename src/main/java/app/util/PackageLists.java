/*
 * Holds fixed lists of names, built once in the static initializer when the class is first used.
 * There are package names of settings, phone and launcher apps, activity class names of data
 * usage, tethering, recents, settings panel, Wi-Fi and high-power screens, a list of permission
 * names, and integer flags chosen by the running SDK level. Lists made with Arrays.asList are
 * fixed-size, while the ArrayList ones can still be changed, since final fixes only the reference.
 * Some class names, such as com.android.settings.SubSettings, appear in several lists, so a match
 * in one list does not alone show which screen is open.
 */
package app.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageLists {

    /**
     * Entries repeat: the list has seven items but only three distinct packages. A contains check
     * gives the same answer either way, while size and index-based use see all seven.
     */
    public static final ArrayList<String> settingsPackages;
    public static final ArrayList<String> dataUsageActivities;
    /**
     * Fixed-size list; add or remove throws UnsupportedOperationException.
     */
    public static final List<String> tetherActivities;
    /**
     * Unlike launcherPackages, these are full activity class names, so they match a component's
     * class and not a package.
     */
    public static final ArrayList<String> recentsActivities;
    public static final List<String> sensitivePermissions;
    public static final List<String> launcherPackages;
    public static final List<String> settingsPanelActivities;
    public static final List<String> wifiActivities;
    public static final List<String> phonePackages;
    public static final List<String> highPowerActivities;
    /**
     * Not final, so the reference can be replaced after class loading; its contents depend on the
     * SDK level at class initialisation.
     */
    public static ArrayList<Integer> sdkFlags;


    static {
        // Filled in order, so the first entry is the Huawei package and the later ones alternate
        // among the two AOSP packages.
        settingsPackages = new ArrayList<>();
        settingsPackages.add("com.huawei.systemmanager");
        settingsPackages.add("com.android.settings");
        settingsPackages.add("com.android.phone");
        settingsPackages.add("com.android.phone");
        settingsPackages.add("com.android.settings");
        settingsPackages.add("com.android.settings");
        settingsPackages.add("com.android.phone");

        dataUsageActivities = new ArrayList<>();
        dataUsageActivities.add("com.huawei.netassistant.ui.NetAssistantMainActivity");
        dataUsageActivities.add("com.android.settings.Settings$DataUsageSummaryActivity");
        dataUsageActivities.add("com.android.phone.MobileNetworkSettings");
        dataUsageActivities.add("com.android.phone.settings.MobileNetworkSettings");
        dataUsageActivities.add("com.android.settings.Settings$DataUsageSummaryMultiSIMActivity");
        // The lists gather the class names that different device makers and Android releases use
        // for the same kind of screen, so one check covers several devices.
        dataUsageActivities.add("com.android.settings.network.telephony.MobileNetworkActivity");
        dataUsageActivities.add("com.android.phone.oneplus.OPMSimActivity");
		dataUsageActivities.add("com.android.simsettings.activity.OplusSimSettingsActivity");
        dataUsageActivities.add("com.android.phone.MSimMobileNetworkSettings");
        dataUsageActivities.add("com.samsung.android.app.telephonyui.netsettings.ui.NetSettingsActivity");
        dataUsageActivities.add("com.samsung.telephony.phone.activities.SamsungMobileNetworkSettingsActivity");
        dataUsageActivities.add("com.oplus.trafficmonitor.TrafficSettings$TrafficDataUsageSummaryActivity");
        dataUsageActivities.add("com.samsung.telephonyui.activities.SamsungMobileNetworkSettingsActivity");

        tetherActivities = Arrays.asList("com.android.settings.TetherSettings",
                "com.android.settings.Settings$TetherWifiSettingsActivity",
                "com.android.settings.Settings$WifiApSettingsActivity",
                "com.android.settings.Settings$TetherSettingsActivity",
                "com.lge.wifisettings.activity.TetherSettingsActivity",
                "com.android.settings.SubSettings",
                "jp.kyocera.selfprovisioning");

        recentsActivities = new ArrayList<>();
        recentsActivities.add("com.android.a1launcher.AndroidOneLauncher");
        recentsActivities.add("com.google.android.apps.nexuslauncher.NexusLauncherActivity");
        recentsActivities.add("com.android.quickstep.RecentsActivity");
        recentsActivities.add("com.android.launcher3.quickstep.RecentsActivity");
        recentsActivities.add("com.android.launcher3.infra.activity.Launcher");
        recentsActivities.add("com.android.launcher3.Launcher");
        recentsActivities.add("com.huawei.android.launcher.quickstep.RecentsActivity");
        recentsActivities.add("com.android.launcher3.uioverrides.QuickstepLauncher");
        recentsActivities.add("net.oneplus.quickstep.RecentsActivity");

        // Plain permission strings, compared by exact text; a permission not named here is simply
        // not in the list.
        sensitivePermissions = Arrays.asList("android.permission.GET_ACCOUNTS",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CONTACTS", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.READ_PHONE_NUMBERS");

        // Example: SDK 17 to 20 gives [1, 2]; 21 to 27 gives [1, 2, 4, 16, 8, 32]; 28 and above
        // adds 256 and 128 for eight entries. Below 17 the list stays empty. Insertion order is
        // kept, so the values are not sorted.
        sdkFlags = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sdkFlags.add(1);
            sdkFlags.add(2);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            sdkFlags.add(4);
            sdkFlags.add(16);
            sdkFlags.add(8);
            sdkFlags.add(32);
        }
        // A literal 28 is used here, unlike the named version codes in the two checks above; the
        // comparison works the same way.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            sdkFlags.add(256);
            sdkFlags.add(128);
        }

        // Package names only, so a match is by package and not by activity class.
        launcherPackages = Arrays.asList("com.google.android.apps.nexuslauncher",   // Nexus
                "com.motorola.launcher3", "com.android.launcher3",
                "com.sec.android.app.launcher",                                     // Samsung
                "com.huawei.android.launcher"                                       // Huawei
        );

        settingsPanelActivities = Arrays.asList("com.android.settings.panel.SettingsPanelActivity",
                "com.android.settings.settingspanel.MiuiSettingsPanelActivity");

        // com.android.settings.Settings$WifiNetworkConnectActivity appears twice; contains is
        // unaffected.
        wifiActivities = Arrays.asList("com.android.settings.SubSettings",
                "com.android.settings.Settings$WifiNetworkConnectActivity",
                "com.android.settings.wifi.WifiDialogActivity",
                "com.android.settings.homepage.SettingsHomepageActivity",
                "com.android.settings.Settings$NetworkProviderSettingsActivity",
                "com.coloros.wirelesssettings.OppoWirelessSettingsActivity",
                "com.android.settings.Settings$WifiAddNetworkActivity",
                "com.android.settings.Settings$WifiNetworkDetailsActivity",
                "com.android.settings.Settings$WifiNetworkConnectActivity",
                "com.oplus.wirelesssettings.WirelessSettingsActivity",
                "com.android.tv.settings.connectivity.NetworkActivity",
                "com.android.tv.settings.connectivity.WifiConnectionActivity",
                "com.android.tv.settings.connectivity.AddWifiNetworkActivity");

        // Holds the same two packages that settingsPackages repeats, without the Huawei entry.
        phonePackages = Arrays.asList("com.android.settings", "com.android.phone");

        highPowerActivities = Arrays.asList("com.android.settings.Settings$HighPowerApplicationsActivity",
                "com.android.settings.SubSettings");
    }
}
