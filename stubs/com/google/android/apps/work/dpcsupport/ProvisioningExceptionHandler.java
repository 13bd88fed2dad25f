// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): turns an uncaught exception on the working-environment thread into one error call on
// the handler's thread (the counterpart of AccountErrorHandler for ProvisioningCallback).
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

public class ProvisioningExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Handler handler;
    public final ProvisioningCallback callback;

    public ProvisioningExceptionHandler(Handler handler, ProvisioningCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        Log.e("dpcsupport", "Failed to ensure working environment. ", throwable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onException(ProvisioningCallback.ProvisioningError.FAILED_PRECONDITION, throwable);
            }
        });
    }
}
