/*
 * Cancel button handler for a web HTTP authentication dialog. It closes the dialog and cancels the
 * pending auth request, so the web view gets no credentials. Exceptions are swallowed.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WebViewActivity;

public class WebAuthCancelClickListener implements DialogInterface.OnClickListener {

    private final HttpAuthHandler handler;

    /**
     * The activity argument is not stored; only the auth handler is needed to cancel.
     */
    public WebAuthCancelClickListener(@NonNull WebViewActivity activity, HttpAuthHandler httpAuthHandler) {
        this.handler = httpAuthHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.cancel();
            handler.cancel();
        } catch (Exception ignored) {
        }
    }
}
