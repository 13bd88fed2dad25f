/*
 * Proceed button handler for a web HTTP authentication dialog. It reads the username and password
 * fields and gives them to the pending auth handler, so the web view can retry the request with
 * them. If either value is null, the last loaded URL is reloaded instead. Any exception is
 * swallowed.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WebViewActivity;

public class WebAuthProceedClickListener implements DialogInterface.OnClickListener {

    private final WebViewActivity activity;
    private final HttpAuthHandler handler;
    private final EditText usernameField;
    private final EditText passwordField;
    private final WebView webView;

    public WebAuthProceedClickListener(@NonNull WebViewActivity activity, EditText editText1, EditText editText2, HttpAuthHandler httpAuthHandler, WebView webView) {
        this.activity = activity;
        this.usernameField = editText1;
        this.passwordField = editText2;
        this.handler = httpAuthHandler;
        this.webView = webView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        try {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            // Empty fields give empty strings, not null, so they still go to proceed as empty
            // credentials.
            if (username == null || password == null) {
                webView.loadUrl(activity.lastUrl);
            } else {
                handler.proceed(username, password);
            }
        } catch (Exception ignored) {
        }
    }
}
