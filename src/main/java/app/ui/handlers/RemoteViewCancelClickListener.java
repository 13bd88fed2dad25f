package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.RemoteViewActivity;

import app.agent.task.DownloadTask;

public class RemoteViewCancelClickListener implements DialogInterface.OnClickListener {

    public final RemoteViewActivity activity;

    /**
     * @param activity reference
     */
    public RemoteViewCancelClickListener(RemoteViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The task is marked CANCELLED before the activity closes.
        activity.appInfo.status = DownloadTask.DownloadStatus.CANCELLED;
        activity.finish();
    }
}
