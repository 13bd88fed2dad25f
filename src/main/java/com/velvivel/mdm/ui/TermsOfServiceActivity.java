/*
 * Shows the EULA or the privacy policy. On an enrolled television it puts bundled HTML strings
 * into text views chosen by the "action" extra. Elsewhere it loads the "url" extra into a WebView
 * in onStart, with a progress dialog that is dismissed once the page finishes. TermsWebViewClient
 * keeps link navigation inside the WebView and replaces a failed load with a short HTML message
 * that depends on whether the network is connected. In both layouts the toolbar's up button calls
 * onBackPressed.
 */
package com.velvivel.mdm.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DeviceUtil;

public class TermsOfServiceActivity extends AppCompatActivity {
    /**
     * Stays null in the television layout; onStart uses that to skip loading a page.
     */
    public WebView webView;
    public TextView heading,termsText;
    /**
     * Created only in the WebView branch of onCreate and dismissed by
     * TermsWebViewClient.onPageFinished.
     */
    public ProgressDialog progressDialog;

    public class TermsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps each followed link inside this
            // WebView instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String data;

            // If the network isn't connected, then the network is offline
            // Otherwise, it is the generic error
            if (!DeviceUtil.isNetworkConnected(TermsOfServiceActivity.this)) {
                // The failing URL and the error description are HTML-escaped before going into the
                // page, so markup in them shows as text; a null value becomes the text "null"
                // through string concatenation.
                String safeUrl = failingUrl != null ? TextUtils.htmlEncode(failingUrl) : null;
                data = "<html><body><h6 style='text-align:center;color: #777777;'>Cannot load " + safeUrl + ". It looks like the device is offline.</h6></body></html>";
            }else {
                String safeDescription = description != null ? TextUtils.htmlEncode(description) : null;
                data = "<html><body><h6 style='text-align:center;color: #777777;'>" + safeDescription + "</h6></body></html>";
            }

            // The message is loaded as inline HTML data with no base URL, replacing the failed
            // page in the same view.
            view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Despite its name, this holds whether the device is a television; the text layout is used
        // only when that is true and the device is enrolled.
        boolean isWebView = DeviceUtil.isTelevision(getApplicationContext());

        //if in a tv
        if (isWebView && DeviceUtil.isEnrolled(getApplicationContext())) {
            setContentView(R.layout.activity_tv_terms);
            Bundle b = getIntent().getExtras();
            String action = null;
            if(b != null) { action = b.getString("action"); }
            termsText = (TextView) findViewById(R.id.tv_terms_text);
            heading = (TextView) findViewById(R.id.tv_terms_heading);
            // Any non-null "action" other than "privacy_policy" shows the EULA text; the heading
            // is set only for the privacy policy and otherwise keeps the layout's text.
            if(b != null) {
                if (action.equals("privacy_policy")) {
                    this.setTitle("Privacy Policy");
                    heading.setText("Privacy Policy");
                    termsText.setText(Html.fromHtml(getResources().getString(R.string.tvTermsString)));
                } else {
                    this.setTitle("EULA");
                    termsText.setText(Html.fromHtml(getResources().getString(R.string.eulaString)));
                }
            }
        }else{
            //layout to include webview
            setContentView(R.layout.activity_app_catalog);
            Bundle b = getIntent().getExtras();
            String url = null;
            if(b != null) { url = b.getString("url"); }
            // Only this exact URL is titled "EULA"; any other URL, or a missing one, is titled
            // "Privacy Policy".
            if( url != null && url.equals("https://www.mdmvendor.example/eula/") ) {
                this.setTitle("EULA");
            }else{
                this.setTitle("Privacy Policy");
            }
            //show progress dialog till page is loaded
            progressDialog = new ProgressDialog(TermsOfServiceActivity.this,R.style.AppTheme_Dark_Dialog);
            progressDialog.show();
            webView = (WebView) findViewById(R.id.catalogwebView);
            WebSettings webSettings = webView.getSettings();
            // JavaScript is enabled so pages that rely on scripts render in the WebView.
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new TermsWebViewClient());
        }

        //add back button on Actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        //webview
        if(webView != null) {
            // onStart runs each time the activity becomes visible, so the page is loaded again on
            // every return to this screen.
            Bundle b = getIntent().getExtras();
            String url = b.getString("url");
            webView.loadUrl(url);
        }
    }
}
