/*
 * Any click on the dialog it is attached to, whatever the button, opens the all-files access
 * request. The activity is not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.MainActivity;

import app.util.DeviceUtil;

public class MainRequestClickListener implements DialogInterface.OnClickListener {

    /**
     * @param activity current activity
     */
    public MainRequestClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeviceUtil.requestAllFilesAccess();
    }
}
