/*
 * Opens a clicked link by choosing the intent from the URL's scheme prefix, and logs any failure
 * instead of throwing.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.velvivel.mdm.VelvivelApplication;

public class LinkSpan extends ClickableSpan {
    public String url;
    public Context context;

    /**
     * Stores the application context, which has no activity task, so onClick must add
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public LinkSpan(String url) {
        this.url = url;
        context = VelvivelApplication.context;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent;
            // mailto: opens a compose screen and tel: opens the dialer without placing the call.
            // Any other URL is viewed with EXTRA_APPLICATION_ID set, which lets a browser reuse
            // one window for this app's links.
            if (this.url.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (this.url.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            }else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Covers a missing handler activity and a null url, since both fail inside the try.
            Log.e("Message", "Exception:", e);
        }
    }
}
