package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.RemoteViewActivity;

/**
 * This is a click listener that does nothing
 */

public class RemoteViewNoOpClickListener implements DialogInterface.OnClickListener {

    /**
     * @param remoteViewActivity reference
     */
    public RemoteViewNoOpClickListener(RemoteViewActivity remoteViewActivity) {
    }

    /**
     * Clicking needs no action beyond the dialog's own handling of the button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
