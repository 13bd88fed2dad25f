/*
 * Runs a kiosk browser whose behaviour comes from a policy payload. onCreate reads that payload
 * into appSettings, builds a WebView whose client checks navigations against the home URL and the
 * configured kiosk web apps, and loads the home page through clearDataAndLoadHome. onNewIntent,
 * onResume and the broadcast receivers later reread the policy and reapply toolbar, web and menu
 * settings in that order. Three Handler timers share the activity's fields: a periodic reload, an
 * idle reset back to home, and an idle auto-close. onUserInteraction restarts the two idle timers,
 * and onPause cancels all three.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivel.hexnodemdm.R;

import ezvcard.util.StringUtils;

import app.action.ProgressChromeClient;
import app.agent.task.AppItem;
import app.agent.task.AppManager;
import app.policy.KioskPolicy;
import app.policy.PolicyDataManager;
import app.ui.handlers.VelvivelBaseActivity;
import app.ui.handlers.DownloadMoveThread;
import app.ui.handlers.ScreensaverRefreshReceiver;
import app.ui.handlers.WebAuthCancelClickListener;
import app.ui.handlers.WebAuthProceedClickListener;
import app.ui.handlers.WebViewUiVisibilityListener;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays web view.
 */
public class WebViewActivity extends VelvivelBaseActivity {

    private static final String TAG = "WebViewActivity";
    private static final String WEB_FILTER_UPDATED = "com.velvivel.mdm.WEB_FILTER_UPDATED";
    /**
     * When this broadcast arrives, connectivityReceiver rereads the policy, reapplies every
     * setting, refreshes the home URL and restarts the idle auto-close.
     */
    private static final String STICKY_EXIT_INTENT = "com.velvivel.launcher.stop";
    /**
     * Links with this prefix pass the navigation checks and are handed to handleIntentUri instead
     * of being loaded as web pages.
     */
    private static final String INTENT_URI_SCHEME = "intent://";
    /**
     * Preference key for the device id. onCreate reads it from device-protected storage when it
     * can, and from user storage otherwise.
     */
    private static final String KEY_DEVICE_ID = "DeviceId";
    /**
     * This key and the next are passed together to PolicyDataManager to pick out the browser
     * policy payload.
     */
    private static final String ANDROID_DEVICE_POLICY = "com.velvivel.mdm.android.common";
    private static final String KIOSK_BROWSER_POLICY = "com.velvivel.android.kiosk";
    /**
     * Request code sent with the camera permission request that onShowFileChooser makes when
     * camera upload is allowed but not yet granted.
     */
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 1001;
    /**
     * Policy parsed by loadAppSettings. It stays null until the first payload is found, and most
     * methods read it without a null check, so they can only run after onCreate has passed its
     * early return.
     */
    KioskPolicy appSettings;
    /**
     * Document-site prefixes. shouldOverrideUrlLoading leaves an allowed non-PDF URL that starts
     * with one of these unconverted, so it goes on to an external ACTION_VIEW activity instead of
     * loading in this view.
     */
    private static final String[] externalViewerUrls = {
            "https://drive.google.com",
            "https://docs.google.com",
            "https://spreadsheets.google.com"
    };
    SwipeRefreshLayout swipeRefresh;
    Toolbar toolbar;
    ProgressBar progressBar;
    public WebView webView;
    /**
     * Start page, taken from the intent's "url" extra with placeholders expanded, or from the
     * default kiosk app after updateWebUrl. Both navigation checks compare URLs against it.
     */
    String homeUrl;
    /**
     * Pending upload callback from the WebView. It is answered in onActivityResult, or sent null
     * in openFileChooser when a new request replaces it.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" path of the most recent photo file made for a camera capture.
     * handleFileChooserResult falls back to it when the camera result carries no data.
     */
    String cameraImagePath;

    AlertDialog exitDialog;

    Handler refreshHandler;
    /**
     * Set from the kiosk refresh setting by updateFullscreenState. onPageFinished reschedules the
     * periodic reload only while this is true.
     */
    boolean refreshScheduled;
    Runnable refreshRunnable;

    private View decorView;
    /**
     * Whether the system bars should be hidden. It is read from the kiosk settings in
     * updateFullscreenState and applied by applyImmersiveFlags.
     */
    private boolean immersiveMode;

    /**
     * Set when applyWebSettings overrides the system rotation settings for reverse portrait.
     * onPause then writes the two saved values back and clears this flag.
     */
    Boolean orientationLocked = false;
    int savedAccelerometerRotation;
    int savedUserRotation;

    /**
     * Regex Pattern that matches Placeholders in web view url
     */
    private Pattern urlPattern;
    /**
     * Device details used as place holders
     */
    private Map<String, String> placeholders;

    /**
     * Fullscreen video state. A non-null customView means the fullscreen container currently
     * replaces the normal content layout.
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    FrameLayout fullscreenContainer;
    LinearLayout contentLayout;
    /**
     * Static reference to the most recently created instance, assigned at the start of onCreate.
     */
    public static WebViewActivity current;
    BroadcastReceiver screensaverStopReceiver;

    AlertDialog blockedUrlDialog;
    /**
     * Latest URL seen at page start or in history updates. onNewIntent compares it to the new home
     * URL to skip reloading a page that is already showing.
     */
    public String lastUrl;
    /**
     * Last home URL this activity asked to load from onCreate or onNewIntent. It lets the
     * avoidRefresh extra suppress repeat loads of the same home page.
     */
    String lastLoadedUrl = null;

    /**
     * Name of the latest download with spaces turned into underscores. The download listener and
     * the completion receiver share it, so only the most recently started download's name is kept.
     */
    String downloadFileName;

    Handler sessionTimeoutHandler;
    /**
     * Idle time in milliseconds before the session resets to home. It starts at 300000 ms (5
     * minutes) until loadAppSettings replaces it with the policy's timeOutDelay.
     */
    int sessionTimeout = 300000;
    Runnable sessionTimeoutRunnable;

