/*
 * Turns a kiosk policy JSON object into typed settings and applies them to the device, or removes
 * them. The constructor reads every key once, fills in defaults and copies the JSON into
 * policyJson, so install and uninstall only use the fields. install writes the settings to
 * PreferenceStore and then brings the launcher layout table in line with kioskMainApps. It also
 * stores the web-filter and browser-settings rows, broadcasts the changes and adjusts device-owner
 * settings. uninstall clears most of the same keys, rows, files and device-owner settings.
 * getSummary only reads kioskMainApps and so can run before or after install.
 */
package app.policy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.UserManager;
import android.util.Log;

import com.velvivel.mdm.HexContentProvider;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;

import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.agent.task.AppManager;
import app.boot.SamsungAgent;
import app.database.DatabaseHelper;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.LauncherUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;

import app.kiosk.util.KioskHelper;
import app.kiosk.util.VelvivelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskPolicy extends BasePayload {
    /**
     * Read from the JSON key "kisok_pw" with an empty-string default; install writes it to the
     * "kioskPassword" preference as is.
     */
    public String kioskPassword;
    public boolean allowPowerOff;
    public boolean kioskAirplaneMode;
    public boolean enableWideViewport;
    public boolean allowCameraUpload;
    public boolean clearHistoryOnReload;
    public boolean disableRootCheck;
    public boolean allowBrightness;
    public boolean disableCrashReport;
    public boolean clearWebStorageOnReload;
    public boolean disableVolume;
    public boolean gotoKioskOnIdle;
    /**
     * Boxed like enableBrowser and enforceAppUpdate; install passes them straight to
     * pref.putBoolean, which unboxes them.
     */
    public Boolean enforceAppDowngrade;
    public boolean kioskExitAutoLaunch;
    public boolean shouldScheduleClearBrowser;
    public boolean showTorch;
    public boolean clearFormOnReload;
    public boolean showBluetooth;
    public int pwdPageCloseInterval;
    public boolean disablePowerButton;
    public boolean disableTextSelection;
    public boolean configureDtExit;
    public boolean enableCustomLauncher;
    public int webAppRefreshInterval;
    public boolean enableStatusBar;
    public boolean enableNetworkType;
    public int landscapePageCount;
    public int screenOrientation;
    public boolean hiddenWifi;
    public boolean clearCacheOnReload;
    public boolean kioskExitAllow;
    public boolean scheduleClearDownloads;
    public boolean shouldPromptExit;
    public String appTextColor;
    public boolean enableLockTaskMode;
    public boolean disableTouch;
    public boolean keepScreenOn;
    public int webAgentType;
    public boolean enableGeoLocation;
    public boolean blockDownloads;
    public long exitToKioskTimeout;
    public boolean allowWifiDisable;
    public boolean refreshWebApp;
    public boolean showWifiList;
    public int rowCount;
    public boolean clearCookieOnReload;
    public boolean reloadOnNetConnect;
    public boolean hideSystemBars;
    public boolean showPasswordPrompt;
    public boolean enableKioskSyncDevice;
    public boolean enablePermissionPage;
    public String customAgentString;
    public int launcherOrientation;
    public int appLaunchTime;
    public boolean showPrint;
    public String backgroundImageUrl;
    public boolean disableBackButton;
    public boolean enableDebugging;
    public boolean aboutInMenu;
    public boolean reloadOnIdleTimeout;
    public int landscapeRowCount;
    public boolean tripleTapMenu;
    public String appTextSize;
    public boolean ignoreSslError;
    public boolean enableRecentButton;
    public boolean allowJavascript;
    public boolean allowHotSpot;
    public int landscapeColumnCount;
    public int cacheMode;
    public boolean autoPlayVideo;
    public boolean showWifiPage;
    public String themeColor;
    public int columnCount;
    public boolean allowFileUpload;
    public boolean showCatalog;
    public int ringVolumeLevel;
    public Boolean enableBrowser;
    public int titleType;
    public boolean showBlockedPackage;
    public boolean refreshAfterScreensaver;
    public boolean disableSoftKey;
    public String downloadPath;
    /**
     * Per-app launcher entries read in getSummary and install; stays null when the key is absent,
     * and every use outside the launcher-table sync checks for that first.
     */
    public JSONArray kioskMainApps;
    public int peripheralGravity;
    public boolean allowKioskExit;
    public JSONObject titleBarDetails;
    public int browserType;
    public boolean showWebViewTitle;
    public int tapCount;
    public boolean showToolbar;
    public boolean disableSilentInstall;
    public boolean showMessage;
    public int musicVolumeLevel;
    public boolean lockTaskIgnoreRebootLockScreen;
    public boolean redirectBlockedUrl;
    public boolean enableLocationCheckIn;
    /**
     * Filled only by the constructor, with each kiosk app id wrapped in single quotes; install
     * stores the list's toString form under "kioskApps".
     */
    public ArrayList<String> kioskAppList = new ArrayList<>();
    public boolean swipeRefresh;
    public boolean allowWebViewZoom;
    public boolean launcherPaginationEnabled;
    public boolean clearActivityApps;
    public boolean reloadFromHome;
    public int mandatoryAppsDialogInterval;
    public String kioskDefaultApp;
    public int pageCount;
    public int singleAppRebootLaunchTime;
    public String webViewTitle;
    public boolean showHome;
    public boolean showAboutApp;
    /**
     * Holds the JSON value times 1000, so the default 300 is stored as 300000.
     */
    public int timeOutDelay;
    public boolean showClearSession;
    public int wifiPageTimeout;
    public boolean configureHotSpot;
    public boolean autoOpenDownloads;
    public JSONArray blackListUrls;
    public boolean browserResumeOnPause;
    public JSONArray scheduleClearTypes;
    public boolean webViewFullScreen;
    public boolean showBack;
    public Boolean enforceAppUpdate;
    public boolean enforceMandatoryAppInstallation;
    public JSONArray lockTaskFeatures;
    public JSONArray scheduleClearDays;
    public String peripheralIcon;
    public JSONArray kioskWebApps;
    /**
     * Deep copy of the constructor's JSON, made by re-parsing its string form; install removes
     * keys from this copy, so the caller's object is left untouched.
     */
    public JSONObject policyJson;
    public boolean enableSingleAppRebootExit;
    public JSONArray whitelistUrls;
    public JSONArray scheduleClearTime;
    public boolean showRefresh;
    public int iconSizeLandscape;
    /**
     * Captured from the application class when the object is built; every preference, provider,
     * broadcast and database call below uses it.
     */
    public Context context;
    public boolean enableSaveFormData;
    public int iconSize;
    public String browserPackageName;
    public boolean enableMobileData;
    public boolean showForward;
    public boolean enableOverViewMode;
    public boolean floatingSettingsEnabled;

    /**
     * Each setting is read through the base-class opt helpers with an explicit default, so a
     * missing key never leaves a primitive field at its Java zero value by accident. A few
     * settings are then overridden by others: disablePowerButton clears allowPowerOff, and
     * disableTouch forces six touch-driven options off. Some keys are read with their result
     * discarded, and those values appear nowhere in the stored state. Failures while copying the
     * JSON or reading kioskApps are logged and not thrown, so construction still finishes with the
     * fields set before that point.
     */
    public KioskPolicy(JSONObject json) {
        super(json);
        this.context = VelvivelApplication.context;
        this.kioskPassword = optString(json, "kisok_pw", "");
        // Kept as a local and turned into kioskAppList at the end of the constructor; null when
        // the key is missing, which skips that loop.
        JSONArray kioskApps = optJsonArray(json, "kioskApps", null);
        this.kioskExitAllow = optBoolean(json, "KioskExitAllow", Boolean.FALSE);
        this.kioskWebApps = optJsonArray(json, "kioskWebApps", new JSONArray());
        this.kioskMainApps = optJsonArray(json, "kioskMainApps", null);
        this.browserType = optInt(json, "browserType", 2);
        this.browserPackageName = optString(json, "browserPackageName", "");
        this.peripheralGravity = optInt(json, "peripheralSettingsGravity", 5);
        this.peripheralIcon = optString(json, "peripheralSettingsIcon", "");
        this.allowWifiDisable = optBoolean(json, "KioskWifiAllow", Boolean.FALSE);
        this.showWifiList = optBoolean(json, "KioskWifiList", Boolean.FALSE);
        this.wifiPageTimeout = optInt(json, "WifiPageTimeout", 10);
        this.showWifiPage = optBoolean(json, "ShowWifiSettingsPage", Boolean.FALSE);
        this.backgroundImageUrl = optString(json, "BackgroundImageURL", null);
        this.kioskDefaultApp = optString(json, "KioskDefaultApp", "");
        this.enableBrowser = optBoolean(json, "EnableBrowser", Boolean.FALSE);
        this.enforceAppUpdate = optBoolean(json, "enforceAppUpdate", Boolean.TRUE);
        this.enforceAppDowngrade = optBoolean(json, "enforceAppDowngrade", Boolean.FALSE);
        this.appLaunchTime = optInt(json, "appLaunchTime", 30);
        this.refreshAfterScreensaver = optBoolean(json, "refreshAfterScreensaver", Boolean.FALSE);
        this.enableSingleAppRebootExit = optBoolean(json, "enableSingleAppRebootExit", Boolean.FALSE);
        this.singleAppRebootLaunchTime = optInt(json, "singleAppRebootLaunchTime", 20);
        this.showBluetooth = optBoolean(json, "kioskShowBluetooth", Boolean.FALSE);
        this.enableLocationCheckIn = optBoolean(json, "enableLocationCheckIn", Boolean.FALSE);
        this.allowBrightness = optBoolean(json, "showBrightness", Boolean.FALSE);
        optInt(json, "brightnessLevel", -1);
        this.keepScreenOn = optBoolean(json, "keepScreenOn", Boolean.FALSE);
        this.disablePowerButton = optBoolean(json, "disablePowerButton", Boolean.FALSE);
        this.showTorch = optBoolean(json, "showTorch", Boolean.FALSE);
        this.disableVolume = optBoolean(json, "disableVolume", Boolean.FALSE);
        this.ringVolumeLevel = optInt(json, "volumeRingLevel", 75);
        this.musicVolumeLevel = optInt(json, "volumeMusicLevel", 75);
        this.hideSystemBars = optBoolean(json, "hideSystemBars", Boolean.FALSE);
        this.kioskExitAutoLaunch = optBoolean(json, "kioskExitAutoLaunch", Boolean.FALSE);
        this.showCatalog = optBoolean(json, "showCatalog", Boolean.FALSE);
        this.showAboutApp = optBoolean(json, "showAboutApp", Boolean.FALSE);
        this.aboutInMenu = optBoolean(json, "aboutInMenu", Boolean.FALSE);
        this.showPasswordPrompt = optBoolean(json, "showPasswordprompt", Boolean.FALSE);
        this.pwdPageCloseInterval = optInt(json, "pwdPageCloseInterval", 10);
        this.hiddenWifi = optBoolean(json, "hiddenWifi", Boolean.FALSE);
        this.disableSilentInstall = optBoolean(json, "disableSilentInstall", Boolean.FALSE);
        this.disableRootCheck = optBoolean(json, "disableRootCheck", Boolean.FALSE);
        this.enableMobileData = optBoolean(json, "enableMobileData", Boolean.FALSE);
        this.enableNetworkType = optBoolean(json, "enableNetworkType", Boolean.FALSE);
        this.showBlockedPackage = optBoolean(json, "showBlockedPackage", Boolean.TRUE);
        this.allowPowerOff = optBoolean(json, "allowPowerOff", Boolean.TRUE);
        this.allowHotSpot = optBoolean(json, "allowHotSpot", Boolean.FALSE);
        this.configureHotSpot = optBoolean(json, "configureHotSpot", Boolean.FALSE);
        this.kioskAirplaneMode = optBoolean(json, "kioskAirplaneMode", Boolean.FALSE);
        this.webViewFullScreen = optBoolean(json, "webViewFullScreen", Boolean.TRUE);
        this.swipeRefresh = optBoolean(json, "swipeRefresh", Boolean.TRUE);
        this.enablePermissionPage = optBoolean(json, "enablePermissionPage", Boolean.FALSE);
        this.enableKioskSyncDevice = optBoolean(json, "enableKioskSyncDevice", Boolean.FALSE);
        this.enableRecentButton = optBoolean(json, "enableRecentButton", Boolean.FALSE);
        this.disableCrashReport = optBoolean(json, "disableCrashReport", Boolean.FALSE);
        this.clearActivityApps = optBoolean(json, "clearActivityApps", Boolean.FALSE);
        this.refreshWebApp = optBoolean(json, "refreshWebApp", Boolean.FALSE);
        this.webAppRefreshInterval = optInt(json, "webAppRefreshInterval", 5);
        this.disableTouch = optBoolean(json, "disableTouch", Boolean.FALSE);
        this.configureDtExit = optBoolean(json, "configureDtExit", Boolean.FALSE);

        // Power-button lockout wins over the power-off option: with disablePowerButton true,
        // allowPowerOff ends up false even if the JSON sets it true.
        if (this.disablePowerButton) {
            this.allowPowerOff = false;
        }

        this.showToolbar = optBoolean(json, "showToolbar", Boolean.FALSE);
        this.showBack = optBoolean(json, "showBack", Boolean.FALSE);
        this.showForward = optBoolean(json, "showForward", Boolean.FALSE);
        this.showHome = optBoolean(json, "showHome", Boolean.FALSE);
        this.showPrint = optBoolean(json, "showPrint", Boolean.FALSE);
        this.showClearSession = optBoolean(json, "showClearSession", Boolean.FALSE);
        this.showRefresh = optBoolean(json, "showRefresh", Boolean.FALSE);
        this.reloadOnIdleTimeout = optBoolean(json, "reloadOnIdleTimeout", Boolean.FALSE);
        this.reloadFromHome = optBoolean(json, "reloadFromHome", Boolean.FALSE);

        // The scaling is done in int arithmetic, unlike exitToKioskTimeout below, which multiplies
        // by a long literal.
        this.timeOutDelay = (optInt(json, "timeOutDelay", 300) * 1000);
        optBoolean(json, "reloadOnScreenON", Boolean.FALSE);
        this.reloadOnNetConnect = optBoolean(json, "reloadOnNetConnect", Boolean.FALSE);
        this.clearCacheOnReload = optBoolean(json, "clearCacheOnReload", Boolean.FALSE);
        this.clearWebStorageOnReload = optBoolean(json, "clearWebStorageOnReload", Boolean.FALSE);
        this.clearHistoryOnReload = optBoolean(json, "clearHistoryOnReload", Boolean.FALSE);
        this.clearCookieOnReload = optBoolean(json, "clearCookieOnReload", Boolean.FALSE);
        optBoolean(json, "clearDownloadedFiles", Boolean.FALSE);
        this.clearFormOnReload = optBoolean(json, "clearFormOnReload", Boolean.FALSE);
        this.screenOrientation = optInt(json, "screenOrientation", -1);
        this.allowWebViewZoom = optBoolean(json, "allowWebViewZoom", Boolean.TRUE);
        this.enableOverViewMode = optBoolean(json, "enableOverViewMode", Boolean.FALSE);
        this.enableWideViewport = optBoolean(json, "enableWideViewport", Boolean.TRUE);
        this.webAgentType = optInt(json, "webAgentType", 0);
        this.customAgentString = optString(json, "customAgentString", "");
        this.allowJavascript = optBoolean(json, "allowJavascript", Boolean.TRUE);
        this.enableSaveFormData = optBoolean(json, "enableSaveFormData", Boolean.FALSE);
        this.cacheMode = optInt(json, "cacheMode", -1);
        this.showWebViewTitle = optBoolean(json, "showWebViewTitle", Boolean.FALSE);
        this.titleType = optInt(json, "titleType", 0);
        this.webViewTitle = optString(json, "webViewTitle", "");
        this.autoPlayVideo = optBoolean(json, "autoPlayVideo", Boolean.FALSE);
        this.redirectBlockedUrl = optBoolean(json, "redirectBlockedUrl", Boolean.FALSE);

        // An empty value, whether explicit or from the missing-key default, is replaced with a
        // fixed fallback color, so themeColor is never empty after construction.
        this.themeColor = optString(json, "themeColor", "");
        if (this.themeColor.equals("")) {
            this.themeColor = "#1abc9b";
        }

        this.allowFileUpload = optBoolean(json, "allowFileUpload", Boolean.FALSE);
        this.allowCameraUpload = optBoolean(json, "allowCameraUpload", Boolean.FALSE);
        this.enableDebugging = optBoolean(json, "enableDebugging", Boolean.FALSE);
        this.disableSoftKey = optBoolean(json, "disableSoftKey", Boolean.FALSE);
        this.disableTextSelection = optBoolean(json, "disableTextSelection", Boolean.FALSE);
        this.disableBackButton = optBoolean(json, "disableBackButton", Boolean.FALSE);
        this.enableGeoLocation = optBoolean(json, "enableGeoLocation", Boolean.FALSE);
        optBoolean(json, "allowProxySettings", Boolean.FALSE);
        this.ignoreSslError = optBoolean(json, "ignoreSslError", Boolean.FALSE);
        optBoolean(json, "enableWebrtc", Boolean.FALSE);
        this.blockDownloads = optBoolean(json, "blockDownloads", Boolean.FALSE);
        this.autoOpenDownloads = optBoolean(json, "autoOpenDownloads", Boolean.TRUE);

        this.shouldPromptExit = optBoolean(json, "shouldPromptExit", Boolean.FALSE);
        this.enableLockTaskMode = optBoolean(json, "enableLockTaskMode", Boolean.FALSE);
        this.lockTaskIgnoreRebootLockScreen = optBoolean(json, "lockTaskIgnoreRebootLockScreen", Boolean.FALSE);
        this.lockTaskFeatures = optJsonArray(json, "lockTaskFeatures", new JSONArray());
        // The key is read exactly as spelled here; renaming it would stop existing policies from
        // enabling the custom launcher.
        this.enableCustomLauncher = optBoolean(json, "enableCutomLauncher", Boolean.FALSE);
        this.iconSize = optInt(json, "iconSize", 48);
        this.appTextSize = optString(json, "appTextSize", "small");
        this.appTextColor = optString(json, "appTextColor", "#FFFFFF");
        this.iconSizeLandscape = optInt(json, "iconSizeLandscape", 48);
        // Uses org.json's own optBoolean rather than the base helper, so a missing or non-boolean
        // value gives false.
        this.browserResumeOnPause = json.optBoolean("browserResumeOnPause", false);
        this.launcherPaginationEnabled = optBoolean(json, "launcherPaginationEnabled", Boolean.FALSE);
        this.pageCount = optInt(json, "pageCount", 1);
        this.landscapePageCount = optInt(json, "landscapePageCount", 1);
        this.rowCount = optInt(json, "rowCount", 6);
        this.landscapeRowCount = optInt(json, "landscapeRowCount", 4);
        this.columnCount = optInt(json, "columnCount", 4);
        this.landscapeColumnCount = optInt(json, "landscapeColumnCount", 6);
        this.launcherOrientation = optInt(json, "launcherOrientation", 2);
        // getJSONObject throws when titleBarDetails is missing or not an object; the empty object
        // created first is kept in that case, so install can always call toString on it.
        JSONObject titleBarDetails = new JSONObject();
        try {
            titleBarDetails = json.getJSONObject("titleBarDetails");
        } catch (Exception ignored) {
        }
        this.titleBarDetails = titleBarDetails;

        // With touch disabled, floating settings, mandatory-app enforcement, its dialog interval,
        // messages, status bar and triple-tap menu are forced off without reading the JSON.
        // install then stores these forced values, and later turns the status bar off on compliant
        // devices.
        if (this.disableTouch) {
            this.floatingSettingsEnabled = false;
            this.enforceMandatoryAppInstallation = false;
            this.mandatoryAppsDialogInterval = 0;
            this.showMessage = false;
            this.enableStatusBar = false;
            this.tripleTapMenu = false;

        } else {
            this.floatingSettingsEnabled = optBoolean(json, "floatingSettingsEnabled", Boolean.FALSE);
            this.enforceMandatoryAppInstallation = optBoolean(json, "enforceMandatoryAppInstallation", Boolean.FALSE);
            this.mandatoryAppsDialogInterval = optInt(json, "mandatoryAppsDialogInterval", 0);
            this.showMessage = optBoolean(json, "showMessage", Boolean.FALSE);
            this.enableStatusBar = optBoolean(json, "enableStatusBar", Boolean.FALSE);
            this.tripleTapMenu = optBoolean(json, "tripleTapMenu", Boolean.FALSE);
        }
        this.allowKioskExit = optBoolean(json, "allowKioskExit", Boolean.TRUE);

        this.gotoKioskOnIdle = json.optBoolean("gotoKioskOnIdle", false);
        // The 1000L literal makes the product a long, so for example 90 becomes 90000 with no int
        // overflow for large inputs.
        this.exitToKioskTimeout = optInt(json, "exitToKioskTimeout", 0) * 1000L;
        this.downloadPath = optString(json, "downloadPath", null);

        // A trailing slash is added only when the path lacks one, so "Downloads" becomes
        // "Downloads/" while "Downloads/" is kept as is; null stays null.
        if (this.downloadPath != null && !this.downloadPath.endsWith("/")) {
            this.downloadPath = this.downloadPath.concat("/");
        }

        this.shouldScheduleClearBrowser = json.optBoolean("shouldScheduleClearBrowser", false);
        this.scheduleClearTime = optJsonArray(json, "scheduleClearTime", new JSONArray());
        this.scheduleClearDays = optJsonArray(json, "scheduleClearDays", new JSONArray());
        this.scheduleClearTypes = optJsonArray(json, "scheduleClearTypes", new JSONArray());
        this.scheduleClearDownloads = json.optBoolean("scheduleClearDownloads", false);
        this.tapCount = optInt(json, "tapCount", 10);

        // A missing or non-object KioskWebUrls makes getJSONObject throw, and the catch then sets
        // both lists to empty arrays. Either way, whitelistUrls and blackListUrls are never null
        // when install calls toString on them.
        try {
            JSONObject urls = json.getJSONObject("KioskWebUrls");
            this.whitelistUrls = optJsonArray(urls, "WHITELIST", new JSONArray());
            this.blackListUrls = optJsonArray(urls, "BLACKLIST", new JSONArray());

        } catch (Exception ex) {

            this.whitelistUrls = new JSONArray();
            this.blackListUrls = new JSONArray();

        }
        try {
            // Copied through a string round trip so the removals in install change only this copy.
            // If this line throws, policyJson stays null and the kiosk-app loop below is skipped.
            this.policyJson = new JSONObject(json.toString());

            if (kioskApps != null) {
                for (int i = 0; i < kioskApps.length(); i++) {

                    // Each id is quoted, so apps ["a","b"] give the list ['a', 'b'] and the stored
                    // string "['a', 'b']". If getString fails partway, the ids added before the
                    // failure stay in the list.
                    this.kioskAppList.add("'" + kioskApps.getString(i) + "'");

                }
            }

        } catch (Exception e) {
            AppLogger.debug("KioskPolicy", "adding kiosk apps", e);
        }
    }

    @Override
    public List<PolicyDataManager.KeyValue> getSummary() {
        // Splits kioskMainApps into visible and background apps for display. An entry with
        // showIcon true (true is the fallback passed when the key is missing) counts as a kiosk
        // app. An entry with showIcon false counts as background unless its type is 2, and then it
        // is counted nowhere. For example, entries {showIcon:true}, {showIcon:false,type:1} and
        // {showIcon:false,type:2} give "Kiosk apps" 1 and "Background apps" 1. Entries that fail
        // to parse are skipped, and a null array gives two zero counts.
        ArrayList<PolicyDataManager.KeyValue> list = new ArrayList<PolicyDataManager.KeyValue>();

        int kioskApps = 0;
        int backgroundApps = 0;

        for (int i = 0; kioskMainApps != null && i < kioskMainApps.length(); i++) {
            try {
                boolean showIcon = DeviceUtil.getJsonBoolean(kioskMainApps.getJSONObject(i), "showIcon", Boolean.TRUE);
                int type = DeviceUtil.getJsonInt(kioskMainApps.getJSONObject(i), "type", 0);

                if (showIcon) {
                    kioskApps += 1;
                } else if (type != 2) {
                    backgroundApps += 1;
                }

            } catch (JSONException ignored) {
            }
        }

        list.add(new PolicyDataManager.KeyValue("Kiosk apps", String.valueOf(kioskApps)));
        list.add(new PolicyDataManager.KeyValue("Background apps", String.valueOf(backgroundApps)));

        // The screensaver and signage rows carry an empty value; only their presence is shown, and
        // they depend on device state, not on this policy.
        if (DeviceUtil.isKioskScreensaverAvailable()) {
            list.add(new PolicyDataManager.KeyValue("Screensaver configured", ""));
        }

        if (DeviceUtil.isDigitalSignageInstalled()) {
            list.add(new PolicyDataManager.KeyValue("Digital signage configured", ""));
        }

        return list;
    }

    @Override
    public void install(DeviceCommand command) {

        AppLogger.debug("KioskPolicy", "install: ");

        PreferenceStore pref = PreferenceStore.create(context);
        pref.beginBatch();

        pref.putBoolean("KioskExit", kioskExitAllow);
        // Sets both the change marker and the presence marker; uninstall sets hasKioskPolicy back
        // to false but leaves hasKioskPolicyChange as it is.
        pref.putBoolean("hasKioskPolicyChange", true);
        pref.putBoolean("hasKioskPolicy", true);
        pref.putString("kioskPassword", kioskPassword);
        pref.putString("kioskApps", kioskAppList.toString());
        pref.putString("kioskWebApps", kioskWebApps.toString());
        pref.putInt("browserType", browserType);
        pref.putString("browserPackageName", browserPackageName);
        pref.putBoolean("showWifiList", showWifiList);
        pref.putBoolean("allowDisableWifi", allowWifiDisable);
        pref.putInt("wifiPageTimeout", wifiPageTimeout);
        pref.putBoolean("showWifiPage", showWifiPage);
        pref.putBoolean("enableBrowser", enableBrowser);
        pref.putString("whiteListUrl", whitelistUrls.toString());
        pref.putString("blackListUrl", blackListUrls.toString());
        pref.putString("kioskDefaultApp", kioskDefaultApp);
        pref.putString("wallPaper", backgroundImageUrl);
        pref.putBoolean("enforceAppUpdate", enforceAppUpdate);
        pref.putBoolean("enforceAppDowngrade", enforceAppDowngrade);
        pref.putInt("kioskDefaultAppLaunchTime", appLaunchTime);
        pref.putBoolean("refreshOnScreensaverStop", refreshAfterScreensaver);
        pref.putBoolean("enableSingleAppRebootExit", enableSingleAppRebootExit);
        pref.putInt("singleAppRebootLaunchTime", singleAppRebootLaunchTime);
        pref.putBoolean("showBluetooth", showBluetooth);
        pref.putBoolean("KioskEnableLocationCheckIn", enableLocationCheckIn);
        pref.putBoolean("allowBrightness", allowBrightness);
        pref.putBoolean("allowTorch", showTorch);
        pref.putBoolean("disableVolume", disableVolume);
        pref.putInt("ringVolume", ringVolumeLevel);
        pref.putInt("musicVolume",musicVolumeLevel);
        pref.putBoolean("preventFromSleep", keepScreenOn);
        pref.putBoolean("disablePowerButton", disablePowerButton);
        pref.putBoolean("hideSystemBars", hideSystemBars);
        pref.putBoolean("allowInstantMessage", showMessage);
        pref.putBoolean("kioskStatusbarExit", kioskExitAutoLaunch);
        pref.putBoolean("showAboutApp", showAboutApp);
        pref.putBoolean("showCatalog", showCatalog);
        pref.putBoolean("aboutInSettings", aboutInMenu);
        pref.putBoolean("tripleTapMenu", tripleTapMenu);
        pref.putBoolean("kioskShowPasswordPrompt",showPasswordPrompt);
        pref.putInt("pwdPageCloseInterval",pwdPageCloseInterval);
        pref.putBoolean("addWifi", hiddenWifi);
        pref.putBoolean("disableSilentInstall", disableSilentInstall);
        pref.putBoolean("disableRootCheck", disableRootCheck);
        pref.putBoolean("enableMobileData", enableMobileData);
        pref.putBoolean("enableNetworkType", enableNetworkType);
        pref.putBoolean("enableStatusBar",enableStatusBar);
        pref.putBoolean("showBlockedPackage", showBlockedPackage);
        pref.putBoolean("allowPowerOff", allowPowerOff);
        pref.putBoolean("enableHotspot", allowHotSpot);
        pref.putBoolean("configureHotspot", configureHotSpot);
        pref.putBoolean("kioskAirplaneMode", kioskAirplaneMode);
        pref.putBoolean("enableWebViewFullScreen", webViewFullScreen);
        pref.putBoolean("enablePermissionPage", enablePermissionPage);
        pref.putBoolean("enableKioskSyncDevice", enableKioskSyncDevice);
        pref.putBoolean("enableRecentButton", enableRecentButton);
        pref.putBoolean("kioskclearactivityapp", clearActivityApps);
        pref.putBoolean("disableCrashReport", disableCrashReport);
        pref.putBoolean("refreshWebApp", refreshWebApp);
        pref.putInt("webAppRefreshInterval", webAppRefreshInterval);
        pref.putBoolean("webFileUploadEnabled", allowFileUpload);
        pref.putBoolean("webCameraUploadEnabled", allowCameraUpload);
        pref.putBoolean("webPrintEnabled", showPrint);
        pref.putBoolean("enableLockTaskMode", enableLockTaskMode);
        pref.putBoolean("lockTaskIgnoreRebootLockScreen", lockTaskIgnoreRebootLockScreen);
        pref.putString("lockTaskFeatures", lockTaskFeatures.toString());
        pref.putBoolean("isCustomLAuncherEnabled", enableCustomLauncher);
        pref.putInt("appIconSize", iconSize);
        pref.putInt("appIconSizeLandscape", iconSizeLandscape);
        pref.putBoolean("isInstallMandatoryApps", enforceMandatoryAppInstallation);
        pref.putInt("mandatoryAppsDialogInterval", mandatoryAppsDialogInterval);
        pref.putString("fontColor", appTextColor);
        pref.putString("fontSize", appTextSize);
        pref.putInt("kioskFloatingSettingsGravity", peripheralGravity);
        pref.putString("kioskSettingsAppIcon", peripheralIcon);
        pref.putBoolean("allowKioskExit", allowKioskExit);
        pref.putBoolean("browserResumeOnPause", browserResumeOnPause);
        pref.putString("launcherTittleBarDetails", titleBarDetails.toString());
        pref.putBoolean("disableTouch", disableTouch);
        pref.putBoolean("configureDtExit", configureDtExit);
        pref.putInt("tapCount", tapCount);
        pref.putBoolean("shouldScheduleClearBrowser", shouldScheduleClearBrowser);
        pref.putString("scheduleClearTime", scheduleClearTime.toString());
        pref.putString("scheduleClearDays", scheduleClearDays.toString());
        pref.putString("scheduleClearTypes", scheduleClearTypes.toString());
        pref.putBoolean("scheduleClearDownloads", scheduleClearDownloads);
        pref.putBoolean("isLauncherPaginationEnabled", launcherPaginationEnabled);
        pref.putInt("kioskPageCount", pageCount);
        pref.putInt("landscapekioskPageCount", landscapePageCount);
        pref.putInt("rowCount", rowCount);
        pref.putInt("landscaperowCount", landscapeRowCount);
        pref.putInt("columnCount", columnCount);
        pref.putInt("landscapecolumnCount", landscapeColumnCount);
        pref.putInt("launcherOrientation", launcherOrientation);

        // Written only when the policy carries kioskMainApps, so a policy without it leaves any
        // earlier "kioskMainApps" value in place.
        if (kioskMainApps != null) {
            pref.putString("kioskMainApps", kioskMainApps.toString());

        }

        // The agent's screen lock is removed only when the helper reports it configured and kiosk
        // mode is both allowed and currently enabled.
        if (VelvivelHelper.isSafeConfigured()) {
            if (KioskUtil.isKioskModeAllowed(context) && KioskUtil.getInstance().isKioskModeEnabled2(context)) {

                SamsungAgent.getInstance().removeScreenLock();
            }
        }

        // Compares each stored value with the new one before the writes below replace it; none of
        // these five keys is written earlier in this batch. For example, a stored cacheMode of -1
        // and a policy cacheMode of 1 set the flag true, and identical values set it false. Moving
        // the puts above this line would always produce false.
        pref.putBoolean("hasPolicyChangeInBrowsingHistory",
                        pref.getBoolean("clearCacheOnReload", false) != clearCacheOnReload ||
                        pref.getBoolean("clearWebStorageOnReload", false) != clearWebStorageOnReload ||
                        pref.getBoolean("clearHistoryOnReload", false) != clearHistoryOnReload ||
                        pref.getBoolean("clearCookieOnReload", false) != clearCookieOnReload ||
                        pref.getInt("cacheMode", -1) != cacheMode);

        pref.putBoolean("clearCacheOnReload", clearCacheOnReload);
        pref.putBoolean("clearWebStorageOnReload", clearWebStorageOnReload);
        pref.putBoolean("clearHistoryOnReload", clearHistoryOnReload);
        pref.putBoolean("clearCookieOnReload", clearCookieOnReload);
        pref.putInt("cacheMode", cacheMode);
        pref.commit();

        AppManager.appVersionCodes.clear();

        if (LauncherUtil.isCustomLauncherEnabled(context)) {
            // Creates a new DatabaseHelper, stores it in the shared LauncherUtil field and then
            // selects every layout row. A first row means a layout already exists and is merged;
            // an empty table gets a fresh insert of the policy order.
            Cursor cursor = (LauncherUtil.dbHelper = new DatabaseHelper(context)).rawSelect("SELECT * FROM LauncherLayoutTable");
            if (cursor.moveToFirst()) {
                // Layout already stored: update known apps, add new ones, drop removed ones
                if (LauncherUtil.dbHelper == null) {
                    LauncherUtil.dbHelper = new DatabaseHelper(context);
                }
                AppLogger.info("LauncherUtil", "updateLauncherDb: initiated");
                SQLiteDatabase database = LauncherUtil.dbHelper.getDatabase();
                // All inserts, updates and deletes below share one transaction; if anything
                // throws, the error is logged and endTransaction runs without the success mark, so
                // the table keeps its previous contents.
                database.beginTransaction();
                try {
                    List<String> storedAppIds = LauncherUtil.getAppIds(context);
                    ArrayList<String> policyAppIds = new ArrayList<>();
                    List<String> folderIds = LauncherUtil.getFolderIds(context);
                    ContentValues values = new ContentValues();
                    LauncherUtil.addCustomAppsToKioskApps(context, kioskMainApps);
                    // New apps are numbered from the current maximum upward, so with a maximum of
                    // 5 and two new ids they get positions 6 and 7, after every stored entry.
                    int position = LauncherUtil.getCurrentMaxPosition();
                    for (int i = 0; i < kioskMainApps.length(); i++) {
                        values.clear();
                        JSONObject app = kioskMainApps.getJSONObject(i);
                        // An entry without appId is keyed as "-1", so several such entries share
                        // that id in the update and insert checks.
                        String appId = DeviceUtil.getJsonString(app, "appId", "-1");
                        policyAppIds.add(appId);
                        // Known ids keep their stored position and only get fresh appInfo; unknown
                        // ids are inserted at the end. With stored [A,B] and policy [B,C], B is
                        // updated, C is appended and A is deleted by the step below.
                        if (storedAppIds.contains(appId)) {
                            values.put("appInfo", app.toString());
                            database.update("LauncherLayoutTable", values, "appId=?", new String[]{appId});
                        } else {
                            position++;
                            values.put("appId", appId);
                            values.put("appInfo", app.toString());
                            values.put("position", position);
                            database.insert("LauncherLayoutTable", null, values);
                        }
                    }
                    // After this, storedAppIds holds only ids that are no longer in the policy,
                    // and the loop deletes those rows.
                    storedAppIds.removeAll(policyAppIds);
                    for (int i = 0; i < storedAppIds.size(); i++) {
                        database.delete("LauncherLayoutTable", "appId=?", new String[]{storedAppIds.get(i)});
                    }
                    // A folder left with a single app is dissolved; an empty folder is removed
                    for (int i = 0; i < folderIds.size(); i++) {
                        // Counts the type-0 rows still inside each folder after the deletions,
                        // reading their appId and position.
                        Cursor folderCursor = database.rawQuery(
                                "SELECT appId , position FROM LauncherLayoutTable WHERE type = 0 AND folderId = ?",
                                new String[]{folderIds.get(i)});
                        // A folder holding one app is dissolved. The app is moved out with
                        // folderId "-1" and takes the position read from the cursor, and the
                        // folder's own row, keyed by its folder id in the appId column, is
                        // deleted. A folder with no remaining apps only loses its row, and folders
                        // with two or more are left alone.
                        if (folderCursor.moveToFirst() && folderCursor.getCount() == 1) {
                            int appIdIndex = folderCursor.getColumnIndex("appId");
                            int positionIndex = folderCursor.getColumnIndex("position");
                            String appId = folderCursor.getString(appIdIndex);
                            int folderPosition = folderCursor.getInt(positionIndex);
                            values.clear();
                            values.put("folderId", "-1");
                            values.put("position", folderPosition);
                            database.update("LauncherLayoutTable", values, "appId=?", new String[]{appId});
                            database.delete("LauncherLayoutTable", "appId=?", new String[]{folderIds.get(i)});
                        } else if (folderCursor.getCount() == 0) {
                            database.delete("LauncherLayoutTable", "appId=?", new String[]{folderIds.get(i)});
                        }
                        folderCursor.close();
                    }
                    database.setTransactionSuccessful();
                    AppLogger.debug("LauncherUtil", "updateLauncherDb: success");
                } catch (Exception e) {
                    AppLogger.error("LauncherUtil", "updateLauncherDb", e);
                } finally {
                    database.endTransaction();
                }
            } else {
                AppLogger.debug("LauncherUtil", "saveToLauncherDb");
                // This branch uses the dbHelper just created for the select, so it does not need
                // the null check the merge branch makes.
                SQLiteDatabase database = LauncherUtil.dbHelper.getDatabase();
                database.beginTransaction();
                ContentValues values = new ContentValues();
                LauncherUtil.addCustomAppsToKioskApps(context, kioskMainApps);
                try {
                    for (int i = 0; i < kioskMainApps.length(); i++) {
                        values.clear();
                        JSONObject app = kioskMainApps.getJSONObject(i);
                        values.put("appId", DeviceUtil.getJsonString(app, "appId", "-1"));
                        values.put("appInfo", app.toString());
                        // Positions count up from Integer.MIN_VALUE in policy order, so the third
                        // app gets MIN_VALUE + 2, and all fresh entries sort below any position
                        // the merge branch later appends.
                        values.put("position", Integer.MIN_VALUE + i);
                        database.insert("LauncherLayoutTable", null, values);
                    }
                    database.setTransactionSuccessful();
                    AppLogger.debug("LauncherUtil", "saveToLauncherDb: success");
                } catch (Exception e) {
                    AppLogger.debug("LauncherUtil", "saveToLauncherDb", e);
                } finally {
                    database.endTransaction();
                }
            }
            cursor.close();
        } else {
            // With the custom launcher off, the stored layout is cleared, so turning it back on
            // later starts from the fresh-insert branch.
            LauncherUtil.getInstance().clearLauncherDB(context);
        }

        // Each list becomes its own webfilter row keyed by name, and insertOrUpdate replaces that
        // row on a later install.
        saveWebFilter("web_apps", kioskWebApps.toString());
        saveWebFilter("whitelist_url", whitelistUrls.toString());
        saveWebFilter("blacklist_url", blackListUrls.toString());

        // Each removed key is stored elsewhere in this method: as a preference, as a webfilter row
        // or in the launcher table. The "browserSettings" row then holds only the remaining scalar
        // settings.
        policyJson.remove("kioskApps");
        policyJson.remove("kioskWebApps");
        policyJson.remove("kioskMainApps");
        policyJson.remove("BackgroundImageURL");
        policyJson.remove("KioskWebUrls");
        policyJson.remove("lockTaskFeatures");

        ContentValues values = new ContentValues();
        values.put("payload", policyJson.toString());
        new HexContentProvider().insertOrUpdate(context, values, "browserSettings", null, null);
        Intent intent = new Intent();
        intent.setAction("com.velvivel.mdm.WEB_FILTER_UPDATED");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state get
        // the filter-update broadcast as well.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        // Cleared after the broadcast; the clear-browser schedule settings stored above take
        // effect only through whatever later reads those preferences.
        KioskUtil.clearBrowserAlarm();

        // The volume change is sent only when volume is disabled; enabling volume sends nothing
        // here.
        if (disableVolume)
            KioskUtil.sendVolumeChange(context);

        // Passes whether kiosk mode is currently enabled, together with the code 3001, so the
        // reported state reflects the device after this install.
        KioskUtil.updateKioskState(context, KioskUtil.getInstance().isKioskModeEnabled2(context), 3001);
        Intent broadcastIntent = new Intent("com.velvivel.mdm.POLICY_APPLIED");

        broadcastIntent.putExtra("floatingIconStatus", floatingSettingsEnabled);
        context.sendBroadcast(broadcastIntent);

        // When floating settings are off the icon is always hidden. When they are on, it is shown
        // only if the launcher activity is not in the foreground and kiosk mode is enabled;
        // otherwise nothing changes here.
        if (!floatingSettingsEnabled) {
            Log.d("KioskPolicy", "install: floating settings enabled");
            KioskUtil.showFloatingIcon(false);
        } else if (floatingSettingsEnabled && !LauncherActivity.activityInForeground) {
            Log.d("KioskPolicy", "install: not in launcher , show icon");
            if (KioskUtil.getInstance().isKioskModeEnabled2(context))
                KioskUtil.showFloatingIcon(true);
        }


        // Device-owner settings are applied only on a compliant device, and then only when this is
        // not the first kiosk policy or the policy was not applied before the permission was
        // granted. keepScreenOn passes "3"; otherwise the device's current stay-awake value is
        // written back. The status bar is disabled unless enableStatusBar is true.
        if (DeviceUtil.isWorkPackageCompliant(context) && (!KioskUtil.isFirstKioskPolicy(context) || !DeviceUtil.wasPolicyAppliedBeforePermission(context))) {
            PolicyController p = new PolicyController(context);
            p.setStayOnConnected(keepScreenOn ? "3" : DeviceUtil.getStayAwakeWhilePluggedIn(context));
            p.applyUserRestriction(context, UserManager.DISALLOW_ADJUST_VOLUME, false);
            p.disableStatusBar(!enableStatusBar);
        }
    }

    @Override
    public void removePayload() {
        // Removes this payload's stored data through the base class under a fixed package
        // identifier and this payload's identifier.
        super.removePayloadData("com.velvivel.android.kiosk", payloadIdentifier);
    }

    @Override
    public void uninstall() {

        AppLogger.debug("KioskPolicy", "removePolicy");

        PreferenceStore pref = PreferenceStore.create(context);
        pref.beginBatch();

        // Some keys are removed and others are overwritten with fixed values, such as font color,
        // font size and settings-icon gravity. Keys this method does not touch, such as
        // "KioskExit" or "allowPowerOff", keep whatever value install last wrote.
        pref.putBoolean("hasKioskPolicy", false);
        pref.remove("mandatoryAppsDialogInterval");
        pref.remove("isInstallMandatoryApps");
        pref.remove("kioskApps");
        pref.remove("kioskWebApps");
        pref.remove("kioskMainApps");
        pref.remove("kioskPassword");
        pref.remove("enforceAppDowngrade");
        pref.remove("kioskDownloadingApps");
        pref.remove("showWifiPage");
        pref.remove("wifiPageTimeout");
        pref.remove("preventFromSleep");
        pref.remove("isLauncherPaginationEnabled");
        pref.remove("kioskPageCount");
        pref.remove("landscapekioskPageCount");
        pref.remove("rowCount");
        pref.remove("landscaperowCount");
        pref.remove("columnCount");
        pref.remove("landscapecolumnCount");
        pref.remove("launcherOrientation");
        pref.putInt("numberOfAppsSilentlyDownloading", 1);
        pref.putBoolean("hideSystemBars", false);
        pref.putBoolean("kioskShowPasswordPrompt", false);
        pref.putBoolean("isCustomLAuncherEnabled", false);
        pref.putString("kioskSettingsAppIcon", "");
        pref.putBoolean("shouldScheduleClearBrowser", false);
        pref.putString("fontColor","#FFFFFF");
        pref.putString("fontSize","medium");
        pref.putInt("kioskFloatingSettingsGravity", 5);
        pref.commit();

        removePayload();

        //remove webfilter
        deleteWebFilter("web_apps");
        deleteWebFilter("whitelist_url");
        deleteWebFilter("blacklist_url");

        new HexContentProvider().deleteRow(context, "browserSettings", null, null);

        Intent intent = new Intent();
        intent.setAction("com.velvivel.mdm.WEB_FILTER_UPDATED");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        KioskUtil.clearBrowserAlarm();

        // The shared KioskHelper database helper is created on first use and reused afterwards;
        // deleting with null selection arguments empties the whole iconTable.
        if (KioskHelper.dbHelper == null) {
            KioskHelper.dbHelper = new DatabaseHelper(VelvivelApplication.context);
        }
        KioskHelper.dbHelper.deleteRows("iconTable", null, null);

        // Only the files directly inside the thumbnails folder are deleted before the folder
        // itself. File.delete fails on a non-empty directory, so a remaining subfolder leaves the
        // folder in place without an error.
        if (DeviceUtil.hasExternalStorageAccess()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Velvivel/.Thumbnails/";
            File dir = new File(path);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].delete())
                        Log.i("KioskFileAppUtil", "deleteThumbnailsDirectory: File deleted");
                }
                if (dir.delete())
                    Log.i("KioskFileAppUtil", "deleteThumbnailsDirectory: deleted");
            }
        }
        LauncherUtil.getInstance().clearLauncherDB(context);

        // The device-owner reset is skipped when the device is not compliant or when the kiosk
        // password prompt is shown.
        if(DeviceUtil.isWorkPackageCompliant(context) && !KioskUtil.isKioskPasswordPromptShown(context)){
            PolicyController p = new PolicyController(context);
            // An empty package array clears the lock-task allow-list; a SecurityException from the
            // policy manager is logged and the remaining resets still run.
            String[] packages = new String[0];
            try {
                p.devicePolicyManager.setLockTaskPackages(p.adminComponent, packages);
                AppLogger.info("AfwTask", "enableLockTaskPackages: packages = ", Arrays.toString(packages));
            } catch (SecurityException e) {
                AppLogger.debug("AfwTask", "enableLockTaskPackages", e);
            }
            // Restores the device's own stay-awake value rather than the "3" install may have set,
            // and re-enables the status bar.
            p.setStayOnConnected(DeviceUtil.getStayAwakeWhilePluggedIn(context));
            p.applyUserRestriction(context, UserManager.DISALLOW_ADJUST_VOLUME, false);
            p.disableStatusBar(false);
        }
    }

    @Override
    public void savePayload() {
        // Stores the payload and its type and identifier, all inherited from the base class,
        // through the base-class save routine.
        super.savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /**
     * Deletes only the webfilter row whose key column matches; a missing row leaves nothing to
     * delete.
     */
    public final void deleteWebFilter(String key) {
        new HexContentProvider().deleteRow(context, "webfilter", "key=?", new String[]{key});
    }

    /**
     * Each key has at most one webfilter row: insertOrUpdate matches on the key column, so saving
     * "whitelist_url" again replaces the earlier payload instead of adding a row.
     */
    public final void saveWebFilter(String key, String payload) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("payload", payload);

        new HexContentProvider().insertOrUpdate(context, values, "webfilter", "key =?", new String[]{key});
    }
}
