/*
 * Holds app-wide constants: the package and activity class names used to spot settings,
 * data-usage, launcher and settings-panel screens, numeric result and event codes, request,
 * notification and job IDs, time spans, dialog size ratios and a list of keyguard features. Codes
 * are grouped by range: 2xxx for location, 3xxx for kiosk, 4xxx for app install and 5xxx for
 * request codes. The keyguard list is built once when the class loads, based on the running SDK
 * level.
 */
package com.velvivel.mdm.util;

import android.app.admin.DevicePolicyManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final String DEFAULT_FOLDER_ID = "-1";
    public static final String PREFERRED_NETWORK_CLASS = "com.android.phone.settings.PreferredNetworkTypeListPreference";
    public static final String USAGE_ACCESS_CLASS = "com.android.settings.Settings$UsageAccessSettingsActivity";


    /**
     * Built with an anonymous ArrayList subclass; final fixes only the reference, so any caller
     * can change the contents and every other user sees the change.
     */
    public static final ArrayList<String> packages = new ArrayList<String>() {{
        add("com.huawei.systemmanager");
        add("com.android.settings");
        add("com.android.phone");
        add("com.android.phone");
        add("com.android.settings");
    }};

    /**
     * Data-usage and mobile-network screens under several vendor and stock class names, matched by
     * full class name.
     */
    public static final ArrayList<String> dataUsageClasses = new ArrayList<String>() {{
        add("com.huawei.netassistant.ui.NetAssistantMainActivity");
        add("com.android.settings.Settings$DataUsageSummaryActivity");
        add("com.android.phone.MobileNetworkSettings");
        add("com.android.phone.settings.MobileNetworkSettings");
        add("com.android.settings.Settings$DataUsageSummaryMultiSIMActivity");
        add("com.android.phone.MSimMobileNetworkSettings");
    }};


    /**
     * Launcher and recents activity class names from several launchers.
     */
    public static final ArrayList<String> pieRecentAppClasses = new ArrayList<String>() {{
        add("com.android.a1launcher.AndroidOneLauncher");
        add("com.google.android.apps.nexuslauncher.NexusLauncherActivity");
        add("com.android.quickstep.RecentsActivity");
        add("com.android.launcher3.quickstep.RecentsActivity");
        add("com.android.launcher3.infra.activity.Launcher");
        add("com.android.launcher3.Launcher");
    }};

    /**
     * Arrays.asList gives fixed-size lists: set() works, but add() or remove() throw
     * UnsupportedOperationException.
     */
    public static final List<String> pieRecentAppPackages = Arrays.asList("com.google.android.apps.nexuslauncher", "com.motorola.launcher3", "com.android.launcher3", "com.sec.android.app.launcher");
    public static final List<String> settingsPanelClasses = Arrays.asList("com.android.settings.panel.SettingsPanelActivity", "com.coloros.wirelesssettings.OppoWirelessSettingsActivity");
    public static final List<String> android10WifiPage = Arrays.asList("com.android.settings.SubSettings");
    public static final List<String> settingsPackageNames = Arrays.asList("com.android.settings");


    public static final float ALPHA_LARGE = 1.2f;
    public static final float ALPHA_NORMAL = 1f;
    public static final float ALPHA_SMALL = 0.8f;

    /**
     * Both values are in the 4xxx range used for app install results.
     */
    public static final int SAME_APP_VERSION_INSTALLED = 4001;
    public static final int INSTANT_APP_NOT_FOUND = 4004;

    /**
     * Kiosk event codes from 3000 up; each value is distinct, so a code maps back to one event.
     */
    public static final int KIOSK_TRIED_WRONG_PWD_EXIT = 3000;
    public static final int KIOSK_POLICY_APPLIED = 3001;
    public static final int KIOSK_LAUNCHER_ACTIVATED = 3002;
    public static final int KIOSK_PWD_EXIT = 3003;
    public static final int KIOSK_POLICY_REMOVED_EXIT = 3004;
    public static final int KIOSK_LAUNCHER_EXITED = 3005;
    public static final int KIOSK_REMOTE_EXIT = 3006;
    public static final int KIOSK_REMOTE_LOCKDOWN = 3007;
    public static final int KIOSK_LAUNCHER_NOT_SELECTED = 3009;


    /**
     * Location status codes from 2001 up.
     */
    public static final int LOCATION_DISABLED_IN_POLICY = 2001;
    public static final int LOCATION_NOT_READY = 2003;
    public static final int LOCATION_USER_NOT_ENABLED = 2004;
    public static final int LOCATION_MOCK_LOCATION = 2005;
    public static final int LOCATION_PERMISSION_DENIED = 2006;
    public static final int LOCATION_TURNED_OFF = 2007;
    public static final int LOCATION_TURNED_OFF_PROFILE_OWNER = 2008;


    /**
     * Distinct request codes keep pending intents and activity results apart when they are built
     * with these values.
     */
    public static final int REQUESTCODE_FOR_PASSWORD_PROMPT = 5000;
    public static final int REQUESTCODE_FOR_ADV_RESTRICTION_RESET = 5001;
    public static final int REQUEST_CODE_FOR_LOCK_DOWN_ALARM = 5002;
    public static final int REQUEST_CODE_FOR_AUTO_SYNC_ALARM = 5003;
    public static final int REQUEST_CODE_FOR_REMOTE_RING = 5004;
    public static final int REQUEST_CODE_FOR_KIOSK_SERVICE_ALARM = 5005;
    public static final int REQUEST_CODE_FOR_KIOSK_STATUS_BAR_ALARM = 5006;
    public static final int REQUEST_CODE_FOR_MANDATORY_APP_DIALOG = 5007;

    /**
     * Event codes for injected clicks and for the down and up halves of a long press.
     */
    public static final int INJECT_EVENT_SINGLE_CLICK = 1010;
    public static final int INJECT_EVENT_LONG_PRESS_DOWN = 1011;
    public static final int INJECT_EVENT_LONG_PRESS_UP = 1012;
    public static final int RING_NOTIFICATION_ID = 7247363;
    public static final int DATA_RESTRICTION_NOTIFICATION_ID = 927586;

    /**
     * Two alarm request codes one apart, so the screensaver and signage refresh alarms stay
     * separate.
     */
    public static final int SCREENSAVER_REFRESH_ALARM_REQUEST = 545759;
    public static final int SIGNAGE_REFRESH_ALARM_REQUEST = 545760;

    /**
     * JobScheduler treats a reused job ID as the same job, so each service keeps its own ID in the
     * 927535 to 927541 range.
     */
    public static final int POWER_OFF_SERVICE_JOB_ID = 927536;
    public static final int SYNC_SERVICE_JOB_ID = 927535;
    public static final int KIOSK_SERVICE_JOB_ID = 927537;
    public static final int MDM_SERVICE_JOB_ID = 927539;
    /**
     * A notification ID, not a job ID, even though it sits among the job IDs.
     */
    public static final int DATAUSAGE_SERVICE_NOTIFICATION_ID = 92753;
    public static final int STATUS_SERVICE_JOB_ID = 927538;
    public static final int ENROLLMENT_SERVICE_JOB_ID = 927541;
    public static final int POLICY_COMPLIANCE_JOB_ID = 927540;


    /**
     * Selectors 1 to 3 for whether a formatted value holds date and time, date only or time only.
     */
    public static final int GET_DATE_AND_TIME = 1;
    public static final int GET_DATE_ONLY = 2;
    public static final int GET_TIME_ONLY = 3;

    /**
     * Push delivery modes numbered 1 to 3.
     */
    public static final int MODE_GCM = 1;
    public static final int MODE_PUSHY = 2;
    public static final int MODE_PUSHY_ONLY = 3;


    public static final long ONE_HOUR = 3600000L; // 60 * 60 * 1000 ms
    public static final long ONE_DAY = 86400000L; // 24*60*60*1000 ms
    public static final int BROWSER_CLEAR_ALARM_REQUEST = 199;
    /**
     * Wallpaper kind: 0 for a still image, 1 for a video.
     */
    public static final int IMAGE_WALLPAPER = 0;
    public static final int VIDEO_WALLPAPER = 1;


    public static final int SCHEDULE_VPN_ALARM_ID = 61269;
    public static final int FAILSAFE_VPN_RESTART_DELAY = 120 * 1000;  // two minutes


    /**
     * Fractions of the screen size; a 1080 by 1920 screen gives a dialog of about 713 by 1152
     * pixels.
     */
    public static final double FOLDER_DIALOG_WIDTH_RATIO = 0.66;
    public static final double FOLDER_DIALOG_HEIGHT_RATIO = 0.6;


    /**
     * Not final and filled at class load: API 17 to 20 gets 2 flags, API 21 to 27 gets 6, API 28
     * and up gets all 8.
     */
    public static ArrayList<Integer> keyguardFeatures = new ArrayList<Integer>() {{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            add(DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL);
            add(DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            add(DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS);
            add(DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
            add(DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS);
            add(DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            add(DevicePolicyManager.KEYGUARD_DISABLE_IRIS);
            add(DevicePolicyManager.KEYGUARD_DISABLE_FACE);
        }
    }};

    public static final int REMOTE_FILE_MANAGER_NOTIFICATION_ID = 927587;
    public static final int KIOSK_DISABLE_TOUCH_NOTIFICATION_ID = 927588;

    public static final String AMAZON_FIRE_HOME_APP1 = "com.amazon.firelauncher";
    public static final String AMAZON_FIRE_HOME_APP2 = "com.amazon.kindle.otter";
    /**
     * Alert kinds: 1 for a password alert, 2 for a permission alert.
     */
    public static final int ALERT_TYPE_PASSWORD = 1;
    public static final int ALERT_TYPE_PERMISSION = 2;



}
