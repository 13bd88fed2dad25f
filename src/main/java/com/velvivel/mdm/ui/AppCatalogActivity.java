/*
 * Shows the server's app catalog page in a WebView, authenticated by request headers. buildHeaders
 * supplies a bearer API key and the device UDID, and onStart loads the catalog URL with them each
 * time the activity starts. The inner client re-attaches the headers only for https links on the
 * same host as the server, hands store links to a market app, and replaces load errors with a
 * small inline HTML message.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PreferenceStore;
import app.util.DeviceUtil;
import app.util.ServerUrls;

import java.util.HashMap;
import java.util.Map;

/**
 * The type App catalog activity.
 */
public class AppCatalogActivity extends AppCompatActivity {
    public WebView webView;

    /**
     * Static route to buildHeaders, used by the inner WebView client.
     */
    public static Map getHeaders(AppCatalogActivity appCatalogActivity) {
        return appCatalogActivity.buildHeaders();
    }

    /**
     * A new map is built on every call, so a changed key or UDID is picked up on the next load.
     */
    public final Map<String, String> buildHeaders() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Authorization", "Bearer " + DeviceUtil.getApiKey(VelvivelApplication.context));
        map.put("udid", DeviceUtil.getUdid(VelvivelApplication.context));
        return map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_catalog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.catalogwebView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the catalog page, and the custom client keeps link navigation
        // inside this WebView through shouldOverrideUrlLoading.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new CatalogWebViewClient());
    }

    /**
     * Reloads on every start; the device ID path segment defaults to "-1" when none is stored.
     */
    public void onStart() {
        super.onStart();
        ServerUrls serverUrls = ServerUrls.getInstance();
        webView.loadUrl("https://" + DeviceUtil.getServerHost() + "/usercatalogueview/"
                + PreferenceStore.create(serverUrls.context).getString("DeviceId", "-1"), this.buildHeaders());
    }


    /**
     * The type Catalog web view client.
     */
    public class CatalogWebViewClient extends WebViewClient {

        /**
         * Instantiates a new Catalog web view client.
         */
        public CatalogWebViewClient() {
        }


        /**
         * Offline, a fixed message is shown; online, the WebView's own error description is shown.
         * Either way the page is replaced with centered grey text loaded with no base URL.
         */
        public void onReceivedError(WebView webView2, int errorCode, String description, String failingUrl) {
            String error_msg = "Cannot load the app catalog. It looks like the device is offline.";
            String outdata;
            if (DeviceUtil.isNetworkConnected(AppCatalogActivity.this)) {
                outdata = "<html><body><h6 style='text-align:center;color: #777777;'>" + description + "</h6></body></html>";
            } else {
                outdata = "<html><body><h6 style='text-align:center;color: #777777;'>" + error_msg + "</h6></body></html>";
            }
            webView2.loadDataWithBaseURL(null, outdata, "text/html", "UTF-8", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView2, String url) {
            Log.d("AppCatalogActivity", "url is " + url);
            String PREFIX = "https://play.google.com/store/apps/";
            if (url.startsWith(PREFIX)) {
                String marketUrl = url.replace(PREFIX, "market://");
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(marketUrl)));
                    return true;
                } catch (Exception e) {
                    Log.d("AppCatalogActivity", "Exception in launching url");
                }
            }
            // Auth headers are sent only to the catalog server; other hosts get a plain load.
            if (isServerUrl(url)) {
                webView2.loadUrl(url, AppCatalogActivity.getHeaders(AppCatalogActivity.this));
            } else {
                webView2.loadUrl(url);
            }
            // Returns true in every case, because the load was already started here by hand.
            return true;
        }

        private boolean isServerUrl(String url) {
            String serverHost = DeviceUtil.getServerHost();
            if (url == null || serverHost == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            String expectedHost = Uri.parse("https://" + serverHost).getHost();
            return "https".equalsIgnoreCase(target.getScheme())
                    && expectedHost != null
                    && expectedHost.equalsIgnoreCase(target.getHost());
        }
    }
}
