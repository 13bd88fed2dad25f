/*
 * Click handler that starts a download on the remote view screen by calling its static
 * startDownloadFromOutside with the stored activity.
 */
package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.RemoteViewActivity;

public final class RemoteViewClickListener implements View.OnClickListener {
    private final RemoteViewActivity activity;

    @Override
    public final void onClick(View view) {
        RemoteViewActivity.startDownloadFromOutside(activity);
    }

    public RemoteViewClickListener(RemoteViewActivity activity) {
        this.activity = activity;
    }
}
