/*
 * Handles the inherited root check's result on the MDM settings screen: it closes the progress
 * dialog, toasts granted or denied, then reloads the setting values and redraws the settings list.
 */
package app.ui.handlers;

import android.content.Context;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.MdmSettingsActivity;

import app.util.RestrictionPolicyUtil;

/**
 * Shows the result of the root access check and refreshes the settings.
 *
 */
public class MdmRootAccessTask extends RestrictionPolicyUtil.RootCheckTask{

    public final MdmSettingsActivity activity;

    public MdmRootAccessTask(MdmSettingsActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Boolean granted = result;
        Log.d("MdmSettingsActivity","onPostExecute root access granted "+granted);
        try {
            activity.dismissProgress();

            if(granted){
                activity.showToast(activity.getResources().getString(R.string.root_access_granted));
            }else{
                activity.showToast("Access denied.");
            }
            // Values are reloaded before the adapter is notified so redrawn rows show the values
            // read after the check; a null result fails to unbox and, like any error here, is
            // swallowed.
            activity.loadSettingValues();
            activity.settingsAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }
}