    Handler autoCloseHandler;
    /**
     * Idle time in milliseconds before the activity finishes itself. It stays 0 until the policy
     * supplies exitToKioskTimeout.
     */
    long autoCloseDelay = 0;
    Runnable autoCloseRunnable;
    /**
     * When true, the next onPageFinished clears the back stack. The new page then becomes the
     * first entry, and Back cannot return to pages from before the reset.
     */
    boolean clearHistoryPending = false;

    /**
     * Device values substituted into %KEY% placeholders. They stay empty strings until onCreate
     * fills them.
     */
    String deviceSerial = "";
    String imei = "";
    String macAddress = "";
    String deviceName = "";
    String deviceId = "";

    /**
     * Reload period in milliseconds, shared by all instances because it is static. It is assigned
     * only when kiosk refresh is enabled, so otherwise it keeps whatever value it had before.
     */
    static long refreshInterval;

    /**
     * In kiosk mode, when this is true and the page has no history left, Back does nothing instead
     * of offering to leave.
     */
    boolean restrictedMode = false;

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Rebuilds the path where the download listener told DownloadManager to save: the
            // public Download directory plus downloadFileName.
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                WebViewActivity webViewActivity = WebViewActivity.this;
                File currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + downloadFileName);

                // The policy path is joined to the file name by plain concatenation, so it has to
                // end with a separator. Moving, and opening afterwards if autoOpenDownloads is
                // set, is left to DownloadMoveThread.
                if (webViewActivity.appSettings.downloadPath != null) {
                    File downloadFile = new File(webViewActivity.appSettings.downloadPath + webViewActivity.downloadFileName);
                    DownloadMoveThread downloadMoveThread = new DownloadMoveThread(webViewActivity, downloadFile, currentFile, webViewActivity.appSettings.autoOpenDownloads);
                    downloadMoveThread.start();
                } else if (webViewActivity.appSettings.autoOpenDownloads) {
                    // With no move configured, the file is opened in place. openDownloadedFile
                    // also unregisters this receiver.
                    openDownloadedFile(WebViewActivity.this, currentFile);
                }
            }
        }
    };

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connectivity broadcast is sticky, so registering in onStart delivers the last
            // one at once. isInitialStickyBroadcast filters that replay out, so coming to the
            // foreground does not trigger a reload.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && !isInitialStickyBroadcast()) {
                Log.d(TAG, "connection changes");
                // After a reconnect the page either resets to home with the policy's clears or
                // just reloads the current page.
                if (DeviceUtil.isNetworkConnected(context) && appSettings.reloadOnNetConnect) {
                    clearDataAndLoadHome(false);
                } else if (webView != null && DeviceUtil.isNetworkConnected(context)) {
                    webView.reload();
                }
            } else if (WEB_FILTER_UPDATED.equals(intent.getAction())) {
                updateFullscreenState();
            } else if (STICKY_EXIT_INTENT.equals(intent.getAction())) {
                // Same refresh order as onNewIntent and onResume. The settings load first, because
                // the toolbar, web settings and menu all read appSettings.
                loadAppSettings();
                applyToolbarSettings();
                applyWebSettings();
                invalidateOptionsMenu();

                updateWebUrl();

                restrictedMode = DeviceUtil.isRestrictedMode(WebViewActivity.this);
                // Cancelling before scheduling keeps at most one auto-close pending, and none when
                // gotoKioskOnIdle is now off.
                cancelAutoClose();
                if (appSettings.gotoKioskOnIdle) {
                    scheduleAutoClose();
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        current = this;

        IntentFilter intentFilter = new IntentFilter("com.velvivel.screensaver.stop");
        // Registers the screensaver-stop receiver, or unregisters and registers it again if the
        // field is already set. The finally block makes sure it ends up registered.
        if (screensaverStopReceiver == null) {
            screensaverStopReceiver = new ScreensaverRefreshReceiver(this);
            registerReceiver(screensaverStopReceiver, intentFilter);
        } else {
            try {
                unregisterReceiver(screensaverStopReceiver);
            } finally {
                registerReceiver(screensaverStopReceiver, intentFilter);
            }
        }


        // loadAppSettings calls finish when no payload exists. Returning here skips every later
        // step, all of which read appSettings.
        loadAppSettings();
        if (appSettings == null) {
            return;
        }

        // The progress feature is requested after the policy check but still before
        // setContentView, as the window requires, and is then switched on.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_view);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        decorView = getWindow().getDecorView();
        //setting up the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        deviceName = Build.MANUFACTURER + Build.MODEL;
        deviceSerial = DeviceUtil.getSerialNumber();

        Context context = getApplicationContext();

        SharedPreferences pref = null;
        // Device-protected storage exists only from API 24 and can be read before the user unlocks
        // the device.
        if (Build.VERSION.SDK_INT >= 24) {
            pref = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
        }

        SharedPreferences prefUser = null;
        // Credential-protected preferences can only be read once the user has unlocked the device.
        if (!DeviceUtil.isUserLocked(context)) {
            prefUser = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The id comes from device-protected storage when the key is known and that storage
        // exists. Otherwise it comes from user storage, and it falls back to an empty string when
        // neither is available.
        if (PrefKeys.isKnownKey(KEY_DEVICE_ID) && pref != null) {
            deviceId = pref.getString(KEY_DEVICE_ID, "");
        } else if (prefUser != null) {
            deviceId = prefUser.getString(KEY_DEVICE_ID, "");
        } else {
            deviceId = "";
        }

        imei = DeviceUtil.getImei(this);
        macAddress = DeviceUtil.getWifiMacAddress(this);

        //setting up the placeholders
        placeholders = new HashMap<>();
        placeholders.put("SERIAL", deviceSerial);
        placeholders.put("IME", imei);
        placeholders.put("MAC", macAddress);
        placeholders.put("DEVICENAME", deviceName);
        placeholders.put("DEVICEID", deviceId);
        urlPattern = Pattern.compile("%(" + StringUtils.join(placeholders.keySet(), "|") + ")%");

        // This must run after the placeholders are built, because the title passes through
        // replacePlaceholders.
        applyToolbarSettings();
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toolbar's navigation arrow follows the same rules as the hardware Back
                    // key.
                    onBackPressed();
                }
            });
        }

        sessionTimeoutHandler = new Handler();
        // Idle reset: reload home with the policy's clears, then re-arm only when reloadFromHome
        // is off and reloadOnIdleTimeout is on. Otherwise it waits for onUserInteraction to
        // schedule it again.
        sessionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                clearDataAndLoadHome(false);
                cancelSessionTimeout();
                if (!appSettings.reloadFromHome && appSettings.reloadOnIdleTimeout) {
                    scheduleSessionTimeout();
                }
            }
        };

        autoCloseHandler = new Handler();
        autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                // Fires after autoCloseDelay ms without interaction when gotoKioskOnIdle is set.
                finish();
            }
        };

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.primary_green);

        webView = (WebView) findViewById(R.id.webview);
        // Sets the initial page scale to 1 percent.
        webView.setInitialScale(1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        applyWebSettings();

        // refreshInterval is only reassigned here and in onNewIntent, and only when kiosk refresh
        // is on.
        if (KioskUtil.isRefreshWebApp(this)) {
            refreshInterval = KioskUtil.getWebAppRefreshInterval(this);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Alpha 1 out of 255 gives an almost transparent background instead of the WebView's
        // default fill.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        refreshHandler = new Handler();
        // Reloads, then drops any other pending copy before rescheduling, so only one periodic
        // reload is queued. onPageFinished reschedules again once the load ends.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                webView.reload();
                refreshHandler.removeCallbacks(refreshRunnable);
                scheduleRefresh();
            }
        };

        // The home URL comes from the launching intent with %KEY% placeholders replaced by device
        // values.
        homeUrl = replacePlaceholders(getIntent().getStringExtra("url"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String urlString, boolean isReload) {
                super.doUpdateVisitedHistory(view, urlString, isReload);
                // Keeps lastUrl unchanged when the view reports no URL or an empty one.
                String lastUrlString = webView.getUrl();
                if (lastUrlString != null && !lastUrlString.isEmpty()) {
                    lastUrl = lastUrlString;
                }
                try {
                    if (!urlString.contains(homeUrl) && !isKioskWebAppUrl(WebViewActivity.this, urlString) && !urlString.startsWith(INTENT_URI_SCHEME)) {
                        showBlockedUrlDialog(urlString);
                        webView.goBack();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in doUpdateVisitedHistory");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded so the HTTP auth dialog and onNewIntent can use the page currently
                // being loaded.
                lastUrl = url;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // Removing first and then posting measures the reload interval from the end of the
                // latest load. It also stops a second reload from queuing after a manual or policy
                // reload.
                refreshHandler.removeCallbacks(refreshRunnable);
                if (refreshScheduled) {
                    refreshHandler.removeCallbacks(refreshRunnable);
                    scheduleRefresh();
                }

                // Runs after the new page has loaded, so clearHistory drops every earlier entry
                // and keeps the page that was just loaded.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    webView.clearHistory();
                }

                // Back and forward availability may have changed, so the menu is rebuilt through
                // onPrepareOptionsMenu.
                invalidateOptionsMenu();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Inline data URLs always load in place, without any allow check.
                if (URLUtil.isDataUrl(url)) {
                    return false;
                }
                // A URL is allowed when it starts with homeUrl, belongs to a configured kiosk web
                // app, or is an intent link. Anything else is blocked.
                if (url.startsWith(homeUrl) || isKioskWebAppUrl(WebViewActivity.this, url) || url.startsWith(INTENT_URI_SCHEME)) {
                    if (URLUtil.isNetworkUrl(url)) {
                        boolean isAllowedUrl = false;
                        try {
                            // Marks document-site pages that are not PDFs. Those skip the viewer
                            // conversion below and continue to the external-activity branch.
                            for (int i = 0; i < externalViewerUrls.length; i++) {
                                if (url.startsWith(externalViewerUrls[i])) {
                                    if (!url.endsWith(".pdf")) {
                                        isAllowedUrl = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        if (!isAllowedUrl) {
                            String viewerUrl = toViewerUrl(url);
                            view.loadUrl(viewerUrl);
                            return true;
                        }

                    }
                    // Intent links are resolved by handleIntentUri, never loaded directly.
                    if (url.startsWith(INTENT_URI_SCHEME)) {
                        handleIntentUri(url, view);
                        return true;
                    } else {
                        try {
                            // This point is reached by allowed non-network URLs and by
                            // document-site pages. They open in another app, and the view steps
                            // back so it does not stay on the page that launched them.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            view.goBack();
                            return true;
                        } catch (Exception exception) {
                            Log.e(TAG, "Exception ", exception);
                        }
                    }
                } else {
                    showBlockedUrlDialog(url);
                    return true;
                }
                // Only reached when starting the external activity threw. The WebView then tries
                // to load the URL itself.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.d(TAG, "OnReceivedSslError " + error);

                try {
                    View dialogView = LayoutInflater.from(WebViewActivity.this).inflate(R.layout.dialog_generic_msg, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WebViewActivity.this);
                    dialogBuilder.setView(dialogView);

                    TextView pTitle = (TextView) dialogView.findViewById(R.id.pTitle);
                    TextView pMessage = (TextView) dialogView.findViewById(R.id.pMessage);
                    AlertDialog d = dialogBuilder.create();

                    final String message;

                    // Only the primary error is reported. Any code other than these four gets the
                    // generic message.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        default:
                            message = "A generic error occurred.";
                            break;
                    }

                    String checkingMessage = message + " Do you want to continue anyway?";

                    pTitle.setText("SSL Certificate Error");
                    pMessage.setText(checkingMessage);

                    d.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ignore SSL certificate errors
                            handler.proceed();
                        }
                    });
                    d.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });

                    // Each path resolves the handler exactly once: right away by policy, or later
                    // through one of the two dialog buttons.
                    if (appSettings.ignoreSslError) {
                        handler.proceed();
                    } else {
                        d.show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onReceiveSslError Exception ", e);
                    //Some error is occurred while creating dialog
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                Log.d(TAG, "onReceivedHttpAuthRequest ");
                try {
                    LayoutInflater li = LayoutInflater.from(WebViewActivity.this);
                    final View dialogView = li.inflate(R.layout.http_auth_request_alert, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebViewActivity.this);
                    alertDialogBuilder.setView(dialogView);

                    TextView aMessage = (TextView) dialogView.findViewById(R.id.aMessage);
                    final EditText aUsername = (EditText) dialogView.findViewById(R.id.aUsername);
                    final EditText aPassword = (EditText) dialogView.findViewById(R.id.aPassword);
                    // The message names lastUrl, the page being loaded, rather than the host or
                    // realm arguments.
                    aMessage.setText(lastUrl + " requires a username and password.");
                    // set dialog message
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("OK", new WebAuthProceedClickListener(WebViewActivity.this, aUsername, aPassword, handler, view))
                            .setNegativeButton("Cancel", new WebAuthCancelClickListener(WebViewActivity.this, handler));

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                } catch (Exception e) {
                    //Some error is occurred while creating dialog
                }
            }
        });

        webView.setWebChromeClient(new ProgressChromeClient(WebViewActivity.this, getHostDomain(homeUrl), progressBar) {
            FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (appSettings.allowFileUpload || appSettings.allowCameraUpload) {
                    if (appSettings.allowCameraUpload) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Request permission
                            ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{
                                    Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION_CODE);
                            // Permission prompt shown, file chooser not opened
                            return false;
                        }
                    }
                    // Permission granted so open file chooser
                    return WebViewActivity.this.openFileChooser(filePathCallback);
                }

                // upload options denied by policy
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin that asks, without remembering the grant. The
                // prompt is answered this way each time.
                callback.invoke(origin, true, false);
            }


            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                try {
                    // Only one fullscreen view is allowed at a time. A second request is released
                    // at once through its own callback.
                    if (customView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    Log.e(TAG, "on Show Custom View");
                    // The normal layout is hidden and replaced as the content view by a black
                    // container holding the video view. onHideCustomView reverses these steps.
                    contentLayout = (LinearLayout) findViewById(R.id.linearLayout);
                    contentLayout.setVisibility(View.GONE);

                    fullscreenContainer = new FrameLayout(WebViewActivity.this);
                    fullscreenContainer.setLayoutParams(fullscreenParams);
                    fullscreenContainer.setBackgroundResource(android.R.color.black);
                    view.setLayoutParams(fullscreenParams);
                    fullscreenContainer.addView(view);
                    customView = view;
                    customViewCallback = callback;
                    fullscreenContainer.setVisibility(View.VISIBLE);
                    setContentView(fullscreenContainer);
                } catch (Exception e) {
                }
            }

            @Override
            public void onHideCustomView() {
                try {
                    Log.e(TAG, "on Hide Custom View");
                    if (customView == null)
                        return;

                    // The video view is detached and its callback told first, then the saved
                    // content layout becomes the content view again.
                    customView.setVisibility(View.GONE);
                    fullscreenContainer.removeView(customView);
                    customView = null;
                    fullscreenContainer.setVisibility(View.GONE);
                    customViewCallback.onCustomViewHidden();
                    contentLayout.setVisibility(View.VISIBLE);
                    setContentView(contentLayout);
                } catch (Exception e) {
                }
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, which stops text selection when the
                // policy disables it.
                return appSettings.disableTextSelection;
            }
        });
        webView.setLongClickable(!appSettings.disableTextSelection);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The file name is guessed from the URL, Content-Disposition and MIME type before
                // the block check.
                String serverProvidedFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                if (!appSettings.blockDownloads) {
                    try {
                        Log.d(TAG, "download file");
                        // The completion receiver is registered per download, and
                        // openDownloadedFile or onDestroy unregisters it.
                        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        // Spaces become underscores. The completion receiver rebuilds the same
                        // path from this field.
                        downloadFileName = serverProvidedFileName.replace(" ", "_");

                        if (DeviceUtil.hasExternalStorageAccess()) {
                            File currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + downloadFileName);
                            // An existing file with the same name is deleted, so the new download
                            // can take that exact name, which the completion receiver expects.
                            if (currentFile.exists()) {
                                if (currentFile.delete()) {
                                    Log.i(TAG, "onDownloadStart: File exist. File deleted successfully");
                                }
                            }
                        }

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimeType);
                        // The page's cookies and user agent are forwarded, so the download request
                        // carries the same session as the page.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.allowScanningByMediaScanner();
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File..", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        //Some error is occured when downloading
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network a refresh would fail, so only a toast is shown. The spinner is
                // stopped later by onPageFinished.
                if (!DeviceUtil.isNetworkConnected(WebViewActivity.this)) {
                    Toast.makeText(WebViewActivity.this, "Check Network and try again.", Toast.LENGTH_LONG).show();
                } else {
                    webView.reload();
                }
            }
        });

        // Read before the first load, because onBackPressed uses it.
        restrictedMode = DeviceUtil.isRestrictedMode(this);
        // Open the home page
        lastLoadedUrl = homeUrl;
        // The first load uses the policy's clear flags. It also sets clearHistoryPending, so the
        // history starts at the home page.
        clearDataAndLoadHome(false);
    }

    /**
     * Returns the domain of the url's host: the host without its first label
     * when it has more than one dot, else the host itself.
     */
    private static String getHostDomain(String url) {
        String host = "";
        if (url != null && url.length() != 0) {
            int schemeEnd = url.indexOf("//");
            int hostStart = schemeEnd == -1 ? 0 : schemeEnd + 2;
            int pathStart = url.indexOf('/', hostStart);
            if (pathStart < 0) {
                pathStart = url.length();
            }
            int portStart = url.indexOf(':', hostStart);
            // The host ends at the port colon when one comes before the path, and at the path
            // otherwise. With no "//", the host starts at index 0.
            host = url.substring(hostStart, portStart > 0 && portStart < pathStart ? portStart : pathStart);
        }
        int dotIndex = host.indexOf('.');
        int lastDotIndex = host.lastIndexOf('.');
        int domainStart = 0;
        // A host with at most one dot, such as "example.com", is returned whole. With two or more
        // dots only the first label is dropped, so "a.b.example.com" becomes "b.example.com".
        if (dotIndex < lastDotIndex) {
            domainStart = dotIndex + 1;
        }
        return domainStart > 0 ? host.substring(domainStart) : host;
    }

    private void scheduleRefresh() {
        try {
            // Posts one delayed reload using the shared refreshInterval. Callers remove any
            // pending copy first.
            refreshHandler.postDelayed(refreshRunnable, refreshInterval);
        } catch (Exception e) {
            //Exception on scheduling refresh
        }
    }

    /**
     * Maps a chooser result to the single-URI array the WebView expects. A cancelled result gives
     * null. A successful result with no data string is treated as a camera capture and returns
     * cameraImagePath, if one is set.
     */
    Uri[] handleFileChooserResult(int resultCode, Intent data) {
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            if (data == null || data.getDataString() == null) {
                // If there is no image data from Intent, it could be from Camera
                if (cameraImagePath != null) {
                    result = new Uri[]{Uri.parse(cameraImagePath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    result = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        return result;
    }

    /**
     * Creates an empty file in the public Pictures directory, named JPEG_ plus a timestamp to the
     * second. createTempFile adds unique characters before ".jpg", so names do not collide. Throws
     * IOException if it cannot be created.
     */
    File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    /**
     * Opens a finished download with whatever app handles its type, then unregisters the download
     * receiver. Without storage access it returns before either step. If the file does not exist,
     * nothing is opened, but the receiver is still unregistered.
     */
    public static void openDownloadedFile(WebViewActivity webViewActivity, File file) {
        // do we have permission to read to storage?

        if (!DeviceUtil.hasExternalStorageAccess()) {
            return;
        }
        // if file exists,  open it using the default app
        if (file.exists()) {
            try {
                Log.d(TAG, "openDownloadFile: opening file.");
                Intent fileOpenIntent = new Intent();
                fileOpenIntent.setAction(Intent.ACTION_VIEW);
                fileOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri fileUri;
                // From API 24, passing file URIs to another app is refused, so a FileProvider
                // content URI is used. Its authority is the package name plus ".provider", which
                // has to match a provider declared in the manifest.
                if (Build.VERSION.SDK_INT < 24) {
                    fileUri = Uri.fromFile(file);
                } else {
                    fileUri = FileProvider.getUriForFile(webViewActivity, webViewActivity.getApplicationContext().getPackageName() + ".provider", file);
                }
                // The MIME type comes from the content resolver. Read and write grants let the
                // receiving app open the content URI.
                fileOpenIntent.setDataAndType(fileUri, webViewActivity.getApplicationContext().getContentResolver().getType(fileUri));
                fileOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileOpenIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                webViewActivity.startActivity(fileOpenIntent);

            } catch (Exception e) {
                Log.d(TAG, "openDownloadedFile: ", e);
            }
        }

        BroadcastReceiver broadcastReceiver = webViewActivity.downloadReceiver;
        if (broadcastReceiver != null) {
            webViewActivity.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Whether the url belongs to one of the web apps configured for kiosk mode.
     */
    static Boolean isKioskWebAppUrl(WebViewActivity webViewActivity, String url) {
        // Reads the "kioskWebApps" preference as a JSON array whose elements are strings, each
        // holding an object with a "url" field. Returns TRUE when the URL contains any of those
        // url values. A missing or malformed list, or any parse error, gives FALSE.
        try {
            PreferenceStore preferenceStore = PreferenceStore.create(webViewActivity.getApplicationContext());
            JSONArray webApps = new JSONArray(preferenceStore.getString("kioskWebApps", ""));
            for (int i = 0; i < webApps.length(); i++) {
                if (url.contains(new JSONObject(webApps.getString(i)).getString("url"))) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
        }
        return Boolean.FALSE;
    }

    /**
     * URLs ending in ".pdf" get the embedded document-viewer prefix unless they already contain
     * it, so calling this twice does not double the prefix. Every other URL, including null, comes
     * back unchanged.
     */
    private String toViewerUrl(String url) {
        try {
            if (url != null && url.endsWith(".pdf")) {
                String prefix = "https://docs.google.com/gview?embedded=true&url=";
                if (!url.contains(prefix)) {
                    url = prefix + url;
                }
            }
        } catch (Exception e) {
            //Exception in getting pdf viewer
        }
        return url;
    }

    /**
     * Looks up the policy's default kiosk app among the launcher apps. When it is a web link whose
     * URL differs from homeUrl, that URL becomes the new home and loads, and history is cleared
     * once the load finishes. Any failure leaves the current home in place.
     */
    private void updateWebUrl() {
        try {
            Context context = WebViewActivity.this;
            List<AppItem> appList = new AppManager(context).getLauncherAppList(context, null, "-1");
            AppItem defaultApp = KioskUtil.findAppByPackage(appSettings.kioskDefaultApp, appList);
            if (defaultApp != null && defaultApp.isWebLink()) {
                String url = defaultApp.url.toString();
                if (!homeUrl.equals(url)) {
                    homeUrl = url;
                    // Clear history once the new home page has loaded
                    clearHistoryPending = true;
                    webView.loadUrl(toViewerUrl(homeUrl));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception in updateWebUrl");
        }
    }

    /**
     * Resets browsing state according to the policy's per-item flags and then opens home.
     * clearSession set to true forces every clear: history, cache, cookies, web storage and form
     * data. The clear-session menu item passes true, and every other caller passes false.
     */
    private void clearDataAndLoadHome(boolean clearSession) {
        clearHistoryPending = appSettings.clearHistoryOnReload || clearSession;

        webView.clearCache(appSettings.clearCacheOnReload || clearSession);
        if (appSettings.clearCookieOnReload || clearSession) {
            // Newer releases use the asynchronous removeAllCookies with flush. Older ones clear
            // cookies through CookieSyncManager with a start, clear, stop and sync sequence.
            if (Build.VERSION.SDK_INT >= 22) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(WebViewActivity.this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }
        if (appSettings.clearWebStorageOnReload || clearSession) {
            WebStorage.getInstance().deleteAllData();
        }
        if (appSettings.clearFormOnReload || clearSession) {
            WebViewDatabase.getInstance(this).clearFormData();
        }
        // An intent-scheme home is resolved through handleIntentUri instead of being loaded. Any
        // other home goes through toViewerUrl, so a PDF home opens in the viewer.
        if (homeUrl.startsWith(INTENT_URI_SCHEME)) {
            handleIntentUri(homeUrl, webView);
        } else {
            webView.loadUrl(toViewerUrl(homeUrl));
        }
    }

    /**
     * Parses the browser policy and copies its idle timeouts into the timer fields. When no
     * payload exists it finishes the activity and leaves appSettings as it was, which is null on
     * the first call.
     */
    private void loadAppSettings() {
        PolicyDataManager dataManager = new PolicyDataManager();
        JSONObject settingsPayload = dataManager.getPayloadObject(ANDROID_DEVICE_POLICY, KIOSK_BROWSER_POLICY);
        if (settingsPayload != null) {
            appSettings = new KioskPolicy(settingsPayload);
            sessionTimeout = appSettings.timeOutDelay;
            autoCloseDelay = appSettings.exitToKioskTimeout;
        } else {
            finish();
        }
    }

    private void handleIntentUri(String url, WebView view) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info != null) {
                    startActivity(intent);
                } else {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                    } else {
                        fallbackUrl = url.replaceAll("intent://", "https://");
                        view.loadUrl(fallbackUrl);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleUriIntentScheme: Cannot load url", e);
        }
    }

    private String replacePlaceholders(String url) {
        Matcher matcher = urlPattern.matcher(url);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, placeholders.get(matcher.group(1)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Reapplies the two kiosk display settings that a filter update can change: immersive mode,
     * and the periodic reload, which is restarted from now when enabled.
     */
    private void updateFullscreenState() {
        immersiveMode = KioskUtil.isWebViewFullScreen(this);
        applyImmersiveFlags();

        refreshScheduled = KioskUtil.isRefreshWebApp(this);
        if (refreshScheduled) {
            refreshHandler.removeCallbacks(refreshRunnable);
            scheduleRefresh();
        }
    }

    /**
     * Hides or shows the system bars. Entering immersive mode also restarts the idle session timer
     * when the policy requests idle reloads.
     */
    public void applyImmersiveFlags() {
        if (immersiveMode) {
            hideSystemUI();
            cancelSessionTimeout();
            if (appSettings.reloadOnIdleTimeout) {
                scheduleSessionTimeout();
            }
        } else {
            showSystemUI();
        }
    }

    /**
     * Adds the hide flags to the current visibility instead of replacing it, so unrelated flags
     * survive. From KitKat, sticky immersive lets the bars reappear briefly after a swipe and then
     * hide again.
     */
    private void hideSystemUI() {
        try {
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);
            // The visibility listener is set each time the bars are hidden, letting it react when
            // the system shows the bars again.
            decorView.setOnSystemUiVisibilityChangeListener(
                    new WebViewUiVisibilityListener(this));
        } catch (Exception e) {
            Log.e(TAG, "hideSystemUI: ", e);
        }
    }

    /**
     * Clears only the four flags that hideSystemUI adds and leaves the rest of the visibility
     * state alone.
     */
    private void showSystemUI() {
        try {
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);
        } catch (Exception e) {
            Log.e(TAG, "showSystemUI: ", e);
        }
    }

    /**
     * Applies policy title visibility, title text, toolbar visibility and theme colour. Title type
     * 0 uses the launching intent's "name" extra, type 1 uses the policy title, and anything else
     * leaves the title empty. Placeholders are expanded in any case.
     */
    void applyToolbarSettings() {
        if (getSupportActionBar() != null) {
            String title = "";
            try {
                if (appSettings != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(appSettings.showWebViewTitle);
                    try {
                        if (appSettings.titleType == 0 && getIntent().hasExtra("name")) {
                            //Showing App Name
                            title = getIntent().getStringExtra("name");
                        } else if (appSettings.titleType == 1) {
                            title = appSettings.webViewTitle;
                        }
                    } catch (Exception e) {
                        //Exception when setting toolbar title
                    }
                    getSupportActionBar().setTitle(replacePlaceholders(title));
                    if (appSettings.showToolbar) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "setToolbarSettings: ", e);
            }

            try {
                String color = appSettings.themeColor;
                // Color.parseColor throws IllegalArgumentException for an unparseable string, and
                // the app's green is used instead. The status bar below uses the same fallback.
                toolbar.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                toolbar.setBackgroundColor(getResources().getColor(R.color.primary_green));
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                try {
                    window.setStatusBarColor(Color.parseColor(appSettings.themeColor));
                } catch (IllegalArgumentException e) {
                    window.setStatusBarColor(getResources().getColor(R.color.primary_green));
                }
            }
        }
    }

    void applyWebSettings() {


        // Orientation is left alone on televisions. Codes -1 to 3 map to unspecified, landscape,
        // portrait, reverse landscape and reverse portrait. Any other code keeps the current
        // request.
        if (!DeviceUtil.isTelevision(getApplicationContext())) {
            switch (appSettings.screenOrientation) {
                case -1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case 3:
                    try {
                        // Saves the auto-rotate setting and the display's current rotation so
                        // onPause can restore them. Writing system settings needs the
                        // WRITE_SETTINGS grant, and a failure here is only logged.
                        savedAccelerometerRotation = Settings.System.getInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION);
                        savedUserRotation = WebViewActivity.this.
                                getWindowManager().getDefaultDisplay().getRotation();
                    } catch (Exception e) {
                        Log.d(TAG, "setScreenOrientation: " + e.toString());
                    }
                    // When auto-rotate is off, the user rotation is set to 180 degrees and
                    // orientationLocked is marked, so onPause writes the saved values back.
                    if (savedAccelerometerRotation==0){
                        orientationLocked = true;
                        try {
                            Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_180);
                        } catch (Exception e) {
                            Log.d(TAG, "setScreenOrientation: " + e.toString());
                        }
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
            }

        }
        String userAgentString = "";
        // Type 1 resets to the default agent, since an empty string restores it, and rewrites the
        // "Mobile" and "Android" tokens so pages no longer find them. Type 2 uses the policy's
        // string. Any other type sets an empty string, which keeps the default.
        if (appSettings.webAgentType == 1) {
            // Return default mobile agent as empty string
            webView.getSettings().setUserAgentString("");
            String mobileAgent = webView.getSettings().getUserAgentString();
            // Convert to desktop agent string
            String desktopAgentString = mobileAgent.replace("Mobile", "eliboM").replace("Android", "diordnA");
            userAgentString = desktopAgentString;
        } else if (appSettings.webAgentType == 2) {
            // Custom user agent string
            userAgentString = appSettings.customAgentString;
        }
        webView.getSettings().setUserAgentString(userAgentString);
        swipeRefresh.setEnabled(appSettings.swipeRefresh);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(appSettings.allowJavascript);
        ws.setSaveFormData(appSettings.enableSaveFormData);
        ws.setBuiltInZoomControls(appSettings.allowWebViewZoom);
        // Built-in zoom follows the policy while the on-screen zoom buttons stay hidden, so pinch
        // zoom works without the overlay.
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(appSettings.allowWebViewZoom);
        ws.setUseWideViewPort(appSettings.enableWideViewport);
        ws.setLoadWithOverviewMode(appSettings.enableOverViewMode);
        ws.setCacheMode(appSettings.cacheMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ws.setMediaPlaybackRequiresUserGesture(!appSettings.autoPlayVideo);
        }
        // Without focus the WebView cannot bring up the soft keyboard, which is how disableSoftKey
        // takes effect.
        webView.setFocusableInTouchMode(!appSettings.disableSoftKey);
        webView.setFocusable(!appSettings.disableSoftKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is a process-wide WebView switch, so the policy value affects every
            // WebView in the app.
            WebView.setWebContentsDebuggingEnabled(appSettings.enableDebugging);
        }
        ws.setGeolocationEnabled(appSettings.enableGeoLocation);
    }

    /**
     * Show a dialog when the user tries to open a URL thats not whitelisted.
     */
    public void showBlockedUrlDialog(String url) {
        // Only one blocked dialog is shown at a time. While it is up, further blocked URLs show
        // nothing.
        if (blockedUrlDialog == null || !blockedUrlDialog.isShowing()) {

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.webview_blocked_dialog, null);
            TextView blockedUrlTextView = (TextView) layout.findViewById(R.id.blockedurl);
            blockedUrlTextView.setText(url);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            blockedUrlDialog = builder.setTitle("Forbidden").setView(layout)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On dismissal, redirectBlockedUrl sends the user back home with the policy's
                // clears. The listener is attached only on API 17 and above.
                blockedUrlDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (appSettings.redirectBlockedUrl) {
                            clearDataAndLoadHome(false);
                        }
                    }
                });
            }

            blockedUrlDialog.show();
        }
    }

    /**
     * Takes ownership of the WebView's upload callback and starts a picker with request code 1,
     * which onActivityResult matches. Any earlier callback is first answered with null, so it is
     * not left pending when replaced. Returns true in every branch.
     */
    private boolean openFileChooser(ValueCallback<Uri[]> filePathCallback) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        Intent takePictureIntent = null;
        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A capture intent is prepared only when a camera activity resolves. Its output file is
        // created only when camera upload is allowed and storage is accessible. Without a file the
        // capture intent is dropped.
        if (takePictureIntent.resolveActivity(WebViewActivity.this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            if (appSettings.allowCameraUpload) {
                try {
                    if (DeviceUtil.hasExternalStorageAccess()) {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    } else {
                        photoFile = null;
                    }
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI;
                    if (Build.VERSION.SDK_INT < 24) {
                        photoURI = Uri.fromFile(photoFile);
                    } else {
                        photoURI = FileProvider.getUriForFile(WebViewActivity.this,
                                getApplicationContext().getPackageName() + ".provider",
                                photoFile);
                    }
                    // The "file:" path is kept for handleFileChooserResult. The capture result may
                    // carry no data, and the photo is then found through this path.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    takePictureIntent = null;
                }
            }
        }
        // With file upload disabled, the camera is launched directly when it is available.
        // Otherwise nothing opens, yet true is still returned.
        if (!appSettings.allowFileUpload) {
            if (takePictureIntent != null && appSettings.allowCameraUpload) {

                startActivityForResult(takePictureIntent, 1);
            }
            return true;
        }
        // The chooser offers openable images from content providers, with the camera capture added
        // as an extra choice when prepared.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null && appSettings.allowCameraUpload) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 1);

        return true;
    }

    public void scheduleAutoClose() {
        // Posts without removing first, so callers cancel beforehand, either directly or through
        // onPause, to keep a single pending close.
        autoCloseHandler.postDelayed(autoCloseRunnable, autoCloseDelay);
    }

    public void scheduleSessionTimeout() {
        // Like scheduleAutoClose, this does not remove a pending run. onUserInteraction and
        // applyImmersiveFlags cancel before calling it.
        sessionTimeoutHandler.postDelayed(sessionTimeoutRunnable, sessionTimeout);
    }

    public void cancelAutoClose() {
        // The null check covers calls made before onCreate created the handler, or after onCreate
        // returned early.
        if (autoCloseHandler != null) {
            autoCloseHandler.removeCallbacks(autoCloseRunnable);
        }
    }

    public void cancelSessionTimeout() {
        if (sessionTimeoutHandler != null) {
            sessionTimeoutHandler.removeCallbacks(sessionTimeoutRunnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        filePathCallback.onReceiveValue(handleFileChooserResult(resultCode, intent));
        filePathCallback = null;
    }

    // Back navigates the web view; leaving is restricted while in kiosk mode
    @Override
    public void onBackPressed() {

        try {
            if (appSettings != null && appSettings.disableBackButton) {
                return;
            }
            // In kiosk mode Back walks the page history. At the first entry it moves the task to
            // the background, or asks first when shouldPromptExit is set, and only when not
            // restricted. Outside kiosk mode, running out of history finishes the activity.
            if (KioskUtil.getInstance().isKioskModeEnabled2(this)) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else if (!restrictedMode) {
                    if (appSettings.shouldPromptExit) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Do you really want to exit Sample Web Viewer? ");
                        builder.setPositiveButton("ok", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moveTaskToBack(true);
                            }
                        });
                        exitDialog = builder.create();
                        exitDialog.show();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setIntent(intent);
            homeUrl = replacePlaceholders(getIntent().getStringExtra("url"));

            if (KioskUtil.isRefreshWebApp(this)) {
                refreshInterval = KioskUtil.getWebAppRefreshInterval(this);
            }

            loadAppSettings();
            applyToolbarSettings();
            applyWebSettings();
            invalidateOptionsMenu();
            boolean avoidRefresh = getIntent().getBooleanExtra("avoidRefresh", false);
            // Skips the reload when the new home is already the current page. It also skips when
            // avoidRefresh is set and the same home was the last one requested. Example:
            // avoidRefresh true, same home, user browsed elsewhere, so no reload. With
            // avoidRefresh false it reloads.
            if (!homeUrl.equals(lastUrl) && (!avoidRefresh || !homeUrl.equals(lastLoadedUrl))) {
                lastLoadedUrl = homeUrl;
                clearDataAndLoadHome(false);
            }
        } catch (Exception e) {
            //Exception when creating from another intent
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        if (KioskUtil.hasKioskPolicyChange(this)) {
            loadAppSettings();
            applyToolbarSettings();
            applyWebSettings();
            invalidateOptionsMenu();
        }

        if (appSettings.gotoKioskOnIdle) {
            scheduleAutoClose();
        }
        updateFullscreenState();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
        // The saved values are written back once, and the flag is cleared first, so a second pause
        // does not rewrite them.
        if (orientationLocked==true){
            orientationLocked = false;
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, savedAccelerometerRotation);
                Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, savedUserRotation);
            } catch (Exception e) {
                Log.d(TAG, "onPause: " + e.toString());
            }
        }


        refreshHandler.removeCallbacks(refreshRunnable);
        cancelSessionTimeout();
        cancelAutoClose();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (blockedUrlDialog != null && blockedUrlDialog.isShowing()) {
            blockedUrlDialog.hide();
        }

        IntentFilter intentFilter = new IntentFilter();
        // The literal string is the connectivity change action that connectivityReceiver checks
        // through ConnectivityManager.CONNECTIVITY_ACTION.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(WEB_FILTER_UPDATED);
        intentFilter.addAction(STICKY_EXIT_INTENT);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (blockedUrlDialog != null && blockedUrlDialog.isShowing()) {
            blockedUrlDialog.hide();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.hide();
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        try {
            unregisterReceiver(screensaverStopReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar actions
        if (item.getItemId() == R.id.action_home) {
            clearDataAndLoadHome(false);
        }
        if (item.getItemId() == R.id.action_refresh) {
            webView.reload();
        }
        if (item.getItemId() == R.id.action_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
        if (item.getItemId() == R.id.action_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
        if (item.getItemId() == R.id.action_print) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return super.onOptionsItemSelected(item);
            }
            try {
                PrintManager printManager = (PrintManager) WebViewActivity.this.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter;
                String jobName = getString(R.string.app_name) + " Document";

                printAdapter = webView.createPrintDocumentAdapter();

                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                // The print job asks for ISO A5 media by default, and the print dialog can change
                // it. Printing is skipped below KitKat.
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
                if (printManager != null) {
                    printManager.print(jobName, printAdapter, builder.build());
                }

            } catch (Exception e) {
                //Exception when printing
            }
        }
        if (item.getItemId() == R.id.action_clear_session) {
            clearDataAndLoadHome(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_back).setVisible(appSettings.showBack);
        menu.findItem(R.id.action_forward).setVisible(appSettings.showForward);
        menu.findItem(R.id.action_home).setVisible(appSettings.showHome);
        menu.findItem(R.id.action_refresh).setVisible(appSettings.showRefresh);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
                // this device has printing support
                menu.findItem(R.id.action_print).setVisible(appSettings.showPrint);
            }
        }
        menu.findItem(R.id.action_clear_session).setVisible(appSettings.showClearSession);

        if (!webView.canGoBack()) {
            // A disabled item's icon is dimmed to alpha 130 out of 255, about half opacity.
            // Enabled items get full opacity back.
            menu.findItem(R.id.action_back).setEnabled(false);
            menu.findItem(R.id.action_back).getIcon().setAlpha(130);
        } else {
            menu.findItem(R.id.action_back).setEnabled(true);
            menu.findItem(R.id.action_back).getIcon().setAlpha(255);
        }
        if (!webView.canGoForward()) {
            menu.findItem(R.id.action_forward).setEnabled(false);
            menu.findItem(R.id.action_forward).getIcon().setAlpha(130);
        } else {
            menu.findItem(R.id.action_forward).setEnabled(true);
            menu.findItem(R.id.action_forward).getIcon().setAlpha(255);
        }
        return true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        cancelSessionTimeout();
        if (appSettings.reloadOnIdleTimeout) {
            scheduleSessionTimeout();
        }

        cancelAutoClose();
        if (appSettings.gotoKioskOnIdle) {
            scheduleAutoClose();
        }
    }

}
