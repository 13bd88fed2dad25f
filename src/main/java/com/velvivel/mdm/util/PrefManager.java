/*
 * Stores and reads this app's settings in the default SharedPreferences of the application
 * context, with Key supplying the string names most values are filed under. Each put, remove or
 * clear normally opens an editor, applies one change and commits it at once. Between edit() and
 * commit() the changes instead build up in one shared editor and are written together. Doubles are
 * kept as strings and parsed back by getDouble. getInstance builds a new wrapper on every call, so
 * a bulk update only covers calls made on the instance that called edit().
 */
package com.velvivel.mdm.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velvivel.mdm.VelvivelApplication;

/**
 * TargetApi only tells lint to check this class against the Honeycomb API level; it has no effect
 * at runtime.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefManager {

    /**
     * Each constant's value is the literal name a setting is stored under, and it is
     * case-sensitive. Changing a value leaves any data already saved under the old name
     * unreachable. A key must always be read with the getter matching the type it was written
     * with, because SharedPreferences throws ClassCastException on a type mismatch. A few values
     * here are directory fragments or a file name rather than preference keys.
     */
    public static class Key {

        /*************************************
         * AFW mode enrollment constants
         *************************************/

        public static final String KEY_POST_PROV_DONE = "post_prov_done";
        /**
         * The value is snake_case, unlike most of the camelCase keys around it, so copy it exactly
         * when reading the setting elsewhere.
         */
        public static final String KEY_AFW_SETUP_WIZARD = "afw_setup_wizard";

        public static final String AFW_PROFILE_PROVISIONED = "AfwProfileProvisioned";

        public static final String AFW_ACCOUNT_CONFIGURED = "afwAccountConfigured";

        //key to know whether work profile is migrated from older to this agent
        public static final String AFW_ACCOUNT_MIGRATED = "afw_account_migrated";

        /**
         * The value begins with "Af", not "Afw" like its neighbours. Lookups must use the constant
         * rather than a retyped string.
         */
        public static final String AFW_TIME_TO_DISABLE = "AfTimeToDisable";

        public static final String AFW_DISABLED_APPS = "AfDisabledApps";

        public static final String AFW_WHITELISTED_APPS = "AfwWhitelistedApps";

        public static final String AFW_HIDDEN_APPS = "AfwHiddenApps";

        public static final String AFW_DISABLE_SCHEDULED = "AfDisableScheduled";
        /**
         * AFW_DISABLE_SCHEDULED and AFW_DISABLE_WORK have different values, so they are two
         * separate entries in the file.
         */
        public static final String AFW_DISABLE_WORK = "AfDisableWork";

        public static final String IS_VPN_ENABLED = "isVpnServiceEnabled";

        public static final String KEY_REMOTE_MANDATORY = "keyRemoteMandatory";
        public static final String KEY_REMOTE_SKIPPED = "keyRemoteSkipped";
        public static final String KEY_VPN_MANDATORY = "vpnMandatory";
        public static final String KEY_VPN_SHOW_KIOSK_ALERT = "vpnShowKioskAlert";

        public static final String REMOTE_SHOW_KIOSK_ALERT = "remoteShowKioskAlert";

        public static final String KEY_ENABLE_REMOTE = "keyEnableRemote";

        /**
         * Values in this group start with a capital letter, unlike most keys in this class.
         * Because matching is exact, "userId" would not find this entry.
         */
        public static final String USER_ID_INT = "UserId";
        public static final String KEY_USER_NAME = "UserName";
        public static final String KEY_EMAIL = "Email";
        public static final String KEY_UDID = "UDID";
        public static final String REQUEST_ID_INT = "RequestId";
        public static final String KEY_MDMSERVER = "MdmServer";
        public static final String KEY_DEVICE_NAME = "DeviceName";
        public static final String KEY_DEVICE_ID = "DeviceId";
        public static final String KEY_IS_CLOUD = "isCloud";
        public static final String KEY_ENROLLED_TIME = "enrolledTime";
        public static final String KEY_GCM_TOKEN = "gcmToken";
        public static final String KEY_ELM_ACTIVE = "ELMActive";
        public static final String KEY_NON_COMPLIANT_POLICY = "nonCompliantPolicyKey";


        /*************************************
         * Password page constants
         *************************************/

        public static final String MDM_GLOBAL_PW = "mdmGlobalPassword";
        /**
         * KIOSK_PW, KIOSK_GLOBAL_PW, MDM_GLOBAL_PW and KIOSK_DEF_PW all have different values, so
         * each is stored and read on its own.
         */
        public static final String KIOSK_PW = "kioskPw";
        public static final String REFRESH_PASSWORD_FAILED_ATTEMPT = "refreshPasswordFailedAttempt";
        public static final String SHOW_PASSWORD_PROMPT_IN_KIOSK = "kioskShowPasswordPrompt";
        public static final String PASSWORD_PROMPT_ENABLED = "passwordPromptEnabled";
        public static final String PWD_PAGE_CLOSE_INTERVAL = "pwdPageCloseInterval";

        /*************************************
         * Screensaver constants
         *************************************/
        public static final String SCREENSAVER_BGM_INFO = "ScreensaverBgmInfo";
        public static final String SIGNAGE_BGM_INFO = "SignageBgmInfo";
        public static final String KIOSK_ADD_WIFI = "addWifi";
        public static final String SCREENSAVER_GLOBAL_SETTINGS = "screensaverGlobalSettings";
        public static final String POLICY_LOCK_DOWN_SETTINGS = "policyLockDownSettings";
        public static final String GLOBAL_LOCK_DOWN_SETTINGS = "globalLockDownSettings";
        public static final String SIGNAGE_GLOBAL_SETTINGS = "signageGlobalSettings";
        /*************************************
         * OS UPDATE CONFIG
         *************************************/
        public static final String PROMPT_OS_UPGRADE = "shouldPromptUser";
        public static final String OS_PACKAGE_URL = "osPackageUrl";
        public static final String OS_PACKAGE_MD5 = "osPackageMD5";
        public static final String OS_PACKAGE_DOWNLOADING = "osPackageDownloading";
        public static final String OS_PACKAGE_CHANGED = "osPackageChanged";
        public static final String OS_UPDATE_AVAILABLE = "isUpgradeAvailable";
        public static final String OS_UPGRADE_ACTION_UUID = "upgradeActionUuid";
        /**
         * The value is a file name, not a preference key.
         */
        public static final String OS_UPDATE_FILENAME = "ota_update.zip";
        public static final String UPGRADE_OS = "upgadeOS";
        public static final String POWER_OFF_DEVICE = "powerOffDevice";
        public static final String REBOOT_DEVICE = "rebootDevice";
        public static final String SHUTDOWN_ACTION_UUID = "ShutdownActionUuid";
        public static final String REBOOT_ACTION_UUID = "rebootActionUuid";

        /**
         * Launcher settings
         *
         */
        public static final String LAUNCHED_APP = "launchedApp";
        public static final String LAUNCHER_ORIENTATION = "launcherOrientation";
        public static final String ROOT_ACCESS_HOME_MSG_IGNORE = "ignoreHomeAccessGrantMsg";
        /**
         * The stored name is the value shown here, so the setting is found under "rowCount".
         */
        public static final String RAW_COUNT = "rowCount";
        public static final String COLUMN_COUNT = "columnCount";
        public static final String KIOSK_PAGE_COUNT = "kioskPageCount";
        /**
         * The landscape values are the portrait key names with a "landscape" prefix, which keeps
         * the two orientations in separate entries.
         */
        public static final String LANDSCAPE_RAW_COUNT = "landscaperowCount";
        public static final String LANDSCAPE_COLUMN_COUNT = "landscapecolumnCount";
        public static final String LANDSCAPE_KIOSK_PAGE_COUNT = "landscapekioskPageCount";
        public static final String BROWSER_SCHEDULE_CLEAR_TYPES = "scheduleClearTypes";
        public static final String BROWSER_SCHEDULE_CLEAR_DOWNLOADS = "scheduleClearDownloads";
        public static final String BROWSER_SCHEDULE_CLEAR_TIME = "scheduleClearTime";
        public static final String BROWSER_SCHEDULE_CLEAR_DAYS = "scheduleClearDays";
        public static final String DEFINED_ROTATION = "allowRotation";
        public static final String TRIPLE_TAP_MENU_KIOSK = "tripleTapMenu";
        public static final String WEB_APP_REFRESH_INTERVAL = "webAppRefreshInterval";
        public static final String WEB_CAMERA_UPLOAD_ENABLED = "webCameraUploadEnabled";
        public static final String WEB_FILE_UPLOAD_ENABLED = "webFileUploadEnabled";
        public static final String WEB_PRINTER_ENABLED = "webPrintEnabled";
        public static final String FLOATING_SETTINGS_POSITION = "floatingPosition";
        public static final String REFRESH_WEB_APP = "refreshWebApp";
        public static final String WEB_VIEW_FULLSCREEN = "enableWebViewFullScreen";
        public static final String REFRESH_ON_SCREENSAVER_STOP = "refreshOnScreensaverStop";
        /**
         * The value "KioskExit" differs from KIOSK_ALLOW_EXIT's "allowKioskExit", so the two flags
         * are independent settings.
         */
        public static final String ALLOW_KIOSK_EXIT = "KioskExit";
        public static final String KIOSK_TAP_COUNT = "tapCount";
        public static final String KIOSK_DEFAULT_APP = "kioskDefaultApp";
        public static final String KIOSK_APP_LAUNCH_TIME = "kioskDefaultAppLaunchTime";
        public static final String KIOSK_APP_REBOOT_LAUNCH_TIME = "singleAppRebootLaunchTime";
        public static final String KIOSK_ALLOW_EXIT = "allowKioskExit";

        public static final String KIOSK_LOCK_TASK_MODE_FEATURES = "lockTaskFeatures";
        public static final String KIOSK_ENABLE_LOCK_TASK_MODE = "enableLockTaskMode";
        public static final String ENFORCE_GPS = "restrictionEnforceGps";
        public static final String ENFORCE_MANDATORY_APPS_INSTALLATION = "isInstallMandatoryApps";
        public static final String MANDATORY_APP_POLICY_PAYLOAD = "mandatoryAppsPolicyPayload";
        public static final String MANDATORY_APPS_DIALOG_INTERVAL = "mandatoryAppsDialogInterval";
        public static final String WIFI_TETHERING_OPTIONS = "hotspotSettings";
        public static final String TEMP_SERVER_URL = "TemporaryUrlStoredForOkta";
        public static final String DEVICE_MAX_BRIGHTNESS = "maxBrightness";
        public static final String LAST_SPECIAL_USAGE = "lastSpecialUsage";
        public static final String LAST_TETHERING_USAGE = "lastTetheringUsage";
        public static final String LAST_SPECIAL_USAGE_ID = "lastSpecialUsageId";
        public static final String LAST_TETHERING_ID = "lastTetheringId";


        /*************************************
         * App installation flag to check new install or update
         *************************************/

        public static final String INSTALL_APP_PUSH = "isFirstHit";
        public static final String INSTALL_APP_FLAG = "isFirstTime";
        public static final String IS_MODIFY_ACCOUNT = "isModifyAccount";
        public static final String IS_DEVICE_OWNER_DISENROLLED = "isDeviceOwnerDesenrolled";
        public static final String OKTA_SERVER_STATE = "oktaserverstate";
        public static final String PASSWORD_RESET_TOKEN = "passwordresettoken";


        /**
         * Key constants for google keys
         */
        public static final String KEY_PUSH_TYPE = "pushType";
        public static final String EXTRA_OAUTH_TOKEN = "extraOauthToken";
        public static final String EXTRA_HAS_GOOGLE_AUTH = "hasGoogleAuth";
        public static final String EXTRA_HAS_HEX_AUTH = "hasHexAuth";
        public static final String ENABLE_KIOSK_LOCK_DOWN = "enableKioskLockDown";
        public static final String IS_ALLOW_CREATE_WINDOW = "isAllowCreateWindow";
        public static final String WIFI_PAGE_TIMEOUT = "wifiPageTimeout";
        public static final String ACCEPT_EULA = "acceptEula";
        public static final String GCM_RETRY_COUNT = "gcmEnableRetryAttempt";
        public static final String ACTION_MENTIONED_ROOT_METHOD = "rootMethodByAction";
        public static final String DATA_NETWORK_TOGGLE_STATE_ON_END_SYNC = "dataNetworkToggleStateOnEndSync";
        public static final String IS_KNOX_ENROLLMENT = "isKnoxEnrollment";
        public static final String IS_KNOX_DEVICE_OWNER_ENROLLMENT = "isKnoxDeviceOwnerEnrollment";
        public static final String KIOSK_BROWSER_PACKAGE_NAME = "browserPackageName";
        public static final String DEVICE_OWNERSHIP_INT = "deviceOwnership";
        public static final String KNOX_EXCLUSION_LIST = "knoxExclusionList";
        public static final String WHITELIST_PACKAGE_ANDROID = "whitelistPackageAndroid";
        public static final String WIFI_PROMPT_DELAY = "wifiPromptDelay";
        public static final String ALWAYS_RESUME_BROWSER = "browserResumeOnPause";
        public static final String IS_QR_CODE_ENROLLMENT = "isQrCodeEnrolment";
        public static final String IS_ZERO_TOUCH_ENROLLMENT = "isZeroTouchEnrollment";

        public static final String IS_DEVICE_ROOTED = "rootedDevice";
        public static final String AFW_ENABLED = "afw";
        public static final String AFW_SETUP_TYPE = "afwtype";
        public static final String IS_DEVICE_BOOTED = "isDeviceBooted";

        /**
         * configuration related to Samsung
         */
        public static final String HAS_SAMSUNG_KIOSK = "hasSamsungKiosk";
        public static final String SAMSUNG_KPE_KEY = "kpeKey";
        public static final String SAMSUNG_ELM_KEY = "elmKey";
        public static final String SAMSUNG_PREMIUM_KPE_ID = "premiumKpeId";
        public static final String SAMSUNG_PREMIUM_KPE_STATUS = "premiumKpeStatus";
        public static final String ENFORCE_KNOX_LAUNCHER = "enforceKnoxLauncher";
        /*************************************
         *Browser related settings
         *************************************/
        public static final String PREFERRED_WIFI_STATE = "preferredWiFiState";
        public static final String SCHEDULE_CLEAR_BROWSER_DATA = "shouldScheduleClearBrowser";
        public static final String IS_BROWSER_CLEAR_ALARM_SET = "browserAlarmSet";
        public static final String ON_BLUETOOTH_ACTIVITY = "isOnBluetoothActivity";
        public static final String AUTO_DISCOVERABLE = "isVisibilityAutomaticallyOn";

        public static final String HAS_KIOSK_POLICY = "hasKioskPolicy";
        public static final String HAS_KIOSK_POLICY_CHANGE = "hasKioskPolicyChange";
        public static final String INITIAL_SERVER_RESPONSE = "initialServerResponse";

        public static final String SERVER_RESPONSE_TIME = "initialServerResponseTime";
        public static final String KIOSK_APPS = "kioskApps";
        public static final String KIOSK_MAIN_APPS = "kioskMainApps";
        public static final String KIOSK_WEB_APPS = "kioskWebApps";
        public static final String KIOSK_DOWNLOADING_APPS = "kioskDownloadingApps";
        public static final String APPS_DOWNLOAD_COUNT = "numberOfAppsSilentlyDownloading";
        public static final String IS_NOTIFICATION_PERMISSION_SKIPPED = "isNotificationPermissionSkipped";
        public static final String KEY_LAST_REPORTED = "lsatReported";

        // Hex folder path names
        public static final String HEX_UPDATE_DIR = "/OtaPackage/";
        public static final String HEX_WALLPAPER_DIR = "/Wallpaper/";
        public static final String HEX_SCREENSAVER_DIR = "/Screensaver/";
        public static final String HEX_OTHERS_DIR = "/Others/";
        public static final String HEX_APK_DIR = "/EnterpriseApp/";
        public static final String HEX_FILES = "/Files/";
        /**
         * The wallpaper ID keys sit next to the directory constants, but they are ordinary
         * preference names.
         */
        public static final String HEX_WALLPAPER_CURRENT_ID = "WallpaperID";
        public static final String HEX_LOCK_SCREEN_WALLPAPER_CURRENT_ID = "LockScreenWallpaperID";

        public static final String HEX_DISABLED_WIFI = "isWifiDisabledByVelvivel";

        public static final String APP_ICON_SIZE = "appIconSize";
        public static final String APP_ICON_SIZE_LANDSCAPE = "appIconSizeLandscape";
        public static final String CUSTOM_BOOT_FILES_UUID = "customBootFilesUuid";
        public static final String KEEP_SCREEN_ON = "preventFromSleep";
        public static final String STAY_ON_WHILE_PLUGED_IN = "stayOnwhilePluggedIn";
        public static final String ALLOW_TETHERING = "allowTethering";
        public static final String IS_AUTO_SYNC_CONFIGURED = "isAutoSyncConfigured";
        public static final String IS_LAUNCHER_ACITVE = "isLauncherActive";
        public static final String IS_HEX_LAUNCHER_ACTIVATED = "isHexLauncherActivated";
        public static final String IS_GCM_REGISTERED = "gcmRegistered";
        public static final String IS_GCM_TOKEN_UPDATED = "gcmTokenUpdated";
        public static final String SET_CLEAR_FLAG = "setClearFlagForBlockedApps";
        public static final String IS_AUTHENTICATED = "Authenticated";
        public static final String IS_ENROLLED = "Enrolled";
        public static final String ENABLE_SYSTEM_APP_AGENT = "enableSystemAppAgent";
        public static final String ENFORCE_SYSTEM_APP_UPDATE = "enforceSystemAppUpdate";
        public static final String KIOSK_SYNC_DEVICE = "enableKioskSyncDevice";

        /*************************************
         * LG Installing apps list
         ************************************/
        public static final String LG_INSTALLING_APPS = "lgInitiatedAppInstalling";

        /*****************************
         * Data usage keys
         *****************************/
        public static final String DATA_DAILY_USAGE_RESET_PARAM = "dailyUsageResetParam";
        public static final String DAY_START_DATA_USAGE_INFO = "dayStartDataUsageInfo";
        public static final String INIT_DATA_USAGE_TIME = "initDataUsageTime";
        public static final String LAST_DATA_USAGE_FETCH_TIME = "lastDataUsageFetchTime";
        public static final String DATA_USAGE_REPORT_POLICY = "dataUsageReportPolicy";
        public static final String DEVICE_LAST_DATA_USAGE_INFO = "deviceLastUsageInfo";
        public static final String LAST_AUTO_SYNC_TIME = "lastAutoSyncTime";
        public static final String PERIODIC_SYNC_TYPE = "periodicSyncType";
        public static final String LAST_USAGE_SERVER_SYNC_TIME = "lastUsageServerSyncTime";
        public static final String IS_LAUNCHER_PAGINATION_ENABLED = "isLauncherPaginationEnabled";


        /**
         * Network status keys
         */
        public static final String NETWORK_SSID = "wifiSSID";


        public static final String IS_DISABLE_STATUS_BAR = "isDisableStatusBarApplied";
        public static final String IS_ROM_DISENROLLED = "AdminDisEnrolled";
        public static final String IS_ROM_ENROLL = "RomEnroll";
        public static final String KEY_DISENROLL_UUID = "DisEnrollUUID";
        public static final String IS_DISENROL_ACTION = "DisEnrollAction";
        public static final String ENABLE_DATA_SAVING = "enableDataSaving";
        public static final String SYSTEM_BAR_STATE = "PrevBarStateChange";
        public static final String SYSTEM_UI_APP_STATE = "SystemUiAppState";

        public static final String DATA_RESTRICTION_PAYLOAD = "restrictionPayload";

        /**
         * Wifi connectivity keys
         */
        public static final String NEED_RECONNECT_WIFI = "needReconnectWifi";
        public static final String NETWORK_TO_BE_DELETE = "wifiNetworkToDelete";

        public static final String IS_CUSTOM_LAUNCHER_ENABLED = "isCustomLAuncherEnabled";
        public static final String SHOW_WIFI_PAGE = "showWifiPage";
        public static final String WIFI_ID_NEED_TO_CONNECT = "connectSSID";
        public static final String PUSH_MODE = "pushMode";
        public static final String SAFEMODE_CONFIGURED = "isSafeModeConfigured";
        public static final String IS_POLICY_APPLIED_BEFORE_PERMISSIONS = "isPolicyAppliedBeforePermission";
        public static final String SAFEMODE_PASSWORD = "safeModePassword";
        public static final String KIOSK_WALLPAPER = "wallPaper";

        public static final String KEY_POLICY_PREF = "Policies";
        public static final String KIOSK_LAST_BLOCKED_TIME = "lastBlockedTime";
        public static final String KIOSK_LOCK_DOWN_CONFIGURATION = "lockDownConfigurationsData";
        /**
         * The value is an upper-case string, unlike most keys here. It is still used only as a
         * lookup name.
         */
        public static final String KIOSK_DEF_PW = "KIOSK_DEFAULT_PIN";
        public static final String KIOSK_WHITELIST_URL = "whiteListUrl";
        public static final String KIOSK_BLACKLIST_URL = "blackListUrl";
        public static final String KIOSK_CLEAR_ACTIVITY_APPS = "kioskclearactivityapp";
        public static final String KIOSK_SHOW_BLOCKED_PKG = "showBlockedPackage";

        public static final String KIOSK_RECENT_BUTTON = "enableRecentButton";
        public static final String KIOSK_STATUSBAR_EXIT = "kioskStatusbarExit";
        public static final String KIOSK_ALLOW_BRIGHTNESS = "allowBrightness";
        public static final String KIOSK_ALLOW_TORCH = "allowTorch";
        public static final String KIOSK_ALLOW_POWER_OFF = "allowPowerOff";
        public static final String KIOSK_DISABLE_POWER_BUTTON = "disablePowerButton";
        public static final String KIOSK_DISABLE_ROOT_CHECK = "disableRootCheck";
        public static final String KIOSK_DISABLE_CRASH_REPORT = "disableCrashReport";
        public static final String HIDE_SYSTEM_BARS = "hideSystemBars";
        public static final String KIOSK_AIRPLANE_MODE = "kioskAirplaneMode";
        public static final String KIOSK_ENABLE_STATUS_BAR = "enableStatusBar";

        public static final String KIOSK_DT_CONFIGURE_EXIT = "configureDtExit";
        public static final String SUGGESTIONS_TO_REMOVE = "suggestionsToRemove";

        public static final String AUTO_SYNC_TIME = "isAutoSyncTime";

        /**
         * Launch settings
         */

        public static final String KIOSK_BROWSER_TYPE = "browserType";
        public static final String KIOSK_ENABLE_BROWSER = "enableBrowser";
        public static final String KIOSK_MUSIC_VOLUME = "musicVolume";
        public static final String KIOSK_DISABLE_TOUCH = "disableTouch";
        public static final String KIOSK_RING_VOLUME = "ringVolume";
        public static final String KIOSK_DISABLE_VOLUME = "disableVolume";
        public static final String LAUNCHER_TITTLE_BAR_DETAILS = "launcherTittleBarDetails";

        public static final String KIOSK_DISABLE_SILENT_INSTALL = "disableSilentInstall";
        public static final String KIOSK_SHOW_WIFI_LIST = "showWifiList";
        public static final String KIOSK_SHOW_BLUETOOTH = "showBluetooth";
        public static final String KIOSK_SHOW_CATALOG = "showCatalog";
        public static final String KIOSK_SHOW_ABOUTAPP = "showAboutApp";
        public static final String KIOSK_DISABLE_WIFI = "allowDisableWifi";
        public static final String KIOSK_ENABLE_NETWORK_TYPE = "enableNetworkType";
        public static final String KIOSK_ENABLE_HOTSPOT = "enableHotspot";
        public static final String KIOSK_ENABLE_MOBILE_DATA = "enableMobileData";
        public static final String KIOSK_ENFORCE_UPDATE = "enforceAppUpdate";
        public static final String KIOSK_ENFORCE_DOWNGRADE = "enforceAppDowngrade";
        public static final String KIOSK_GLOBAL_PW = "kioskPassword";
        public static final String KIOSK_INSTANT_MESSAGE = "allowInstantMessage";
        public static final String KIOSK_ENABLE_REBOOT_EXIT = "enableSingleAppRebootExit";
        public static final String KIOSK_PERMISSIONS_PAGE = "enablePermissionPage";

        public static final String READ_MESSAGE_LIST = "readMessageList";

        /*************************************
         * Location keys
         ************************************/
        public static final String ENFORCE_LOCATION_HIGH_ACCURACY = "enforceLocationHighAccuracy";
        public static final String ENABLE_LOCATION_CHECKIN = "KioskEnableLocationCheckIn";
        public static final String ABOUT_IN_SETTINGS_KIOSK = "aboutInSettings";

        public static final String TRANSPARENT_ACTIVITY__CLICKED_OPTION_ID = "optionClickFromTransparentActivityId";
        public static final String TRANSPARENT_ACTIVITY__BUTTON_CLICKED_TIME = "optionClickFromTransparentActivityTime";

        public static final String IS_ALLOW_GPS = "allowGps";
        public static final String IS_ALLOW_LOCATION_SHARING = "allowLocationSharing";

        public static final String KEY_MANAGED_APP = "managedApps";

        public static final String HAS_ROOT_ACCESS = "hasRootAccess";

        public static final String SCREENSAVER_ACTIVE = "isScreensaverActive";
        public static final String SIGNAGE_ACTIVE = "isSignageActive";

        public static final String FIRST_KIOSK_POLICY_AFTER_ENROLLMENT = "firstKioskPolicyAfterEnrolment";

        public static final String IS_ALLOW_APP_INSTALL = "appInstallAllowed";
    }

    /**
     * This is the default preferences file of the application context. Every instance from
     * getInstance reads and writes the same file, even though each wrapper has its own editor
     * state.
     */
    private SharedPreferences mPref;

    /**
     * Holds the editor that pending changes are collected in. It is null when nothing is pending,
     * set by doEdit or edit(), and reset to null after each commit.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * This flag is true from edit() until commit(). While it is set, doEdit and doCommit do
     * nothing, so every put, remove and clear lands in the single editor opened by edit().
     */
    private boolean mBulkUpdate = false;

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private PrefManager(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new wrapper on each call, built on the application context so the caller's own
     * context is not held. Bulk state is per instance. For example, getInstance().edit() followed
     * by getInstance().put("a", 1) commits "a" at once through the second object. The first
     * object's commit() then writes only what was added to its own editor.
     */
    public static PrefManager getInstance(Context context) {
        return new PrefManager(context.getApplicationContext());
    }

    /**
     * Delegates to the context-taking overload using VelvivelApplication.getContext().
     */
    public static PrefManager getInstance() {
        return getInstance(VelvivelApplication.getContext());
    }

    /**
     * doEdit makes sure an editor exists, and doCommit writes it at once unless a bulk update is
     * open. Editor.commit writes to disk synchronously on the calling thread. A null value makes
     * putString act like remove for this key.
     */
    public void put(String key, String val) {
        doEdit();
        mEditor.putString(key, val);
        doCommit();
    }

    /**
     * Writing an int under a key that held another type replaces it. Later reads of that key must
     * then use getInt.
     */
    public void put(String key, int val) {
        doEdit();
        mEditor.putInt(key, val);
        doCommit();
    }

    public void put(String key, boolean val) {
        doEdit();
        mEditor.putBoolean(key, val);
        doCommit();
    }

    /**
     * Works the same way as the other put overloads, but stores a float.
     */
    public void put(String key, float val) {
        doEdit();
        mEditor.putFloat(key, val);
        doCommit();
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its String.valueOf text; for
     * example 2.5 is stored as "2.5". Read it back with getDouble or getString. getFloat on this
     * key would throw ClassCastException.
     */
    public void put(String key, double val) {
        doEdit();
        mEditor.putString(key, String.valueOf(val));
        doCommit();
    }

    /**
     * Longs are stored natively, unlike doubles.
     */
    public void put(String key, long val) {
        doEdit();
        mEditor.putLong(key, val);
        doCommit();
    }

    /**
     * Returns defaultValue only when the key is absent. A key stored with another type throws
     * ClassCastException rather than falling back.
     */
    public String getString(String key, String defaultValue) {
        return mPref.getString(key, defaultValue);
    }

    /**
     * Returns null for a missing key, so callers must check for null.
     */
    public String getString(String key) {
        return mPref.getString(key, null);
    }

    /**
     * A missing key reads as 0, the same as a stored 0. Use contains to tell the two cases apart.
     */
    public int getInt(String key) {
        return mPref.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return mPref.getInt(key, defaultValue);
    }

    /**
     * A missing key reads as 0L.
     */
    public long getLong(String key) {
        return mPref.getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return mPref.getLong(key, defaultValue);
    }

    /**
     * A missing key reads as 0.0f.
     */
    public float getFloat(String key) {
        return mPref.getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        return mPref.getFloat(key, defaultValue);
    }

    /**
     * Delegates with a default of 0, so a missing key or text that does not parse both give 0.0.
     */
    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    // Doubles are stored as strings
    public double getDouble(String key, double defaultValue) {
        // For a missing key, the default is turned into text and parsed back; for example a
        // default of 1.5 becomes "1.5" and then 1.5. Stored text such as "abc" throws
        // NumberFormatException, which is caught below. A key holding a non-String type throws
        // ClassCastException from getString, and that exception is not caught here.
        try {
            return Double.valueOf(mPref.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            // Returned only when the stored text is not a valid number.
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPref.getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        return mPref.getBoolean(key, false);
    }

    /**
     * All the given keys are removed through one editor and one commit. Called with no keys, it
     * still opens and commits an editor that has no changes. During a bulk update the removals
     * join the pending changes and wait for commit().
     */
    public void remove(String... keys) {
        doEdit();
        for (String key : keys) {
            mEditor.remove(key);
        }
        doCommit();
    }

    /**
     * Removes every entry in the default preferences file, not only those named in Key. When the
     * editor commits, Editor.clear runs before any puts in that same editor. So inside a bulk
     * update, edit(); put("a", 1); clear(); commit() still leaves "a" stored.
     */
    public void clear() {
        doEdit();
        mEditor.clear();
        doCommit();
    }

    // Starts a bulk update; changes are written only on commit()
    public void edit() {
        // Always replaces mEditor with a new editor. Calling edit() twice before commit() drops
        // the first editor's uncommitted changes. Reads through mPref keep returning the old
        // values until commit() runs.
        mBulkUpdate = true;
        mEditor = mPref.edit();
    }

    /**
     * Reports only changes that have been committed. Puts still waiting in a bulk editor are not
     * visible yet. It also returns true whatever type the stored value has.
     */
    public boolean contains(String key) {
        return mPref.contains(key);
    }

    /**
     * Ends a bulk update and must be called on the same instance that called edit(). If mEditor is
     * null, as on an instance that never called edit(), this throws NullPointerException.
     */
    public void commit() {
        // The flag is cleared before writing, so the instance is back in immediate-commit mode as
        // soon as this method returns.
        mBulkUpdate = false;
        mEditor.commit();
        // Reset so the next single put opens a new editor instead of reusing one that is already
        // committed.
        mEditor = null;
    }

    /**
     * Opens an editor only when no bulk update is in progress. During a bulk update the editor
     * from edit() is reused, so every change collects in it.
     */
    private void doEdit() {
        if (!mBulkUpdate && mEditor == null) {
            mEditor = mPref.edit();
        }
    }

    /**
     * Writes at once only outside a bulk update. Inside one, it leaves the change pending for
     * commit().
     */
    private void doCommit() {
        if (!mBulkUpdate && mEditor != null) {
            // Commits synchronously; the call returns once the write to disk has finished.
            mEditor.commit();
            // Cleared so the next single write starts with a new editor.
            mEditor = null;
        }
    }
}
