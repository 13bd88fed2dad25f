/*
 * Starts the download of one mandatory app when its install button is pressed. It reads the
 * clicked AppItem from the adapter and builds an .apk path under the storage folder. It stores the
 * file name and the file on the hosting dialog activity, then passes the file and the app's
 * identifier to DeviceUtil.downloadApp.
 */
package app.action;

import android.view.View;

import app.agent.task.AppItem;
import app.ui.callback.ScrollCallbackMarker;
import app.util.DeviceUtil;
import com.velvivel.mdm.ui.MandatoryAppsDialogActivity;

import java.io.File;

public class AppInstallClickListener implements View.OnClickListener {

    public final MandatoryAppListAdapter adapter;
    /**
     * Row index from bind time; the item is only looked up with it when the click happens.
     */
    public final int position;

    public AppInstallClickListener(MandatoryAppListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        MandatoryAppListAdapter adapter = this.adapter;
        ScrollCallbackMarker dialogHost = adapter.dialogHost;
        AppItem appItem = adapter.apps.get(position);
        // The host must be a MandatoryAppsDialogActivity, or this cast throws before storage is
        // even checked.
        MandatoryAppsDialogActivity activity = (MandatoryAppsDialogActivity) dialogHost;
        // When storage is not writable, the click does nothing.
        if (DeviceUtil.isStorageWritable()) {
            // Example: identifier a.b with count 12 gives a.b_VN_12.apk; count -1 with description
            // 2.0/beta gives a.b_VN_2.0_beta.apk, since every slash turns into an underscore.
            int versionCode = appItem.count;
            // Fall back to the description when no version code is known
            activity.apkFileName = (appItem.identifier + "_VN_"
                    + (versionCode == -1 ? appItem.description : String.valueOf(versionCode)) + ".apk")
                    .replace("/", "_");
            activity.apkFile = new File(DeviceUtil.getStoragePath("/EnterpriseApp/", ""));
            if (!activity.apkFile.exists()) {
                // mkdir creates only the last folder, and its result is not checked.
                activity.apkFile.mkdir();
            }
            // apkFile switches here from the folder to the file inside it.
            activity.apkFile = new File(activity.apkFile + File.separator + activity.apkFileName);
            new DeviceUtil(activity).downloadApp(activity.apkFile, "" + appItem.identifier);
        }
    }
}
