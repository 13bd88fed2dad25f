/*
 * Handles the inherited root check's result for the enrollment screen: a granted result shows a
 * toast from the app's string resources, and a refusal shows nothing.
 */
package app.ui.handlers;

import android.content.Context;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.EnrollmentActivity;

import app.util.RestrictionPolicyUtil;

/**
 * Shows a toast when root access was granted.
 *
 */
public class EnrollRootAccessTask extends RestrictionPolicyUtil.RootCheckTask{

    public final EnrollmentActivity activity;

    public EnrollRootAccessTask(EnrollmentActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Boolean granted = result;
        Log.d("LoginActivity","onPostExecute root access granted "+granted);
        try {
            // A null result fails when unboxed here; the catch swallows it, as it does any
            // resource or toast error, so no toast appears.
            if(granted){
                activity.showToast(activity.getResources().getString(R.string.root_access_granted));
            }
        } catch (Exception e) {

        }
    }
}
