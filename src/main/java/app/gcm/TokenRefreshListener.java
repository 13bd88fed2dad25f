package app.gcm;

import android.content.Context;

import i.e.a.f.m.c;
import i.e.a.f.m.g_2;
import i.e.c.q.o_2;

/**
 * Completion callback for the Firebase instance-id request: success saves the token, failure
 * passes the error text to the retry path.
 */
public class TokenRefreshListener implements c<o_2> {
    public final Context context;
    /**
     * The task argument is not stored; only the context is kept.
     */
    public TokenRefreshListener(FcmRegistrar.TokenRefreshTask tokenRefreshTask, Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(g_2<o_2> gcm_task) {
        if (gcm_task.k()) {
            String token = gcm_task.h().b();
            // push type 1: Firebase
            FcmRegistrar.saveTokenAndNotify(context, token, 1);
        } else {
            String error = gcm_task.g().toString();
            FcmRegistrar.reportGcmFailure(context, error);
        }
    }
}
