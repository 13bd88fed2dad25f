/*
 * Forwards the WebView's load progress, 0 to 100, to the given progress bar.
 */
package app.action;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ProgressChromeClient extends WebChromeClient {
    public ProgressBar progressBar;

    public ProgressChromeClient(Activity activity, String className, ProgressBar bar) {
        this.progressBar = bar;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        progressBar.setProgress(progress);
    }
}
