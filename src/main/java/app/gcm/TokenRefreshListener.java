/*
 * Handles the result of the Firebase instance-ID task. On success it stores the token as push type
 * 1. On failure it passes the exception text to FcmRegistrar's retrying failure handler.
 */
package app.gcm;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

public class TokenRefreshListener implements OnCompleteListener<InstanceIdResult> {
    /**
     * Supplied by TokenRefreshTask from the application-wide context.
     */
    public final Context context;
    public TokenRefreshListener(FcmRegistrar.TokenRefreshTask tokenRefreshTask, Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> gcm_task) {
        if (gcm_task.isSuccessful()) {
            String token = gcm_task.getResult().getToken();
            // push type 1: Firebase
            FcmRegistrar.saveTokenAndNotify(context, token, 1);
        } else {
            String error = gcm_task.getException().toString();
            FcmRegistrar.reportGcmFailure(context, error);
        }
    }
}
